/*
 * Rewrites HLS playlist text so that every segment, variant and URI attribute points at the local
 * server as toHost/hls-<requestKey>?src=<encoded absolute URL>. tryTransform builds an instance
 * and runs transform once, returning it with newInputStream and contentLength filled, or null when
 * the text is not a playlist. The companion flags are shared by all instances and steer every
 * transform: chromecastFix rewrites three listed CODECS values to one, and aesRemove drops key
 * tags and carries each segment's key URI and IV in its query string instead.
 */
package lib.httpserver

import android.net.Uri
import android.util.Log
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser
import java.io.InputStream
import lib.imedia.IMedia
import lib.mediafinder.hls.HlsParser
import lib.player.HttpServerUtil
import lib.utils.UriUtil

class HlsTransformer(val sourceUrl: String, val media: IMedia, val inputString: String) {

    companion object {
        val TAG: String = HlsTransformer::class.java.simpleName
        var chromecastFix = false
        var aesRemove = false
        var useLocalServerUrls = false

        /**
         * Only URLs containing .m3u8 are fetched and parsed; any exception while parsing counts as
         * not HLS.
         */
        fun isHlsPlaylist(sourceUrl: String, headers: Map<String, String>?): Boolean {
            var isHls = false
            if (sourceUrl.contains(".m3u8")) {
                try {
                    isHls = HlsParser(sourceUrl, headers).parseHlsPlaylist().let {
                        it != null && (it is HlsMasterPlaylist || it is HlsMediaPlaylist)
                    }
                } catch (e: Exception) {
                    Log.e(HlsUrlServerHandler.TAG, "isHlsPlaylist " + e.message)
                }

            }
            Log.d(HlsUrlServerHandler.TAG, "isHlsPlaylist: $isHls sourceUrl: $sourceUrl")
            return isHls
        }

        fun tryTransform(
            sourceUrl: String,
            media: IMedia,
            inputString: String,
        ): HlsTransformer? {
            val transformer = HlsTransformer(sourceUrl, media, inputString)
            return if (transformer.transform()) {
                Log.d(TAG, "tryTransform: TRUE $sourceUrl")
                transformer
            } else {
                Log.d(TAG, "tryTransform: FALSE $sourceUrl")
                null
            }
        }
    }

    /**
     * Assigned only when transform succeeds; reading it after a failed transform throws
     * UninitializedPropertyAccessException.
     */
    lateinit var newInputStream: InputStream
    // parsed on first use, which only the key stripping (aesRemove) makes
    val hlsPlaylist: HlsPlaylist? by lazy { runCatching { HlsPlaylistParser().parse(Uri.parse(sourceUrl), inputString.byteInputStream()) }.getOrNull() }
    var contentLength: Long = -1
    /**
     * One key per instance, so all rewritten URLs of this playlist share the same hls- path.
     */
    val requestKey = ServerRequestManager.createKey(media.id())

    private fun transform(): Boolean {
        val inputStream: InputStream = inputString.byteInputStream()
        val input = inputStream.bufferedReader()

        val builder = StringBuilder()
        val firstLine = input.readLine()
        // The first line must be the #EXTM3U header; an empty input gives a null first line and
        // fails.
        val valid = firstLine != null && firstLine.startsWith("#EXTM3U")
        if (valid) {
            val toHost = UriUtil.parseHostWithProtocolPort(HttpServerUtil.getPlayUrl(media))
            // Starting the loop from firstLine keeps the header itself in the output.
            var line: String? = firstLine

            while (line != null) {
                Log.i(TAG, "line1: $line")
                if (line.isBlank() || line.startsWith("#")) {
                    // Tag and blank lines keep their text except for a URI attribute, and are also
                    // checked for an AES key tag.
                    line = replaceURI(line)
                    setIfAes(line, media)
                } else {
                    val segmentIfAes = getSegmentIfAes(line)
                    // A relative entry such as seg1.ts is resolved against sourceUrl first, then
                    // the absolute URL is encoded into src.
                    line =
                        """$toHost/hls-$requestKey?src=${
                            UriUtil.encodeUrl(com.google.android.exoplayer2.util.UriUtil.resolve(sourceUrl, line))
                        }"""
                    if (segmentIfAes != null) {
                        line += "&keyUrl=${UriUtil.encodeUrl(segmentIfAes.fullSegmentEncryptionKeyUri)}&encIV=${UriUtil.encodeUrl(segmentIfAes.encryptionIV)}"
                    }

                }

                if (chromecastFix) {
                    line = line.replace("CODECS=\"avc1.64002A,mp4a.40.2\",", "CODECS=\"avc1.640028,mp4a.40.2\",")
                        .replace("CODECS=\"avc1.64082A,mp4a.40.2\",", "CODECS=\"avc1.640028,mp4a.40.2\",")
                        .replace("CODECS=\"avc1.640032,mp4a.40.2\",", "CODECS=\"avc1.640028,mp4a.40.2\",")
                }

                if (shouldAppendLine(line)) {
                    builder.appendLine(line)
                    Log.i(TAG, "line2: $line")
                } else {
                    Log.i(TAG, "line2: REMOVED")
                }
                line = input.readLine()
            }
            // contentLength counts encoded bytes, not characters, so it matches what
            // newInputStream yields.
            val byteArray = builder.toString().toByteArray()
            newInputStream = byteArray.inputStream()
            contentLength = byteArray.size.toLong()
            Log.i(TAG, "contentLength $contentLength")
        } else {
            Log.w(TAG, "not EXTM3U line: $firstLine")
        }
        return valid
    }

    private fun shouldAppendLine(line: String): Boolean {
        // With aesRemove set, key tags are removed from the output.
        return if (aesRemove && line.startsWith("#EXT-X-KEY")) {
            false
        } else {
            true
        }
    }

    private fun replaceURI(line: String): String {
        var newLine = line
        if (line.startsWith("#")) {
            // Only the first URI="..." attribute is taken (non-greedy match), but replace swaps
            // every occurrence of that text in the line.
            Regex("URI=\"(.+?)\"").find(line)?.groups?.get(1)?.value?.let { uri ->
                val uriEncoded = UriUtil.encodeUrl(com.google.android.exoplayer2.util.UriUtil.resolve(sourceUrl, uri))
                val toHost = UriUtil.parseHostWithProtocolPort(HttpServerUtil.getPlayUrl(media))
                val newUri = "$toHost/hls-$requestKey?src=$uriEncoded"
                newLine = line.replace(uri, newUri)
            }
        }

        return newLine
    }

    private fun setIfAes(line: String, media: IMedia) {
        if (!media.isAes()) {
            // The flag is only ever set to true here, never cleared, and only while the media is
            // not yet marked.
            if (line.startsWith("#EXT-X-KEY:METHOD=AES")) {
                media.isAes(true)

            }
        }
    }

    /**
     * Returns null when aesRemove is off, parsing failed, the playlist is a master playlist, no
     * segment matches, or the matched segment has no key URI.
     */
    private fun getSegmentIfAes(url: String): HlsMediaPlaylist.Segment? {
        var segment: HlsMediaPlaylist.Segment? = null
        if (aesRemove) {
            hlsPlaylist?.let {
                if (it is HlsMediaPlaylist) {
                    // The first segment whose URL ends with the playlist line is taken, so a bare
                    // file name matches its resolved absolute URL.
                    segment = it.segments.find { it.url.endsWith(url) }
                    segment?.let {
                        if (it.fullSegmentEncryptionKeyUri == null) {
                            return null
                        }
                    }
                }
            }

        }
        return segment
    }

}
