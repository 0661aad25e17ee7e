package lib;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * Test stand-in for the device's MediaStore provider (authority "media"): an in-memory SQLite
 * table of audio files and one of albums, answering external/audio/media[/id] (and
 * external/video/media[/id], from the same rows) and external/audio/albums with the caller's
 * projection, selection and order.
 */
public class MediaStoreRows extends ContentProvider {
    static SQLiteDatabase db;

    /** Registers the provider with these tracks, each {id, title, album id, album, artist}. */
    public static void install(Object[]... tracks) {
        if (db != null) db.close();
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, duration INTEGER, album TEXT, album_id INTEGER, _data TEXT, mime_type TEXT)");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, artist TEXT, album_art TEXT, numsongs INTEGER)");
        for (Object[] t : tracks) {
            db.execSQL("INSERT INTO audio VALUES (?, ?, 60000, ?, ?, ?, 'audio/mpeg')",
                    new Object[]{t[0], t[1], t[3], t[2], "/sdcard/Music/" + t[0] + ".mp3"});
            db.execSQL("INSERT OR IGNORE INTO albums VALUES (?, ?, ?, NULL, 0)", new Object[]{t[2], t[3], t[4]});
            db.execSQL("UPDATE albums SET numsongs = numsongs + 1 WHERE _id = ?", new Object[]{t[2]});
        }
        Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> path = uri.getPathSegments();
        if (path.size() > 3) {
            selection = "_id = ?";
            args = new String[]{path.get(3)};
        }
        return db.query(path.get(2).equals("albums") ? "albums" : "audio", projection, selection, args, null, null, order);
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
