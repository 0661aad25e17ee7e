/*
 * Serves one file as a raw HTTP/1.1 response written straight to the request's output stream, and
 * supports a single byte range. run resolves the path and checks that a client-named path lies in
 * shared storage. It then writes a 416, 206 or 200 header block through a buffered PrintWriter and
 * streams the body with sendBody. Every exit path, early returns included, decrements the shared
 * Server.requestCounter and closes the output stream in finally.
 */
package lib.httpserver

import android.util.Log
import android.webkit.MimeTypeMap
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.PrintWriter
import lib.utils.UriUtil
import org.nanohttpd.protocols.http.NanoHTTPD
import org.nanohttpd.protocols.http.content.ContentType

class FileServerHandler(request: ServerRequest) : ServerHandler(request) {
    /**
     * Requests whose path begins with /file are handled here.
     */
    override val route: Regex = Regex("^/file")

    override fun run() {
        // The path comes from getSourcePath() when that yields one, else from the "file" entry of
        // the request info; only the former is checked against shared storage below.
        val filePath = getSourcePath() ?: (serverRequest.requestInfo?.get("file"))
        val file = File(filePath.toString())
        val outputStream = serverRequest.outputStream
        var fileInputStream: FileInputStream? = null
        try {
            // a path the client names is served only from the shared storage folder
            if (getSourcePath() != null && !Util.isInSharedStorage(file)) {
                // Returning here writes no response at all; finally still decrements the counter
                // and closes the stream.
                return
            }
            fileInputStream = FileInputStream(file)
            if (file.exists()) {
                val mime = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(UriUtil.getFileExtension(file.absolutePath))

                val writer = PrintWriter(
                    BufferedWriter(
                        OutputStreamWriter(
                            outputStream, ContentType(mime).encoding
                        )
                    ), false
                )

                // The tag is the hex hash of path, modification time and size, so it changes
                // whenever the file is rewritten or resized.
                val eTag =
                    Integer.toHexString((file.absolutePath + file.lastModified() + file.length()).hashCode())

                var range = serverRequest.requestHeaders["range"]
                Log.d(TAG, "request range:$range")

                var fileStart: Long = 0
                var fileEnd: Long = -1
                if (range != null && range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length)
                    val minus = range.indexOf('-')
                    // minus > 0 requires a start number, so bytes=-500 leaves fileStart at 0 and
                    // still takes the 206 branch for the whole file. For bytes=100- the start
                    // parses to 100 before the empty end throws, so fileEnd stays -1 and is
                    // clamped below.
                    if (minus > 0) {
                        try {
                            fileStart = range.substring(0, minus).toLong()
                            fileEnd = range.substring(minus + 1).toLong()
                        } catch (ignored: NumberFormatException) {
                        }

                    }
                }

                val fileLen = file.length()
                // Change return code and add Content-Range header when skipping is
                // requested
                if (range != null && fileStart >= 0) {
                    // A start at or past the end cannot be served, e.g. bytes=1000-1100 on a
                    // 1000-byte file.
                    if (fileStart >= fileLen) {
                        // Return the size of the file
                        writer.write("HTTP/1.1 416 Requested Range Not Satisfiable\r\n")
                        writer.write("Content-Range: bytes 0-0/$fileLen\r\n")
                        writer.write("ETag: $eTag\r\n")

                        writer.flush()
                        Log.d(TAG, "HTTP/1.1 416 Requested Range Not Satisfiable")

                        return
                    }
                    // An open or overlong end is clamped to the last byte: bytes=100-5000 on a
                    // 1000-byte file gives fileEnd 999 and newLen 900.
                    if (fileEnd < 0 || fileEnd >= fileLen) {
                        fileEnd = fileLen - 1
                    }
                    // The range is inclusive, so bytes=100-199 yields 100 bytes and Content-Range
                    // bytes 100-199/1000.
                    var newLen = fileEnd - fileStart + 1
                    if (newLen < 0) {
                        newLen = 0
                    }

                    try {
                        // Positions the stream at the range start so sendBody reads from fileStart
                        // onward.
                        fileInputStream.skip(fileStart)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    writer.write("HTTP/1.1 206 Partial Content\r\n")
                    writer.write("accept-ranges: bytes\r\n")
                    writer.write("access-control-allow-origin: *\r\n")
                    writer.write("content-type: $mime\r\n")
                    writer.write("content-length: $newLen\r\n")

                    writer.write("Content-Range: bytes $fileStart-$fileEnd/$fileLen\r\n")
                    writer.write("ETag: $eTag\r\n")

                    writer.write("\r\n")
                    // The writer buffers, so flushing here puts the header block on the stream
                    // before sendBody writes raw bytes to it.
                    writer.flush()

                    sendBody(fileInputStream, outputStream!!, newLen)

                    outputStream.flush()

                    NanoHTTPD.safeClose(fileInputStream)
                } else {


                    writer.write("HTTP/1.1 200 OK\r\n")
                    writer.write("accept-ranges: bytes\r\n")
                    writer.write("access-control-allow-origin: *\r\n")
                    writer.write("content-type: $mime\r\n")
                    writer.write("content-length: $fileLen\r\n")

                    writer.write("ETag: $eTag\r\n")
                    writer.write("contentFeatures.dlna.org: DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000\r\n")


                    writer.write("\r\n")
                    writer.flush()

                    sendBody(fileInputStream, outputStream!!, fileLen)

                    outputStream.flush()
                    NanoHTTPD.safeClose(fileInputStream)
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, ex.message, ex)
            ex.printStackTrace()
        } finally {
            // Runs on every path, so each call to run decrements the counter exactly once.
            Server.requestCounter.decrementAndGet()
            if (outputStream != null) {
                outputStream.close()
            }
            Log.d(TAG, " finally")

        }
    }

    companion object {
        val TAG = FileServerHandler::class.java.simpleName
    }

}
