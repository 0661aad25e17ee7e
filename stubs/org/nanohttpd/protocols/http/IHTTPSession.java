// Stand-in for NanoHTTPD 3.0's IHTTPSession (not served): the members the project calls, answered
// from the served 2.3.1 session (see NanoHTTPD).
package org.nanohttpd.protocols.http;

import java.util.Map;

public interface IHTTPSession {
    String getUri();
    String getQueryParameterString();
    Map<String, String> getHeaders();
    Map<String, String> getParms();
}
