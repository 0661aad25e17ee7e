/*
 * Parses a playlist with ExoPlayer's HlsPlaylistParser and uses it to decide whether a requested
 * segment needs AES decryption. A parse failure is only logged, which leaves hlsPlaylist null so
 * every lookup falls through to the unchanged stream.
 */
package lib.httpserver

import android.net.Uri
import android.util.Log

import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser

import java.io.ByteArrayInputStream
import java.io.InputStream

import lib.imedia.IMedia

class M3U8PlaylistTracker(url: String, m3u8String: String) {
    var hlsPlaylist: HlsPlaylist? = null
    init {
        Log.i(TAG,"getting playlist: ${url}")
        try {
            hlsPlaylist = HlsPlaylistParser().parse(
                Uri.parse(url),
                ByteArrayInputStream(m3u8String.toByteArray())
            )
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }
    }

    private fun findEncryptedSegment(url: String): HlsMediaPlaylist.Segment? {
        Log.i(M3U8Normalizer.TAG,"M3U8PlaylistTracker: ${url}")
        val playlist = hlsPlaylist
        // Master playlists and a failed parse both yield null, and so does the first suffix match
        // when it has no full-segment key URI.
        if(playlist !is HlsMediaPlaylist) return null
        val segment = playlist.segments.firstOrNull { it.url.endsWith(url) }
        return if (segment?.fullSegmentEncryptionKeyUri == null) null else segment
    }

    fun decryptInputStreamIfNeeded(url: String, media: IMedia, inputStream: InputStream, contentLength: Long): Pair<InputStream, Long> {
        val segment = findEncryptedSegment(url)
        return if(segment == null) {
            Log.i(LocalServer.TAG,"AES NOT: ${url}")
            Pair(inputStream, contentLength)
        }
        else {
            Log.i(LocalServer.TAG,"AES: ${url}")
            // The url must contain /live?path=, otherwise the split has one element and [1]
            // throws; the part after that marker is handed to AesSegment.
            AesSegment(segment, media, url.split("/live?path=")[1]).decrypt(inputStream, contentLength)!!
        }

    }

    companion object { val TAG = M3U8PlaylistTracker::class.java.simpleName }
}
