package com.dradefen.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bolts.Task;

import com.dradefen.R;
import com.dradefen.classes.AudioBook;
import com.dradefen.classes.Chapter;
import com.dradefen.classes.User;
import com.dradefen.events.AudioBookPlayEvent;
import com.dradefen.events.GoToLibraryEvent;
import com.google.android.material.snackbar.Snackbar;

import lib.player.PlayerUtils;
import lib.thumbnail.Thumbnail;

import org.greenrobot.eventbus.EventBus;

import rx.functions.Action1;

/**
 * One book: a header (thumbnail, title, authors, type, description and the library button)
 * followed by its chapters in the caller's row layout. The actions tell the caller what was done.
 */
public class BookRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    int _itemLayout;
    AudioBook _book;

    public Action1<AudioBook> goToLibrary, onRemoved, onAdded, onPlay;

    public BookRecyclerAdapter(int itemLayout, AudioBook book) {
        _itemLayout = itemLayout;
        _book = book;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return 1 + _book.chapters.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType == 0 ? R.layout.header_book_info : _itemLayout, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0) bindHeader(holder.itemView);
        else bindChapter(holder.itemView, position - 1);
    }

    void bindHeader(View view) {
        ImageView thumbnail = view.findViewById(R.id.thumbnail);
        if (_book.thumbnail != null) Thumbnail.loadRounded(_book.thumbnail, R.drawable.ic_dradefen, thumbnail);
        else thumbnail.setImageResource(R.drawable.ic_dradefen);
        ((TextView) view.findViewById(R.id.text_title)).setText(_book.title);
        ((TextView) view.findViewById(R.id.text_author)).setText(_book.authors == null ? "" : TextUtils.join(", ", _book.authors));
        ((TextView) view.findViewById(R.id.text_type)).setText(_book.isLocal() ? "local audio book" : _book._id.startsWith("pg_") ? "text book" : "audio book");
        ((TextView) view.findViewById(R.id.text_description)).setText(_book.description);

        ImageButton button_add = view.findViewById(R.id.button_add);
        button_add.setImageResource(User.hasBook(_book._id) ? R.drawable.ic_x : R.drawable.ic_add);
        button_add.setOnClickListener(v -> {
            if (User.hasBook(_book._id)) {
                User.removeBookFromLibrary(_book._id);
                notifyItemChanged(0);
                if (onRemoved != null) onRemoved.call(_book);
                return;
            }
            User.addBookToLibrary(_book).continueWith(task -> {
                notifyItemChanged(0);
                return null;
            }, Task.UI_THREAD_EXECUTOR);
            // Shown on the screen's own content, so it stays when the caller closes a sheet.
            Snackbar.make(activity(view).findViewById(android.R.id.content), "added book to library", Snackbar.LENGTH_LONG)
                    .setAction("LIBRARY", s -> {
                        EventBus.getDefault().post(new GoToLibraryEvent());
                        if (goToLibrary != null) goToLibrary.call(_book);
                    })
                    .show();
            if (onAdded != null) onAdded.call(_book);
        });
    }

    void bindChapter(View view, int ix) {
        Chapter chapter = _book.chapters.get(ix);
        ((TextView) view.findViewById(R.id.text_title)).setText(chapter.title());
        ((TextView) view.findViewById(R.id.text_chrono)).setText(PlayerUtils.formatProgress(chapter.position(), chapter.duration()));
        view.findViewById(R.id.button_play).setOnClickListener(v -> {
            // The book plays from this chapter, in the library's copy too when it has one.
            _book.chapterIx = ix;
            AudioBook stored = User.getBook(_book._id);
            if (stored != null) stored.chapterIx = ix;
            EventBus.getDefault().post(new AudioBookPlayEvent(_book));
            if (onPlay != null) onPlay.call(_book);
        });
    }

    static Activity activity(View view) {
        Context context = view.getContext();
        while (!(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
        return (Activity) context;
    }
}
