/*
 * Runs a small HTTP server on a background thread that accepts sockets on a fixed port, reads each
 * request head, and hands the request to a new worker thread. Requests whose URI starts with
 * "/file?" are served from local storage with byte-range support. All other requests are resolved
 * to a remote URL, fetched with a shared OkHttp client, and relayed back with rewritten CORS and
 * length headers. Static fields hold the running instance, the current media and the client, so
 * start(IMedia) replaces any earlier server. For playlist responses a per-thread M3U8Normalizer
 * supplies the body, and a playlist tracker kept on the server is consulted by later requests.
 */
package lib.httpserver;

import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLException;

import kotlin.Pair;

import lib.imedia.IMedia;
import lib.utils.UriUtil;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.content.ContentType;
import org.nanohttpd.protocols.http.response.ChunkedOutputStream;
import org.nanohttpd.protocols.http.response.Status;

public class LocalServer implements Runnable {
    static final String TAG = LocalServer.class.getSimpleName();
    /**
     * The one live instance; start(IMedia) shuts down whatever is stored here before creating and
     * storing a new one.
     */
    public static LocalServer _localServer;
    /**
     * Static so every handler thread sees it: its id is the base for resolving relative request
     * paths, and its headers are merged into each upstream request.
     */
    public static IMedia _media;
    /**
     * Upper bound of the copy buffer in sendBody: 1024 * 64 = 65536 bytes.
     */
    public static long BUFFER_MAX = 1024 * 64;
    Thread _serverThread;
    /**
     * Condition of the accept loop in run; stop clears it and retry sets it again before
     * restarting.
     */
    boolean _isRunning;
    /**
     * Fixed listening port; a BindException on it goes to retry, which binds the same port again.
     */
    public static int _port = 50159;
    /**
     * Set when a playlist normalizer is found; later requests that get no normalizer pass their
     * body through decryptInputStreamIfNeeded on this tracker.
     */
    public M3U8PlaylistTracker _m3U8PlaylistTracker;
    /**
     * Thread-local because each request runs on its own handler thread: handleUrl sets it,
     * getInputStream and getContentLength read it on the same thread, and handleUrl's finally
     * removes it.
     */
    ThreadLocal<M3U8Normalizer> _normalizer = new ThreadLocal<>();
    /**
     * Shared by every instance: built once by initOkHttpClient, after which new instances only
     * cancel its calls and evict its connections.
     */
    static OkHttpClient _okHttpClient;
    static String _requestPathDir;
    static final Pattern _pathFromRootPattern = Pattern.compile("/.*/");
    /**
     * Restart budget for retry, which decrements before testing: starting at 2 the server is
     * restarted at most twice, and the third failure (value -1) ends it.
     */
    int _socketRetries = 2;
    boolean _cancel;
    /**
     * Last raw "path=" value seen by getSourceRequestPath, taken before any decoding.
     */
    String _baseUrl;
    boolean _servedOnce;
    /**
     * Closing this socket in stop is what unblocks the accept call in run.
     */
    ServerSocket _serverSocket;

    /**
     * Only records the media and prepares the shared client; the socket is not opened until run
     * executes on the server thread.
     */
    private LocalServer(IMedia media) {
        Log.i(TAG, "constructor: " + media.id());
        _media = media;
        initOkHttpClient();
    }

    public static void start(IMedia media) {
        // The previous instance is shut down first, which closes its socket so the port can be
        // bound again; any failure while doing so is ignored so the new server still starts.
        if (_localServer != null) {
            try {
                _localServer.stop();
                _localServer._serverThread.stop();
            } catch (Exception e) {
            }
        }
        _localServer = new LocalServer(media);
        _localServer._socketRetries = 2;
        _localServer.start();
    }

    void initOkHttpClient() {
        // An existing client is reused rather than rebuilt: its in-flight calls are cancelled and
        // its pooled connections dropped, so nothing started for the previous media carries over.
        if (_okHttpClient != null) {
            try {
                _okHttpClient.dispatcher().cancelAll();
                _okHttpClient.connectionPool().evictAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // A new client uses 60-second connect, read and write timeouts and follows both plain and
        // HTTP-to-HTTPS redirects.
        _okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true).build();
        // Dispatcher limits of five calls in total and one per host; OkHttp applies these to
        // enqueued calls, whereas handleUrl uses execute() on its own thread.
        _okHttpClient.dispatcher().setMaxRequests(5);
        _okHttpClient.dispatcher().setMaxRequestsPerHost(1);
    }

    public void start() {
        // Set before the thread starts so the loop in run is entered on its first check.
        _isRunning = true;
        _serverThread = new Thread(this);
        _serverThread.setPriority(Thread.MAX_PRIORITY);
        _serverThread.start();
        Log.i(TAG, "started");
    }

    public void stop() {
        try {
            // Clearing the flag first matters: closing the socket makes accept throw, run hands
            // that to retry, and retry returns at once because _isRunning is false, so a
            // deliberate stop is not followed by a restart.
            this._isRunning = false;
            if (this._serverSocket != null) {
                this._serverSocket.close();
                Thread.sleep(100);
                this._serverSocket = null;
                Log.i(TAG, "stopped...");
            }
        } catch (Exception e) {
            String msg = "Error closing the server socket.";
            Log.e(TAG, msg, e);
        }
    }

    /**
     * Binds the port and then loops: accept a socket, read its request head on this thread, then
     * dispatch it on a new thread. Any exception that escapes the loop, including the one raised
     * when stop closes the socket, ends in retry.
     */
    public void run() {
        try {
            Log.i(TAG, "new ServerSocket:" + _port);
            _serverSocket = new ServerSocket(_port);
            while (_isRunning) {
                Log.i(TAG, "running...");
                Socket socket = _serverSocket.accept();
                Log.i(TAG, "_serverSocket.accept() " + socket.hashCode());
                IncomingRequest incomingRequest;
                // a client that sends no request, or a broken one, is dropped; the server goes on
                try {
                    // Head parsing happens on the accept thread, so this 5-second read timeout
                    // keeps a silent client from blocking all other connections.
                    socket.setSoTimeout(5000);
                    incomingRequest = initIncomingRequest(socket);
                } catch (Exception e) {
                    NanoHTTPD.safeClose(socket);
                    continue;
                }
                Log.d(TAG, Thread.currentThread().getId() + " incomingRequest: " + incomingRequest.uri);
                // Only the "/file?" prefix selects the local-file handler; every other URI,
                // including "/url?path=…" and plain relative paths, is proxied to a remote source.
                if (incomingRequest.uri.startsWith("/file?")) {
                    new Thread(new FileHandler(socket, incomingRequest)).start();
                }  else {
                    new Thread(new UrlHandler(socket, incomingRequest)).start();
                }
            }
        } catch (BindException e2) {
            Log.e(TAG, "BindException: port:" + _port + ":  threadId:" + Thread.currentThread().getId() + e2.getMessage(), e2);
            // A busy port is retried on the same port after the half-second pause in retry.
            retry();
        } catch (SocketException e) {
            Log.e(TAG, "SocketException: port: " + _port + ":  threadId:" + Thread.currentThread().getId() +  e.getMessage(), e);
            retry();
        }
        catch (Exception e1) {
            Log.e(TAG, "Exception: port:" + _port + ":  threadId:" + Thread.currentThread().getId() +  e1.getMessage(), e1);
            retry();
        } finally {
            Log.i(TAG, "run.finally: isRunning: " + _isRunning);
        }
    }

    /**
     * Restarts the server by closing the current socket and starting a fresh thread that binds
     * again. The thread calling this then leaves run, so only the new thread keeps accepting.
     */
    void retry() {
        _socketRetries --;
        if (_socketRetries < 0 || !_isRunning) {
            return;
        }
        Log.d(TAG, "retrying...");
        try {
            this.stop();
            Thread.sleep(500);
            // stop has just cleared the flag, so it must be set again or the new thread's accept
            // loop would never be entered.
            this._isRunning  = true;
            this.start();
        } catch (Exception e) {
            Log.e(TAG, "run.finally: " + e.getMessage(), e);
        }
    }

    /**
     * Parsed request head: header names are lower-cased by decodeHeader, and each query parameter
     * maps to every value it had, in order.
     */
    class IncomingRequest {
        public String uri;
        public Map<String, String> inputHeaders = new HashMap<>();
        public Map<String, List<String>> inputParams = new HashMap<>();

    }

    /**
     * Reads the request head from the socket into an 8192-byte buffer until a blank line is found,
     * then parses it with decodeHeader. I/O failures and a closed connection are raised as
     * SocketException, which run's inner catch turns into closing the socket and carrying on.
     */
    IncomingRequest initIncomingRequest(Socket socket) throws Exception {
        InputStream inputStream = new BufferedInputStream(socket.getInputStream());
        OutputStream outputStream = socket.getOutputStream();
        byte[] buf = new byte[8192];
        int read;
        // The mark lets the stream be rewound later so it can be positioned just after the head.
        inputStream.mark(8192);
        try {
            read = inputStream.read(buf, 0, buf.length);
        } catch (SSLException sslException) {
            throw sslException;
        } catch (IOException ioException) {
            NanoHTTPD.safeClose(inputStream);
            NanoHTTPD.safeClose(outputStream);
            throw new SocketException("NanoHttpd Shutdown");
        }

        // -1 on the first read means the client closed the connection without sending anything.
        if (read == -1) {
            NanoHTTPD.safeClose(inputStream);
            NanoHTTPD.safeClose(outputStream);
            throw new SocketException("NanoHttpd Shutdown");
        } else {
            int splitbyte = 0;
            int rlen = 0;

            // Each pass appends to the buffer and rescans from the start. When the buffer is full,
            // the next read asks for zero bytes and returns 0, which ends the loop, and whatever
            // has been read so far is parsed.
            for(; read > 0; read = inputStream.read(buf, rlen, buf.length - rlen)) {
                rlen += read;
                splitbyte = findHeaderEnd(buf, rlen);
                if (splitbyte > 0) {
                    break;
                }
            }

            // Rewinding to the mark and skipping splitbyte leaves the stream at the first body
            // byte; for example, a 120-byte head inside a 200-byte read gives reset() and then
            // skip(120).
            if (splitbyte < rlen) {
                inputStream.reset();
                inputStream.skip(splitbyte);
            }


            // Only the rlen bytes actually read are parsed; decodeHeader stops at the blank line,
            // so any body bytes already in the buffer are ignored.
            BufferedReader hin = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buf, 0, rlen)));
            IncomingRequest incomingRequest = new IncomingRequest();
            incomingRequest.uri = decodeHeader(hin, incomingRequest.inputHeaders, incomingRequest.inputParams, new HashMap<>());
            return incomingRequest;
        }
    }

    /**
     * Proxies one request to its upstream URL and streams the answer back on the same socket. The
     * socket is closed after handleUrl returns.
     */
    class UrlHandler implements Runnable {
        Socket socket;
        IncomingRequest incomingRequest;
        PrintWriter _responseWriter = null;
        OutputStream _outputStream = null;

        public UrlHandler(Socket s,  IncomingRequest incomingRequest) throws Exception {
            this.incomingRequest = incomingRequest;
            this.socket = s;
            socket.setKeepAlive(true);
        }


        @Override
        public void run() {
                try {
                    cancelAllRequests();
                    _outputStream = socket.getOutputStream();
                    handleUrl(incomingRequest.uri);
                    socket.close();
                } catch (Exception e) {
                    Log.e(TAG, "" + e.getMessage(), e);
                }
        }

        /**
         * Merges headers, fetches the upstream resource synchronously, and chooses the body source
         * and its length. It then writes the upstream status line, the rewritten headers and a
         * DLNA header, and copies the body. The finally block closes the output and clears this
         * thread's normalizer.
         */
        void handleUrl(String uri) throws Exception {
            try {
                String sourceUrl = getSourceRequestPath(uri);
                Log.i(TAG, "sourceUrl: " + sourceUrl);

                mergeHeaders(incomingRequest.inputHeaders);
                // mergeHeaders never removes "range", so a Range header from the client is
                // forwarded upstream unless a media header overrides it.
                Request request = new Request.Builder().url(sourceUrl).get().headers(Headers.of(incomingRequest.inputHeaders)).build();
                Response proxyResponse = _okHttpClient.newCall(request).execute();
                // M3U8Normalizer.Companion.get decides from the media, the URL and the response
                // whether a normalizer applies. A non-null result replaces both the body and its
                // length in getInputStream and getContentLength.
                _normalizer.set(M3U8Normalizer.Companion.get(_media, sourceUrl, proxyResponse));
                if (_normalizer.get() != null) {
                    // A new playlist resets AesSegment state and creates a tracker from the keyed
                    // playlist text. The tracker is stored on the enclosing server and also on the
                    // current static instance, so later requests use it.
                    AesSegment.Companion.reset();
                    _m3U8PlaylistTracker = new M3U8PlaylistTracker(_media.id(), _normalizer.get().getM3u8StringWithKey());
                    _localServer._m3U8PlaylistTracker = _m3U8PlaylistTracker;
                }
                Log.d(TAG, "RESPONSE code:" + proxyResponse.code() + " " + proxyResponse.message() + " " + sourceUrl);
                // The ETag is hashed from the current time, so it differs on every response.
                String etag = Integer.toHexString(new Date().hashCode());
                String contentType = null;
                long range = 0;
                long end = -1;
                String ranges = incomingRequest.inputHeaders.get("range");
                Log.i(TAG, "request range:" + ranges);

                // A probe is exactly "bytes=0-1"; writeResponseHeaders then reports a
                // Content-Length of 1.
                boolean isProbe = ranges != null && ranges.equals("bytes=0-1");
                // Parses "bytes=START-END". For example, "bytes=100-199" gives range 100 and end
                // 199. "bytes=100-" sets range 100 and then fails on the empty end, leaving end at
                // -1. "bytes=-500" has its '-' at index 0, so nothing is parsed and range stays 0.
                if (ranges != null && ranges.startsWith("bytes=")) {
                    ranges = ranges.substring("bytes=".length());
                    int minus = ranges.indexOf('-');
                    if (minus > 0) {
                        try {
                            range = Long.parseLong(ranges.substring(0, minus));
                            end = Long.parseLong(ranges.substring(minus + 1));
                        } catch (NumberFormatException nfe) {
                        }
                    }
                }
                contentType = proxyResponse.header("Content-Type");
                // The upstream served from the range start, so the full length is the start offset
                // plus the upstream Content-Length. For example, range 1000 plus 4000 gives 5000;
                // with no Content-Length the result is just range.
                long totalLength = range + (proxyResponse.header("content-length") == null ? 0 : Long.parseLong(proxyResponse.header("content-length")));

                // The writer's charset comes from the upstream Content-Type; it is used only for
                // the header text, while the body goes straight to _outputStream.
                _responseWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(_outputStream,
                        new ContentType(contentType).getEncoding())), false);

                if (range > totalLength) {
                    _responseWriter.write("HTTP/1.1 461 Requested Range Not Satisfiable\r\n");
                    _responseWriter.write("Content-Range: bytes 0-0/" + totalLength + "\r\n");
                    _responseWriter.write("ETag: " + etag + "\r\n");
                    _responseWriter.flush();
                    Log.i(TAG, "HTTP/1.1 461 Requested Range Not Satisfiable");
                }
                else {
                    long requestedLength = (end < 0 ? totalLength - 1 : end) - range + 1;
                    if (requestedLength < 0) {
                        requestedLength = 0;
                    }
                }

                // The status code and message are copied from the upstream response as they are.
                _responseWriter.write("HTTP/1.1 " + proxyResponse.code() + " " + proxyResponse.message() + "\r\n");
                Headers headers = proxyResponse.headers();
                // This is a first estimate; getInputStream may return a different length (for
                // example a decrypted one), and that returned value is what the headers and
                // sendBody use.
                long contentLength = getContentLength(_responseWriter, proxyResponse);
                InputStream inputStream;
                Pair<InputStream, Long> streamAndLength = getInputStream(uri, proxyResponse, contentLength);
                contentLength = streamAndLength.getSecond();
                inputStream = streamAndLength.getFirst();
                // Headers are written only after the final length is known, because Content-Length
                // and the rewritten Content-Range both depend on it.
                writeResponseHeaders(_responseWriter, headers, isProbe, contentLength);
                _responseWriter.write("contentFeatures.dlna.org: DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000\r\n");
                _responseWriter.write("\r\n");
                _responseWriter.flush();
                // A length of -1 (no upstream Content-Length) makes sendBody copy until the stream
                // ends.
                sendBody(inputStream, _outputStream, contentLength);
                proxyResponse.close();
                inputStream.close();
                _responseWriter.flush();
                _outputStream.flush();
            }
            catch (Exception e) {
                Log.e(TAG, "" + e.getMessage(), e);
            }
            finally {
                if (_outputStream != null) {
                    _outputStream.close();
                }
                if (_responseWriter != null) {
                    _responseWriter.close();
                }
                // The normalizer is removed whether the request succeeded or failed, so it is not
                // held after the request.
                _normalizer.remove();
                Log.i(TAG, "handleUrl.finally ");
            }
        }

        /**
         * Chooses the body source in priority order. First the normalizer's own stream and length;
         * otherwise the tracker, which may decrypt the upstream body; otherwise the raw upstream
         * body with the length passed in.
         */
        Pair<InputStream, Long> getInputStream(String uri, Response response, long contentLength) {
            Pair<InputStream, Long> streamAndLength;
            if (_normalizer.get() != null) {
                streamAndLength = new Pair<>(_normalizer.get().getInputStream(), _normalizer.get().getContentLength());
            }
            else if (_m3U8PlaylistTracker != null) {
                streamAndLength = _m3U8PlaylistTracker.decryptInputStreamIfNeeded(uri, _media, response.body().byteStream(), contentLength);
            }
            else {
                streamAndLength = new Pair<>(response.body().byteStream(), contentLength);
            }
            return streamAndLength;
        }

        /**
         * True only when the URL's host equals the host of the media id; a malformed URL on either
         * side gives false.
         */
        boolean shouldHandle(String url) {
            try {
                URL u = new URL(url);
                URL o = new URL(_media.id());
                String host = u.getHost();
                String oHost = o.getHost();
                boolean shouldHandle =  host.equals(oHost);
                Log.i(TAG, String.format("shouldHandle: %s, %s, %s", shouldHandle, host, oHost));
                return shouldHandle;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            return false;
        }
    }



    /**
     * Serves a file from local storage by path, honouring a single "bytes=" range. The socket is
     * closed after handleFile returns.
     */
    class FileHandler implements Runnable {
        Socket socket;
        IncomingRequest incomingRequest;
        PrintWriter _responseWriter = null;

        public FileHandler(Socket s, IncomingRequest incomingRequest) throws Exception {
            this.incomingRequest = incomingRequest;
            this.socket = s;
            socket.setKeepAlive(true);
            socket.setSoTimeout(5000);
        }

        @Override
        public void run() {
            try {
                cancelAllRequests();
                handleFile(incomingRequest.uri);
                socket.close();
            } catch (Exception e) {
                Log.e(TAG, "" + e.getMessage(), e);
            }
        }

        void handleFile(String uri) throws Exception {
            Log.i(TAG, "handleFile:" + uri);
            // The file path comes from the decoded "path=" parameter of the URI.
            String sourceUrl = getSourceRequestPath(uri);
            File file = new File(sourceUrl);
            FileInputStream inputStream = null;

            OutputStream outputStream = socket.getOutputStream();
            try {
                // only files in the shared storage folder are served
                if (!Util.INSTANCE.isInSharedStorage(file)) {
                    // Returning here writes no response; the finally block still closes the output
                    // stream.
                    return;
                }
                // A missing file makes this constructor throw FileNotFoundException, which the
                // catch below logs; no response is written in that case.
                inputStream = new FileInputStream(file);
                if (file.exists()) {
                    // The MIME type is looked up from the file extension alone, not from the
                    // content.
                    String strMimeType  = MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(UriUtil.getFileExtension(file.getAbsolutePath()));
                    Log.d(TAG, "MIME: " + strMimeType);
                    _responseWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(outputStream,
                            new ContentType(strMimeType).getEncoding())), false);
                    long range = 0;
                    long end = -1;

                    // Hashed from the path, modification time and length, so the ETag stays the
                    // same while the file is unchanged.
                    String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + file.length()).hashCode());
                    String ranges = incomingRequest.inputHeaders.get("range");
                    Log.i(TAG, "request range:" + ranges);

                    // Same parsing as in handleUrl: START is kept even when END fails to parse,
                    // and a leading '-' leaves both START and END unparsed.
                    if (ranges != null && ranges.startsWith("bytes=")) {
                        ranges = ranges.substring("bytes=".length());
                        int minus = ranges.indexOf('-');
                        if (minus > 0) {
                            try {
                                range = Long.parseLong(ranges.substring(0, minus));
                                end = Long.parseLong(ranges.substring(minus + 1));
                            } catch (NumberFormatException nfe) {
                            }
                        }
                    }
                    long fileLen = file.length();
                    long requestedLength = end - range + 1;
                    // Every Range header takes the partial-content path, even one that did not
                    // parse. For example, "bytes=-500" leaves range 0 and end -1, so the whole
                    // file is sent as a 206.
                    if (ranges != null && range >= 0) {
                        if (range >= fileLen) {
                            _responseWriter.write("HTTP/1.1 461 Requested Range Not Satisfiable\r\n");
                            _responseWriter.write("Content-Range: bytes 0-0/" + fileLen + "\r\n");
                            _responseWriter.write("ETag: " + etag + "\r\n");
                            _responseWriter.flush();
                            Log.i(TAG, "HTTP/1.1 461 Requested Range Not Satisfiable");
                        }
                        else {
                            // The end is clamped to the last byte. With fileLen 1000, both
                            // "bytes=200-" and "bytes=200-5000" give end 999 and a length of 800.
                            end = end < 0 || end >= fileLen ? fileLen - 1 : end;
                            requestedLength = end - range + 1;
                            if (requestedLength < 0) {
                                requestedLength = 0;
                            }
                            try {
                                // Positions the file stream at the range start before the headers
                                // are written; a failed skip is only logged.
                                inputStream.skip(range);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            _responseWriter.write("HTTP/1.1 206 Partial Content\r\n");
                            _responseWriter.write("accept-ranges: bytes\r\n");
                            _responseWriter.write("access-control-allow-origin: *\r\n");
                            _responseWriter.write("content-type: " + strMimeType + "\r\n");
                            _responseWriter.write("content-length: " + requestedLength + "\r\n");
                            _responseWriter.write("Content-Range: bytes " + range + "-" + end + "/" + fileLen + "\r\n");
                            _responseWriter.write("ETag: " + etag + "\r\n");
                            _responseWriter.write("\r\n");
                            _responseWriter.flush();
                            sendBody(inputStream, outputStream, requestedLength);
                            outputStream.flush();
                            NanoHTTPD.safeClose(inputStream);
                        }
                    } else {
                        // Without a Range header the whole file is sent as a 200 with its full
                        // length and the DLNA header.
                        _responseWriter.write("HTTP/1.1 200 OK\r\n");
                        _responseWriter.write("accept-ranges: bytes\r\n");
                        _responseWriter.write("access-control-allow-origin: *\r\n");
                        _responseWriter.write("content-type: " + strMimeType + "\r\n");
                        _responseWriter.write("content-length: " + fileLen + "\r\n");
                        _responseWriter.write("ETag: " + etag + "\r\n");
                        _responseWriter.write("contentFeatures.dlna.org: DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01500000000000000000000000000000\r\n");
                        _responseWriter.write("\r\n");
                        _responseWriter.flush();

                        sendBody(inputStream, outputStream, fileLen);
                        outputStream.flush();
                        NanoHTTPD.safeClose(inputStream);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "handleFile", e);
                e.printStackTrace();
            } finally {
                    if (outputStream != null) {
                        outputStream.close();
                }
                Log.i(TAG, " finally");
            }
        }
    }

    String getSourceRequestPath(String srcUri){
        boolean proxy = srcUri.contains("live?path=") || srcUri.contains("url?path=") || srcUri.contains("file?path=");
        if (proxy) {
            // Everything after the first "path=" is the value, so any later query parameters stay
            // part of it.
            String url = srcUri.split("path=")[1];
            _baseUrl = url;
            String decoded;
            if (url.endsWith("&decode=0")) {
                decoded = url.split("&decode=0")[0];
            }
            else {
                decoded = UriUtil.decodeUrl(url);
            }
            Log.i(TAG, "getSourceRequestPath: " + decoded);
            return decoded;
        } else {
            if (M3U8Normalizer.Companion.getUseAbsolutePath()) {
                return com.google.android.exoplayer2.util.UriUtil.resolve(_media.id(), srcUri.startsWith("/") ? srcUri : "/" + srcUri);
            }
            return com.google.android.exoplayer2.util.UriUtil.resolve(_media.id(), srcUri.startsWith("/") ? srcUri.substring(1) : srcUri);
        }
    }

    void cancelAllRequests() {
    }

    /**
     * Length of a "bytes=START-END" range, inclusive. "bytes=100-199" gives 100. A missing or
     * unparsable header leaves both bounds 0 and gives 1, and "bytes=0-" also gives 1 because END
     * defaults to 0.
     */
    long getRequestedLength(String ranges) {
        long range = 0;
        long end = 0;

        if (ranges != null && ranges.startsWith("bytes=")) {
            ranges = ranges.substring("bytes=".length());
            int minus = ranges.indexOf('-');
            if (minus > 0) {
                try {
                    range = Long.parseLong(ranges.substring(0, minus));
                    end = Long.parseLong(ranges.substring(minus + 1));
                } catch (NumberFormatException nfe) {
                }
            }
        }
        return end - range + 1;
    }


    /**
     * Prepares the client's headers for the upstream call, in place. Host, origin and conditional
     * headers are dropped, so the upstream sees no local host and answers with a body rather than
     * a not-modified reply. Media headers then override same-named client headers under lower-case
     * keys, except Range, where the client's value wins.
     */
    void mergeHeaders(Map<String, String> reqHeaders) {
        reqHeaders.remove("host");
        reqHeaders.remove("if-none-match");
        reqHeaders.remove("if-modified-since");
        reqHeaders.remove("origin");
        if (_media.headers() != null) {
            for (String k : _media.headers().keySet()) {
                if (k.equalsIgnoreCase("range") ) {
                    continue;
                }
                String lk = k.toLowerCase(Locale.US);
                if (reqHeaders.containsKey(lk)) {
                    reqHeaders.remove(lk);
                    Log.i(TAG, "removed header: " + lk);
                }
                reqHeaders.put(lk, _media.headers().get(k));
            }
        }

        reqHeaders.put("connection", "keep-alive");
        reqHeaders.put("cache-control", "no-cache");
        // Because Accept-Encoding is set explicitly, OkHttp does not transparently decompress the
        // response, so body bytes are relayed in whatever encoding the upstream's Content-Encoding
        // header states.
        reqHeaders.put("accept-encoding", "*");
        for (Map.Entry e : reqHeaders.entrySet()) {
            Log.i(TAG, "mergeHeaders: " + e.getKey() + ": " + e.getValue());
        }
    }

    /**
     * Starts from the upstream headers and replaces the CORS headers with permissive ones.
     * Transfer-Encoding is dropped because the body is written raw with an explicit length.
     * Content-Length is set from contentLength, and Content-Range is rewritten when a playlist
     * tracker is active.
     */
    void writeResponseHeaders(PrintWriter responseWriter, Headers headers, boolean isProbe, long contentLength) {
        Headers.Builder headersBuilder = headers.newBuilder();
        headersBuilder.removeAll("Access-Control-Allow-Credentials");
        headersBuilder.removeAll("Access-Control-Allow-Headers");
        headersBuilder.removeAll("Access-Control-Expose-Headers");
        headersBuilder.removeAll("Access-Control-Allow-Methods");
        headersBuilder.removeAll("Access-Control-Allow-Origin");
        headersBuilder.removeAll("Transfer-Encoding");

        headersBuilder.add("Access-Control-Allow-Credentials", "true");
        headersBuilder.add("Access-Control-Allow-Headers", "*");
        headersBuilder.add("Access-Control-Expose-Headers", "*");
        headersBuilder.add("Access-Control-Allow-Methods", "GET, POST, DELETE, PUT, HEAD, OPTIONS");
        headersBuilder.add("Access-Control-Allow-Origin", "*");
        headersBuilder.add("Accept-Ranges", "bytes");
        if ( _m3U8PlaylistTracker != null &&  headersBuilder.get("Content-Range") != null) {
            headersBuilder.removeAll("Content-Range");
            // With a tracker active, an upstream Content-Range is replaced by one covering the
            // whole delivered body; for example, contentLength 5000 gives "bytes 0-4999/5000".
            headersBuilder.add("Content-Range", "bytes 0-" + (contentLength - 1) + "/" + contentLength );
        }

        headersBuilder.removeAll("Content-Length");
        headersBuilder.add("Content-Length", "" + contentLength);

        if (isProbe) {
            // This single-line add parses "Content-Length: 1" into a second Content-Length value;
            // since get returns the last value for a name, 1 is what gets written.
            headersBuilder.add("Content-Length: 1");
        }
        Headers newHeaders = headersBuilder.build();
        // names() holds each header name once and get returns only its last value, so a header
        // that appears several times upstream is written once, with its last value.
        for (String h : newHeaders.names()) {
            String s = h + ": " + newHeaders.get(h) + "\r\n";
            responseWriter.write(s);
            Log.i(TAG, "writeResponseHeaders: " + s);
        }
    }

    long getContentLength(PrintWriter responseWriter, Response proxyResponse) {
        // Gives -1 when the upstream sent no Content-Length, which sendBody treats as "copy to
        // end". Otherwise it gives the normalizer's length if one is set, else the upstream value.
        return proxyResponse.headers().get("content-length") == null ? -1 : _normalizer.get() == null ? Long.parseLong(proxyResponse.headers().get("Content-Length")) : _normalizer.get().getContentLength();
    }

    /**
     * Writes one byte of value 1 and flushes it at once.
     */
    void sendOneByte(OutputStream responseOutputStream) throws IOException {
        responseOutputStream.write(1);
        responseOutputStream.flush();
        Log.i(TAG, "sendOneByte");
    }

    /**
     * Copies up to pending bytes, or until the stream ends when pending is -1. The buffer is
     * min(pending, BUFFER_MAX) for a positive length, so pending 1000 allocates 1000 bytes. Zero,
     * or a negative length other than -1, copies nothing.
     */
    private void sendBody(InputStream inputStream, OutputStream outputStream, long pending) throws IOException {
        long BUFFER_SIZE = BUFFER_MAX;
        if (pending > 0) {
            BUFFER_SIZE = Math.min(pending, BUFFER_SIZE);
        }
        Log.i(TAG, "sendBody BUFFER_SIZE=" + BUFFER_SIZE + " pending: " + pending);

        byte[] buff = new byte[(int)BUFFER_SIZE];
        // a pending length of -1 means: copy until the stream ends
        boolean readToEnd = pending == -1;
        int readLength = 0;

        while ((pending > 0 || readToEnd)) {
            int read = inputStream.read(buff, 0, (int) (readToEnd ? BUFFER_SIZE : Math.min(pending, BUFFER_SIZE)));
            // A read of 0 or -1 ends the copy early, so fewer than pending bytes may be sent.
            if (read <= 0) {
                Log.d(TAG, " sendBody read < 0 " + read);
                break;
            }
            try {
                outputStream.write(buff, 0, read);
                readLength += read;
                Log.d(TAG, " sendBody: " + read);
            } catch (Exception socketException) {
                Log.e(TAG, "sendBody Exception " + socketException);
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            if (!readToEnd) {
                pending -= read;
            }
        };
        Log.i(TAG, "sendBody done, written:" + readLength);
    }

    /**
     * Returns the offset just past the first CRLFCRLF or LFLF, or 0 if neither occurs within rlen
     * bytes. For "GET / HTTP/1.1\r\n\r\n" the CR at index 14 begins the match, so it returns 18.
     */
    private int findHeaderEnd(byte[] buf, int rlen) {
        int splitbyte = 0;
        while (splitbyte + 1 < rlen) {
            if (buf[splitbyte] == '\r' && buf[splitbyte + 1] == '\n' && splitbyte + 3 < rlen && buf[splitbyte + 2] == '\r'
                    && buf[splitbyte + 3] == '\n') {
                return splitbyte + 4;
            }
            if (buf[splitbyte] == '\n' && buf[splitbyte + 1] == '\n') {
                return splitbyte + 2;
            }
            splitbyte++;
        }
        return 0;
    }


    /**
     * Decodes HTTP headers from the String received.
     */
    private String decodeHeader(BufferedReader in, Map<String, String> headers, Map<String, List<String>> parms, Map<String, String> requestLine)
            throws Exception {
        // Returns the raw URI token, still percent-encoded, which getSourceRequestPath decodes
        // itself. It returns null when there is no request line. A request line with no method or
        // no URI raises a BAD_REQUEST ResponseException.
        try {
            // Read the request line
            String inLine = in.readLine();
            Log.i(TAG, "decodeHeader.inLine: " + inLine);
            if (inLine == null) {
                return null;
            }

            StringTokenizer st = new StringTokenizer(inLine);
            if (!st.hasMoreTokens()) {
                throw new NanoHTTPD.ResponseException(Status.BAD_REQUEST,
                        "BAD REQUEST: Syntax error. Usage: GET /example/file.html");
            }

            requestLine.put("method", st.nextToken());

            if (!st.hasMoreTokens()) {
                throw new NanoHTTPD.ResponseException(Status.BAD_REQUEST,
                        "BAD REQUEST: Missing URI. Usage: GET /example/file.html");
            }

            String uri = st.nextToken();
            // Decode parameters from the URI
            int qmi = uri.indexOf('?');
            if (qmi >= 0) {
                // Query parameters are decoded into parms before the path is handled.
                decodeParms(uri.substring(qmi + 1), parms);
                NanoHTTPD.decodePercent(uri.substring(0, qmi));
            } else {
                NanoHTTPD.decodePercent(uri);
            }

            // If there's another token, it's the protocol version,
            // followed by HTTP headers.
            // Header names are lower-cased since they are
            // case insensitive and vary by client.
            if (!st.hasMoreTokens()) {
                NanoHTTPD.LOG.log(Level.FINE, "no protocol version specified, strange. Assuming HTTP/1.1.");
            }

            String line = in.readLine();
            // Reads header lines up to the first blank line. Names are trimmed and lower-cased, a
            // later duplicate replaces an earlier one, and lines without a colon are skipped.
            while (line != null && !line.trim().isEmpty()) {
                int p = line.indexOf(':');
                if (p >= 0) {
                    String name = line.substring(0, p).trim().toLowerCase(Locale.US);
                    String value = line.substring(p + 1).trim();
                    headers.put(name, value);
                    Log.i(TAG, "decodeHeader: " + name + ":" + value);
                }
                line = in.readLine();
            }
            requestLine.put("pathAndQuery", uri);
            return uri;
        } catch (IOException ioe) {
            throw new NanoHTTPD.ResponseException(Status.INTERNAL_ERROR,
                    "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage(), ioe);
        }
    }

    String decodePath(String uri) {
        // A path with a leading slash only has "%20" turned into spaces; anything else gets full
        // URL decoding.
        return uri.startsWith("/") ? uri.replace("%20" , " ") : UriUtil.decodeUrl(uri);
    }

    /**
     * Decodes parameters in percent-encoded URI-format ( e.g. "name=Jack%20Daniels&pass=Single%20Malt" ) and
     * adds them to given Map.
     */
    private void decodeParms(String parms, Map<String, List<String>> p) {
        // For example, "a=1&a=2&b" gives a → ["1", "2"] and b → [""]; keys are trimmed, values are
        // not.
        if (parms == null) {
            return;
        }

        StringTokenizer st = new StringTokenizer(parms, "&");
        while (st.hasMoreTokens()) {
            String e = st.nextToken();
            int sep = e.indexOf('=');
            String key = null;
            String value = null;

            if (sep >= 0) {
                key = NanoHTTPD.decodePercent(e.substring(0, sep)).trim();
                value = NanoHTTPD.decodePercent(e.substring(sep + 1));
            } else {
                key = NanoHTTPD.decodePercent(e).trim();
                value = "";
            }

            List<String> values = p.get(key);
            if (values == null) {
                values = new ArrayList<String>();
                p.put(key, values);
            }

            values.add(value);
        }
    }


    /**
     * A chunked upstream body is re-framed through ChunkedOutputStream and copied to its end,
     * ignoring contentLength; finish() writes the terminating chunk. Any other body goes straight
     * to the encoding step with its length.
     */
    private void sendBodyWithCorrectTransferAndEncoding(Headers headers, InputStream inputStream, OutputStream outputStream, long contentLength)
            throws IOException {
        String transferEncoding = headers.get("transfer-encoding");
        if (transferEncoding != null && transferEncoding.equals("chunked")) {
            ChunkedOutputStream chunkedOutputStream = new ChunkedOutputStream(outputStream);
            sendBodyWithCorrectEncoding(headers, inputStream, chunkedOutputStream, -1);
            chunkedOutputStream.finish();
        } else
            sendBodyWithCorrectEncoding(headers,
                    inputStream,
                    outputStream,
                    contentLength);
    }


    /**
     * A gzip Content-Encoding makes the input be compressed through a GZIPOutputStream, copied
     * until the stream ends; finish() writes the gzip trailer without closing the socket stream.
     * Otherwise the bytes are copied unchanged with the given length.
     */
    private void sendBodyWithCorrectEncoding(Headers headers, InputStream inputStream, OutputStream outputStream, long contentLength)
            throws IOException {
        String contentEncoding = headers.get("content-encoding");

        if (contentEncoding != null && contentEncoding.equals("gzip")) {
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
            sendBody(inputStream, gzipOutputStream, -1);
            gzipOutputStream.finish();
        } else {
            sendBody(inputStream, outputStream, contentLength);
        }
    }
}
