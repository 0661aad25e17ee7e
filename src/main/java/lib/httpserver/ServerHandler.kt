/*
 * Base for handlers that relay media from another service to a client over a raw output stream.
 * Each subclass supplies the route regex it answers and its run body. A handler reads the source
 * path from the query and merges media-specific headers into the request headers before fetching.
 * It then builds response headers from what the media service returned, writes them with
 * writeHeaders, and streams the body. The body path checks for chunked framing first, then gzip,
 * and finally copies bytes in buffers of at most 64 KiB, closing the input stream when it
 * finishes.
 */
package lib.httpserver

import android.util.Log
import okhttp3.Headers
import org.nanohttpd.protocols.http.response.ChunkedOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.PrintWriter
import java.util.zip.GZIPOutputStream
import kotlin.math.min

abstract class ServerHandler(val serverRequest: ServerRequest) : Runnable {

    /**
     * @return the matching route
     */
    abstract val route: Regex

    companion object {
        val TAG = ServerHandler::class.java.simpleName
    }

    /**
     * Returns the "src" query value unchanged, or null when the request has no such parameter.
     */
    fun getSourcePath(): String? {
        val path = serverRequest.urlQueries["src"]
        Log.i(TAG, "getSourcePath: ${path}")
        return path
    }

    /**
     * Mutates requestHeader in place and expects its keys to be lowercase already, since every
     * removal and lookup uses lowercase names. A media header replaces the request header with the
     * same lowercased name. Any "range" key, in any case, is skipped, so the client's own range is
     * kept.
     */
    fun mergeHeaders(mediaHeaders: Map<String, String>?, requestHeader: MutableMap<String, String>) {
        // drop request headers that must not be forwarded
        requestHeader.remove("host")
        requestHeader.remove("if-none-match")
        requestHeader.remove("if-modified-since")
        requestHeader.remove("origin")

        mediaHeaders?.keys?.filter {
            !it.equals("range", true)
        }?.forEach {
            val key = it.toLowerCase()
            if (requestHeader.containsKey(key)) {
                requestHeader.remove(key)
            }
            // The key comes from mediaHeaders' own key set, so this lookup finds an entry.
            requestHeader[key] = mediaHeaders[it]!!
        }

        // make sure we override it
        requestHeader["connection"] = "keep-alive"
        requestHeader["cache-control"] = "no-cache"
        requestHeader.remove("accept-encoding")

        requestHeader.iterator().forEach {
            val key = it.key
            val value = it.value
            Log.i(TAG, "mergeHeaders: $key: $value")
        }
    }

    /**
     * Starts from the media service's headers, replaces their CORS headers with permissive ones,
     * and adds byte-range and DLNA headers. appleFix is not read here. The builder is returned so
     * callers can still add or change headers.
     */
    protected fun buildResponseHeaders(
        sourceHeaders: Headers, /* headers from media service */
        appleFix: Boolean = false
    ): Headers.Builder {
        val builder = sourceHeaders.newBuilder()
        builder.removeAll("Access-Control-Allow-Credentials")
        builder.removeAll("Access-Control-Allow-Headers")
        builder.removeAll("Access-Control-Expose-Headers")
        builder.removeAll("Access-Control-Allow-Methods")
        builder.removeAll("Access-Control-Allow-Origin")

        builder.add("accept-ranges", "bytes")
        builder.add("Access-Control-Allow-Credentials", "true")
        builder.add("Access-Control-Allow-Headers", "*")
        builder.add("Access-Control-Expose-Headers", "*")
        builder.add("Access-Control-Allow-Methods", "GET, POST, DELETE, PUT, HEAD, OPTIONS")
        builder.add("Access-Control-Allow-Origin", "*")

        // restore content type i got from server
        val contentType = sourceHeaders["Content-Type"]
        if (contentType != null) builder.add("Content-Type", contentType)
        builder.add("connection", "keep-alive")
        // The single-argument add takes a whole "name: value" line and splits it at the first
        // colon.
        builder.add(
            "contentFeatures.dlna.org: DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000"
        )

        return builder
    }

    /**
     * names() yields each distinct name once and headers[name] gives the last value for that name,
     * so a repeated header is written as a single line.
     */
    protected fun writeHeaders(writer: PrintWriter, headers: Headers) {
        headers.names().forEach { header ->
            val txt = header + ": " + headers[header]
            writer.write("$txt\r\n")
            Log.i(TAG, txt)
        }
        // important. don't forget it
        writer.write("\r\n")
        writer.flush()
    }

    /**
     * Copies pending bytes from inputStream. A pending of -1 copies until end of stream, while 0
     * or any other negative value writes nothing. For example, pending 100000 gives a 65536-byte
     * buffer: the first read asks for 65536 bytes and, if all arrive, the second asks for 34464.
     */
    protected fun sendBody(
        inputStream: InputStream?,
        outputStream: OutputStream,
        pending: Long
    ) {
        val BUFFER_SIZE = 64 * 1024L

        val bufferSize = if (pending > 0) {
            min(pending, BUFFER_SIZE)
        } else BUFFER_SIZE

        Log.i(TAG, "sendBody BUFFER_SIZE=$bufferSize pending: $pending")
        val buffer = ByteArray(bufferSize.toInt())
        var read = -1
        var totalSize: Int = 0
        var remaining = pending // Total remaining bytes to read

        // -1 means read until the end of the stream
        val readToEnd = remaining == -1L

        while (remaining > 0 || readToEnd) {
            // Short reads are allowed, because remaining shrinks by the number of bytes actually
            // read.
            val bytesToRead = if (readToEnd) bufferSize else min(remaining, bufferSize)

            read = inputStream!!.read(buffer, 0, bytesToRead.toInt())
            if (read < 0) {
                Log.i(TAG, " sendBody read < 0 $read");
                break
            }
            try {
                outputStream.write(buffer, 0, read)
                totalSize+=read
                Log.i(TAG, " sendBody: $read");

            } catch (ex: Exception) {
                Log.i(TAG, "sendBody Exception $ex");
                inputStream!!.close()
            }
            if (!readToEnd)
                remaining -= read
        }
        // The input stream is closed on every path that reaches here, including pending 0.
        inputStream?.close()
        outputStream.flush()

        Log.i(TAG, "sendBody done, written:${totalSize}")

    }

    /**
     * A chunked source is re-framed, so its length is unknown and -1 reads to the end. finish then
     * writes the closing zero-length chunk. Only the exact lowercase value "chunked" selects this
     * path.
     */
    protected fun sendBodyWithCorrectTransferAndEncoding(
        headers: Headers,
        inputStream: InputStream,
        outputStream: OutputStream,
        pending: Long
    ) {
        val transferEncoding = headers.get("Transfer-Encoding")
        if (transferEncoding != null && transferEncoding == "chunked") {
            Log.d(TAG, "sendBodyWithCorrectTransferAndEncoding")
            val chunkedOutputStream = ChunkedOutputStream(outputStream)
            sendBodyWithCorrectEncoding(headers, inputStream, chunkedOutputStream, -1)
            chunkedOutputStream.finish()
        } else {
            sendBodyWithCorrectEncoding(headers, inputStream, outputStream, pending)
        }
    }

    /**
     * When the headers declare gzip, the source bytes are compressed while copying and read to the
     * end, since pending counts source bytes rather than compressed ones. finish writes the gzip
     * trailer without closing the underlying stream.
     */
    protected fun sendBodyWithCorrectEncoding(
        headers: Headers,
        inputStream: InputStream,
        outputStream: OutputStream,
        pending: Long
    ) {
        val encoding = headers.get("content-encoding")
        if (encoding != null && encoding == "gzip") {
            val ous = GZIPOutputStream(outputStream)
            sendBody(inputStream, ous, -1L)
            ous.finish()
        } else {
            sendBody(inputStream, outputStream, pending)
        }
    }

}
