/*
 * Slides in a screen listing the chapters of the book placed in App.TempAudioBook, so callers must
 * set that field before starting it. The annotated view fields match the generated
 * AudioBookInfoActivity_ViewBinding. init itself uses only the recycler view, which it looks up
 * directly.
 */
package com.dradefen.activities;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.dradefen.App;
import com.dradefen.R;
import com.dradefen.adapters.BookRecyclerAdapter;
import com.dradefen.classes.AudioBook;
import com.klinker.android.sliding.SlidingActivity;

import lib.theme.Theme;

public class AudioBookInfoActivity extends SlidingActivity {

    @BindView(R.id.thumbnail)
    ImageView thumbnail;
    @BindView(R.id.text_title)
    TextView text_title;
    @BindView(R.id.text_author)
    TextView text_author;
    @BindView(R.id.text_type)
    TextView text_type;
    @BindView(R.id.text_description)
    TextView description;
    @BindView(R.id.button_add)
    ImageButton button_add;

    RecyclerView recyclerView;


    @Override
    public void init(Bundle savedInstanceState) {
        // The header is hidden, and the theme's colorPrimary is used for both primary color
        // arguments.
        disableHeader();
        setPrimaryColors(Theme.INSTANCE.getThemeColor(this, R.attr.colorPrimary), Theme.INSTANCE.getThemeColor(this, R.attr.colorPrimary));
        setContent(R.layout.activity_audio_book_info);
        recyclerView = findViewById(R.id.recyclerView);
        // The book comes from the static hand-off field, not from intent extras.
        AudioBook book = App.TempAudioBook;
        BookRecyclerAdapter adapter = new BookRecyclerAdapter(R.layout.item_chapter_sm, book);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }
}
