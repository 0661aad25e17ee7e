// Stand-in for NanoHTTPD 3.0's content ContentType (not served): hands on to 2.3.1's ContentType.
package org.nanohttpd.protocols.http.content;

public class ContentType {
    private final fi.iki.elonen.NanoHTTPD.ContentType served;

    public ContentType(String contentTypeHeader) { served = new fi.iki.elonen.NanoHTTPD.ContentType(contentTypeHeader); }

    public String getEncoding() { return served.getEncoding(); }
}
