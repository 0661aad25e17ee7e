/*
 * Shows the user's library as AudioBooksAdapter rows. Tapping a row opens book info, and a popup
 * menu offers info, play, share, download and remove. load builds a new adapter over
 * User.getInstance().books, both when the view is created and whenever User.OnInitialized emits.
 * The fragment is registered on the EventBus only while its view exists and redraws its rows on
 * each AudioBookAddRemoveEvent.
 */
package com.dradefen.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import bolts.Continuation;
import bolts.Task;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dradefen.App;
import com.dradefen.R;
import com.dradefen.Utils;
import com.dradefen.activities.AudioBookInfoActivity;
import com.dradefen.adapters.AudioBooksAdapter;
import com.dradefen.classes.AudioBook;
import com.dradefen.classes.Chapter;
import com.dradefen.classes.Settings;
import com.dradefen.classes.User;
import com.dradefen.events.AudioBookAddRemoveEvent;
import com.dradefen.events.AudioBookPlayEvent;

import java.util.concurrent.Callable;

import lib.downloader.DownLoadManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.functions.Action1;
import rx.functions.Action2;

public class MyLibraryFragment extends Fragment
{
    AudioBooksAdapter _adapter;
    View _rootView;

    @BindView(R.id.recyclerView)
    RecyclerView  _recyclerView;


    public MyLibraryFragment()
    {
        // The retained instance survives activity recreation; onCreateView still runs again and
        // binds the new views.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        _rootView = inflater.inflate(R.layout.fragment_my_library, container, false);
        // Fills _recyclerView, which load needs before it can set the adapter.
        ButterKnife.bind(this, _rootView);

        // Paired with the unregister in onDestroyView, so bus events arrive only while a view
        // exists.
        EventBus.getDefault().register(this);

        // Each emission rebuilds the adapter, so the list reflects the initialized user's books.
        User.OnInitialized.subscribe(new Action1<User>()
        {
            @Override
            public void call(User user)
            {
                load();
            }
        });

        load();

        return _rootView;
    }

    @Override
    public void onDestroyView()
    {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * Runs on the main thread, as notifyDataSetChanged requires, and redraws rows without building
     * a new adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AudioBookAddRemoveEvent event)
    {
        _adapter.notifyDataSetChanged();
    }

    /**
     * Any exception while building is printed and swallowed, leaving the earlier adapter, if any,
     * on the list.
     */
    private void load()
    {
        try
        {
            _adapter = new AudioBooksAdapter(User.getInstance().books,R.layout.item_audiobook_added);

            _adapter.OnAudioBookSelected = new Action1<AudioBook>()
            {
                @Override
                public void call(AudioBook element)
                {
                    Utils.showBookInfo(getActivity(),element);
                }
            };

            _adapter.OnContextMenuClicked = new Action2<View, AudioBook>()
            {
                @Override
                public void call(View view, AudioBook audioBook)
                {
                    createContextMenu(view,audioBook);
                }
            };

            _recyclerView.setAdapter(_adapter);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

    }

    private void createContextMenu(View view,final AudioBook audioBook)
    {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.getMenuInflater()
                .inflate(R.menu.menu_recent_audiobook, popup.getMenu());

        // Gives each menu item a listener, so every choice reaches onContextItemSelected together
        // with the book the menu was opened for.
        int nMax = popup.getMenu().size();
        for(int i=0;i<nMax;i++)
        {
            MenuItem menu = popup.getMenu().getItem(i);

            menu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    onContextItemSelected(item, audioBook);
                    return true;
                }
            });
        }

        popup.show();
    }

    /**
     * Dispatches on the menu item id; an id not listed does nothing.
     */
    public void onContextItemSelected(MenuItem item,final AudioBook audioBook)
    {

        switch(item.getItemId())
        {
            case R.id.action_info:
                // The book reaches AudioBookInfoActivity through the static App.TempAudioBook, so
                // it is set before the activity starts.
                App.TempAudioBook = audioBook;
                startActivityForResult(new Intent(getActivity(), AudioBookInfoActivity.class),1);
                break;
            // Playback is left to subscribers of AudioBookPlayEvent on the bus.
            case R.id.action_play:
                //play now..
                EventBus.getDefault().post(new AudioBookPlayEvent(audioBook));
                break;
            case R.id.action_share:
                // Builds the share intent off the UI thread, then starts it on the UI thread
                // executor.
                Task.callInBackground(new Callable<Intent>()
                {
                    @Override
                    public Intent call() throws Exception
                    {
                        return Utils.createShareIntent(audioBook);
                    }
                })
                .continueWith(new Continuation<Intent, Object>()
                {
                    @Override
                    public Object then(Task<Intent> task) throws Exception
                    {
                        startActivity(task.getResult());

                        return null;
                    }
                },Task.UI_THREAD_EXECUTOR);

                break;
            case R.id.action_download:
                // Queues one download per chapter in the background, titled like "Dracula: Chapter
                // 1". The Wi-Fi-only setting is read again for each chapter.
                Task.callInBackground(new Callable<Object>()
                {
                    @Override
                    public Object call() throws Exception
                    {
                        for (Chapter chapter : audioBook.chapters)
                            DownLoadManager.start(chapter.id(), audioBook.title + ": " + chapter.name, Settings.downloadOnlyOnWifi());
                        return null;
                    }
                });

                break;
            case R.id.action_remove:
                remove(audioBook._id);
                break;
        }
    }

    /**
     * Removes the book by id through User, then redraws this adapter's rows; no
     * AudioBookAddRemoveEvent is posted here.
     */
    private void remove(String _id)
    {
        User.removeBookFromLibrary(_id);

        _adapter.notifyDataSetChanged();
    }
}
