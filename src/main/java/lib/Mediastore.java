/*
 * Queries Android's MediaStore for videos, audio and images and turns each row into an IMedia
 * instance of a class the caller supplies, or groups audio rows into one IPlaylist per album. Each
 * public entry point runs its ContentResolver query on a Bolts background thread. The
 * create*Observable methods push items to an RxJava subscriber as rows are read, while the scan
 * methods and getLocalPlaylist collect the rows into a list and complete a Task through a
 * TaskCompletionSource. The create* helpers read title and _ID (and duration for video and audio)
 * by column position, so every projection must list those columns first and in that order. Each
 * helper resolves the file path with a second query through a GetReal*Path method, stores that
 * path as the media id, and passes its extension to MimeTypeMap to set the media type.
 */
package lib;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import bolts.Task;
import bolts.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import lib.imedia.IMedia;
import lib.player.IPlaylist;

import rx.Observable;
import rx.Subscriber;

/**
 * Has no fields, so the static methods share no state between calls; each call opens and closes
 * its own cursors.
 */
public class Mediastore {


    /**
     * Emits the videos whose title contains search and whose MIME type matches any of the given
     * extensions. Each subscription starts a fresh background query. onNext and onCompleted are
     * called on the Bolts background thread, not on the thread that subscribed.
     */
    public static <T extends IMedia> Observable<IMedia> createVideoObservable(Context context, Class<T> cls, String[] extension, String search) {

        return Observable.create(new Observable.OnSubscribe<IMedia>() {
            @Override
            public void call(final Subscriber<? super IMedia> subscriber) {
                // The callable's List result is never filled: rows go straight to the subscriber
                // and every path returns null.
                Task.callInBackground(new Callable<List<IMedia>>() {
                    public List<IMedia> call() {

                        Uri externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        String[] projection = {MediaStore.Video.VideoColumns.TITLE,
                                MediaStore.Video.VideoColumns._ID,
                                MediaStore.Video.VideoColumns.DURATION,
                                MediaStore.Video.VideoColumns.DATA};
                        String selection = MediaStore.Video.VideoColumns.TITLE + " LIKE ? AND (";
                        ArrayList<String> selectionArgs = new ArrayList<>();
                        // Wildcards on both sides make this a substring match, so the search "cat"
                        // becomes "%cat%" and matches any title that contains "cat".
                        selectionArgs.add("%" + search + "%");
                        for (String ext : extension) {
                            selection += MediaStore.Video.VideoColumns.MIME_TYPE + "=? OR ";
                            // Each extension adds one "=?" placeholder and one MIME argument in
                            // the same order, which keeps selectionArgs aligned with the
                            // placeholders that follow the search argument.
                            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                            selectionArgs.add(mime);
                        }
                        // Cuts the trailing " OR " (four characters) and closes the group. For
                        // {"mp4","mkv"} this gives "title LIKE ? AND (mime_type=? OR mime_type=?
                        // )" with args [%search%, mime of mp4, mime of mkv]. Without extensions
                        // it cuts the dangling "AND (" and no MIME type is required.
                        selection = selection.substring(0, selection.length() - (extension.length > 0 ? 4 : 5)) + (extension.length > 0 ? " )" : "");
                        String[] selectionArgsArray = new String[selectionArgs.size()];
                        selectionArgsArray = selectionArgs.toArray(selectionArgsArray);

                        Cursor cursor = context.getContentResolver().query(
                                externalUri, projection, selection, selectionArgsArray, null);
                        if (cursor != null) {
                            // An empty result still completes the stream, so subscribers see an
                            // empty sequence instead of waiting.
                            if (!cursor.moveToFirst()) {
                                subscriber.onCompleted();
                                return null;
                            }
                            // The finally block closes the cursor even when building an item or a
                            // subscriber's onNext throws; that exception then reaches continueWith
                            // as a fault.
                            try {
                                do {
                                    // createVideo reads columns by position (0 TITLE, 1 _ID, 2
                                    // DURATION), so these must stay first in the projection.
                                    IMedia m = createVideo(context, cursor, cls);
                                    subscriber.onNext(m);
                                } while (cursor.moveToNext());
                            } finally {
                                cursor.close();
                            }
                            subscriber.onCompleted();
                        }
                        return null;
                    }
                }).continueWith(task -> {
                    // A query or path lookup that throws ends the stream with its error.
                    if (task.isFaulted()) subscriber.onError(task.getError());
                    return null;
                });
            }
        });
    }

    /**
     * Takes a single extension, so only one MIME type can match. The selection is fixed with two
     * placeholders: the MIME type first, then the title pattern.
     */
    public static <T extends IMedia> Observable<IMedia> createAudioObservable(final Context context, final Class<T> cls, final String extension, final String search) {

        return Observable.create(new Observable.OnSubscribe<IMedia>() {
            @Override
            public void call(final Subscriber<? super IMedia> subscriber) {

                Task.callInBackground(new Callable<List<IMedia>>() {
                    public List<IMedia> call() {
                        Uri externalUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        String[] projection = {MediaStore.Audio.AudioColumns.TITLE,
                                MediaStore.Audio.AudioColumns._ID,
                                MediaStore.Audio.AudioColumns.DURATION,
                                MediaStore.Audio.AudioColumns.ALBUM,
                                MediaStore.Audio.AudioColumns.ALBUM_ID,
                                MediaStore.Audio.AudioColumns.DATA};
                        String selection = MediaStore.Audio.AudioColumns.MIME_TYPE + " =? AND "
                                + MediaStore.Audio.Media.TITLE + " LIKE ?";
                        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        String actualSearch = "%" + search + "%";
                        // The argument order mime, actualSearch must match the order of the
                        // placeholders in selection.
                        Cursor cursor = context.getContentResolver().query(
                                externalUri, projection, selection, new String[]{mime, actualSearch}, null);

                        if (cursor != null) {
                            if (!cursor.moveToFirst()) {
                                subscriber.onCompleted();
                                return null;
                            }
                            do {
                                // createAudio catches every exception itself, so a failed path
                                // lookup yields a null or partly filled item that is still
                                // emitted; it does not end the stream with an error.
                                IMedia m = createAudio(context, cursor, cls);
                                subscriber.onNext(m);
                            } while (cursor.moveToNext());
                            cursor.close();
                            subscriber.onCompleted();
                        }
                        return null;
                    }
                }).continueWith(task -> {
                    // A query or path lookup that throws ends the stream with its error.
                    if (task.isFaulted()) subscriber.onError(task.getError());
                    return null;
                });

            }
        });
    }

    /**
     * Lists images filtered only by MIME type, with no title search. Results are ordered newest
     * first by DATE_TAKEN.
     */
    public static <T extends IMedia> Observable<IMedia> createImageObservable(final Context context, final Class<T> cls, final String[] extensions) {

        return Observable.create(new Observable.OnSubscribe<IMedia>() {
            @Override
            public void call(final Subscriber<? super IMedia> subscriber) {
                Task.callInBackground(new Callable<List<IMedia>>() {
                    public List<IMedia> call() {

                        Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        String[] projection = {MediaStore.Images.ImageColumns.TITLE,
                                MediaStore.Images.ImageColumns._ID,
                                MediaStore.Images.ImageColumns.DATA
                                , MediaStore.Images.Media.DATE_TAKEN};
                        ArrayList<String> selectionArgs = new ArrayList<>();
                        String selection = "";
                        // With no extensions, selection stays "" and every image is listed.
                        for (String ext : extensions) {
                            selection += MediaStore.Images.ImageColumns.MIME_TYPE + "=? OR ";
                            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                            selectionArgs.add(mime);
                        }
                        // remove last OR
                        selection = selection.substring(0, selection.length() - (extensions.length > 0 ? 4 : 0));
                        String[] selectionArgsArray = new String[selectionArgs.size()];
                        selectionArgsArray = selectionArgs.toArray(selectionArgsArray);
                        Cursor cursor = context.getContentResolver().query(
                                externalUri, projection, selection, selectionArgsArray, MediaStore.Images.Media.DATE_TAKEN + " DESC");
                        if (cursor != null) {
                            if (!cursor.moveToFirst()) {
                                subscriber.onCompleted();
                                return null;
                            }
                            do {
                                // createImage reads only TITLE at 0 and _ID at 1. DATA and
                                // DATE_TAKEN are fetched for the query, but the path comes from
                                // GetRealImagePath's own lookup.
                                IMedia m = createImage(context, cursor, cls);
                                subscriber.onNext(m);
                            } while (cursor.moveToNext());
                            cursor.close();
                            subscriber.onCompleted();
                        }
                        return null;
                    }
                }).continueWith(task -> {
                    // A query or path lookup that throws ends the stream with its error.
                    if (task.isFaulted()) subscriber.onError(task.getError());
                    return null;
                });

            }
        });
    }

    /**
     * Collects every external video, with no selection, into one list and returns it through a
     * task completed by the source below.
     */
    public static <T extends IMedia> Task<List<IMedia>> scanForVideos(final Context context, final Class<T> tClass) {

        // The returned task is completed by this source, not by the task from callInBackground. It
        // finishes when a setResult call is reached, or with the error the callable throws.
        final TaskCompletionSource complete = new TaskCompletionSource();

        Task.callInBackground(new Callable<List<IMedia>>() {
            @Override
            public List<IMedia> call() throws Exception {

                List<IMedia> files = new ArrayList<>();

                // get video files
                Uri externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

                String[] projection = {MediaStore.Video.VideoColumns.TITLE,
                        MediaStore.Video.VideoColumns._ID,
                        MediaStore.Video.VideoColumns.DURATION,
                        MediaStore.Video.VideoColumns.DATA};

                Cursor cursor = context.getContentResolver().query(
                        externalUri,
                        projection,
                        null,
                        null,
                        null);

                if (cursor != null) {
                    if (!cursor.moveToFirst()) {
                        // An empty table completes the task with an empty list, not null.
                        complete.setResult(files);
                        return files;
                    }

                    try {
                        do {
                            // Runtime exceptions from the path lookup are not caught by
                            // createVideo. They leave the loop through the finally block and fail
                            // the returned task.
                            IMedia m = createVideo(context, cursor, tClass);

                            files.add(m);

                        } while (cursor.moveToNext());
                    } finally {
                        cursor.close();
                    }

                }

                complete.setResult(files);
                return files;
            }
        }).continueWith(task -> {
            // A query or path lookup that throws fails the returned task.
            if (task.isFaulted()) complete.setError(task.getError());
            return null;
        });

        return complete.getTask();
    }


    /**
     * Collects external audio files of a single MIME type into one list. Like scanForVideos, the
     * result is delivered only through the completion source.
     */
    public static <T extends IMedia> Task<List<IMedia>> scanForAudios(final Context context, final Class<T> tClass) {


        final TaskCompletionSource complete = new TaskCompletionSource();
        Task.callInBackground(new Callable<List<IMedia>>() {
            @Override
            public List<IMedia> call() throws Exception {

                final List<IMedia> files = new ArrayList<>();


                Uri externalUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                String[] projection = {MediaStore.Audio.AudioColumns.TITLE,
                        MediaStore.Audio.AudioColumns._ID,
                        MediaStore.Audio.AudioColumns.DURATION,
                        MediaStore.Audio.AudioColumns.ALBUM,
                        MediaStore.Audio.AudioColumns.ALBUM_ID,
                        MediaStore.Audio.AudioColumns.DATA};
                // Only rows whose MIME type equals the one MimeTypeMap gives for "mp3" are kept,
                // so other audio formats are left out of the result.
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp3");
                Cursor cursor = context.getContentResolver().query(
                        externalUri,
                        projection,
                        MediaStore.Audio.AudioColumns.MIME_TYPE + "=?",
                        new String[]{mime},
                        null);

                if (cursor != null) {
                    if (!cursor.moveToFirst()) {
                        // An empty result completes the task with the empty list.
                        complete.setResult(files);
                        return files;
                    }
                    do {
                        // createAudio swallows its own exceptions, so a failing row adds a null or
                        // partly filled item rather than failing the task.
                        IMedia m = createAudio(context, cursor, tClass);
                        files.add(m);
                    } while (cursor.moveToNext());
                    cursor.close();
                }

                complete.setResult(files);

                return files;
            }
        }).continueWith(task -> {
            // A query or path lookup that throws fails the returned task.
            if (task.isFaulted()) complete.setError(task.getError());
            return null;
        });

        return complete.getTask();
    }

    /**
     * Groups all external audio tracks into playlists keyed by album id. Each playlist is titled
     * with the album name and uses the album art path as its thumbnail.
     */
    public static <P extends IPlaylist, T extends IMedia> Task<List<IPlaylist>> getLocalPlaylist(final Context context, final Class<P> pCls, final Class<T> cls) {

        final TaskCompletionSource complete = new TaskCompletionSource();

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {

                final HashMap<String, IPlaylist> playlistHashMap = new HashMap<>();

                Uri externalUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                String[] projection = {MediaStore.Audio.AudioColumns.TITLE,
                        MediaStore.Audio.AudioColumns._ID,
                        MediaStore.Audio.AudioColumns.DURATION,
                        MediaStore.Audio.AudioColumns.ALBUM,
                        MediaStore.Audio.AudioColumns.ALBUM_ID,
                        MediaStore.Audio.AudioColumns.DATA};

                Cursor cursor = context.getContentResolver().query(
                        externalUri,
                        projection,
                        null,
                        null,
                        null);

                if (cursor != null) {
                    if (!cursor.moveToFirst()) {
                        complete.setResult(null);
                        return playlistHashMap;
                    }
                    do {
                        IMedia media = createAudio(context, cursor, cls);

                        // get album id and name
                        String id = cursor.getString(4);
                        String albumTitle = cursor.getString(3);

                        // get thumbnail by id
                        String thumbnail = GetAlbumArtPath(context, Long.parseLong(id));
                        media.thumbnail(thumbnail);

                        // look find playlist by id
                        if (!playlistHashMap.containsKey(id)) {

                            P playlist = createPlaylist(id, albumTitle, pCls);
                            playlist.thumbnail(thumbnail);
                            playlistHashMap.put(id, playlist);
                        }
                        media.thumbnail(thumbnail);
                        // Appends to the list returned by medias(), so that list must be non-null
                        // and accept additions.
                        playlistHashMap.get(id).medias().add(media);

                    } while (cursor.moveToNext());
                    cursor.close();
                }

                // Playlists come out in HashMap iteration order, not in album or query order. The
                // loop also empties the map as it goes.
                List<IPlaylist> playlists = new ArrayList<>();
                Iterator iterator = playlistHashMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry pair = (Map.Entry) iterator.next();
                    playlists.add((IPlaylist) pair.getValue());
                    iterator.remove(); // avoids a ConcurrentModificationException
                }

                complete.setResult(playlists);
                return playlists;
            }
        }).continueWith(task -> {
            // A query or path lookup that throws fails the returned task.
            if (task.isFaulted()) complete.setError(task.getError());
            return null;
        });

        return complete.getTask();
    }

    /**
     * pCls needs an accessible no-argument constructor. If newInstance fails, the stack trace is
     * printed and null is returned without setting id or title.
     */
    static <P extends IPlaylist> P createPlaylist(String id, String title, Class<P> pCls) {
        P p = null;
        try {
            p = pCls.newInstance();
            p.id(id);
            p.title(title);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return p;
    }

    /**
     * Only the reflection exceptions are caught here, so a failure in GetRealVideoPath or in
     * reading the cursor propagates to the caller. The media id is the file path, and the type is
     * derived from it: "/sdcard/Movies/clip.mp4" gives the extension "mp4" and then that
     * extension's MIME type.
     */
    static <T extends IMedia> T createVideo(Context context, Cursor cursor, Class<T> cls) {

        T media = null;
        try {
            media = cls.newInstance();
            String videoFile = GetRealVideoPath(context, cursor.getLong(1));
            media.id(videoFile);

            // Concatenating with "" turns a null title into the text "null" rather than a null
            // reference.
            media.title("" + cursor.getString(0));
            // Uses getFileExtension, which falls back to the text after the last dot when
            // MimeTypeMap finds no extension in the path.
            media.type(MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(media.id())));
            media.duration(cursor.getInt(2));

        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return media;

    }

    /**
     * Catches every exception, so the caller receives null if instantiation fails, or an item with
     * only the fields set before the failure. The type comes from
     * MimeTypeMap.getFileExtensionFromUrl directly, without the dot fallback used for videos.
     */
    static <T extends IMedia> T createAudio(Context context, Cursor cursor, Class<T> cls) {

        T media = null;
        try {
            media = cls.newInstance();

            String audioFile = GetRealAudioPath(context, cursor.getLong(1));
            media.id(audioFile);
            media.title("" + cursor.getString(0));
            media.type(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(media.id())));
            media.duration(cursor.getInt(2));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return media;

    }


    /**
     * Sets no duration, since the image projection has no duration column. Like createAudio, it
     * catches every exception and returns whatever was built.
     */
    static <T extends IMedia> T createImage(Context context, Cursor cursor, Class<T> cls) {

        T media = null;
        try {
            media = cls.newInstance();

            String path = GetRealImagePath(context, cursor.getLong(1));
            media.id(path);
            media.title("" + cursor.getString(0));

            media.type(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(media.id())));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return media;

    }

    /**
     * Appends the id to the audio content URI (id 42 gives the base URI followed by "/42") and
     * returns that row's DATA column, the stored file path. The finally block closes the cursor
     * whether the method returns or throws.
     */
    public static String GetRealAudioPath(Context context, long audioId) {

        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Audio.Media.DATA};
            cursor = context.getContentResolver().query(
                    Uri.withAppendedPath(contentUri, ""+audioId),
                    proj,
                    null,
                    null,
                    null);

            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            // A fresh cursor sits before its first row, so it must be moved before getString can
            // read a value.
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }


    /**
     * Works like GetRealAudioPath but against the video table, returning the DATA path for the
     * given video id.
     */
    public static String GetRealVideoPath(Context context, long videoId) {

        Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Video.Media.DATA};
            cursor = context.getContentResolver().query(
                    Uri.withAppendedPath(contentUri, ""+videoId),
                    proj,
                    null,
                    null,
                    null);

            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Works like GetRealAudioPath but against the images table, returning the DATA path for the
     * given image id.
     */
    public static String GetRealImagePath(Context context, long imageId) {

        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(
                    Uri.withAppendedPath(contentUri, ""+imageId),
                    proj,
                    null,
                    null,
                    null);

            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);

        } finally {

            if (cursor != null)
                cursor.close();
        }
    }


    /**
     * Looks up the album row whose _ID equals album_id, bound as a string argument, and returns
     * its ALBUM_ART path. Returns null when no album row matches.
     */
    public static String GetAlbumArtPath(Context context, long album_id) {

        String result = null;
        String[] projection = {MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART};
        String selection = MediaStore.Audio.Albums._ID + "=?";
        String[] selectionArgs = {String.valueOf(album_id)};

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                    .query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
            // With no matching row, result is still null, and the finally block closes the cursor
            // before returning.
            if (!cursor.moveToFirst()) {
                return result;
            }
            int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
            result = cursor.getString(columnIndex);
        } finally {
            if (null != cursor)
                cursor.close();
        }
        //possibly null
        return result;
    }


    /**
     * Get the file extension of a path, falling back to the text after the
     * last dot when MimeTypeMap cannot determine one.
     *
     * @param path The file path or url.
     */
    public static String getFileExtension(String path) {

        // For a URL-style path such as "/music/song.mp3", MimeTypeMap usually returns "mp3"
        // directly.
        String ext = MimeTypeMap.getFileExtensionFromUrl(path);
        if (ext == null || ext.equals("")) {
            // Fallback: for "/a/b.c.mkv", lastIndexOf finds the final dot and the method returns
            // "mkv". A path with no dot keeps whatever MimeTypeMap returned, null or empty.
            int i = path.lastIndexOf(".");
            if (i >= 0) {
                ext = path.substring(i + 1);
            }
        }
        return ext;

    }
}
