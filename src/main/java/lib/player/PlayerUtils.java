/*
 * Static helpers for the player. They cover a sleep-timer picker that hands the chosen minutes to
 * SleepTimer, URL encoding with %20 for spaces, and clock-style text for millisecond positions and
 * durations. They also include date parsing that picks its pattern from the string length, and two
 * logging wrappers that cope with null exceptions and missing messages.
 */
package lib.player;

import android.app.Activity;
import android.text.format.Time;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PlayerUtils
{
    public static void openSleepTimer(Activity activity) {
        String[] items = new String[]{"15 minutes", "30 minutes", "45 minutes", "60 minutes", "75 minutes"};
        // Parallel to items, so the chosen row index maps straight to its minute count; -1 in the
        // dialog call means no row starts selected.
        final int[] minutes = new int[]{15, 30, 45, 60, 75};
        (new MaterialDialog.Builder(activity)).title("sleep timer").items(items).itemsCallbackSingleChoice(-1, (dialog, view, which, text) -> {
            SleepTimer.setTimer(minutes[which]);
            return true;
        })
                .show();
    }

    public static String encodeUrl(String text) {
        try {
            // URLEncoder produces form encoding, turning spaces into '+', and this swaps them for
            // %20, so "a b" becomes "a%20b". A literal '+' in the input is already encoded as %2B,
            // so the replace does not touch it.
            text = URLEncoder.encode(text, "UTF-8").replace("+", "%20");
            return text;
        }
        catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so in practice this fallback
            // returning the raw text is not reached.
            return text;
        }
    }

    public static String formatPlayTime(long position) {
        // 3723000 ms gives hours 1, minutes 2, secs 3 and formats as "01:02:03"; 125000 ms has no
        // hours and formats as "02:05".
        long hours = position / 3600000L;
        long minutes = position / 60000L % 60L;
        long secs = position / 1000L % 60L;
        Time time = new Time();
        time.set((int) secs, (int) minutes, (int) hours, 0, 0, 0);
        return hours > 0L ? time.format("%H:%M:%S") : time.format("%M:%S");
    }

    public static String formatProgress(long position, long duration) {
        long phours = position / 3600000L;
        long pminutes = position / 60000L % 60L;
        long psecs = position / 1000L % 60L;
        long dhours = duration / 3600000L;
        long dminutes = duration / 60000L % 60L;
        long dsecs = duration / 1000L % 60L;
        Time time = new Time();
        time.set((int) psecs, (int) pminutes, (int) phours, 0, 0, 0);
        String progress = phours > 0L ? time.format("%H:%M:%S") : time.format("%M:%S");
        time.set((int) dsecs, (int) dminutes, (int) dhours, 0, 0, 0);
        String total = dhours > 0L ? time.format("%H:%M:%S") : time.format("%M:%S");
        // A position under one second zeroes all three parts and returns just the total: position
        // 0 with duration 125000 gives "02:05", while position 65000 gives "01:05/02:05".
        return phours + pminutes + psecs == 0L ? total : String.format("%s/%s", progress, total);
    }

    /**
     * The pattern is chosen by length: 19 characters is the ISO form without a zone, 20 the same
     * with a trailing Z, read as UTC. Anything else uses the Date.toString layout, whose names are
     * English. Returns null on null or unparseable input.
     */
    public static Date ParseDate(String dateValue) {
        if (dateValue == null) {
            return null;
        } else {
            String format = "EEE MMM dd kk:mm:ss zzz yyyy";
            switch (dateValue.length()) {
                case 19:
                    format = "yyyy-MM-dd'T'HH:mm:ss";
                    break;
                case 20:
                    format = "yyyy-MM-dd'T'HH:mm:ss'Z'";
            }

            SimpleDateFormat dateParseFormat = new SimpleDateFormat(format, Locale.US);
            // Only the 20-character form is pinned to UTC; the 19-character form and the fallback
            // pattern are read with the device's default zone, or the zone named in the string for
            // the fallback.
            if (dateValue.length() == 20)
                dateParseFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                return dateParseFormat.parse(dateValue);
            }
            catch (ParseException e) {
                return null;
            }
        }
    }

    /**
     * Logs the exception's message, or else its cause's message, or an empty string when neither
     * exists; a null exception logs nothing.
     */
    public static void logInfo(String tag, Exception e) {
        if (e != null) {
            String loginfo = "";
            if (e.getMessage() != null) {
                loginfo = e.getMessage();
            }
            else if (e.getCause() != null && e.getCause().getMessage() != null)
                loginfo = e.getCause().getMessage();

            Log.i(tag, loginfo);
        }
    }

    public static void logException(String tag, Exception e) {
        // The message and the stack trace are logged as separate entries, and a null message is
        // replaced with a fixed note so Log.e never receives null.
        if (e == null)
            Log.e(tag, "EXCEPTION is NULL");
        else if (e.getMessage() == null) {
            Log.e(tag, "EXCEPTION message is NULL");
            Log.e(tag, Log.getStackTraceString(e));
        }
        else {
            Log.e(tag, e.getMessage());
            Log.e(tag, Log.getStackTraceString(e));
        }
    }
}
