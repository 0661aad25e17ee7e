/*
 * Shows a list of chapters in a RecyclerView, one row per chapter, inflated from a layout id given
 * to the constructor. onCreateViewHolder builds a ChapterViewHolder whose views are bound through
 * Butter Knife. onBindViewHolder then fills it from the chapter at that position, reading the
 * player's state to mark the playing chapter and the download manager to label downloaded ones.
 * The play button hands the chapter to PlayUtil. Context menu choices change the chapter's
 * position and then redraw every row through notifyDataSetChanged.
 */
package com.dradefen.adapters;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dradefen.R;
import com.dradefen.Utils;
import com.dradefen.classes.Chapter;
import com.dradefen.classes.PlayUtil;

import java.util.List;

import lib.downloader.DownLoadManager;
import lib.imedia.IMedia;
import lib.player.Player;
import lib.player.PlayerUtils;
import lib.theme.Theme;
import lib.utils.Animator;

import rx.functions.Action1;

public class ChaptersRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * The list is held as given, and getItemCount and binding read it directly, so changes to it
     * show only after a notify call.
     */
    List<? extends Chapter> _chapters;
    int _chapterItemLayout;

    public static final class ChapterViewHolder extends RecyclerView.ViewHolder
    {
        @BindView(R.id.text_title)
        TextView text_title;
        @Nullable
        @BindView(lib.player.R.id.progress)
        ProgressBar progress;
        @BindView(R.id.text_chrono)
        TextView text_chrono;
        @BindView(R.id.button_play)
        ImageButton button_play;
        @Nullable
        @BindView(R.id.text_stream)
        TextView text_stream;
        public ChapterViewHolder(View view)
        {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
    public ChaptersRecyclerAdapter(List<? extends Chapter> chapters, int chapterItemLayout)
    {
        _chapters = chapters;
        _chapterItemLayout = chapterItemLayout;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The row layout is chosen by the caller, so some layouts may lack the progress bar or
        // stream label; those holder fields are then null.
        View view = LayoutInflater.from(parent.getContext()).inflate(_chapterItemLayout, parent, false);
        return new ChapterViewHolder(view);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        final ChaptersRecyclerAdapter.ChapterViewHolder holder = (ChaptersRecyclerAdapter.ChapterViewHolder)viewHolder;
        final Chapter chapter = _chapters.get(position);
        holder.text_title.setText(chapter.title());

        if (chapter.duration() > 0)
        {
            if (holder.progress != null)
                holder.progress.setProgress((int) (chapter.position() * 1.0 / chapter.duration() * 100));
            holder.text_chrono.setText(PlayerUtils.formatProgress(chapter.position(), chapter.duration()));
        }else holder.text_chrono.setText("");

        if (Player.GetCurrentMedia() != null && chapter.id().equals(Player.GetCurrentMedia().id()))
        {
            holder.text_title.setBackgroundColor(holder.itemView.getContext().getResources().getColor(android.R.color.darker_gray));
        }
        // Rows are recycled, so the label is set on both branches; skipping the empty case would
        // leave a stale "downloaded" from an earlier chapter.
        if (holder.text_stream != null && DownLoadManager.isDownloaded(chapter.id()))
        {
            holder.text_stream.setText("downloaded");
        }
        else if (holder.text_stream != null)
        {
            holder.text_stream.setText("");
        }
        if (Player.IsPlaying(chapter.id()))
        {
            // Replaces the chrono text set above, so a playing chapter shows this instead of its
            // progress.
            holder.text_chrono.setText("(playing)");
            holder.button_play.setVisibility(View.INVISIBLE);
            holder.text_title.setTextColor(holder.itemView.getResources().getColor(R.color.white));
            holder.text_title.setBackgroundColor(Theme.INSTANCE.getThemeColor(holder.itemView.getContext(), R.attr.colorPrimary));
            if (holder.progress != null)
            {
                holder.progress.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            // Restores the colors and visibility that a recycled row may carry over from a playing
            // chapter.
            holder.text_title.setTextColor(holder.itemView.getResources().getColor(android.R.color.black));
            holder.text_title.setBackgroundColor(holder.itemView.getResources().getColor(android.R.color.white));
            holder.button_play.setVisibility(View.VISIBLE);
            if (holder.progress != null)
            {
                holder.progress.setVisibility(View.VISIBLE);
            }
        }
        // The listener is set on every bind, so it plays the chapter now at this position, not the
        // one the holder showed before.
        holder.button_play.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Animator.flip(v.getContext(), holder.button_play, new Action1()
                {
                    @Override
                    public void call(Object o)
                    {
                        // The button is hidden only once the flip finishes, through the
                        // animation's callback; PlayUtil.play below starts without waiting for it.
                        holder.button_play.setVisibility(View.INVISIBLE);
                    }
                });

                PlayUtil.play(chapter);
            }
        });
    }
    private void createContextMenu(final View view, final IMedia media)
    {
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.getMenuInflater().inflate(R.menu.menu_chapter, popupMenu.getMenu());

        for (int i = 0, c = popupMenu.getMenu().size(); i < c; i++)
        {
            MenuItem item = popupMenu.getMenu().getItem(i);
            // The first menu entry is hidden for a chapter that is already downloaded; every other
            // entry, and the first one otherwise, forwards to onContextItemSelected.
            if (i == 0 && DownLoadManager.isDownloaded(media.id()))
                item.setVisible(false);
            else item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem)
                {
                    ChaptersRecyclerAdapter.this.onContextItemSelected(view, menuItem, media);
                    return true;
                }
            });
        }

        popupMenu.show();
    }
    public void onContextItemSelected(final View view, MenuItem item, final IMedia media)
    {
        switch (item.getItemId())
        {
            case R.id.action_share:
            {
                view.getContext().startActivity(Utils.createShareIntent(media));
                break;
            }
            case R.id.action_set_played:
                // Marks the chapter finished by moving its position to the end; for a Chapter this
                // stores its time in seconds again.
                media.position(media.duration());
                break;
            case R.id.action_set_unplayed:
                media.position(0);
                break;
        }
        // Runs for any item id, including ones no case handles, and rebinds all rows.
        notifyDataSetChanged();
    }
    @Override
    public int getItemCount()
    {
        return _chapters.size();
    }
}
