/*
 * Helpers for HTTP range handling and logging. They parse a Range request header into a start and
 * an optional end, and parse a Content-Range reply into a ContentRange with the end filled in.
 * They also log okhttp headers and check that a file lies under shared storage.
 */
package lib.httpserver

import android.os.Environment
import android.util.Log
import java.io.File
import okhttp3.Headers

object Util {
    class ContentRange(val from: Long, val to: Long, val length: Long);

    fun printHeaders(tag: String, headers: Headers) {
        headers.names().forEach { header ->
            val txt = header + ": " + headers[header]
            Log.i(tag, txt)
        }
    }

    /**
     * Null input gives null. "bytes=7454032-" gives (7454032, null) and "bytes=0-499" gives (0,
     * 499). Only the first match counts, and input with no match makes first() throw
     * NoSuchElementException.
     */
    fun parseRequestRange(input: String?): Pair<Long, Long?>? {
        Log.d("Util", "parseRequestRange:${input}")
        if (input == null)
            return null
        //bytes=7454032-
        val matchResult = """bytes=(\d+)-(\d+)?""".toRegex().findAll(input)
        val startIndex = matchResult.first().groups[1]?.value?.toLong() ?: 0L
        val endIndex = matchResult.first().groups[2]?.value?.toLong()

        return Pair(startIndex, endIndex);
    }

    /**
     * "bytes 0-0/354" gives from 0, to 0, length 354. "100-/354" gives to 353, the last byte. The
     * total length is required, and input with no match throws.
     */
    fun parseContentRange(input: String): ContentRange {
        Log.d("Util", "parseContentRange:${input}")
        val regex = """(\d+)-(\d+)?/(\d+)""".toRegex()
        val matchResult = regex.findAll(input)
        /// Content-Range": "bytes 0-0/354
        val startByte = matchResult.first().groups[1]?.value?.toLong() ?: 0L
        val endByte = matchResult.first().groups[2]?.value?.toLong()
        val totalLength = matchResult.first().groups[3]!!.value.toLong()
        val contentRange =
            ContentRange(startByte, endByte ?: (totalLength - 1), totalLength)
        return contentRange
    }

    /** True for a file inside the shared storage folder, the only place a client-named path is served from. */
    fun isInSharedStorage(file: File): Boolean =
        file.canonicalPath.startsWith(Environment.getExternalStorageDirectory().canonicalPath + File.separator)
}
