/*
 * Starts chapter downloads through DownLoadManager after asking for storage permission, and
 * restarts downloads when the network changes. Each download method requests read and write
 * external storage, waits for the answer in the RxPermissions callback, and then starts one or
 * more downloads. The outcome reaches the caller as a bolts Task completed from inside that
 * callback. The returned task therefore stays pending until the user has answered the permission
 * prompt and, on mobile data, the queue-or-continue dialog. downloadChapter and downloadBook
 * report whether downloads began now (true) or were queued or refused (false).
 */
package com.dradefen.classes;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.tbruyelle.rxpermissions.RxPermissions;

import lib.downloader.DownLoadManager;
import lib.downloader.Download;
import lib.utils.NetworkUtil;
import lib.utils.Utils;

import rx.functions.Action1;

public class DownloadUtil
{
    public static void onNetworkChanged(Context context)
    {
        // Calls startAll only when Wi-Fi is on and the Wi-Fi-only setting is enabled; any other
        // combination does nothing here.
        if (NetworkUtil.isWifiOn(context) && Settings.downloadOnlyOnWifi())
            DownLoadManager.startAll();
    }
    public static Task<Boolean> downloadChapter(final Activity activity, final Chapter chapter)
    {
        // Completed later from the permission callback or a dialog button, not before this method
        // returns.
        final TaskCompletionSource tcs = new TaskCompletionSource();

        RxPermissions rxPermissions = new RxPermissions(activity);
        // RxPermissions reports one boolean for the request, true only when both permissions are
        // granted.
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(new Action1<Boolean>()
        {
            @Override
            public void call(Boolean granted)
            {
                if (granted)
                {
                    // Mobile data is checked before Wi-Fi, so a device that reports both gets the
                    // dialog.
                    if (NetworkUtil.isMobileOn(activity))
                    {
                        // The dialog returns at once; the task completes only when one of its two
                        // buttons is tapped.
                        new MaterialDialog.Builder(activity).negativeText("queue").positiveText("continue").content("Currently not on WIFI, you can queue for download when on WIFI, or continue downloading")
                                .onNegative(new MaterialDialog.SingleButtonCallback()
                                {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                                    {
                                        // Choosing "queue" completes the task with false; the
                                        // download waits for Wi-Fi.
                                        DownLoadManager.start(chapter.id(), chapter.name, true);
                                        tcs.setResult(false);
                                    }
                                }).onPositive(new MaterialDialog.SingleButtonCallback()
                        {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                            {
                                // Passing false starts the download without waiting for Wi-Fi.
                                DownLoadManager.start(chapter.id(), chapter.name, false);
                                tcs.setResult(true);
                            }
                        }).show();
                    }
                    else if (NetworkUtil.isWifiOn(activity))
                    {
                        // On Wi-Fi no dialog is shown and the download starts at once.
                        DownLoadManager.start(chapter.id(), chapter.name, false);
                        tcs.setResult(true);
                    }
                }
                else
                {
                    // Refused permission shows a toast and completes the task with false, the same
                    // result as queueing.
                    Utils.toast(activity, "Permission denied, please change in device settings");
                    tcs.setResult(false);
                }
            }
        });

        return tcs.getTask();
    }
    public static Task<Boolean> downloadBook(final Activity activity, final AudioBook audioBook)
    {
        final TaskCompletionSource tcs = new TaskCompletionSource();

        RxPermissions rxPermissions = new RxPermissions(activity);
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(new Action1<Boolean>()
        {
            @Override
            public void call(Boolean granted)
            {
                if (granted)
                {
                    // Same choice as in downloadChapter, applied to every chapter of the book.
                    if (NetworkUtil.isMobileOn(activity))
                    {
                        new MaterialDialog.Builder(activity).negativeText("queue").positiveText("continue").content("Currently not on WIFI, you can queue for download when on WIFI, or continue downloading")
                                .onNegative(new MaterialDialog.SingleButtonCallback()
                                {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                                    {
                                        // Queues every chapter, naming each download as book
                                        // title, a colon and the chapter name.
                                        for (final Chapter chapter : audioBook.chapters)
                                        {
                                            DownLoadManager.start(chapter.id(), audioBook.title + ": " + chapter.name, true);
                                        }
                                        tcs.setResult(false);
                                    }
                                }).onPositive(new MaterialDialog.SingleButtonCallback()
                        {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                            {
                                // Starts every chapter now; an empty chapter list starts nothing
                                // and still reports true.
                                for (final Chapter chapter : audioBook.chapters)
                                {
                                    DownLoadManager.start(chapter.id(), audioBook.title + ": " + chapter.name, false);
                                }
                                tcs.setResult(true);
                            }
                        }).show();
                    }
                    else if (NetworkUtil.isWifiOn(activity))
                    {
                        // On Wi-Fi each chapter starts at once under its chapter name alone.
                        for (final Chapter chapter : audioBook.chapters)
                        {
                            DownLoadManager.start(chapter.id(), chapter.name, false);
                        }
                        tcs.setResult(true);
                    }
                }
                else
                {
                    Utils.toast(activity, "Permission denied, please change in device settings");
                    tcs.setResult(false);
                }
            }
        });
        return tcs.getTask();
    }

    /**
     * Does no network check and shows no dialog; every chapter starts once permission is granted.
     * The task takes the result, or the error, of the first download to finish, so an empty chapter
     * list never completes it. Denied permission cancels the task.
     */
    public static Task<Download> downloadGutenberg(final Activity activity, final AudioBook audioBook)
    {
        final TaskCompletionSource<Download> tcs = new TaskCompletionSource<>();

        RxPermissions rxPermissions = new RxPermissions(activity);
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(new Action1<Boolean>()
        {
            @Override
            public void call(Boolean granted)
            {
                if (granted)
                {

                    for (final Chapter chapter : audioBook.chapters)
                    {
                        // Each chapter's start returns its own task; the continuation forwards
                        // that task's error or result to tcs.
                        DownLoadManager.start(chapter.id(), audioBook.title + ": " + chapter.name, false).continueWith(new Continuation<Download, Object>()
                        {
                            @Override
                            public Object then(Task<Download> task) throws Exception
                            {
                                if (task.isFaulted())
                                    tcs.setError(task.getError());
                                else
                                    tcs.setResult(task.getResult());
                                return null;
                            }
                        });
                    }
                }
                else
                {
                    Utils.toast(activity, "Permission denied, please change in device settings");
                    // The task is cancelled rather than given a false result, since it carries a
                    // Download rather than a Boolean.
                    tcs.setCancelled();
                }
            }
        });
        return tcs.getTask();
    }
}
