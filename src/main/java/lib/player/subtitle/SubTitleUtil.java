/*
 * Downloads subtitle files into the public Downloads directory and converts SRT to WebVTT.
 * download picks a branch from the label. A label containing ".srt" is fetched through
 * DownLoadManager, then convertSrt2Vtt writes a sibling ".vtt" file whose path becomes the result.
 * A label containing ".vtt" is fetched and its own path returned. Labels resolving outside the
 * folder, failed downloads, failed conversion and any other label yield null. get finds an already
 * stored file by its encoded name.
 */
package lib.player.subtitle;

import android.os.Environment;
import android.util.Log;

import bolts.Task;

import com.connectsdk.core.SubtitleInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import lib.downloader.DownLoadManager;
import lib.player.subtitle.srt.SrtObject;
import lib.player.subtitle.srt.SrtParser;
import lib.player.subtitle.vtt.VttWriter;
import lib.utils.Utils;

public class SubTitleUtil {
    static final String TAG = SubTitleUtil.class.getSimpleName();

    /**
     * Length argument passed to Utils.encodeFileName by get. download uses the raw label instead.
     */
    static final int MAX_FILE_LENGTH = 146;

    public static String get(String filename) {
        File file = new File(createFolder() + File.separator + Utils.encodeFileName(filename, MAX_FILE_LENGTH));
        // Returns null when no file exists under the encoded name.
        if (file.exists())
            return file.getAbsolutePath();
        else
            return null;
    }

    public static Task<String> download(SubtitleInfo subtitleInfo) {
        String filename = subtitleInfo.getLabel();
        // ".srt" is tested first, so a label like "a.srt.vtt" takes the SRT branch and produces
        // "a.srt.vtt.vtt".
        if (filename.contains(".srt")) {
            Log.i(TAG, filename);
            final String file = createFolder() + File.separator + subtitleInfo.getLabel();
            // Canonical paths resolve "..", so a label like "../x.srt" fails this check and
            // returns a completed null task before any download starts.
            if (!isInsideFolder(createFolder(), new File(file)))
                return Task.forResult(null);
            return DownLoadManager.downloadOne(subtitleInfo.getUrl(), file).continueWith(task -> {
                if (!task.isFaulted() && task.getResult()) {
                    String vttFile = file + ".vtt";
                    Task<Boolean> saveTask = convertSrt2Vtt(file, vttFile);
                    // The continuation blocks for up to five seconds while the background
                    // conversion runs, then reads its result.
                    saveTask.waitForCompletion(5, TimeUnit.SECONDS);
                    if (saveTask.getResult())
                        return vttFile;
                    else
                        return null;
                }
                return null;
            });
        } else if (filename.contains(".vtt")) {
            final String file = createFolder() + File.separator + subtitleInfo.getLabel();
            if (!isInsideFolder(createFolder(), new File(file)))
                return Task.forResult(null);
            return DownLoadManager.downloadOne(subtitleInfo.getUrl(), file).continueWith(task -> {
                if (!task.isFaulted() && task.getResult()) {
                    return file;
                }
                return null;
            });
        }
        return Task.forResult(null);
    }

    public static Task<Boolean> convertSrt2Vtt(String srtFile, String vttFile) {
        return Task.callInBackground(() -> {
            try {
                Log.i(TAG, "saveSrt2Vtt:" + srtFile);
                // Reads the SRT as GBK text and writes the VTT as UTF-8. Any exception, such as a
                // missing file or a parse error, yields false rather than a faulted task.
                SrtObject srtObject = new SrtParser("gbk").parse(new FileInputStream(srtFile), false);
                new VttWriter("UTF-8").write(srtObject, new FileOutputStream(vttFile));
                Log.i(TAG, "saveSrt2Vtt: write" + vttFile);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        });

    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Adding the trailing separator stops a sibling such as "/Download2/x" from matching
            // "/Download". An IOException counts as outside.
            return filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static File createFolder() {
        // Recomputed on every call, and download calls it several times. The directory is created
        // if it is missing.
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!file.exists())
            file.mkdirs();
        return file;
    }
}
