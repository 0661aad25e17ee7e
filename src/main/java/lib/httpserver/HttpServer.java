/*
 * A local NanoHTTPD server that serves files from shared storage and relays remote media, with
 * byte-range answers for players. serve sends each request to one of three handlers by URI. /file
 * reads a local file, /url fetches the remote resource and builds its own range reply, and any
 * other path is forwarded with the upstream status and headers. The remote address comes from the
 * "path" query parameter, or is built from the base of the last full URL seen, which is kept in a
 * static field. All upstream calls go through one static OkHttpClient, which each new server
 * rebuilds, and optional static requestHeaders are merged into every forwarded request.
 */
package lib.httpserver;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.nanohttpd.protocols.http.IHTTPSession;
import org.nanohttpd.protocols.http.NanoHTTPD;
import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

import rx.subjects.PublishSubject;

public class HttpServer extends NanoHTTPD {


    /**
     * Static and shared by all server instances. It emits "uri query" for every request before
     * routing, on the thread that is handling that request.
     */
    public static PublishSubject<String> OnServeEvent = PublishSubject.create();
    /**
     * Scheme, authority and directory of the last absolute "path" URL; it stays null until such a
     * request arrives, and later relative requests are resolved against it.
     */
    static String _currentLiveStreamBaseUrl;
    static OkHttpClient _okHttpClient;
    public static final String TAG = HttpServer.class.getSimpleName();
    /**
     * When non-null, forwarded requests carry these headers, completed by buildHeaders, instead of
     * the minimal defaults; nothing in this class assigns it.
     */
    public static  Headers requestHeaders;
    Context _context;

    /**
     * The server starts listening inside the constructor. Any exception during setup is only
     * logged, so the object is returned even if start or client setup failed.
     */
    public HttpServer(Context context, String wwwroot, int port) {
        super(wwwroot, port);

        _context = context;
        try {
            configureSSL();
            // Uses a 5000 ms socket read timeout and daemon threads, so the server does not keep
            // the process alive by itself.
            start(5000, true);
            initOkHttpClient();
            Log.i(TAG, String.format("Server Running: //%s:%s", wwwroot, port));
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, e.getMessage());
        }
    }
    void configureSSL() throws Exception{
    }

    /**
     * Any client left by an earlier server has its queued and running calls cancelled and its
     * pooled connections evicted before the replacement is built. Because the field is static,
     * this affects every instance.
     */
    void initOkHttpClient() {
        if (_okHttpClient != null) {

            try {
                _okHttpClient.dispatcher().cancelAll();
                _okHttpClient.connectionPool().evictAll();
                _okHttpClient = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        _okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
        // The dispatcher allows at most 2 concurrent asynchronous calls in total and 1 per host.
        _okHttpClient.dispatcher().setMaxRequests(2);
        _okHttpClient.dispatcher().setMaxRequestsPerHost(1);


    }
    @Override
    public Response serve(IHTTPSession session) {
        try {

            // The logged and published string is the URI and raw query joined by a space.
            String path = session.getUri() + " " + session.getQueryParameterString();
            Log.i(TAG, "HTTP_SERVER: " + path);
            if(session.getHeaders().containsKey("range"))
            {
                Log.i(TAG, "HTTP_SERVER range: " + session.getHeaders().get("range"));
            }
            OnServeEvent.onNext(path);

            // Only the exact URIs "/file" and "/url" are special; every other URI, including
            // playlist segment paths, goes to the forwarding handler.
            switch (session.getUri()) {
                case "/file": {

                    return handleFile(session);
                }
                case "/url": {
                    return handleRangeRequest(session);

                }
                default: {
                    return handleLiveStream(session);
                }
            }

        } catch (Exception e) {
            // An exception thrown by any handler ends here and the request gets a null response.
            Log.e(TAG, "ERROR: " + e.getMessage());
        }
        return null;

    }
    /**
     * Copies the stream into the file in 2048-byte chunks until read returns -1. Errors during the
     * copy are swallowed; only the file stream is closed here, and the input stream is left to the
     * caller.
     */
    public static void writeBytesToFile(InputStream is,File file) throws IOException {
        FileOutputStream fos = null;
        try {
            int read = 0;
            byte[] data = new byte[2048];
            fos = new FileOutputStream(file);
            while((read = is.read(data)) > -1) {
                fos.write(data, 0, read);
            }
        }catch(Exception ex) {

        }finally {
            if(fos !=null)fos.close();


        }
    }
    /**
     * Total length of the most recent /url resource; it is instance state that each request
     * overwrites.
     */
    long _contentLength;
    boolean _requestHeadersAdded;
    /**
     * Fetches the resource and answers in one of three ways: 416 when the requested start is past
     * the end, 206 with a slice when a Range header is present, or 200 with the whole body
     * otherwise.
     */
    Response handleRangeRequest(IHTTPSession session) throws IOException, InterruptedException {
        Log.i(TAG, "HTTP_SERVER: handleRangeRequest");
        String url = getLiveStreamPath(session);
        // With a null url, createRequest resolves the address again and forwards the client's
        // Range, so the upstream body already starts at the requested offset.
        Request request = createRequest(session, null);
        String range = session.getHeaders().get("range");
        Log.i(TAG, "handleRangeRequest newCall execute: " + request.url());

        okhttp3.Response response = _okHttpClient.newCall(request).execute();
        Log.i(TAG, "handleRangeRequest status code: " + response.code());
        final String mime = response.header("content-type");
        final String contentLength = response.header("content-length");
        Log.i(TAG, String.format("handleRangeRequest: type: %s, length: %s", mime, contentLength));
        try {
            // get byte range
            String etag = Integer.toHexString((url+contentLength).hashCode());
            long startFrom = 0;
            long endAt = -1;
            // For "bytes=100-199", startFrom is 100 and endAt is 199. For "bytes=100-", startFrom
            // is set to 100 before parsing the empty end throws, so endAt stays -1. For
            // "bytes=-500", minus is 0 and both keep their defaults of 0 and -1.
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

             // a range forwarded upstream comes back as a slice: its total is in Content-Range
             _contentLength = response.code() == 206 ? Util.INSTANCE.parseContentRange(response.header("content-range")).getLength() : Long.parseLong(contentLength);

            long dataLen = _contentLength;

            // Example: total 1000 and "bytes=100-" clamp endAt to 999, which gives newLen 900 and
            // Content-Range "bytes 100-999/1000".
            if (range != null && startFrom >= 0) {
                if (startFrom >= dataLen) {
                    Response res = Response.newFixedLengthResponse(Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                    res.addHeader("Content-Range", "bytes 0-0/" + dataLen);
                    res.addHeader("ETag", etag);
                    return res;
                }

                // A missing or too-large end is clamped to the last byte of the resource.
                if (endAt < 0 || endAt >= dataLen) {
                    endAt = dataLen - 1;
                }
                long newLen = endAt - startFrom + 1;
                if (newLen < 0) {
                    newLen = 0;
                }

                // The upstream stream is relayed with exactly newLen bytes declared.
                Response res = Response.newFixedLengthResponse(Status.PARTIAL_CONTENT, mime, response.body().byteStream(), newLen);
                res.addHeader("access-control-allow-origin", "*");

                res.addHeader("Accept-Ranges", "bytes");
                res.addHeader("content-type", mime);
                res.addHeader("Connection", "keep-alive");
                res.addHeader("Content-Length", "" + newLen);
                res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + dataLen);
                res.addHeader("ETag", etag);

                Log.i(TAG, String.format("PARTIAL_CONTENT Repsonse: length: %s, range: %s", newLen, startFrom + "-" + endAt + "/" + dataLen));
                return res;
            } else {
                if (etag.equals(response.headers().get("if-none-match"))) {
                    Response res = Response.newFixedLengthResponse(Status.NOT_MODIFIED, mime, "");
                    Log.i(TAG, "NOT_MODIFIED Repsonse: type: " + mime);
                    return res;
                } else {

                    // Without a Range header the whole upstream body is relayed, declared with the
                    // total length.
                    Response res = createResponse(Status.OK, mime, response.body().byteStream(), dataLen);
                    res.addHeader("Content-Length", "" + dataLen);
                    res.addHeader("ETag", etag);
                    Log.i(TAG, String.format("OK Repsonse: length: %s", dataLen));
                    return res;
                }
            }
        } catch (Exception ioe) {
            // Failures while building the reply end in a null response without reaching serve's
            // log. One example is a 200 reply that has no Content-Length, which makes parseLong
            // throw.
            return null;
        }
    }
    /**
     * Fixed-length response carrying an allow-all CORS origin, Accept-Ranges and the content type.
     */
    Response createResponse(Status status, String mimeType, InputStream is, long size)
    {
        Response response = Response.newFixedLengthResponse(status, mimeType, is, size);
        response.addHeader("access-control-allow-origin", "*");

        response.addHeader("Accept-Ranges", "bytes");
        response.addHeader("content-type", mimeType);

        return response;
    }
    Response getResponse(String text)
    {
        Response response = Response.newFixedLengthResponse(Status.OK, "text/plain", text);

        return response;
    }
    /**
     * Forwards the request to url and mirrors the upstream result. A 206 stays 206 and any other
     * code becomes 200, and the body, Content-Length and Content-Range are copied. Permissive CORS
     * headers are added so a browser-based player can read the reply.
     */
    Response handleFixLengthRequest(IHTTPSession session, String url) throws IOException {

        Request request = createRequest(session, url);
        Util.INSTANCE.printHeaders(TAG, request.headers());
        Log.i(TAG, "handleFixLengthRequest newCall execute: " + request.url());

        okhttp3.Response response = _okHttpClient.newCall(request).execute();
        Log.i(TAG, "handleRangeRequest status code: " + response.code());

        String mime = response.header("Content-Type");
        String contentLength = response.header("Content-Length");
        Log.i(TAG, String.format("handleFixLengthRequest: type: %s, length: %s", mime, contentLength));
        // If upstream omits Content-Length, parseLong throws and serve answers with null.
        Long len = Long.parseLong(contentLength);
        Response res = Response.newFixedLengthResponse(response.code() == 206 ? Status.PARTIAL_CONTENT : Status.OK, mime, response.body().byteStream(), len);
        res.addHeader("Content-Length", contentLength);
        if (response.header("Content-Range") != null) {
            res.addHeader("Content-Range", response.header("Content-Range"));
        }
        res.addHeader("Accept-Ranges", "bytes");
        res.addHeader("Access-Control-Allow-Credentials", "true");
        res.addHeader("Access-Control-Allow-Headers", "*");
        res.addHeader("Access-Control-Expose-Headers", "*");
        res.addHeader("Access-Control-Allow-Methods", "GET, POST, DELETE, PUT, HEAD, OPTIONS");
        res.addHeader("Access-Control-Allow-Origin", "*");
        res.addHeader("Connection", "keep-alive");
        res.addHeader("Content-Type", mime);
        Util.INSTANCE.printHeaders(TAG, response.headers());

        return res;

    }
    /**
     * Used for every URI other than /file and /url. It resolves the upstream address and forwards
     * the request unchanged through handleFixLengthRequest.
     */
    Response handleLiveStream(IHTTPSession session) throws IOException {

        Log.i(TAG, "HTTP_SERVER: handleLiveStream");
        Map<String, String> parms = session.getParms();


        String url = getLiveStreamPath(session);


        return handleFixLengthRequest(session, url);


    }
    /**
     * A valid absolute "path" is returned as it is and becomes the new base. For a path ending in
     * /live/index.m3u8, the base becomes that URL up to /live, with any query dropped. A later
     * request for /seg1.ts?x=1 then resolves to the base plus /seg1.ts?x=1. For this reason a
     * request with a full URL has to come before the relative ones.
     */
    String  getLiveStreamPath(IHTTPSession session)
    {
        Map<String, String> parms = session.getParms();

        String urlPath = parms.get("path");
        // check if this is base url
        if (URLUtil.isValidUrl(urlPath)) {
            // save as curret base
            Uri uri = Uri.parse(urlPath);
            _currentLiveStreamBaseUrl = String.format("%s://%s%s", uri.getScheme(), uri.getAuthority(), uri.getPath());
            // Everything after the last slash, the file name, is cut off, leaving the directory.
            _currentLiveStreamBaseUrl = _currentLiveStreamBaseUrl.substring(0, _currentLiveStreamBaseUrl.lastIndexOf("/"));
        } else {
            // Relative requests, such as segment URIs from a playlist, are appended to the saved
            // base together with the raw query.
            urlPath = _currentLiveStreamBaseUrl + session.getUri() + "?" + session.getQueryParameterString();
        }
        Log.i(TAG, "HTTP_SERVER PATH: " + urlPath);
        return urlPath;
    }


    /**
     * Serves a local file named by the "path" parameter, using the same range rules as
     * handleRangeRequest but with the file's own length and with seeking.
     */
    Response handleFile(IHTTPSession session) {
        Log.i(TAG, "handleFile:"+session.getUri());
        String path = session.getParms().get("path");
        FileInputStream fis = null;
        File file = new File(path);
        // only files in the shared storage folder are served; others are answered as missing
        if (!Util.INSTANCE.isInSharedStorage(file)) {
            return null;
        }
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (file.exists()) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath()));
            Log.i(TAG, "mime: " + mime);
            // The tag hashes path, modification time and size, so editing or resizing the file
            // changes it.
            String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + "" + file.length()).hashCode());
            long startFrom = 0;
            long endAt = -1;
            String range = session.getHeaders().get("range");
            Log.i(TAG, "range:" + range);
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            long dataLen = file.length();
            if (range != null && startFrom >= 0) {
                if (startFrom >= dataLen) {
                    // Example: a 1000-byte file asked for "bytes=1000-" gives startFrom 1000 >=
                    // 1000 and a 416 reply with Content-Range "bytes 0-0/1000".
                    Response res = createResponse(Status.RANGE_NOT_SATISFIABLE, "text/plain", fis);
                    res.addHeader("Content-Range", "bytes 0-0/" + dataLen);
                    res.addHeader("ETag", etag);
                    return res;
                }

                if (endAt < 0 || endAt >= dataLen) {
                    endAt = dataLen - 1;
                }
                long newLen = endAt - startFrom + 1;
                if (newLen < 0) {
                    newLen = 0;
                }
                try {
                    // Skipping moves the stream to the start offset, so the newLen bytes sent are
                    // the requested slice.
                    fis.skip(startFrom);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Response res = createResponse(Status.PARTIAL_CONTENT, mime, fis, newLen);
                res.addHeader("Content-Length", "" + newLen);
                res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + dataLen);
                res.addHeader("ETag", etag);
                Log.i(TAG, String.format("PARTIAL_CONTENT Repsonse: length: %s, range: %s", newLen, startFrom + "-" + endAt + "/" + dataLen));
                return res;
            } else {
                // The tag is compared with the client's if-none-match; a match answers 304 with no
                // body.
                if (etag.equals(session.getHeaders().get("if-none-match"))) {
                    Response res = createResponse(Status.NOT_MODIFIED, mime, null);
                    Log.i(TAG, "NOT_MODIFIED Repsonse: type: " + mime);
                    return res;
                } else {
                    Response res = null;
                    try {
                        // A separate stream is opened for the full body and sent chunked, while
                        // Content-Length is still set explicitly below.
                        res = createResponse(Status.OK, mime, new FileInputStream(file));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    res.addHeader("Content-Length", "" + dataLen);
                    res.addHeader("ETag", etag);
                    Log.i(TAG, String.format("OK Repsonse: length: %s", dataLen));
                    return res;
                }
            }
        }
        return null;
    }
    InputStream createRangeInputStream(InputStream is, long start, long end)
    {
        ByteArrayInputStream bis = null;
        try {
            byte[] buff = new byte[(int) (end - start + 1)];
            is.read(buff, (int)start, buff.length);
            bis = new ByteArrayInputStream(buff);
        } catch (Exception e) {
            bis = null;
        }

        return bis;
    }
    /**
     * Builds the upstream GET, resolving the address from the session when url is null. The
     * client's Range header is passed on in both branches.
     */
    Request createRequest(IHTTPSession session, String url)
    {
        if(url == null) url = getLiveStreamPath(session);

        Request request = null;
        String rangeHeader = session.getHeaders().get("range");
        Log.i(TAG, "createRequest range: "+ rangeHeader);
        // Without preset headers, only Range (when present), Accept and Accept-Encoding are sent.
        if(requestHeaders == null) {
            request = rangeHeader != null
                    ? new Request.Builder().url(url).addHeader("Range", rangeHeader).addHeader("Accept", "*/*").addHeader("Accept-Encoding", "*/*").build()
                    : new Request.Builder().url(url).addHeader("Accept", "*/*").addHeader("Accept-Encoding", "*/*").build();
        }
        else
        {
            if(rangeHeader != null) {
                Headers headers = buildHeaders(rangeHeader);
                request = new Request.Builder()
                        .url(url)
                        .headers(headers)
                        .build();
            }
            else
            {
                Headers headers = buildHeaders(null);
                request = new Request.Builder()
                        .url(url)
                        .headers(headers)
                        .build();
            }
        }
        return request;

    }
    /**
     * Chunked response with no declared length; used for 416, 304 and full-file replies in
     * handleFile.
     */
    Response createResponse(Status status, String mimeType, InputStream is)
    {
        Response response = Response.newChunkedResponse(status, mimeType, is);
        response.addHeader("Accept-Ranges", "bytes");
        response.addHeader("access-control-allow-origin", "*");
        response.addHeader("content-type", mimeType);
        return response;
    }

    /**
     * Copies requestHeaders and adds Range, Accept, Accept-Encoding and Connection only where the
     * preset has no header of that name, so preset values always win. It returns null when no
     * preset exists.
     */
    Headers buildHeaders(String rangeHeader)
    {
        if(requestHeaders == null) return null;
        Headers.Builder builder = requestHeaders.newBuilder();
        // The client's Range is forwarded only if the preset headers do not already fix one.
        if(rangeHeader != null && !requestHeaders.names().contains("Range")) {
            builder.add("Range", rangeHeader); ;
        }
        if(!requestHeaders.names().contains("Accept")) {
            builder.add("Accept", "*/*");
        }
        if(!requestHeaders.names().contains("Accept-Encoding")) {
            builder.add("Accept-Encoding", "*/*");
        }
        if(!requestHeaders.names().contains("Connection")) {
            builder.add("Connection", "keep-alive*");
        }


        return builder.build();
    }

}
