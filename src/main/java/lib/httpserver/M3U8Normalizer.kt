/*
 * Rewrites an upstream M3U8 playlist so every URI line points at the local server's /live
 * endpoint, keeping the result in memory. get builds a normalizer and returns it only when
 * normalize accepts the response. After that, inputStream and contentLength hold the rewritten
 * playlist without key and subtitle tags, and m3u8StringWithKey holds the same lines with them.
 * The companion flags are shared across all instances and are only ever set to true here.
 */
package lib.httpserver

import android.util.Log
import android.webkit.MimeTypeMap

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InputStreamReader

import lib.imedia.IMedia
import lib.utils.UriUtil

import okhttp3.Response

class M3U8Normalizer(val media: IMedia, val sourceResponse: Response) {

    var contentLength: Long? = null
    var inputStream: InputStream? = null
    var m3u8StringWithKey: String? = null

    companion object {
        val TAG = M3U8Normalizer::class.java.simpleName
        var useAbsolutePath = false
        var foundFullPath = false

        fun get(media: IMedia, sourceUrl: String, sourceResponse: Response): M3U8Normalizer? {
            val m3U8Normalizer = M3U8Normalizer(media, sourceResponse)
            val normalized = m3U8Normalizer.normalize(sourceUrl)
            if(!normalized) return null
            return m3U8Normalizer
        }
    }

    fun shouldNormalize(url: String?, contentType: String?): Boolean {
        if (url == null) return false
        if ("m3u8" != MimeTypeMap.getFileExtensionFromUrl(url)
            && ("application/x-mpegurl" != contentType?.toLowerCase()
                    && "application/vnd.apple.mpegurl" != contentType?.toLowerCase())) return false
        UriUtil.parseHostWithProtocol(url)
        return true
    }

    fun normalize(sourceUrl: String): Boolean {
        val parsedUri = media.getPlayUri()
        val contentType = sourceResponse.header("Content-Type")?.toLowerCase()
        val ext = UriUtil.getFileExtension(sourceUrl)

        Log.i(TAG, "normalize ext: ${ext} sourceUrl: $sourceUrl")

        // Declines .ts URLs, and non-.m3u8 URLs whose Content-Type is present but lacks mpegurl;
        // for example, a .php URL with no Content-Type still gets parsed.
        if(("m3u8" != ext && contentType != null && !contentType.contains("mpegurl"))
            || ("ts" == ext)
        ) return false

        val reader = BufferedReader(InputStreamReader(sourceResponse.body?.byteStream()))
        val m3u8String = StringBuilder()
        val m3u8StringWithKey = StringBuilder()
        var line: String? = reader.readLine()
        while (line != null) {
            Log.i(TAG, "line1: ${line}")
            if(!line.startsWith("#"))  {
                // A line that UriUtil.decodeUrl cannot decode throws out of normalize, since
                // nothing here catches it.
                line = UriUtil.decodeUrl(line) ?: throw NullPointerException()
                val liveBase = UriUtil.parseHostWithProtocolPort(parsedUri)
                if(line.startsWith("http")) {
                    line = "${liveBase}/live?" + "path=" + line  + "&decode=0"
                    foundFullPath = true
                } else if(line.startsWith("//")) {
                    // A protocol-relative //host/x line takes https only when the source URL is
                    // https, and http otherwise.
                    if(sourceUrl.startsWith("https"))  {
                        line = "${liveBase}/live?" + "path=https://" + line.substring(2)  + "&decode=0"
                    } else  {
                        line = "${liveBase}/live?" + "path=http://" + line.substring(2)  + "&decode=0"
                    }
                    foundFullPath = true
                } else if(line.startsWith("/")) {
                    line = "${liveBase}/live?" + "path=" + UriUtil.parseHostWithProtocol(sourceUrl) + line + "&decode=0"
                    useAbsolutePath = true
                } else if(line.isNotBlank()) {
                    line = "${liveBase}/live?" + "path=" + com.google.android.exoplayer2.util.UriUtil.resolve(sourceUrl, line) + "&decode=0"
                }
            }
            Log.i(TAG, "line2: ${line}")
            // Key and subtitle-media tags are dropped from the served playlist but kept in
            // m3u8StringWithKey.
            if(!line.startsWith("#EXT-X-KEY") && !line.startsWith("#EXT-X-MEDIA:TYPE=SUBTITLES")) {
                m3u8String.append(line).appendln()
            }
            m3u8StringWithKey.append(line).appendln()
            line = reader.readLine()
        }

        // contentLength counts encoded bytes, not the characters logged below.
        val bytes = m3u8String.toString().toByteArray()
        this.inputStream = ByteArrayInputStream(bytes)
        this.contentLength = bytes.size.toLong()
        this.m3u8StringWithKey = m3u8StringWithKey.toString()
        Log.i(TAG, "length ${m3u8String.length}")
        return true
    }
}
