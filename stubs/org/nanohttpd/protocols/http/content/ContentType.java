// Stand-in for NanoHTTPD 3.0's content ContentType (not served; 2.3.1's is not reachable): the
// charset of a Content-Type header, US-ASCII when it names none.
package org.nanohttpd.protocols.http.content;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentType {
    private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*[\"']?([^\"';,\\s]+)", Pattern.CASE_INSENSITIVE);
    private final String encoding;

    public ContentType(String contentTypeHeader) {
        Matcher m = CHARSET.matcher(contentTypeHeader == null ? "" : contentTypeHeader);
        encoding = m.find() ? m.group(1) : null;
    }

    public String getEncoding() { return encoding == null ? "US-ASCII" : encoding; }
}
