/*
 * Static Android helpers: toasts and keep-screen-on flags posted to the main thread, screen size
 * queries, intents for viewing, browsing and e-mail, HTML preparation for a WebView, date, e-mail
 * and relative-time formatting, file-name escaping, logcat capture and external storage lookup.
 * The class holds no mutable state; its fields are constants: the time units for getTimeAgo, and
 * the line-break pattern and CSS template used by processHtml. Many calls swallow exceptions and
 * return a sentinel such as null, -1, (-1, -1) or an empty string instead of throwing.
 */
package lib.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.drakeet.support.toast.ToastCompat;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class Utils {
    /**
     * Millisecond units used by getTimeAgo; DAY_MILLIS is 86,400,000, which still fits in an int.
     */
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;
    /**
     * Matches "<br>", "<br/>" and "<br />" with any number of spaces before the optional slash;
     * processHtml uses it to tell whether the HTML already has line breaks.
     */
    private static final Pattern LINE_BREAK_REGEX = Pattern.compile("<br */?>");
    /**
     * Filled by String.format in processHtml: the text color, the image max-width, then the four
     * body margins in CSS top, right, bottom, left order.
     */
    private static final String WEBVIEW_STYLE = "@font-face { font-family: 'Roboto-Light'; src: url('file:///android_asset/Roboto-Light.ttf'); } " +
            "* { color: %s; font-family: roboto-Light; font-size: 12pt; } " +
            "a { font-style: normal; text-decoration: none; font-weight: normal; color: #00A8DF; } " +
            "a.timecode { color: #669900; } " +
            "img { display: block; margin: 10 auto; max-width: %s; height: auto; } " +
            "body { margin: %dpx %dpx %dpx %dpx; }";

    public static void toast(final Context context, final String message) {
        // The "" + message concatenation turns a null message into the text "null" instead of
        // failing.
        Log.i("toast", "" + message);
        // Posted to the main thread so callers on background threads can toast; errors while
        // showing are ignored.
        ThreadUtil.runOnMain(() -> {
            try {
                ToastCompat.makeText(context, "" + message, Toast.LENGTH_LONG).show();
            } catch (Exception oops) {
            }
        });
    }
    public static void restartMainActivity(Context ctx, Class activityClass) {
        Intent i = new Intent(ctx.getApplicationContext(), activityClass);
        // NEW_TASK with CLEAR_TASK discards the existing task so the activity starts in a fresh
        // back stack; NEW_TASK also lets a non-activity context start it.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(i);
    }

    public static void keepScreenOn(Activity act) {
        if (act == null) return;
        // Window flags are changed on the UI thread; a null activity makes the call a no-op.
        act.runOnUiThread(() -> {
            try {
                act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            catch (Exception oops) {
            }
        });
    }
    public static void keepScreenOnClear(Activity act) {
        if (act == null) return;
        act.runOnUiThread(() -> {
            try {
                act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            catch (Exception oops) {
            }
        });
    }
    public static Pair<Integer, Integer> getScreenDimensions() {
        try {
            // System resources need no Context; the pair is (width, height) in pixels, or (-1, -1)
            // if the lookup throws.
            return new Pair(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels);
        }
        catch (Exception oops) {
        }
        return new Pair(-1, -1);
    }
    public static Pair<Integer, Integer> getScreenDimensionsDp(Context context) {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowmanager.getDefaultDisplay();
            display.getMetrics(displayMetrics);
            // Pixels are divided by density and rounded, e.g. 1080 px at density 2.625 gives 411
            // dp.
            int width = Math.round(displayMetrics.widthPixels / displayMetrics.density);
            int height = Math.round(displayMetrics.heightPixels / displayMetrics.density);
            Log.i("getScreenDps", "" + width + "x" + height);
            return new Pair(width, height);
        }
        catch (Exception oops) {
        }
        return new Pair(-1, -1);
    }
    public static void vibrate(Context context, long mills) {
        try {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // A missing service or a permission failure is swallowed, so the call then does
            // nothing.
            v.vibrate(mills);
        } catch (Exception oops) {
        }
    }
    public static void openWith(Context context, String url, String mime) {
        try {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // setDataAndType replaces the data set by the constructor and pins the MIME type, so
            // the chooser lists apps for that type; on failure the exception message is toasted.
            viewIntent.setDataAndType(Uri.parse(url), mime);
            context.startActivity(Intent.createChooser(viewIntent, "open with"));
        }
        catch (Exception oops) {
            toast(context, oops.getMessage());
        }
    }

    public static long getAppMemoryUsage() {
        long memory = -1;
        try {
            Runtime runtime = Runtime.getRuntime();
            // Heap in use by this process's runtime, total minus free, in bytes; stays -1 if the
            // read throws.
            memory = (runtime.totalMemory() - runtime.freeMemory());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return memory;
    }
    public static String getEmojiByUnicode(int unicode){
        // Character.toChars yields a surrogate pair for code points above 0xFFFF, so such code
        // points become a two-char string.
        return new String(Character.toChars(unicode));
    }
    public static int getThemeColor(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        // The TypedArray must be recycled once the value is read; getColor falls back to 0 when
        // the attribute has no value.
        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
    public static void openInSystemBrowser(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // Failures, such as no app handling the URL, are silently ignored.
            context.startActivity(intent);
        }
        catch (Exception oops) {
        }
    }
    public static void openEmailIntent(Context ctx, String emailAddress, String subject, String body, String choicerTitle) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, body);
        // The message/rfc822 type narrows the chooser to e-mail apps; EXTRA_EMAIL must be an array
        // of addresses.
        i.setType("message/rfc822");
        ctx.startActivity(Intent.createChooser(i, choicerTitle));
    }
    public static void openFeedbackIntent(Activity ctx, String devEmail) {
        // The subject is built from the app_name string resource, and the body is left empty.
        openEmailIntent(ctx, devEmail, "Feedback From " + ctx.getResources().getString(R.string.app_name) + " App", "", "Send Email:");
    }
    public static void loadWebView(WebView view, String content) {
        // A single-column layout without a wide viewport makes content wrap to the view width.
        view.getSettings().setUseWideViewPort(false);
        view.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        view.getSettings().setLoadWithOverviewMode(true);
        // A null base URL with about:blank as the history URL; the content first goes through
        // processHtml to gain line breaks and the stylesheet.
        view.loadDataWithBaseURL(null, Utils.processHtml(content), "text/html", "utf-8", "about:blank");
    }
    public static String processHtml(String html) {
        Document doc;
        // Text with neither a <br> tag nor "<p>" gets each newline turned into "<br />" so its
        // line breaks survive rendering; content that already has either is parsed as given.
        if (!LINE_BREAK_REGEX.matcher(html).find() && !html.contains("<p>")) {
            doc = Jsoup.parse(html.replace("\n", "<br />"));
        } else {
            doc = Jsoup.parse(html);
        }
        // Fills the template with an empty text color, a 100% image max-width and 8px on all four
        // body margins.
        String text = String.format(
                WEBVIEW_STYLE,
                "",
                "100%",
                8,
                8,
                8,
                8
        );
        // Jsoup.parse always builds a head, even for a fragment, so the style element can be
        // appended there; toString then serializes the whole document.
        Element style = doc.head().appendElement("style");
        style.attr("type", "text/css");
        style.text(text);
        return doc.toString();
    }
    public static String dateToUrlString(Date d){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; GMT
        // makes the literal 'Z' match the printed time.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(d);
    }
    public static boolean isEmail(String email) {
        String regex = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                "\\@" +
                "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                "(" +
                "\\." +
                "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                ")+";
        Matcher matcher = Pattern.compile(regex).matcher(email);
        return(matcher.matches());
    }
    public static String getTimeAgo(long time, Context ctx) {
        // values in seconds are converted to milliseconds
        if (time < 1000000000000L) {
            // The 1e12 cutoff decides the unit: 1,500,000,000 is below it and becomes
            // 1,500,000,000,000 ms.
            time *= 1000;
        }
        final long now = System.currentTimeMillis();
        // Future and non-positive times give null, which callers must handle.
        if (time > now || time <= 0) {
            return null;
        }
        // Buckets are half-open and counts are truncated by integer division: 75 minutes gives "an
        // hour ago", 30 hours gives "yesterday", 49 hours gives "2 days ago".
        final long diff = now - time;
        if (diff < MINUTE_MILLIS) {
            return "just now";
        } else if (diff < 2 * MINUTE_MILLIS) {
            return "a minute ago";
        } else if (diff < 50 * MINUTE_MILLIS) {
            return diff / MINUTE_MILLIS + " minutes ago";
        } else if (diff < 90 * MINUTE_MILLIS) {
            return "an hour ago";
        } else if (diff < 24 * HOUR_MILLIS) {
            return diff / HOUR_MILLIS + " hours ago";
        } else if (diff < 48 * HOUR_MILLIS) {
            return "yesterday";
        } else {
            return diff / DAY_MILLIS + " days ago";
        }
    }
    public static String encodeFileName(String inputString, int maxLen) {
        String ret;
        // Truncation happens before escaping, so maxLen bounds the input chars, not the result;
        // each escaped char grows to three to five chars.
        if (inputString.length() > maxLen) {
            ret = inputString.substring(0, maxLen);
        }
        else {
            ret = inputString;
        }
        return encodeFileName(ret);
    }
    public static String encodeFileName(String inputString) {
        int inputStringLength = inputString.length();
        StringBuilder encodedStringBuilder = new StringBuilder(inputStringLength);
        for (int i = 0; i < inputStringLength; i++) {
            char c = inputString.charAt(i);
            // Control chars, non-ASCII chars, the listed punctuation, '%' itself and a leading '.'
            // are escaped; escaping '%' keeps the escapes unambiguous.
            if (c < 32 || c >= 127 || c == '/' || c == '|'
                    || c == '\\' || c == '?' || c == '*'
                    || c == '<' || c == '\"' || c == ':'
                    || c == '>' || c == '+' || c == '['
                    || c == ']' || c == '\'' || (c == '.' && i == 0) || c == '%') {
                encodedStringBuilder.append('%');
                // Single hex digits are zero-padded and hex is lowercase, so 0x9 becomes "%09" and
                // '/' becomes "%2f".
                if (c < 16) encodedStringBuilder.append('0');
                encodedStringBuilder.append(Integer.toHexString(c));
            } else {
                encodedStringBuilder.append(c);
            }
        }
        return encodedStringBuilder.toString();
    }
    public static String extractLogToFile(Context ctx, String folderName) {
        PackageManager manager = ctx.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e2) {
        }
        String model = Build.MODEL;
        // The manufacturer is prefixed unless the model name already starts with it.
        if (!model.startsWith(Build.MANUFACTURER))
            model = Build.MANUFACTURER + " " + model;
        String logPath = Environment.getExternalStorageDirectory() + "/" + folderName + "/error.log";
        File logPathFolder = new File(Environment.getExternalStorageDirectory() + "/" + folderName + "/");
        // The mkdirs result is not checked; if the folder can't be made, the FileWriter throws an
        // IOException and the method returns null.
        if (!logPathFolder.exists()) {
            logPathFolder.mkdirs();
        }
        File log = new File(logPath);
        BufferedReader bufferedReader = null;
        FileWriter out = null;
        try {
            if (log.exists()) {
                // Any earlier log is deleted so each call writes a fresh file.
                log.delete();
            }
            // "-d" dumps the current buffer and exits, so the read loop below ends; on API 15 and
            // lower a tag filter limits the output, newer versions dump everything.
            String cmd = (Build.VERSION.SDK_INT <= 15) ?
                    "logcat -d -v time MyApp:v dalvikvm:v System.err:v *:s" :
                    "logcat -d -v time";
            Process process = Runtime.getRuntime().exec(cmd);
            bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            out = new FileWriter(log);
            out.write("Android version: " +  Build.VERSION.SDK_INT + "\n");
            out.write("Device: " + model + "\n");
            out.write("App version: " + (info == null ? "(null)" : info.versionCode) + "\n");
            // Copies in 10,000-char chunks until read returns -1 at the end of logcat's output.
            char[] buffer = new char[10000];
            do {
                int n = bufferedReader.read(buffer, 0, buffer.length);
                if (n == -1)
                    break;
                out.write(buffer, 0, n);
            } while (true);
            bufferedReader.close();
            out.close();
            return logPath;
        } catch (IOException e) {
        }
        // Reached only after an IOException; both streams are closed quietly, and null tells the
        // caller no log was written.
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
        if (bufferedReader != null) {
            try {
                bufferedReader.close();
            } catch (IOException e) {
            }
        }
        return null;
    }
    public static String getLogcat(int maxlines) {
        StringBuffer output = new StringBuffer();
        try {
            // "-t" prints only the most recent maxlines lines and exits; on failure whatever was
            // read so far, possibly nothing, is returned.
            Process logcat_process = Runtime.getRuntime().exec("logcat -t " + maxlines);
            BufferedReader logcat_reader = new BufferedReader(new InputStreamReader(logcat_process.getInputStream()));
            String cur_line = "";
            while ((cur_line = logcat_reader.readLine()) != null) {
                output.append(cur_line + "\n");
            }
        }
        catch (Exception oops) {
        }
        return output.toString();
    }

    /**
     * Tries roots in order: the first entry of SECONDARY_STORAGE, then a fixed list of mount
     * points, then the second directory from getExternalFilesDirs. For the first two, a writable
     * "Backups/" folder under the root must exist or be creatable, and that folder's path is
     * returned; the third returns the app-specific directory itself. Null means no root worked,
     * while an exception gives an empty string.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getExternalSDPath(Context context){
        String sdPath = null;
        try {
            String removableStoragePath = "/Removable/MicroSD/";
            String secondaryStorageMain = System.getenv("SECONDARY_STORAGE");
            if (secondaryStorageMain != null) {
                // SECONDARY_STORAGE may hold several paths joined by ':'; only the first is tried.
                sdPath = secondaryStorageMain.split(":")[0] + File.separator + "Backups/";
                File backup = new File(sdPath);
                // mkdir returns false when the folder already exists, so isDirectory accepts an
                // existing one.
                if (backup.mkdir() || backup.isDirectory()) {
                    File backupc = new File(sdPath);
                    if (!backupc.canWrite()) {
                        sdPath = null;
                    }
                } else {
                    sdPath = null;
                }
            }
            if (sdPath == null) {
                if (new File(removableStoragePath).exists())
                    sdPath = removableStoragePath;
                else if (new File("/storage/extSdCard/").exists())
                    sdPath = "/storage/extSdCard/";
                else if (new File("/storage/sdcard1/").exists())
                    sdPath = "/storage/sdcard1/";
                else if (new File("/storage/usbcard1/").exists())
                    sdPath = "/storage/usbcard1/";
                else if (new File("/storage/external_SD/").exists())
                    sdPath = "/storage/external_SD/";
                else
                    sdPath = null;

                if (sdPath != null) {
                    sdPath += "Backups/";
                    File backup = new File(sdPath);
                    if (backup.mkdir() || backup.isDirectory()) {
                        File backupc = new File(sdPath);
                        if (!backupc.canWrite()) {
                            sdPath = null;
                        }
                    } else {
                        sdPath = null;
                    }
                }
            }

            if (sdPath == null) {
                File  dirs[] = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) ?
                        null : context.getExternalFilesDirs(null);
                // Index 0 is the primary external storage, so a second entry points to a further
                // volume such as a removable card.
                if (dirs.length > 1) {
                    sdPath = dirs[1].getAbsolutePath() + File.separator;
                } else {
                    sdPath = null;
                }
            }

        } catch (Exception oops) {
            return "";
        }
        return sdPath;
    }
    public static PackageInfo getPackageInfo(Context context){
        // On failure the blank PackageInfo is returned with its fields at their defaults, so
        // callers never get null.
        PackageInfo packageInfo = new PackageInfo();
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            return packageInfo;
        }
        return packageInfo;
    }
}
