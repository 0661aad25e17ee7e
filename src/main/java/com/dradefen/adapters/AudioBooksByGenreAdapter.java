/*
 * Lists genres vertically. Each row is a horizontal AudioBooksAdapter over that genre's books,
 * taken by name from the map. Scrolling near the end of a row requests ten more books from Server
 * and appends them to that genre's list. The row's "more" text opens GenreActivity for the genre.
 * Long-pressing a book opens a popup whose add, play and share items go through
 * onContextItemSelected, and adding requires a signed-up user.
 */
package com.dradefen.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bolts.Continuation;
import bolts.Task;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dradefen.R;
import com.dradefen.Utils;
import com.dradefen.activities.CustomSignupActivity;
import com.dradefen.activities.GenreActivity;
import com.dradefen.classes.AudioBook;
import com.dradefen.classes.Constants;
import com.dradefen.classes.Server;
import com.dradefen.classes.User;
import com.dradefen.events.AudioBookOpenInfoEvent;
import com.dradefen.events.AudioBookPlayEvent;
import com.dradefen.events.SmoothProgressStartEvent;
import com.dradefen.events.SmoothProgressStopEvent;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

import java.util.HashMap;
import java.util.List;

import lib.external.EndlessRecyclerOnScrollListener;

import org.greenrobot.eventbus.EventBus;

import rx.functions.Action1;
import rx.functions.Action2;

public class AudioBooksByGenreAdapter extends RecyclerView.Adapter<AudioBooksByGenreAdapter.viewHolder> {
    /**
     * Row order follows _genres. Each genre name is the key for its book list in _audioBookGroups.
     */
    List<String> _genres;
    HashMap<String, List<AudioBook>> _audioBookGroups;
    Activity _activity;
    /**
     * Reassigned on every bind, so it only refers to the last bound row's adapter. load refreshes
     * through row.getAdapter() instead.
     */
    AudioBooksAdapter _adapter;


    public AudioBooksByGenreAdapter(Activity activity, List<String> genres, HashMap<String, List<AudioBook>> items) {
        _activity = activity;
        _genres = genres;
        _audioBookGroups = items;
    }

    @Override
    public viewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audiobooks_by_genre, parent, false);
        return new viewHolder(v);
    }

    @Override
    public void onBindViewHolder(final viewHolder holder, int position) {
        // With an empty genre list the row is left unbound rather than indexing into the list.
        if (_genres.size() == 0) {
            return;
        }

        final String genre = _genres.get(position);
        List<AudioBook> books = _audioBookGroups.get(genre);
        // A fresh layout manager and adapter on each bind mean a recycled row starts over on the
        // new genre instead of keeping the old genre's scroll position.
        LinearLayoutManager linearLayout = new LinearLayoutManager(holder.itemView.getContext());
        linearLayout.setOrientation(LinearLayoutManager.HORIZONTAL);
        holder.recyclerView.setLayoutManager(linearLayout);
        // books is the same list object stored in the map, so load's addAll on that entry reaches
        // this adapter's data.
        _adapter = new AudioBooksAdapter(books, R.layout.item_audiobook);
        // Row taps post an AudioBookOpenInfoEvent. By then, AudioBooksAdapter.openInfo has already
        // set App.TempAudioBook.
        _adapter.OnAudioBookSelected = new Action1<AudioBook>() {
            @Override
            public void call(AudioBook audioBook) {
                EventBus.getDefault().post(new AudioBookOpenInfoEvent(audioBook));
            }
        };

        _adapter.OnContextMenuClicked = new Action2<View, AudioBook>() {
            @Override
            public void call(View view, AudioBook audioBook) {
                createContextMenu(view, audioBook);
            }
        };
        holder.recyclerView.setAdapter(_adapter);
        holder.genre.setText(genre);

        // Asks for the next page as the user scrolls near the end of the row, starting after the
        // books the listener counts as loaded.
        holder.recyclerView.setOnScrollListener(new EndlessRecyclerOnScrollListener(linearLayout) {
            @Override
            public void onLoadMore(int totalItemCount) {
                load(genre, totalItemCount, holder.recyclerView);
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
            }
        });

        // text_more is found on each bind rather than bound in the holder. The target activity
        // reads the genre under the "genre" extra key.
        holder.itemView.findViewById(R.id.text_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(_activity, GenreActivity.class);
                intent.putExtra("genre", genre);
                _activity.startActivity(intent);
            }
        });
    }

    private void load(final String genre, int start, final RecyclerView row) {
        // Progress starts before the request and stops after the results are appended (or the
        // request failed), on the UI thread, and the row that asked for them shows them.
        EventBus.getDefault().post(new SmoothProgressStartEvent());
        // Asks for a page of ten books starting at start. The continuation runs on
        // Task.UI_THREAD_EXECUTOR, so touching the views inside it is allowed.
        Server.getBooksByGenre(genre, start, 10).continueWith(new Continuation<List<AudioBook>, Object>() {
            @Override
            public Object then(Task<List<AudioBook>> task) throws Exception {
                // A failed request gives null: the row keeps its books and a toast says so.
                if (task.getResult() != null) {
                    _audioBookGroups.get(genre).addAll(task.getResult());
                    row.getAdapter().notifyDataSetChanged();
                } else {
                    lib.utils.Utils.toast(_activity, "could not connect to server to get audio books");
                }
                EventBus.getDefault().post(new SmoothProgressStopEvent());
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * The popup is anchored to the long-pressed item. Every menu item forwards to
     * onContextItemSelected with the captured book, and returning true marks the click as handled.
     */
    private void createContextMenu(final View v, final AudioBook audioBook) {
        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        popupMenu.getMenuInflater().inflate(R.menu.menu_discover_audiobook, popupMenu.getMenu());

        int length = popupMenu.getMenu().size();
        for (int i = 0; i < length; i++) {
            popupMenu.getMenu().getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onContextItemSelected(v, item, audioBook);
                    return true;
                }
            });
        }

        popupMenu.show();
    }

    /**
     * Returns true for the add, play and share ids, and false for any other item. Play calls
     * insert on the book before posting the play event.
     */
    public boolean onContextItemSelected(View view, MenuItem menuItem, AudioBook audioBook) {
        switch (menuItem.getItemId()) {
            case R.id.action_add:
                addBook(audioBook._id);
                return true;
            case R.id.action_play:
                audioBook.insert();

                EventBus.getDefault().post(new AudioBookPlayEvent(audioBook));
                return true;
            case R.id.action_share:

                // Uses com.dradefen.Utils for the share intent, not lib.utils.Utils, which load
                // uses for its toast.
                view.getContext().startActivity(Utils.createShareIntent(audioBook));
                return true;
            default:
                return false;
        }
    }

    private void addBook(String id) {
        // Only signed-up users can add books. Others go to CustomSignupActivity with request code 2,
        // which the activity's result handling must match.
        if (User.isSignedUp()) {
            User.addBookToLibrary(id).continueWith(new Continuation<Object, Object>() {
                @Override
                public Object then(Task<Object> task) throws Exception {
                    // The task result is cast to AudioBook. A null result shows no snackbar and no
                    // error.
                    AudioBook audioBook = (AudioBook) task.getResult();
                    if (audioBook != null) {
                        SnackbarManager.show(Snackbar.with(_activity).text("added audio book"));
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        } else {
            _activity.startActivityForResult(new Intent(_activity, CustomSignupActivity.class), Constants.REQUEST_CODE_SIGNUP);
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from the map while positions index _genres, so each genre needs one map
        // entry and both sizes must agree.
        return _audioBookGroups.size();
    }

    public final class viewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the nested horizontal list and the genre title, both assigned by the matching
         * ViewBinding when ButterKnife.bind runs in the constructor.
         */
        @BindView(R.id.recyclerView)
        RecyclerView recyclerView;

        @BindView(R.id.text_genre)
        TextView genre;


        public viewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
