/*
 * Shows audio books found on device storage. On creation it asks for read and write storage
 * permissions. If they are granted, it scans for local playlists built as AudioBook with Chapter
 * items and lists them, showing a snackbar meanwhile. If they are denied, it shows a toast and
 * finishes. Selecting a book opens the bottom sheet, and the list is refreshed when the sheet
 * closes; a GoToLibraryEvent also closes the screen.
 */
package com.dradefen.activities;

import android.Manifest;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import bolts.Task;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dradefen.App;
import com.dradefen.R;
import com.dradefen.Utils;
import com.dradefen.adapters.AudioBooksAdapter;
import com.dradefen.classes.AudioBook;
import com.dradefen.classes.Chapter;
import com.dradefen.events.GoToLibraryEvent;
import com.google.android.material.snackbar.Snackbar;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.List;

import lib.Mediastore;
import lib.imedia.IMedia;
import lib.player.IPlaylist;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LocalFilesActivity extends AppCompatActivity {

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    /**
     * Created only after the scan returns a result; it stays null until then.
     */
    AudioBooksAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_files);

        ButterKnife.bind(this);
        EventBus.getDefault().register(this);

        RxPermissions requestPermissions = new RxPermissions(this);

        // RxPermissions emits a single boolean, which is true only when every requested permission
        // is granted.
        requestPermissions
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(granted -> {
                    if (granted) {

                        // The result is handled on the UI thread because it touches views. A null
                        // result shows a toast instead of a list.
                        Mediastore.getLocalPlaylist(App.Context(), AudioBook.class,Chapter.class).continueWith(task -> {
                            List localBooks = task.getResult();

                            if (localBooks != null) {


                            adapter = new AudioBooksAdapter(localBooks, R.layout.item_audiobook);
                            // The list is refreshed on dismiss so that books added or removed in
                            // the sheet show up.
                            adapter.OnAudioBookSelected = book -> Utils.
                                    showBookInfo(LocalFilesActivity.this, book)
                                    .setOnDismissListener(dialog -> {
                                        adapter.notifyDataSetChanged();
                                    });
                                recyclerView.setAdapter(adapter);



                            } else {
                                Toast.makeText(LocalFilesActivity.this, "nothing found", Toast.LENGTH_LONG).show();
                            }

                            return null;
                        } , Task.UI_THREAD_EXECUTOR);

                        // Shown right after the scan starts and lasts 10 seconds, whether or not
                        // the scan has finished.
                        Snackbar.make(recyclerView.getRootView(), "Scanning for medias...please wait", 10000).show();

                    }else {
                        lib.utils.Utils.toast(getApplicationContext(), "Permission required for reading storage"
                        );

                        finish();
                    }
                });
    }

    /**
     * Divides each media's duration by 1000 in place, so 125000 becomes 125. Running it twice
     * divides again.
     */
    void calculateTimes(List<IPlaylist> playlists){

        for (IPlaylist playlist: playlists) {

            for (IMedia media: playlist.medias()) {
                media.duration(media.duration() / 1000);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Mirrors the register in onCreate.
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Subscribe
    public void onEvent(GoToLibraryEvent event) {
        finish();
    }
}
