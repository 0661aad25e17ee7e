/*
 * Stand-in for com.klinker.android.sliding.SlidingActivity (the sliding-activity library, not
 * served): a plain AppCompatActivity that hands its set-up to init() and shows the given content;
 * no sliding panel or header is drawn. Only the members that AudioBookInfoActivity calls.
 */
package com.klinker.android.sliding;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class SlidingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init(savedInstanceState);
    }

    public abstract void init(Bundle savedInstanceState);

    /** The library's collapsing header; this stand-in has none to hide. */
    public void disableHeader() {
    }

    public void setPrimaryColors(int primaryColor, int primaryColorDark) {
        getWindow().setStatusBarColor(primaryColorDark);
    }

    public void setContent(int layoutResId) {
        setContentView(layoutResId);
    }
}
