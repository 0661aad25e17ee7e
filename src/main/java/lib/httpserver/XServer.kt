/*
 * Accepts TCP clients on a local port on its own thread, answers each with a fixed HTTP 200 header
 * block for video/mp4, then builds an ExoPlayer on the main thread that plays the media's HLS URI
 * through an HTTP source with fixed request headers. Each accepted client replaces and closes the
 * previous socket, so outputStream always belongs to the newest one. Call start() first; stop()
 * clears isRunning and closes the server socket, which ends the accept loop. The companion state
 * is shared by all instances, and inputs pushed to onExtractorInputRead are dumped to a .ts file
 * on external storage.
 */
package lib.httpserver

import android.content.Context
import android.media.MediaMuxer
import android.net.Uri
import android.os.Environment
import android.util.Log

import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.ExtractorInput
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor

import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.BindException
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException

import kotlin.math.min
import kotlin.random.Random

import lib.imedia.IMedia
import lib.utils.ThreadUtil

import org.nanohttpd.protocols.http.content.ContentType

class XServer(context: Context, media: IMedia) : Runnable {

    var context = context
    var media = media
    val TAG: String = XServer::class.java.simpleName

    /**
     * Copied once at construction, so a later change to LocalServer._port does not move a running
     * server.
     */
    var port = LocalServer._port

    /**
     * Chunk size of 65536 bytes for every read in sendBody and writeFile.
     */
    var BUFFER_MAX = 0x10000
    var serverSocket: ServerSocket? = null
    /**
     * retry() decrements this before checking it, so 2 allows two restarts (2→1, 1→0), and the
     * third failure (0→-1) gives up.
     */
    var socketRetries = 2

    lateinit var simpleExoPlayer: SimpleExoPlayer
    lateinit var serverThread: Thread
    /**
     * stop() clears this before closing the socket, so the error thrown from a closed accept() is
     * not retried.
     */
    var isRunning = false
    /**
     * Set from the newest client socket in run(). sendHeaders needs it non-null, and sendBody
     * skips writes while it is null.
     */
    var outputStream:OutputStream? = null
    var socket:Socket? = null
    /**
     * Stays null until the block posted by preparePlayer has run on the main thread.
     */
    var xServerRenderer:XServerRenderer? = null


    /**
     * Initialized on first use of the companion, which creates and opens the randomly named .ts
     * file at that point; every XServer shares this one stream.
     */
    companion object {
        var compositeDisposable = CompositeDisposable()
        var onExtractorInputRead = PublishProcessor.create<ExtractorInput>()
        var onAESRead = PublishProcessor.create<ByteArray>()
        val file = File(Environment.getExternalStorageDirectory().toString() + File.separator + "hls-" + Random.nextInt() + ".ts")
        val fileOutStream = BufferedOutputStream(FileOutputStream(file))
    }

    /**
     * Runs on the main thread because an ExoPlayer must be used from a single application thread.
     * Any earlier player is released before being replaced, so only the newest client has a live
     * player. The cast assumes the factory's first renderer is an XServerRenderer.
     */
    fun preparePlayer(socket: Socket) {
        ThreadUtil.runOnMain {
            if (this::simpleExoPlayer.isInitialized) simpleExoPlayer.release()
            val bandwidthMeter = DefaultBandwidthMeter()
            val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
            val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)
            val renderersFactory = XServerRenderersFactory(context)
            simpleExoPlayer = SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build()
            simpleExoPlayer.prepare(createMediaSource())
            simpleExoPlayer.setPlayWhenReady(true)
            xServerRenderer = renderersFactory.renderersList[0] as XServerRenderer
        }
    }

    /**
     * Writes only the status line and headers, with no content length, so the body has no declared
     * end. The empty line closes the header block, and the flush is needed because the writer does
     * not auto-flush. The !! throws if outputStream is not yet set.
     */
    fun sendHeaders(socket:Socket) {
        val out = PrintWriter(BufferedWriter(OutputStreamWriter(outputStream!!, ContentType("video/mp4").getEncoding())), false)
        out.write("HTTP/1.1 200 OK\r\n")
        out.write("accept-ranges: bytes\r\n")
        out.write("access-control-allow-origin: *\r\n")
        out.write("content-type: video/mp4\r\n")
        out.write("connection: keep-alive\r\n")
        out.write("Access-Control-Allow-Credentials: true\r\n")
        out.write("Access-Control-Allow-Headers: *\r\n")
        out.write("Access-Control-Expose-Headers: *\r\n")
        out.write("Access-Control-Allow-Methods: GET, POST, DELETE, PUT, HEAD, OPTIONS\r\n")
        out.write("Access-Control-Allow-Origin: *\r\n")
        out.write("Accept-Ranges: bytes\r\n")
        out.write("\r\n")
        out.flush()
    }

    /**
     * Copies input.length bytes to the client in chunks of at most BUFFER_MAX; a length of 150000
     * gives reads of 65536, 65536 and 18928. A negative read (end of input) stops the loop, and a
     * failed write is logged while reading goes on. A length that is zero or negative sends
     * nothing.
     */
    fun sendBody(input:ExtractorInput) {
        Log.i(TAG, input.toString())
        val result = ByteArray(BUFFER_MAX)
        var length: Long
        var readLength: Int
        Log.i(TAG, "input.length" + input.length.toString())

        length = input.length
        while (length > 0) {
            readLength = input.read(result, 0, min(length, result.size.toLong()).toInt())
            if (readLength < 0) break
            if (readLength > 0) {
                try {
                    outputStream?.write(result, 0, readLength)
                } catch (e: Exception) {
                    Log.e(TAG,"sendBody Exception " +  e)
                }
            }
            length -= readLength
            Log.i(TAG, "read: " + readLength)
        }
        outputStream?.flush()
        Log.i(TAG,"sendBody done ")
    }

    fun start(){
        isRunning = true
        serverThread = Thread(this)
        serverThread.setPriority(Thread.MAX_PRIORITY)
        serverThread.start()
        Log.i(TAG,"started")
    }

    fun stop() {
        try {
            isRunning = false
            // Closing the socket makes a blocked accept() throw, which releases the server thread
            // from its loop.
            serverSocket?.close()
            Thread.sleep(100)
            Log.i(TAG, "stopped...")
        } catch (t: Exception) {
            Log.e(TAG,"Error closing the server socket.", t)
        }
    }

    override fun run() {
        try {
            // Cleared first, so a restart through retry() does not leave an earlier subscription
            // also writing to the file.
            compositeDisposable.clear()
            compositeDisposable.add(onExtractorInputRead.subscribe {
                writeFile(it)
                fileOutStream.flush()
                fileOutStream.close()
            })
            Log.i(TAG,"new ServerSocket:"+port)
            serverSocket = ServerSocket(port)
            while (isRunning) {
                Log.i(TAG,"running...")
                // a new client takes the place of the one before, whose socket is closed
                socket = serverSocket?.accept().also { socket?.close() }
                if (socket == null){
                    break
                }
                outputStream = socket?.getOutputStream()
                sendHeaders(socket!!)
                preparePlayer(socket!!)
                Log.i(TAG,"_serverSocket.accept() "+(socket?.hashCode() ?: 0))
            }
        } catch (e: BindException) {
            Log.e(TAG,"BindException: port:$port:  threadId:${Thread.currentThread().id}" + e.message, e)
            stop()
        } catch (e: SocketException) {
            Log.e(TAG,"SocketException: port: $port:  threadId:${Thread.currentThread().id}" + e.message, e)
            // Also reached when stop() closes the socket during accept(); retry() then sees
            // isRunning false and does nothing.
            retry()
        } catch (e: Exception) {
            Log.e(TAG,"Exception: port:$port:  threadId:${Thread.currentThread().id}" + e.message, e)
            retry()
        } finally {
            Log.i(TAG,"run.finally: isRunning: $isRunning")
        }
    }

    /**
     * Runs on the failing server thread. It stops, waits 500 ms and starts a fresh thread, after
     * which the old thread returns from run().
     */
    internal fun retry() {
        socketRetries--
        if (socketRetries >= 0 && isRunning) {
            Log.d(TAG,"retrying...")
            try {
                stop()
                Thread.sleep(500)
                isRunning = true
                start()
            } catch (e: Exception) {
                Log.e(TAG,"run.finally: " + e.message, e)
            }
        }
    }

    fun mux(){
        val outFile = File(Environment.getExternalStorageDirectory().toString() + File.separator + "muxer.mp4")
        var muxer = MediaMuxer(outFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    }

    // Dumps the bytes peeked so far from the input into the .ts file
    fun writeFile(input:ExtractorInput) {
        // The count is the absolute peek position, captured before the reset; reading then starts
        // from the current read position. A peek position of 70000 gives reads of 65536 and then
        // 4464.
        var inLength = input.peekPosition
        input.resetPeekPosition()
        val result = ByteArray(BUFFER_MAX)
        var length: Long
        var readLength: Int
        Log.i(TAG, "input.length" + input.length.toString())

        length = inLength
        while (length > 0) {
            readLength = input.read(result, 0, min(length, result.size.toLong()).toInt())
            if (readLength < 0) break
            if (readLength > 0) {
                try {
                    fileOutStream.write(result, 0, readLength)
                } catch (e: Exception) {
                    Log.e(TAG,"sendBody Exception " +  e)
                }
            }
            length -= readLength
            Log.i(TAG, "read: " + readLength)
        }
    }

    /**
     * Wraps the HTTP factory in an HLS source for media.playUri; preparePlayer builds a new one
     * for each player.
     */
    fun createMediaSource(): MediaSource {
        var dataSourceFactory: DataSource.Factory = createDataSource()
        var mediaSourceFactory = HlsMediaSource.Factory(dataSourceFactory)
        var mediaSource = mediaSourceFactory.createMediaSource(Uri.parse(media.playUri))
        return mediaSource
    }

    fun createDataSource(): DataSource.Factory {
        // Every HTTP request from the player carries this fixed user agent plus the referer and
        // origin set below.
        var userAgent = "Mozilla/5.0 (Linux; Android 8.0.0; SM-G965U1 Build/R16NW; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/71.0.3578.99 Mobile Safari/537.36"
        val httpDataSourceFactory = DefaultHttpDataSourceFactory(userAgent)
        httpDataSourceFactory.defaultRequestProperties.set("referer", "https://embed.example/sdembed?v=channel")
        httpDataSourceFactory.defaultRequestProperties.set("origin", "https://embed.example")
        return httpDataSourceFactory
    }
}
