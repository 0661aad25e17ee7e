// Stand-in for NanoHTTPD 3.0's response Response (not served): builds the served 2.3.1 response.
package org.nanohttpd.protocols.http.response;

import java.io.InputStream;

/**
 * Offers three factories and addHeader; NanoHTTPD's Response also has getStatus,
 * setChunkedTransfer and other members.
 */
public class Response {
    private final fi.iki.elonen.NanoHTTPD.Response served;

    private Response(fi.iki.elonen.NanoHTTPD.Response served) { this.served = served; }

    public static Response newFixedLengthResponse(Status status, String mimeType, InputStream data, long totalBytes) {
        return new Response(fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status, mimeType, data, totalBytes));
    }

    public static Response newFixedLengthResponse(Status status, String mimeType, String text) {
        return new Response(fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status, mimeType, text));
    }

    public static Response newChunkedResponse(Status status, String mimeType, InputStream data) {
        return new Response(fi.iki.elonen.NanoHTTPD.newChunkedResponse(status, mimeType, data));
    }

    public void addHeader(String name, String value) { served.addHeader(name, value); }

    /** The 2.3.1 response that is sent. */
    public fi.iki.elonen.NanoHTTPD.Response served() { return served; }
}
