package com.dradefen.activities;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.dradefen.R;
import com.dradefen.classes.Settings;

import lib.downloader.DownLoadManager;
import lib.theme.Theme;

/**
 * Framework preferences (dialogs/DownloadDelete is a framework DialogPreference): download only
 * on Wi-Fi, skip beginning seconds, delete all downloads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Theme.INSTANCE.setTheme(this);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // The seconds are edited as text but stored as the int that Settings reads.
        EditTextPreference skip = (EditTextPreference) findPreference(getString(R.string.pref_skip_beginning_seconds));
        skip.setText(String.valueOf(Settings.skipBeginningSeconds()));
        skip.setOnPreferenceChangeListener((preference, value) -> {
            int seconds = value.toString().isEmpty() ? 0 : Integer.parseInt(value.toString());
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(preference.getKey(), seconds).apply();
            return true;
        });
        findPreference(getString(R.string.pref_download_only_wifi)).setOnPreferenceChangeListener((preference, value) -> { DownLoadManager.onlyOnWifi = (Boolean) value; return true; });
    }
}
