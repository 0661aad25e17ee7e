/*
 * Shows audio books grouped by genre in a RecyclerView and loads more groups as the user scrolls.
 * On view creation it fetches the top 50 genres from Server, then load requests books for genres
 * in batches of ten. Each genre's first ten books go into _audioBookGroups as its request
 * completes. _genres and _audioBookGroups are handed to AudioBooksByGenreAdapter, which is
 * refreshed on the UI thread after each result. Progress start and stop events on the EventBus
 * bracket each batch.
 */
package com.dradefen.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bolts.Continuation;
import bolts.Task;

import com.dradefen.R;
import com.dradefen.adapters.AudioBooksByGenreAdapter;
import com.dradefen.classes.AudioBook;
import com.dradefen.classes.Server;
import com.dradefen.events.SmoothProgressStartEvent;
import com.dradefen.events.SmoothProgressStopEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import lib.external.EndlessRecyclerOnScrollListener;
import lib.utils.Utils;

import org.greenrobot.eventbus.EventBus;

public class AudioBooksListFragment extends Fragment
{
    /**
     * Written only from continuations on the UI thread executor, the same thread on which the
     * adapter reads it.
     */
    public HashMap<String,List<AudioBook>> _audioBookGroups = new HashMap<String,List<AudioBook>>();
    /**
     * Ordered genre list that load indexes into, so start 10 covers the entries at indices 10 to
     * 19.
     */
    public List<String> _genres = new ArrayList<>();

    RecyclerView _recyclerView;
    LinearLayoutManager _linearLayoutManager;
    AudioBooksByGenreAdapter _adapter;
    /**
     * Start index of the last batch loaded; later starts must pass its ten genres.
     */
    int _genresStart;

    public AudioBooksListFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_audiobooks_by_genre,container,false);

        _recyclerView = view.findViewById(R.id.recyclerView);

        _linearLayoutManager = new LinearLayoutManager(getActivity());
        _recyclerView.setLayoutManager(_linearLayoutManager);

        // The value the listener passes to onLoadMore is used directly as the start index for
        // load.
        _recyclerView.setOnScrollListener(new EndlessRecyclerOnScrollListener(_linearLayoutManager)
        {
            @Override
            public void onLoadMore(int totalItemCount)
            {
                try
                {
                    load(totalItemCount);
                }
                catch(InterruptedException ex)
                {
                    // An interrupted load is only logged.
                    ex.printStackTrace();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        //get adapter first
        _adapter = new AudioBooksByGenreAdapter(getActivity(), _genres, _audioBookGroups);
        // The adapter gets the same list and map the loads fill, and it must exist before any
        // continuation calls notifyDataSetChanged on it.
        _recyclerView.setAdapter(_adapter);

        // Starts the progress indicator while genres are fetched; the stop event comes only after
        // the first batch finishes.
        EventBus.getDefault().post(new SmoothProgressStartEvent());

        //get genres...
        getGenres(0)
                .continueWith(new Continuation()
                {
                    @Override
                    public Object then(Task task) throws Exception
                    {
                        // continueWith runs this even if the genre fetch faulted. In that case
                        // _genres may be empty, and the batch only toggles the progress events.
                        load(0);
                        return null;
                    }
                },Task.BACKGROUND_EXECUTOR);

        return view;
    }

    private void load(final int start) throws InterruptedException
    {
        // Start 0 always passes so the first batch can load; after load(10), load(2) up to
        // load(19) return at once, as the rows of a batch come in one by one.
        if(start < _genresStart + 10 && start > 0)
            return;

        // Recorded before the background work starts, so a second onLoadMore in the same range is
        // rejected at once.
        _genresStart = start;

        // Runs off the UI thread because the loop sleeps between requests.
        Task.callInBackground(new Callable<Object>()
        {
            @Override
            public Object call() throws Exception
            {
                EventBus.getDefault().post(new SmoothProgressStartEvent());

                List<Task<?>> tasks = new ArrayList<Task<?>>();

                // Stops at the end of _genres, so a start past the list gives an empty batch that
                // only posts the progress events.
                for (int i = start; i < (start + 10) && i < _genres.size(); i++)
                {
                    final String genre = _genres.get(i);

                    // Asks for ten books from offset 0 of this genre. The continuation runs on the
                    // UI thread executor, where both the map write and the adapter refresh happen.
                    Task<Object> task = Server.getBooksByGenre(genre,0,10)
                        .continueWith(new Continuation<List<AudioBook>,Object>()
                        {
                            @Override
                            public Object then(Task<List<AudioBook>> task) throws Exception
                            {
                                List<AudioBook> books = task.getResult();

                                // A null result shows a toast and leaves that genre with no books,
                                // so the rows still match the genres.
                                if(books != null)
                                {
                                    _audioBookGroups.put(genre, books);
                                    _adapter.notifyDataSetChanged();
                                }
                                else
                                {
                                    _audioBookGroups.put(genre, new ArrayList<AudioBook>());
                                    _adapter.notifyDataSetChanged();
                                    Utils.toast(getActivity(),"could not connect to server to get audio books");
                                }
                                return null;
                            }
                        }, Task.UI_THREAD_EXECUTOR);

                    tasks.add(task);

                    // Waits 200 ms between requests, so a full batch of ten takes about two
                    // seconds to send.
                    Thread.sleep(200);
                }

                //on done
                Task.whenAll(tasks).continueWith(new Continuation<Void, Object>()
                {
                    @Override
                    public Object then(Task<Void> task) throws Exception
                    {
                        // Runs after whenAll completes, whether every genre request succeeded or
                        // some faulted, so each batch posts one stop event.
                        EventBus.getDefault().post(new SmoothProgressStopEvent());
                        return null;
                    }
                });

                return null;
            }
        });
    }

    /**
     * Appends up to 50 genres, starting at index start of the server's top list, to _genres
     * without removing duplicates.
     */
    Task getGenres(int start)
    {
        return Server.getTopGenres(start,50)
                .continueWith(new Continuation<List<String>,Object>()
                {
                    @Override
                    public Object then(Task<List<String>> task) throws Exception
                    {
                        // Appends rather than replaces, so each call extends the list the adapter
                        // shows.
                        _genres.addAll(task.getResult());

                        return null;
                    }
                });
    }

    /**
     * Adds only genres not already in _genres, in input order, and reports whether any were new.
     * With [A,B] present and [B,C] given, it adds C and returns true.
     */
    boolean addGenres(List<String> genres)
    {
        boolean hasNewGenres = false;

        for(String genre : genres)
        {
            if(!_genres.contains(genre))
            {
                _genres.add(genre);
                hasNewGenres = true;
            }
        }

        return hasNewGenres;
    }
}
