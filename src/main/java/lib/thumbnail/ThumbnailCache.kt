/*
 * Keeps small JPEG copies of bitmaps in a hidden folder on external storage, keyed by a string
 * that encodeFileName turns into a file name. save compresses and writes on a background thread
 * and yields the absolute path. getBitmap reads the file back in the background and yields a
 * downsampled bitmap or null, while getFilePath checks synchronously whether an entry exists. All
 * three build the same path from getCacheFolder and encodeFileName, so a key saved once is found
 * again by that key. The first use of the object may also prune the folder through maintain.
 */
package lib.thumbnail

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.util.Log
import bolts.Task
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Random
import lib.utils.Utils

object ThumbnailCache {

    val TAG: String = this.javaClass.simpleName
    var CACHE_FOLDER = ".thumbnail_cache"
        private set

    fun getFilePath(key: String): String? {
        val filePath = getCacheFolder() + "/" + encodeFileName(key)
        val file = File(filePath)
        if (file.exists()) {
            return filePath
        }
        return null

    }

    fun getBitmap(key: String): Task<Bitmap?> {
        return Task.callInBackground {
            try {
                val filePath = getCacheFolder() + "/" + encodeFileName(key)
                val file = File(filePath)
                if (file.exists()) {
                    val bitmap = decodeFile(file)
                    Log.d("getFromCache", filePath)
                    return@callInBackground bitmap
                }
            } catch (e: Exception) {
                Log.e(this::class.java.simpleName, "ERROR: getFromCache: ${e.message}")
            }
            return@callInBackground null
        }
    }

    fun save(key: String, bitmap: Bitmap): Task<String?> {
        return Task.callInBackground {
            var out: FileOutputStream? = null
            try {
                val path = createFolder()
                val file = File(path, encodeFileName(key)!!)
                out = FileOutputStream(file)

                // Quality 20 of 100 trades detail for small files. The path is returned only after
                // the flush succeeds, and any failure yields null.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 20, out)
                out.flush()
                Log.i("saveToCache", key)
                return@callInBackground file.absolutePath
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    out?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return@callInBackground null
        }
    }

    internal fun decodeFile(f: File): Bitmap? {
        try {
            // Decode image size
            val o = BitmapFactory.Options()
            // This first pass reads only the dimensions into o, without allocating pixels.
            o.inJustDecodeBounds = true
            BitmapFactory.decodeStream(FileInputStream(f), null, o)
            // The new size we want to scale to
            val REQUIRED_SIZE = 70
            // Find the correct scale value. It should be the power of 2.
            var width_tmp = o.outWidth
            var height_tmp = o.outHeight
            var scale = 1
            // Doubles scale while both halved sides stay at least 70. A 300x200 image stops at
            // scale 2, since 200/2/2 is 50, and decodes to about 150x100.
            while (true) {
                if (width_tmp / scale / 2 < REQUIRED_SIZE || height_tmp / scale / 2 < REQUIRED_SIZE) {
                    break
                }
                scale *= 2
            }
            // Decode with inSampleSize
            val o2 = BitmapFactory.Options()
            o2.inSampleSize = scale
            return BitmapFactory.decodeStream(FileInputStream(f), null, o2)
        } catch (e: FileNotFoundException) {
        }

        return null
    }

    internal fun getCacheFolder(): String {
        return Environment.getExternalStorageDirectory().toString() + "/" + CACHE_FOLDER
    }

    internal fun createFolder(): File {
        val imagePath = File(getCacheFolder() + "/")
        if (!imagePath.exists()) {
            imagePath.mkdirs()
        }
        return imagePath
    }

    internal fun encodeFileName(url: String?): String? {
        var url = url
        if (url == null) return url
        // Keep file names to at most 146 characters
        if (url.length >= 146) {
            url = url.substring(url.length - 146, url.length - 1)
        }
        return Utils.encodeFileName(url) + ".jpg"
    }

    init {
        maintain()
    }

    /**
     * maintain this cache
     */
    private fun maintain() {
        try {
            // Runs on about one in ten first loads of the object. It deletes the first half of the
            // listing in whatever order listFiles returns them. Any error, such as a missing
            // folder that makes files null, is swallowed.
            if (Random().nextInt(10) == 1) {
                Log.i(TAG, "do maintain")
                val files = File(getCacheFolder() + "/").listFiles()
                val length = files!!.size
                // delete half the files
                (0 until length / 2).forEach {
                    files[it].delete()
                }
            }
        } catch (ignored: Exception) {

        }

    }
}
