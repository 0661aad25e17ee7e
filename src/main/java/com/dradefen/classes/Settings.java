/*
 * Reads and writes user preferences through SharedPreferences, using the application context from
 * App. The Wi-Fi-only download flag and the skip-beginning value come from the default preferences
 * file. The app-open count, the current audiobook id and the playback speed each live in their own
 * private preferences file, named with the same string as the key. Every getter falls back to a
 * fixed default when nothing is stored.
 */
package com.dradefen.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.dradefen.App;
import com.dradefen.R;

public class Settings {

    public static boolean downloadOnlyOnWifi() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.Context());
        // Defaults to true, so downloads are limited to Wi-Fi until the user turns the option off.
        return sharedPref.getBoolean(App.Context().getString(R.string.pref_download_only_wifi), true);
    }

    public static int skipBeginningSeconds() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.Context());
        // Defaults to 0, meaning nothing at the start is skipped.
        return sharedPref.getInt(App.Context().getString(R.string.pref_skip_beginning_seconds), 0);
    }

    public static int GetAppOpenCount() {
        String prefKey = App.string(R.string.pref_app_open_count);
        SharedPreferences pref = App.Context().getSharedPreferences(prefKey, Context.MODE_PRIVATE);
        return pref.getInt(prefKey, 0);
    }

    /**
     * The read, increment and commit run on an AsyncTask background thread, so the synchronous
     * commit does not block the caller. On a first run the stored value becomes 1.
     */
    public static void IncrementAppOpenCountAsync() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                String prefKey = App.string(R.string.pref_app_open_count);
                SharedPreferences sharedPref = App.Context().getSharedPreferences(prefKey, Context.MODE_PRIVATE);
                int count = sharedPref.getInt(prefKey, 0);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(prefKey, count + 1);
                editor.commit();
                return null;
            }
        }.execute();
    }

    public static String GetCurrentAudioBookId() {
        SharedPreferences pref = App.Context().getSharedPreferences(App.string(R.string.pref_current_audiobook), Context.MODE_PRIVATE);
        // Returns null when no audiobook has been set.
        return pref.getString(App.string(R.string.pref_current_audiobook), null);
    }

    public static void SetCurrentAudioBook(String bookId) {
        SharedPreferences pref = App.Context().getSharedPreferences(App.string(R.string.pref_current_audiobook), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(App.string(R.string.pref_current_audiobook), bookId);
        // commit writes to disk synchronously on the calling thread, and its success flag is
        // ignored.
        editor.commit();
    }

    public static float GetPlaybackSpeed() {
        SharedPreferences sharedPref = App.Context().getSharedPreferences(App.string(R.string.pref_playback_speed), Context.MODE_PRIVATE);
        // With nothing stored, the speed is 1f.
        return sharedPref.getFloat(App.string(R.string.pref_playback_speed), 1f);
    }

    public static void SetPlaybackSpeed(float speed) {
        SharedPreferences sharedPref = App.Context().getSharedPreferences(App.string(R.string.pref_playback_speed), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat(App.string(R.string.pref_playback_speed), speed);
        editor.commit();
    }
}
