package com.dradefen.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradefen.R;
import com.dradefen.classes.Chapter;
import com.dradefen.classes.PlayUtil;

import java.util.List;

import lib.imedia.IMedia;
import lib.player.Player;
import lib.player.PlayerUtils;

/**
 * The chapters of the playing book in a ListView, each with its progress and a play button.
 */
public class ChaptersAdapter extends ArrayAdapter<IMedia> {
    Activity _activity;
    int _layout;

    public ChaptersAdapter(Activity activity, int layout, List<IMedia> chapters) {
        super(activity, layout, chapters);
        _activity = activity;
        _layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : _activity.getLayoutInflater().inflate(_layout, parent, false);
        IMedia chapter = getItem(position);

        ((TextView) view.findViewById(R.id.text_title)).setText(chapter.title());
        ((TextView) view.findViewById(R.id.text_chrono)).setText(Player.IsPlaying(chapter.id()) ? "(playing)" : PlayerUtils.formatProgress(chapter.position(), chapter.duration()));
        ((ProgressBar) view.findViewById(R.id.progress)).setProgress(chapter.duration() > 0 ? (int) (chapter.position() * 100 / chapter.duration()) : 0);
        view.findViewById(R.id.button_play).setOnClickListener(v -> PlayUtil.play(_activity, (Chapter) chapter));
        return view;
    }
}
