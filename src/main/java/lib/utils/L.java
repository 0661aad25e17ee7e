/*
 * Wraps android.util.Log with null-tolerant overloads. The Object overloads split long text into
 * chunks so no single log call is cut short, and the Exception overloads choose what to log from
 * the message, cause and stack trace.
 */
package lib.utils;

import android.util.Log;

import java.util.ArrayList;

public class L {

    /**
     * Logs the exception's message, falling back to its cause's message and then to an empty
     * string. A null exception logs nothing.
     */
    public static void i(String tag, Exception exception) {

        if (exception != null) {

            String msg = exception.getMessage()!=null ?
                    exception.getMessage()
                    : exception.getCause()!=null && exception.getCause().getMessage()!=null ?
                    exception.getCause().getMessage()
                    : "";

            Log.i(tag, msg);
        }
    }

    /**
     * A missing message still logs the stack trace, after a marker line.
     */
    public static void e(String tag, Exception exception) {

        if (exception == null) {
            Log.e(tag, "EXCEPTION is NULL");
        }
        else if (exception.getMessage() == null) {
            Log.e(tag, "EXCEPTION message is NULL");
            Log.e(tag, Log.getStackTraceString(exception));
        }
        else {
            Log.e(tag, exception.getMessage());
            Log.e(tag, Log.getStackTraceString(exception));
        }
    }

    public static void d(String tag, Object object) {
        for (String message : getMessage(object)) {
            Log.d(tag, message);
        }
    }

    // Splits the text into chunks of at most 4000 characters for logcat
    private static ArrayList<String> getMessage(Object object) {
        ArrayList<String> arrayList = new ArrayList<>();
        // A null object logs "null", and an object equal to "" logs "empty", so each call writes
        // at least one line.
        if (object == null) {
            arrayList.add("null");
            return arrayList;
        }
        else if (object.equals("")) {
            arrayList.add("empty");
            return arrayList;
        }

        int maxbuf = 4000;
        String text = String.valueOf(object);
        // For a 9000-character text this gives chunks of 4000, 4000 and 1000 characters.
        for (int i = 0; i < text.length(); i += maxbuf) {
            arrayList.add(text.substring(i, Math.min(text.length(), i + maxbuf)));
        }

        return arrayList;
    }

    public static void d(String tag, Object object, Throwable e) {

    }

    public static void e(String tag, Object object) {
        for (String message : getMessage(object)) {
            Log.e(tag, message);
        }
    }

    /**
     * The throwable is attached to every chunk, so a multi-chunk message repeats the stack trace.
     */
    public static void e(String tag, Object object, Throwable e) {
        for (String message : getMessage(object)) {
            Log.e(tag, message,e);
        }
    }

    public static void i(String tag, Object object) {
        for (String message : getMessage(object)) {
            Log.i(tag, message);
        }

    }

    public static void v(String tag, Object object) {
        for (String message : getMessage(object)) {
            Log.v(tag, message);
        }
    }
}
