/*
 * Sugar ORM record for one download, with its url, unique file path, JSON headers and byte
 * counters. The static queries find rows by url and group them as pending or complete by comparing
 * bytesWritten with bytesTotal. createTableIfNotExists builds the table with raw SQL, retries once
 * after a delay on failure, then adds the HEADERS column.
 */
package lib.downloader;

import android.content.Context;
import android.util.Log;

import bolts.Task;

import com.orm.SugarDb;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;
import com.orm.query.Select;

import java.util.List;

@Table
public class Download extends SugarRecord {

    static final String TAG = Download.class.getSimpleName();
    @Unique
    public String filePath;
    public String url;
    public String headers;
    public long bytesTotal;
    public long bytesWritten;

    /**
     * Static and ignored by the ORM; counts failed create attempts so only one retry is scheduled.
     */
    @Ignore
    static int createTableFailed;

    /**
     * Returns 0 for a zero total, e.g. before any progress; 250 of 1000 bytes gives 25.0.
     */
    public double getPercentage() {
        if (bytesTotal == 0)
            return 0;
        return bytesWritten * 1f / bytesTotal * 100f;
    }

    public static Download get(String url) {
        return Select.from(Download.class).where("URL = ?", new String[]{url}).first();
    }

    public static List<Download> getAllPending() {
        // A total of 0 counts as pending, covering rows saved before any progress arrived.
        return find(Download.class, "BYTES_WRITTEN < BYTES_TOTAL OR 0 = BYTES_TOTAL");
    }

    public static List<Download> getAllComplete() {
        return find(Download.class, "BYTES_WRITTEN = BYTES_TOTAL");
    }

    public static List<Download> getAll() {
        return Select.from(Download.class).list();
    }


    public static boolean exists(String url) {
        List<Download> item = Download.find(Download.class, "url = ?", url);
        return !item.isEmpty();
    }


    public static void delete(String url) {
        Download.deleteAll(Download.class, "url = ? ", url);
    }


    public static boolean isComplete(String url) {
        List<Download> results = Download.find(Download.class, "url = ? and BYTES_WRITTEN = BYTES_TOTAL", url);

        return !results.isEmpty();
    }

    public static void createTableIfNotExists(Context context) {
        SugarDb db = new SugarDb(context);
        try {
            db.getDB().execSQL("CREATE TABLE IF NOT EXISTS DOWNLOAD( ID INTEGER PRIMARY KEY AUTOINCREMENT, FILE_PATH TEXT UNIQUE, URL TEXT NOT NULL,  BYTES_TOTAL INTEGER , BYTES_WRITTEN INTEGER );");
            Log.i(Download.TAG, "createTableIfNotExists");
        } catch (Exception ex) {
            Log.e(Download.TAG, "createTableIfNotExists: " + ex.getMessage());
            createTableFailed++;
            ex.printStackTrace();
        }
        // retry once after a delay if the first attempt failed
        if (createTableFailed == 1) {
            createTableFailed++;
            Task.delay(5000).continueWith(task -> {
                createTableIfNotExists(context);
                return null;
            });
        } else {
            try {
                // Fails once the HEADERS column exists; that exception is swallowed.
                db.getDB().execSQL("ALTER TABLE DOWNLOAD ADD COLUMN HEADERS TEXT");
            } catch (Exception ex) {
            }
        }
    }

}
