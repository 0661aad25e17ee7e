/*
 * Serves HTTP on a single accept loop: the companion start binds a ServerSocket and runs a Server
 * on its own thread. For each connection, parseRequest reads the header bytes, decodeHeader and
 * decodeParms fill the header and query maps, and the resulting ServerRequest goes to the first
 * entry in the shared handlers list whose route regex matches. That handler runs on a new thread.
 * requestCounter and lastRequest live in the companion, so every Server instance updates the same
 * values that isActive reads.
 */
package lib.httpserver

import android.util.Log

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.lang.reflect.Constructor
import java.net.BindException
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.LinkedHashMap
import java.util.Locale
import java.util.StringTokenizer
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Level

import javax.net.ssl.SSLException

import org.nanohttpd.protocols.http.NanoHTTPD
import org.nanohttpd.protocols.http.response.Status

class Server: Runnable {
    var BUFFER_MAX : Long = 65536
    lateinit var handler: Class<out ServerHandler>
    var port: Int = 0
    /**
     * Starts true. start() clears it, and the loop checks it once per connection, so stop() also
     * closes the socket to unblock a waiting accept.
     */
    private var stop = true
    lateinit var serverSocket: ServerSocket
    /**
     * Each exception that ends the loop costs one retry, so with 2 the loop is re-entered at most
     * twice (2 to 1, 1 to 0, then -1 stops).
     */
    private var socketRetries: Int = 2
    lateinit var serverThread: Thread

    companion object {
        val TAG = Server::class.java.simpleName
        /**
         * Time in milliseconds of the last dispatched request, shared by all Server instances.
         */
        var lastRequest = 0L
        /**
         * Each entry is a constructor taking a ServerRequest. Order matters because dispatch stops
         * at the first match, so FileServerHandler is tried before HlsUrlServerHandler.
         */
        var handlers: MutableList<Constructor<out ServerHandler>> = mutableListOf(
            FileServerHandler::class.java.getDeclaredConstructor(ServerRequest::class.java),
            HlsUrlServerHandler::class.java.getDeclaredConstructor(ServerRequest::class.java)
        )
        /**
         * This class increments it once per dispatched request and resets it to 0 in start().
         */
        val requestCounter = AtomicInteger()
        fun isActive(): Boolean {
            Log.i("````", requestCounter.get().toString())
            // Active while any request is counted or for 15000 ms after the last one. For example,
            // a request at t checked at t+14000 gives true, and at t+16000 with the counter at 0
            // gives false.
            return  requestCounter.get() > 0 || lastRequest > System.currentTimeMillis() - 15000
        }

        fun start(port: Int) {
            Log.d(TAG, "start: $port")
            // If the port cannot be bound, the error is logged and start returns without creating
            // a Server.
            val serverSocket = try {
                ServerSocket(port)
            } catch (e: Exception) {
                Log.e(TAG, e.message.toString()); return
            }
            val server = Server()
            server.serverSocket = serverSocket
            server.port = port
            server.start()
            Log.d(TAG, "started: $port")
        }
    }

    fun start() {
        // The flag is cleared before the thread starts so that run enters its loop. The counter
        // restarts at 0 on every start.
        stop = false
        requestCounter.set(0)
        serverThread = Thread(this)
        serverThread.priority = Thread.MAX_PRIORITY
        serverThread.start()
        Log.d(TAG, "start()")
    }

    override fun run() {
        try {
            while (!stop) {
                Log.d(TAG, "serverSocket listening...")
                // Blocks until a client connects. After stop() closes the socket this throws
                // SocketException, and the catch below ends the loop; a retry then finds stop set
                // and returns.
                val accept = serverSocket.accept()
                Log.d(TAG, "serverSocket.accept()")
                // a client that sends no request, or a broken one, is dropped; the server goes on
                val request = try {
                    // A 5 s read timeout keeps a client that connects but sends nothing from
                    // holding the only accept loop; the timeout surfaces as an exception in the
                    // catch below.
                    accept.soTimeout = 5000
                    parseRequest(accept)
                } catch (e: Exception) {
                    NanoHTTPD.safeClose(accept)
                    continue
                }
                Log.d(TAG, "ServerRequest: " + request.requestPath + " range: " + request.requestHeaders["range"])

                // the first handler whose route matches takes the request
                for (h in handlers) {
                    // A fresh handler is built for each candidate just to test its route, and
                    // non-matching ones are dropped. If no route matches, no thread starts and the
                    // loop returns to accept.
                    val handler = h.newInstance(request)
                    if (handler.route.containsMatchIn(request.requestPath)) {
                        // The handler gets its own thread so the loop can accept the next
                        // connection while it answers.
                        Thread(handler).start()
                        requestCounter.incrementAndGet()
                        lastRequest = System.currentTimeMillis()
                        Log.d(TAG, "handling: $handler")
                        break
                    }
                }
            }
        } catch(e : BindException) {
            Log.e(TAG, "BindException: port:" + port + ":  threadId:" + Thread.currentThread().id + e.message, e)
            retry()
        } catch(e : SocketException) {
            Log.e(TAG, "SocketException: port: " + port + ":  threadId:" + Thread.currentThread().id + e.message, e)
            retry()
        } catch (e: Exception) {
            Log.e(TAG, "Exception: port: " + port + " : threadId: " + Thread.currentThread().id + " " + e.message, e)
            retry()
        } finally {
            Log.i(TAG, "run.finally")
        }
    }

    /**
     * Decrements the budget, sleeps 1 s and calls run again on the same thread and the same
     * serverSocket. Once the budget is below 0 it returns and the thread ends.
     */
    private fun retry() {
        socketRetries--
        if (socketRetries >= 0) {
            Log.d(TAG, "retrying...")
            try {
                Thread.sleep(1000)
                run()
            } catch (e: Exception) {
                Log.e(TAG, "run.finally: " + e.message, e)
            }
        }
    }

    @Throws(Exception::class)
    private fun parseRequest(socket: Socket) : ServerRequest {
        val inputStream = socket.getInputStream()
        val bufferedInputStream = BufferedInputStream(inputStream)
        val outputStream = socket.getOutputStream()
        val bufsize: Int = 8192
        val buf = ByteArray(bufsize)

        // Read the first 8192 bytes.
        // The full header should fit in here.
        // Do NOT assume that a single read will get the entire header
        // at once!
        var splitbyte = 0
        var rlen = 0
        var read = -1
        // The mark allows a rewind to the first byte so the stream can later be positioned just
        // past the header; its limit equals the buffer size.
        bufferedInputStream.mark(bufsize)
        try {
            read = bufferedInputStream.read(buf, 0, bufsize)
        } catch (e: SSLException) {
            throw e
        } catch (e: IOException) {
            NanoHTTPD.safeClose(bufferedInputStream)
            NanoHTTPD.safeClose(outputStream)
            // Both failures become exceptions, which run catches per connection: it closes the
            // client and keeps accepting.
            throw SocketException("NanoHttpd Shutdown")
        }
        if (read == -1) {
            // socket has been closed
            NanoHTTPD.safeClose(bufferedInputStream)
            NanoHTTPD.safeClose(outputStream)
            throw SocketException("NanoHttpd Shutdown")
        }
        // Reads accumulate until a header end is found, the stream ends (-1) or the buffer is full
        // (a zero-length read returns 0). For example, chunks of 300 and 200 bytes with the blank
        // line ending at 480 give rlen 500 and splitbyte 480.
        while (read > 0) {
            rlen += read
            splitbyte = findHeaderEnd(buf, rlen)
            if (splitbyte > 0) {
                break
            }
            read = bufferedInputStream.read(buf, rlen, bufsize - rlen)
        }
        val inlen = rlen
        // Moves the stream to just past the header so that following bytes are the body. When no
        // end was found, splitbyte is 0 and the stream is left where it is.
        if (splitbyte < rlen) {
            bufferedInputStream.reset()
            bufferedInputStream.skip(splitbyte.toLong())
        }
        // All rlen bytes are wrapped, but decodeHeader stops at the first blank line, so any body
        // bytes in the buffer are not parsed.
        val hin = ByteArrayInputStream(buf, 0, inlen)
        val reader = BufferedReader(InputStreamReader(hin))
        val headers: MutableMap<String, String> = LinkedHashMap()
        val queryMap: MutableMap<String, String> = LinkedHashMap()
        val path = decodeHeader(reader, headers, queryMap) ?: ""
        return ServerRequest(path, headers, queryMap, socket.getOutputStream())
    }

    /**
     * Returns the index just after the terminator, or 0 if none lies within rlen bytes. For
     * example, "GET / HTTP/1.1\r\n\r\n" has CR at 14 and returns 18.
     */
    private fun findHeaderEnd(buf: ByteArray, rlen: Int): Int {
        var splitbyte = 0
        while (splitbyte + 1 < rlen) {

            // CRLF CRLF ends the header
            if (buf[splitbyte] == '\r'.code.toByte() && buf[splitbyte + 1] == '\n'.code.toByte() && splitbyte + 3 < rlen && buf[splitbyte + 2] == '\r'.code.toByte() && buf[splitbyte + 3] == '\n'.code.toByte()) {
                return splitbyte + 4
            }

            // tolerance for bare LF LF
            if (buf[splitbyte] == '\n'.code.toByte() && buf[splitbyte + 1] == '\n'.code.toByte()) {
                return splitbyte + 2
            }
            splitbyte++
        }
        return 0
    }

    @Throws(Exception::class)
    private fun decodeHeader(reader: BufferedReader, headers: MutableMap<String, String>, queryMap: MutableMap<String, String>): String? {
        try {
            // Read the request line
            val inLine = reader.readLine()
            Log.i(TAG, "decodeHeader.inLine: $inLine")
            if (inLine == null) {
                return null
            }
            // Splits the request line on whitespace into method, URI and an optional protocol
            // version.
            val st = StringTokenizer(inLine)
            if (!st.hasMoreTokens()) {
                throw NanoHTTPD.ResponseException(Status.BAD_REQUEST, "BAD REQUEST: Syntax error. Usage: GET /example/file.html")
            }
            // request method, not used
            st.nextToken()
            if (!st.hasMoreTokens()) {
                throw NanoHTTPD.ResponseException(Status.BAD_REQUEST, "BAD REQUEST: Missing URI. Usage: GET /example/file.html")
            }
            val uri = st.nextToken()

            // Decode parameters from the URI
            val qmi = uri.indexOf('?')
            if (qmi >= 0) {
                decodeParms(uri.substring(qmi + 1), queryMap)
                NanoHTTPD.decodePercent(uri.substring(0, qmi))
            } else {
                NanoHTTPD.decodePercent(uri)
            }

            // If there's another token, its protocol version,
            // followed by HTTP headers.
            // NOTE: this now forces header names to lowercase since they are
            // case insensitive and vary by client.
            if (!st.hasMoreTokens()) {
                NanoHTTPD.LOG.log(Level.FINE, "no protocol version specified, strange. Assuming HTTP/1.1.")
            }
            var line = reader.readLine()
            // Header lines are read until the first blank line or end of input, and lines without
            // a colon are skipped. Names are lowercased and values trimmed, and a repeated name
            // keeps its last value. "Range: bytes=0-" becomes key "range", which run logs.
            while (line != null && line.trim { it <= ' ' }.isNotEmpty()) {
                val p = line.indexOf(':')
                if (p >= 0) {
                    headers[line.substring(0, p).trim { it <= ' ' }.lowercase(Locale.US)] = line.substring(p + 1).trim { it <= ' ' }
                }
                line = reader.readLine()
            }
            return uri
        } catch (ioe: IOException) {
            throw NanoHTTPD.ResponseException(Status.INTERNAL_ERROR, "SERVER INTERNAL ERROR: IOException: " + ioe.message, ioe)
        }
    }

    /**
     * Splits on '&' and percent-decodes each key and value. A token without '=' gets an empty
     * value, and a repeated key keeps its last value at its first position. For example,
     * "a=1&b&a=2" gives {a=2, b=""}.
     */
    private fun decodeParms(parms: String?, queryMap: MutableMap<String, String>) {
        if (parms == null) {
            return
        }

        val st = StringTokenizer(parms, "&")
        while (st.hasMoreTokens()) {
            val e = st.nextToken()
            val sep = e.indexOf('=')
            if (sep >= 0) {
                queryMap[NanoHTTPD.decodePercent(e.substring(0, sep))!!.trim { it <= ' ' }] = NanoHTTPD.decodePercent(e.substring(sep + 1))!!
            } else {
                queryMap[NanoHTTPD.decodePercent(e)!!.trim { it <= ' ' }] = ""
            }
        }
    }

    /**
     * Sets the flag, then closes the socket so a blocked accept throws. Any failure, including
     * lateinit fields never set because start() did not run, is logged rather than thrown.
     */
    fun stop() {
        try {
            stop = true
            serverSocket.close()
            serverThread.interrupt()
        } catch (e: Exception) {
            Log.e(TAG, e.message ?: "", e)
        }
    }
}
