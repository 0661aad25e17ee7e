/*
 * Streams albums, audio tracks and videos from the Android MediaStore content provider as cold
 * Kotlin flows, so each collection runs a fresh query. Audio and video rows become IMedia objects
 * by reflectively creating an instance of mediaClass, which must be assigned before those flows
 * are collected. Each such row then needs a second query by id to fetch the file path, which
 * becomes the media id and the source of its MIME type. Text and extension filters are built into
 * a selection string with ? placeholders and a parallel argument list.
 */
package lib.mediafinder

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import kotlinx.coroutines.flow.flow
import lib.imedia.IMedia

object Mediastore {

    /**
     * Must name a class with a public no-argument constructor. If it is unassigned, the resulting
     * exception is caught in createAudio or createVideo, so every row is silently skipped.
     */
    lateinit var mediaClass: Class<out IMedia>

    fun getAlbums() = flow<Album> {
        val projection = arrayOf(
            MediaStore.Audio.Albums._ID,
            MediaStore.Audio.Albums.ALBUM,
            MediaStore.Audio.Albums.ARTIST,
            MediaStore.Audio.Albums.ALBUM_ART,
            MediaStore.Audio.Albums.NUMBER_OF_SONGS
        )
        // Rows come back sorted by album name. A null cursor ends the flow with nothing emitted.
        val c = Bootstrap.context.contentResolver.query(
            MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
            projection,
            null,
            null,
            MediaStore.Audio.Albums.ALBUM + " ASC"
        ) ?: return@flow

        if (!c.moveToFirst()) {
            c.close()
            return@flow
        }

        do {
            // Column indexes follow the projection order: 0 id, 1 album, 2 artist, 3 art, 4 song
            // count.
            val album = Album(
                c.getLong(0).toString(),
                c.getString(1),
                c.getString(2),
                c.getString(3),
                c.getInt(4)
            )
            emit(album)
        } while (c.moveToNext())

        c.close()
    }

    fun findAudios(albumId: String? = null, filter: String = "",
                   vararg extensions: String) = flow<IMedia> {
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DATA
        )
        var selection = ""
        var params = emptyList<String?>()
        if (albumId != null) {
            selection = "${MediaStore.Audio.Media.ALBUM_ID} = ? AND "
            params = params.plus(albumId)
        }
        // For albumId "7", filter "rock" and extensions "mp3" and "ogg", this yields "album_id = ?
        // AND title LIKE ? AND (mime_type=? OR mime_type=? )" with arguments "7", "%rock%" and the
        // two looked-up types. The number of arguments must match the placeholders in order.
        selection += "${MediaStore.Audio.Media.TITLE} LIKE ? AND ("
        params = params.plus("%$filter%")
        for (e in extensions) {
            selection += "${MediaStore.Audio.Media.MIME_TYPE}=? OR "
            // The lookup yields null for an unknown extension, which is why the argument list
            // holds String?.
            params = params.plus(MimeTypeMap.getSingleton().getMimeTypeFromExtension(e))
        }
        // strip the trailing " OR " or, without extensions, the dangling "AND ("
        selection = selection.substring(0, selection.length - if (extensions.isNotEmpty()) 4 else 5) +
                if (extensions.isNotEmpty()) " )" else ""

        val c = Bootstrap.context.contentResolver.query(uri, projection, selection,
            params.toTypedArray(), null) ?: return@flow

        // ensure that there are audio files
        if (!c.moveToFirst()) {
            c.close()
            return@flow
        }
        do {
            // Rows that createAudio returns as null are dropped rather than ending the flow.
            val track = createAudio(c)
            if (track != null) emit(track)
        } while (c.moveToNext())
        c.close()
    }

    fun findVideos(
        filter: String? = null,
        vararg extensions: String
    ) = flow<IMedia> {
        val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.DATA
        )
        // A null filter becomes "%%", which puts no limit on the title text.
        var params = listOf<String?>("%${filter ?: ""}%")
        var selection = "${MediaStore.Video.Media.TITLE} LIKE ? AND ("
        for (e in extensions) {
            selection += "${MediaStore.Video.Media.MIME_TYPE}=? OR "
            params = params.plus(MimeTypeMap.getSingleton().getMimeTypeFromExtension(e))
        }
        // strip the trailing " OR " or, without extensions, the dangling "AND ("
        selection = selection.substring(0, selection.length - if (extensions.isNotEmpty()) 4 else 5) +
                if (extensions.isNotEmpty()) " )" else ""

        val c = Bootstrap.context.contentResolver.query(uri, projection, selection,
            params.toTypedArray(), null) ?: return@flow

        // ensure that there are video files
        if (!c.moveToFirst()) {
            c.close()
            return@flow
        }
        do {
            val video = createVideo(c)
            if (video != null) emit(video)
        } while (c.moveToNext())
        c.close()
    }

    /**
     * Reads columns by position as findAudios projects them: 0 id, 2 duration, 1 title. Any
     * exception, including one from the path lookup, is printed. The object is then returned as
     * filled so far, or null if it was never created.
     */
    fun createAudio(cursor: Cursor): IMedia? {
        var media: IMedia? = null
        try {
            media = mediaClass.newInstance()
            media.apply {
                id(getRealAudioPath(cursor.getLong(0)))
                // Concatenation turns a null title into the text "null" instead of passing null.
                title("" + cursor.getString(1))
                type(MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(id())))
                duration(cursor.getLong(2))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return media
    }

    /**
     * The video projection puts title at 0 and id at 1, so these indexes differ from createAudio.
     * The MIME type goes through getFileExtension so it falls back when URL parsing finds no
     * extension.
     */
    internal fun createVideo(cursor: Cursor): IMedia? {
        var media: IMedia? = null
        try {
            media = mediaClass.newInstance()
            media.apply {
                id(getRealVideoPath(Bootstrap.context, cursor.getLong(1)))
                title("" + cursor.getString(0))
                type(MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(id())))
                duration(cursor.getLong(2))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return media
    }

    /**
     * Appends the id to the content URI to select a single row and read only its DATA column. If
     * no row matches, the cursor stays unpositioned and getString throws to the caller. The cursor
     * is closed either way.
     */
    fun getRealAudioPath(id: Long): String? {
        var c: Cursor? = null
        try {
            val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(MediaStore.Audio.Media.DATA)
            c = Bootstrap.context.contentResolver.query(Uri.withAppendedPath(uri, id.toString() + ""),
                projection, null, null, null)
            val column_index = c!!.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
            c.moveToFirst()
            return c.getString(column_index)
        } finally {
            c?.close()
        }
    }

    /**
     * This mirrors getRealAudioPath against the video table, using the context passed in.
     */
    private fun getRealVideoPath(context: Context, id: Long): String? {
        var c: Cursor? = null
        try {
            val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(MediaStore.Video.Media.DATA)
            c = context.contentResolver.query(Uri.withAppendedPath(uri, id.toString() + ""),
                projection, null, null, null)
            val column_index = c!!.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
            c.moveToFirst()
            return c.getString(column_index)
        } finally {
            c?.close()
        }
    }

    /**
     * Example: "/movies/a.mp4" gives "mp4". If URL parsing returns nothing, the text after the
     * last dot is used instead. A path with no dot returns the original empty or null value.
     */
    private fun getFileExtension(path: String): String? {
        var extension = MimeTypeMap.getFileExtensionFromUrl(path)
        if (extension == null || extension == "") {
            val index = path.lastIndexOf(".")
            if (index >= 0) {
                extension = path.substring(index + 1)
            }
        }
        return extension
    }

    /**
     * The id holds the numeric _ID as text, art may be null, and count is the album's song count.
     */
    class Album(val id: String, val name: String, val artist: String,
                val art: String?, val count: Int)
}
