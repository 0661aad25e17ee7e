/*
 * Shows the book whose id Settings holds as current, as a list of its chapters under a header with
 * cover or initials, title and authors. load looks the book up through User, replaces any earlier
 * header and installs a new ChaptersAdapter. It runs once the activity exists and can be called
 * again. Books whose id starts with pg_ get a separate header layout and a subscription that
 * writes TextPlayer's spoken text into the header subtitle. onDestroy ends that subscription.
 * OnStateChanged redraws the chapter rows on the UI thread.
 */
package com.dradefen.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dradefen.R;
import com.dradefen.Utils;
import com.dradefen.adapters.ChaptersAdapter;
import com.dradefen.classes.AudioBook;
import com.dradefen.classes.Settings;
import com.dradefen.classes.User;
import com.dradefen.dialogs.SpeedControl;

import java.util.Arrays;

import lib.player.TextPlayer;
import lib.theme.Theme;
import lib.thumbnail.Thumbnail;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class AudioBookPlayFragment extends Fragment
{
    View _rootView;
    ListView _listView;
    ChaptersAdapter _adapter;
    /**
     * Header currently added to _listView, kept so the next load can remove it before adding a new
     * one.
     */
    View _header;
    AudioBook _book;
    /**
     * Created at most once per fragment and only for pg_ books; ended in onDestroy.
     */
    Subscription _onSpeakingSubscription;

    /**
     * Stores a null "_id" argument; load does not read the arguments and takes the id from
     * Settings instead.
     */
    public AudioBookPlayFragment()
    {
        Bundle args = new Bundle();
        args.putString("_id",null);
        setArguments(args);
    }

    /**
     * Puts the given id under "_id" in a new bundle, replacing the one the constructor set.
     */
    public static AudioBookPlayFragment newInstance(String _id)
    {
        AudioBookPlayFragment fragment = new AudioBookPlayFragment();
        Bundle args = new Bundle();
        args.putString("_id", _id);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        // Unsubscribing here stops spoken-text updates from reaching the header of a destroyed
        // fragment.
        if(_onSpeakingSubscription != null)
            _onSpeakingSubscription.unsubscribe();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        _rootView = inflater.inflate(R.layout.fragment_audiobook, container, false);

        _listView = _rootView.findViewById(R.id.listView);

        return _rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // load needs getActivity() for its inflater, so it runs only after the activity is
        // created.
        load();
    }

    @Override
    public void onStart()
    {
        super.onStart();


    }


    @Override
    public void onStop()
    {
        super.onStop();


    }

    public void load()
    {
        String _id = Settings.GetCurrentAudioBookId();
        if(_id == null)
            return;

        // Removing the old header first keeps repeated load calls from stacking headers.
        if(_header != null)
            _listView.removeHeaderView(_header);

        // If the book is not found, the old header is already removed but the previous adapter
        // stays set.
        _book = User.getBook(_id);
        if(_book == null)
            return;

        boolean isGutenberg = isGutenberg();

        // Passing _listView as parent with attachToRoot false gives the header correct layout
        // params without attaching it; addHeaderView adds it further down.
        _header = getActivity().getLayoutInflater().inflate(isGutenberg ? R.layout.header_audiobook_gutenberg : R.layout.header_audiobook,_listView, false);
        _header.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Utils.showBookInfo(getActivity(), _book);
            }
        });
        _header.findViewById(R.id.button_speed).setOnClickListener(v -> new SpeedControl(getActivity()).show());

        ImageView img = _header.findViewById(R.id.thumbnail);
        TextView text_letter = _header.findViewById(R.id.text_letter);
        // With a thumbnail, a rounded image loads with a placeholder drawable and the letters are
        // hidden. Otherwise the image is hidden and the title's opening letters show on the
        // theme's primary color.
        if (_book.thumbnail != null)
        {
            Thumbnail.loadRounded(_book.thumbnail,R.drawable.ic_dradefen, img);
            text_letter.setVisibility(View.INVISIBLE);
        }
        else
        {
            img.setVisibility(View.INVISIBLE);
            text_letter.setText(getLetters(_book.title));
            text_letter.setBackgroundColor(Theme.INSTANCE.getThemeColor(getContext(),R.attr.colorPrimary));
        }

        TextView text_title = _header.findViewById(R.id.text_title);
        text_title.setText(_book.title);

        TextView text_description = _header.findViewById(R.id.text_description);

        // Authors are joined with a comma and no space, so {A, B} gives "A,B". With no authors,
        // the author view keeps its layout text.
        if(_book.authors !=null && _book.authors.length>0)
        {
            TextView text_author = _header.findViewById(R.id.text_author);

            text_author.setText(TextUtils.join(",", Arrays.asList(_book.authors)));
        }

        // The header is added before setAdapter, so it sits above the chapter rows.
        _listView.addHeaderView(_header);

        _adapter = new ChaptersAdapter(getActivity(),R.layout.item_chapter, _book.medias());
        _listView.setAdapter(_adapter);

        // The null check keeps later load calls from stacking subscriptions. observeOn moves each
        // spoken string to the main thread before it touches a view.
        if(isGutenberg && _onSpeakingSubscription == null)
        {
            _onSpeakingSubscription = TextPlayer.onSpeakingEvents
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String current) {
                            // The subtitle is looked up in the current _header on each event, so
                            // the text follows a header rebuilt by a later load.
                            TextView text_subtitle = _header.findViewById(R.id.text_subtitle);
                            text_subtitle.setText(current);
                        }
                    });
        }
    }

    /**
     * Titles longer than three characters give their first three letters in upper case, so
     * "Dracula" gives "DRA". Shorter titles come back unchanged, so "Ivo" stays "Ivo".
     */
    String getLetters(String title)
    {
        return title.length() > 3 ? title.toUpperCase().substring(0,3) : title;
    }

    /**
     * Needs _book to be set; true only for ids with the pg_ prefix.
     */
    boolean isGutenberg()
    {
        return _book._id.startsWith("pg_");
    }

    /**
     * Can be called from any thread. It returns when the fragment is not attached and posts the
     * refresh to the activity's UI thread; _adapter is still null until load has built it.
     */
    public void OnStateChanged()
    {
        if (!isAdded())
        {
            return;
        }

        Activity activity = getActivity();
        if (activity != null)
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                   if (_adapter != null)
                   {
                       _adapter.notifyDataSetChanged();
                   }
                }
            });
        }
    }
}
