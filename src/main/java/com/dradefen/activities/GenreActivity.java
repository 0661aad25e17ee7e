/*
 * Lists up to 100 server books from one of three sources chosen by intent extras: a search query,
 * the top books, or a genre. Selecting a book opens Utils' bottom sheet. The activity is
 * registered on EventBus from onCreate until onDestroy, so a GoToLibraryEvent closes it.
 */
package com.dradefen.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import bolts.Continuation;
import bolts.Task;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dradefen.R;
import com.dradefen.Utils;
import com.dradefen.adapters.AudioBooksAdapter;
import com.dradefen.classes.AudioBook;
import com.dradefen.classes.Server;
import com.dradefen.events.GoToLibraryEvent;

import java.util.List;

import lib.player.PlayerUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.functions.Action1;

public class GenreActivity extends AppCompatActivity {

    /**
     * Filled by ButterKnife.bind, which onCreate calls after setContentView.
     */
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genre);

        ButterKnife.bind(this);

        // Paired with unregister in onDestroy.
        EventBus.getDefault().register(this);


        load();
    }

    void load(){
        // Requires a "genre" string extra, a "query" (the server's search) or "top" (its top
        // books). Started without extras, getExtras() returns null and this throws.
        String category = getIntent().getExtras().getString("genre");
        String query = getIntent().getExtras().getString("query");
        boolean top = getIntent().getExtras().getBoolean("top");

        // A query wins over top, and top wins over genre. The title follows the same order, so a
        // query with top also true still runs the search and shows the query as the title.
        setTitle(query != null ? query : top ? getString(R.string.action_top_books) : category);
        // The query is URL-encoded before the search. All three sources fetch from offset 0 with a
        // count of 100.
        Task<List<AudioBook>> books = query != null ? Server.search(PlayerUtils.encodeUrl(query), 0, 100)
                : top ? Server.getTopBooks(0, 100) : Server.getBooksByGenre(category, 0,100);

        // Builds the adapter from the fetched list and attaches it once the task completes.
        books.continueWith(new Continuation<List<AudioBook>, Object>() {
            @Override
            public Object then(Task<List<AudioBook>> task) throws Exception {
                AudioBooksAdapter adapter = new AudioBooksAdapter(task.getResult(), R.layout.item_audiobook);

                adapter.OnAudioBookSelected = new Action1<AudioBook>() {
                    @Override
                    public void call(AudioBook book) {
                        Utils.showBookInfo(GenreActivity.this, book);
                    }
                };

                recyclerView.setAdapter(adapter);


                return null;
            }
        });
    }

    @Subscribe
    public void onEvent(GoToLibraryEvent event) {
        finish();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }
}
