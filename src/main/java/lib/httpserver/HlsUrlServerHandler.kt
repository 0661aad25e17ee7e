/*
 * Fetches the requested media's source over OkHttp and relays it as a raw HTTP reply on the
 * client's output stream. run resolves the source URL and forwards the merged headers. For an HLS
 * playlist it reads the whole body so HlsTransformer can rewrite it, and getInputStream then picks
 * the stream to send. The status line and headers go out through a writer before the body, and the
 * finally block closes both ends and decrements the shared request counter.
 */
package lib.httpserver

import android.util.Log

import java.io.BufferedWriter
import java.io.InputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter

import lib.imedia.IMedia
import lib.mediafinder.SslFixOkHttpClient

import okhttp3.Headers
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Request
import okhttp3.Response

import org.nanohttpd.protocols.http.content.ContentType

class HlsUrlServerHandler(
    serverRequest: ServerRequest
) : ServerHandler(serverRequest) {
    /**
     * Matches request paths starting with /hls- or /url-.
     */
    override val route: Regex = Regex("^/hls-|^/url-")

    val requestInfo = serverRequest.requestInfo
    var hlsTransformer: HlsTransformer? = null
    /**
     * True for any non-null decryptAes entry, whatever its value.
     */
    val decryptAes = requestInfo?.get("decryptAes") != null

    override fun run() {
        var response: Response? = null
        try {
            Log.i(TAG, "requestPath: ${serverRequest.requestPath}")
            // A null requestInfo or a missing media entry makes this cast throw into the catch
            // below, so nothing is written before the stream closes.
            val media = requestInfo?.get("media") as IMedia
            val sourceUrl = getSourcePath() ?: serverRequest.requestInfo?.get("src")?.toString() ?: media.id()
            Log.i(TAG, "sourceUrl: ${sourceUrl}")
            mergeHeaders(media.headers(), serverRequest.requestHeaders)
            val request = Request.Builder().
            url(sourceUrl).get().
            headers(serverRequest.requestHeaders.toHeaders()).
            build()

            val okclient = SslFixOkHttpClient.getClient(sourceUrl)
            response = okclient.newCall(request).execute()
            // A playlist body is read fully into a string here, so it is consumed before any
            // streaming below; left untransformed, its bytes are what is streamed.
            var playlist: ByteArray? = null
            if (HlsTransformer.isHlsPlaylist(sourceUrl, media.headers())) {
                val body = response.body ?: throw NullPointerException()
                val string = body.string()
                hlsTransformer = HlsTransformer.tryTransform(sourceUrl, media, string)
                playlist = string.toByteArray()
            }

            var RANGE = serverRequest.requestHeaders["range"]
            Log.d(TAG, "request RANGE:${RANGE}")
            // Only a range of exactly bytes=0-1 turns this on, which forces a 206 Partial Content
            // status line whatever the upstream code is.
            var appleFix = serverRequest.requestHeaders["range"] == "bytes=0-1"
            val CONTENT_TYPE = response.header("Content-Type")
            // A buffered playlist's byte count wins because its body was already consumed; for
            // example, a 2,048-byte playlist reports 2048. Without a playlist, a missing or
            // non-numeric header gives null.
            val CONTENT_LENGTH = playlist?.size?.toLong() ?: response.header("Content-Length")?.toLongOrNull()
            Log.d(TAG, "response CONTENT_LENGTH: ${CONTENT_LENGTH}")
            val newResponseHeaders = buildResponseHeaders(response.headers, appleFix)

            var inputStream = playlist?.inputStream() ?: response.body?.byteStream() ?: throw NullPointerException()
            var (newInputStream, newContentLength) = getInputStream(media, inputStream, CONTENT_LENGTH)
            val writer = PrintWriter(BufferedWriter(OutputStreamWriter(serverRequest.outputStream, ContentType(CONTENT_TYPE).encoding)), false )
            if(hlsTransformer != null) {
                newResponseHeaders.add("Content-Length", "${hlsTransformer!!.contentLength}")
                newContentLength = hlsTransformer!!.contentLength
            }

            normalizeContentType(CONTENT_TYPE, newResponseHeaders)
            if(newContentLength != null) newResponseHeaders.add("Content-Length", "${newContentLength}")

            writer.write(getFirstResponseLine(response.code, appleFix))
            writeHeaders(writer, newResponseHeaders.build())
            sendBodyWithCorrectTransferAndEncoding(newResponseHeaders.build(), newInputStream, serverRequest.outputStream, -1)
        } catch (e: Exception) {
            Log.e(TAG, e.message + "", e)
        } finally {
            // This sits in finally so the counter drops once per run, whether the run succeeded or
            // threw.
            Server.requestCounter.decrementAndGet()
            response?.close()
            serverRequest.outputStream.close()
            Log.d(TAG, "run().finally ")
        }
    }

    private fun normalizeContentType(contentType: String?, newResponseHeaders: Headers.Builder) {
        // For example, text/plain adds video/m2ts, a missing type adds
        // application/vnd.apple.mpegURL, and other text types such as text/html are replaced by
        // video/MP2T; non-text types are left as built.
        if(contentType ==  "text/plain") newResponseHeaders.add("Content-Type", "video/m2ts")
        else if(contentType == null) newResponseHeaders.add("content-type", "application/vnd.apple.mpegURL")
        else if(contentType.startsWith("text")) newResponseHeaders.set("content-type", "video/MP2T")
    }

    private fun getFirstResponseLine(responseCode: Int, appleFix: Boolean = false): String {
        val code = if (appleFix) 206 else responseCode;
        // A 206, or the bytes=0-1 probe, reads Partial Content and 200 reads OK; other codes get
        // an empty reason phrase.
        val status = if (code == 206 || appleFix) "Partial Content" else if(code == 200) "OK" else "";
        val firstLine = "HTTP/1.1 ${code} ${status}\r\n"
        Log.d(TAG, firstLine)
        return firstLine
    }

    /**
     * The transformer's stream and length come first, and this throws if either is null. Next,
     * when decryptAes is set, AesCipher is used with keyUrl, encIV and path taken from the URL
     * query, or else from requestInfo. Otherwise the input passes through unchanged.
     */
    fun getInputStream(media: IMedia, inputStream: InputStream, contentLength: Long?): Pair<InputStream, Long?> {
        return if (hlsTransformer != null) Pair(
            hlsTransformer!!.newInputStream ?: throw NullPointerException(),
            hlsTransformer!!.contentLength ?: throw NullPointerException()
        )
        else if(decryptAes) {
            val keyUrl = serverRequest.urlQueries["keyUrl"]
            if (keyUrl != null) {
                val encIV = (serverRequest.urlQueries["encIV"]).toString()
                val path = (serverRequest.urlQueries["path"]).toString()
                AesCipher(keyUrl, encIV, media, path).decrypt(inputStream, contentLength)!!
            } else if (serverRequest.requestInfo?.get("keyUrl") != null) {
                val keyUrl = (serverRequest.requestInfo?.get("keyUrl"))!!.toString()
                val encIV = (serverRequest.requestInfo?.get("encIV")).toString()
                val path = (serverRequest.requestInfo?.get("path")).toString()
                AesCipher(keyUrl, encIV, media, path).decrypt(inputStream, contentLength)!!
            } else {
                Pair(inputStream, contentLength)
            }
        }
        else Pair(inputStream, contentLength)
    }

    companion object {
        val TAG: String = HlsUrlServerHandler::class.java.simpleName
    }
}
