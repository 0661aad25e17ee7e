/*
 * Base activity that applies the app theme before super.onCreate. After creation, a toolbar with
 * id toolbar2 in the layout, if present, becomes the action bar with Home and Up enabled. The
 * register hooks on resume and pause and the two event handlers have empty bodies, so subclasses
 * get only the theme and toolbar behavior.
 */
package com.dradefen.activities;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dradefen.R;
import com.dradefen.events.SmoothProgressStartEvent;
import com.dradefen.events.SmoothProgressStopEvent;

import io.reactivex.disposables.Disposables;

import lib.theme.Theme;

import org.greenrobot.eventbus.Subscribe;

public class BaseActivity extends AppCompatActivity {

    Toolbar _toolbar;

    Disposables _onPreparingSubscription, _onCanceledSubscription;

    @Override
    protected void onResume() {
        super.onResume();
        registerEvents();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unRegisterEvents();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupTheme runs before super.onCreate so the theme is in place when the window is built.
        // It is package-visible, so subclasses in this package can override it.
        setupTheme();
        super.onCreate(savedInstanceState);
    }

    void setupTheme(){
        Theme.INSTANCE.setTheme(this);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // onPostCreate runs after the subclass's onCreate has set its content view, so the toolbar
        // lookup sees the final layout.
        super.onPostCreate(savedInstanceState);

        _toolbar = findViewById(R.id.toolbar2);

        // Layouts without toolbar2 keep the default action bar.
        if (_toolbar != null) {

            setSupportActionBar(_toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            }
        }

    }


    private void registerEvents(){
    }


    private void unRegisterEvents(){
    }


    @Subscribe
    public void onEvent(SmoothProgressStartEvent event) {
    }

    @Subscribe
    public void onEvent(SmoothProgressStopEvent event) {
    }

}
