/*
 * Static helpers for the app's UI and diagnostics. They build a bottom sheet listing a book's
 * chapters, share choosers for a book or a single media item, and a "progress/duration" time
 * label. They also dump the system log to a file on external storage. App's uncaught-exception
 * handler calls the log dump, which is why it gets the context and strings through App's static
 * accessors.
 */
package com.dradefen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dradefen.adapters.BookRecyclerAdapter;
import com.dradefen.classes.AudioBook;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import lib.imedia.IMedia;

public class Utils {

    /**
     * Inflates the book info layout into a BottomSheetDialog and wires the adapter's four
     * callbacks (library, removed, added, play) to dismiss it. The shown dialog is returned so
     * callers can attach their own dismiss listener, as LocalFilesActivity does.
     */
    public static BottomSheetDialog showBookInfo(Context context, AudioBook book) {
        View view = LayoutInflater.from(context).inflate(R.layout.activity_audio_book_info, null);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        BookRecyclerAdapter adapter = new BookRecyclerAdapter(R.layout.item_chapter_sm, book);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        BottomSheetDialog dlg = new BottomSheetDialog(context);
        dlg.setContentView(view);
        // These callbacks close over dlg, so they can only be assigned once the dialog exists.
        adapter.goToLibrary = book1 -> dlg.dismiss();
        adapter.onRemoved = book1 -> dlg.dismiss();
        adapter.onAdded = book1 -> dlg.dismiss();
        adapter.onPlay = book1 -> dlg.dismiss();
        dlg.show();

        return dlg;
    }


    /**
     * Shares a book as plain text. The subject is the title, and the body holds the title, the
     * book id and the store link string. The id also goes into EXTRA_STREAM, parsed as a Uri.
     */
    public static Intent createShareIntent(AudioBook book) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(book._id));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, book.title);
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                String.format("%s\n%s\n\nSent from my Android with %s",book.title,book._id, App.string(R.string.play_store_app_url) ));
        return Intent.createChooser(shareIntent, "share...");

    }

    /**
     * Uses the same text layout as the book version, filled from the media's title and id.
     */
    public static Intent createShareIntent(IMedia media) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(media.id()));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, media.title());
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                String.format("%s\n%s\n\nSent from my Android with %s",media.title(),media.id(), App.string(R.string.play_store_app_url) ));
        return Intent.createChooser(shareIntent, "share...");

    }

    /**
     * Splits each second count into hours, minutes and seconds and formats the parts with Time.
     * The hours field is shown only when it is non-zero, decided separately for each side.
     * Example: 75 and 3725 give "01:15/01:02:05".
     */
    public static String FormatProgressSeconds(int progressSeconds, int durationSeconds){


        int progressHours = progressSeconds / 3600;
        int progressMinutes = (progressSeconds / 60) % 60;
        int progressSecs = progressSeconds % 60;

        int durationHours = durationSeconds / 3600;
        int durationMinutes = (durationSeconds / 60) % 60;
        int durationSecs = durationSeconds % 60;


        String progress = "", duration="";


        // Only the time-of-day fields are set; day, month and year are zero and never formatted.
        Time t = new Time();
        t.set(progressSecs, progressMinutes, progressHours, 0,0,0);
        if (progressHours > 0) progress = t.format("%H:%M:%S");
        else  progress = t.format("%M:%S");

        t.set(durationSecs, durationMinutes, durationHours, 0,0,0);
        if (durationHours > 0) duration = t.format("%H:%M:%S");
        else  duration = t.format("%M:%S");

        return String.format("%s/%s", progress, duration);
    }


    /**
     * Writes a header with the Android version, device and app version code, then the full logcat
     * dump, to error.log in a folder named after the app on external storage. Any existing file is
     * replaced. Returns the file path, or null when running logcat or writing throws an
     * IOException.
     */
    public static String extractLogToFile() {
        PackageManager manager = App.Context().getPackageManager();
        PackageInfo info = null;
        try {
            // If the package lookup fails, info stays null and the header shows "(null)" as the
            // version.
            info = manager.getPackageInfo(App.Context().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        String model = Build.MODEL;
        // The manufacturer is prepended only when the model string does not already start with it.
        if (!model.startsWith(Build.MANUFACTURER)) {
            model = Build.MANUFACTURER + " " + model;
        }
        String path = Environment.getExternalStorageDirectory() +"/" + App.string(R.string.app_name) +"/";
        String filename = path + "error.log";
        File log = new File(filename);
        if (log.exists()) log.delete();


        // Extract to file.
        FileWriter writer = null;
        InputStreamReader reader = null;
        try {
            // On API 15 and below, only a few tags are kept at verbose and all others are
            // silenced. Later versions dump everything. The -d flag makes logcat exit after
            // dumping, so the read loop reaches end of stream.
            String cmd = (Build.VERSION.SDK_INT <= 15)
                    ? "logcat -d -v time MyApp:v dalvikvm:v System.err:v *:s"
                    : "logcat -d -v time";
            Process process = Runtime.getRuntime().exec(cmd);
            reader = new InputStreamReader(process.getInputStream());
            writer = new FileWriter(log);
            writer.write("Android version: " +  Build.VERSION.SDK_INT + "\n");
            writer.write("Device: " + model + "\n");
            writer.write("App version: " + (info == null ? "(null)" : info.versionCode) + "\n");
            // Copies in chunks of up to 10000 chars until read returns -1.
            char[] buffer = new char[10000];
            do {
                int n = reader.read(buffer, 0, buffer.length);
                if (n == -1)
                    break;
                writer.write(buffer, 0, n);
            } while (true);
            reader.close();
            writer.close();
            return filename;
        } catch (IOException e) {
            // Closes whichever streams were opened and ignores errors from closing.
            if (writer != null)
                try {
                    writer.close();
                } catch (IOException e1) {
                }
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e1) {
                }
            return null;
        }
    }
}
