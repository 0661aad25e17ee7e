/*
 * Starts playback of a media item off the main thread, first rewinding it if it is close to its
 * end. The Activity overload handles chapters in two ways: a downloaded chapter plays only after
 * storage permissions are granted, and any other chapter plays at once, followed by a request for
 * phone-state permission. Either way, it shows a dialog if the app's notifications are blocked.
 */
package com.dradefen.classes;

import android.Manifest;
import android.app.Activity;

import bolts.Task;

import com.afollestad.materialdialogs.MaterialDialog;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.concurrent.Callable;

import lib.downloader.DownLoadManager;
import lib.imedia.IMedia;
import lib.player.Player;
import lib.utils.NotificationUtil;
import lib.utils.Utils;

public class PlayUtil {

    public static void play(final IMedia chapter) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // Rewinds when fewer than 10000 units remain. With duration 600000 and position
                // 595000, 605000 >= 600000, so playback restarts from 0. At position 500000 it
                // resumes where it was.
                if (chapter.position() + 10000 >= chapter.duration()) {
                    chapter.position(0); // restart
                }
                Player.Play(chapter);
                return null;
            }
        });
    }

    public static void play(final Activity activity, final Chapter chapter) {

        // downloaded files need storage access before playing
        if (!DownLoadManager.isDownloaded(chapter.id())) {
            // Calls the IMedia overload, so playback starts on a background thread before the
            // permission request is made.
            play(chapter);
            PermissionsUtil.requestPhoneStatePermission(activity);
        } else {
            // Playback starts only inside the subscription callback, so a denied request leaves
            // the chapter unplayed and shows a toast instead.
            new RxPermissions(activity)
                    .request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .subscribe(granted -> {
                        if (granted) {
                            play(chapter);
                        } else {
                            Utils.toast(activity, "cannot continue due to permission denied");
                        }
                    });
        }

        // Runs whichever branch was taken above, so the dialog can appear while a permission
        // request is still pending.
        if (!NotificationUtil.isNotificationEnabled(activity)) {
            new MaterialDialog.Builder(activity)
                    .content("You have blocked notification for this app. Enable notification to have access to the player in the status bar. It can only be turned on with your device settings.")
                    .show();
        }
    }
}
