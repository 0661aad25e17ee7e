/*
 * Shows a list of IPlaylist items, each row inflated from a layout the caller chooses. Binding
 * fills the title, shows the thumbnail or a tinted title tile in its place, and sets the add
 * button to an add or remove icon depending on User.hasBook. Row taps store the book in
 * App.TempAudioBook and call OnAudioBookSelected. Long presses call OnContextMenuClicked, the add
 * button adds the book or confirms its removal, and the play button posts an AudioBookPlayEvent.
 * Click handlers cast items to AudioBook, so the list must hold AudioBook instances for those
 * paths.
 */
package com.dradefen.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dradefen.App;
import com.dradefen.R;
import com.dradefen.classes.AudioBook;
import com.dradefen.classes.User;
import com.dradefen.events.AudioBookPlayEvent;
import com.dradefen.events.GoToLibraryEvent;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import lib.player.IPlaylist;
import lib.theme.Theme;
import lib.thumbnail.Thumbnail;

import org.greenrobot.eventbus.EventBus;

import rx.functions.Action1;
import rx.functions.Action2;

public class AudioBooksAdapter extends RecyclerView.Adapter<AudioBooksAdapter.viewHolder> {
    /**
     * A layout resource id, inflated once for each new holder. It must contain every id the holder
     * binds.
     */
    int _itemLayout;
    /**
     * Kept by reference, not copied. Code that appends to the caller's list and then notifies this
     * adapter makes the new rows appear.
     */
    List<? extends IPlaylist> _audioBooks = new ArrayList<>();

    /**
     * Both callbacks are optional and set after construction. When one is null, the row click only
     * sets App.TempAudioBook, and a long press is not consumed.
     */
    public Action1<AudioBook> OnAudioBookSelected;
    public Action2<View, AudioBook> OnContextMenuClicked;

    public AudioBooksAdapter(List<? extends IPlaylist> items, int itemLayout) {
        _audioBooks = items;
        _itemLayout = itemLayout;
    }

    @Override
    public viewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(_itemLayout, parent, false);
        return new viewHolder(v);
    }

    @Override
    public void onBindViewHolder(final viewHolder holder, int position) {
        // Position comes from RecyclerView and is below getItemCount. A null entry leaves the
        // recycled row showing whatever it showed before.
        final IPlaylist book = _audioBooks.get(position);

        if (book != null) {

            holder.title.setText(book.title());

            // INVISIBLE rather than GONE keeps both views' space in the row, so switching between
            // thumbnail and letter tile does not move the title. ic_dradefen is the placeholder
            // passed to the loader.
            if (book.thumbnail() != null) {
                Thumbnail.loadRounded(book.thumbnail(), R.drawable.ic_dradefen, holder.thumbnail);
                holder.text_letter.setVisibility(View.INVISIBLE);
                holder.thumbnail.setVisibility(View.VISIBLE);
            } else
            {
                holder.text_letter.setBackgroundColor(Theme.INSTANCE.getThemeColor(App.Context(), R.attr.colorPrimary));

                holder.text_letter.setText(book.title());
                holder.text_letter.setBackgroundColor(Theme.INSTANCE.getThemeColor(holder.itemView.getContext(), R.attr.colorPrimary));
                holder.text_letter.setVisibility(View.VISIBLE);

                holder.thumbnail.setVisibility(View.INVISIBLE);
            }

            // The icon mirrors what button_add_onclick will do: ic_x when the book is already in
            // the library (tapping removes it), ic_add otherwise.
            if (holder.button_add != null) {
                if (User.hasBook(book.id())) {
                    holder.button_add.setImageDrawable(holder.itemView.getResources().getDrawable(R.drawable.ic_x));
                } else {
                    holder.button_add.setImageDrawable(holder.itemView.getResources().getDrawable(R.drawable.ic_add));
                }
            }

            if (holder.button_play != null) {
                // The listener is replaced on every bind, so a recycled holder plays the book at
                // its current position and not the one it was first bound to.
                holder.button_play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getDefault().post(new AudioBookPlayEvent((AudioBook) book));
                    }
                });
            }
        }
    }

    /**
     * Uppercases and cuts strings longer than three characters, so "audio" becomes "AUD". Shorter
     * strings come back unchanged and keep their case ("abc" stays "abc"). A null argument throws.
     */
    String getLetters(String string) {
        if (string.length() > 3) {
            return string.toUpperCase().substring(0, 3);
        }
        return string;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so RecyclerView never calls onBindViewHolder against it.
        return _audioBooks == null ? 0 : _audioBooks.size();
    }

    public final class viewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.title)
        TextView title;
        @BindView(R.id.button_play)
        ImageButton button_play;
        @BindView(R.id.button_add)
        ImageButton button_add;
        @BindView(R.id.thumbnail)
        ImageView thumbnail;
        @BindView(R.id.text_letter)
        TextView text_letter;

        public viewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            // A long press opens the caller's popup menu for this row's book.
            view.setOnLongClickListener(v -> {
                // getLayoutPosition is read at press time, so a reused holder passes its current
                // book. Returning true only when a callback exists lets the press fall through
                // otherwise.
                if (OnContextMenuClicked != null) OnContextMenuClicked.call(v, (AudioBook) _audioBooks.get(getLayoutPosition()));
                return OnContextMenuClicked != null;
            });
        }

        @OnClick(R.id.root)
        public void openInfo(View view) {
            // The book is stored before the callback runs, so the selected book is available to
            // code that reads App.TempAudioBook later, even when no callback is set.
            App.TempAudioBook = (AudioBook) _audioBooks.get(getLayoutPosition());
            if (OnAudioBookSelected != null) {
                OnAudioBookSelected.call(App.TempAudioBook);
            }
        }

        @Optional
        @OnClick(R.id.button_add)
        public void button_add_onclick(View v) {
            final AudioBook book = (AudioBook) _audioBooks.get(getLayoutPosition());

            // A book already in the library is removed only after the dialog's positive button is
            // pressed. A new book is added at once, with a snackbar whose LIBRARY action posts
            // GoToLibraryEvent. Either path ends with notifyDataSetChanged, which rebinds every
            // row so the add icons match the new library state.
            if (User.hasBook(book._id)) {
                new MaterialDialog.Builder(itemView.getContext())
                        .content("remove from library?")
                        .positiveText("remove")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                User.removeBookFromLibrary(book._id);
                                Snackbar.make(itemView, "removed from library", Snackbar.LENGTH_SHORT)
                                        .show();

                                notifyDataSetChanged();

                            }
                        }).show();
            } else {
                User.addBookToLibrary(book);
                Snackbar.make(itemView, "added book to library", Snackbar.LENGTH_SHORT)
                        .setAction("LIBRARY", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                EventBus.getDefault().post(new GoToLibraryEvent());
                            }
                        })
                        .show();
                notifyDataSetChanged();
            }
        }
    }
}
