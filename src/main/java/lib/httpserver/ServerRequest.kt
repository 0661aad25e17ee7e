package lib.httpserver

import java.io.OutputStream

/**
 * this is a wrapper for an incoming request
 * @property {String} requestPath the request path, it includes the querystring too
 * @property {String} requestHeaders headers coming with the request
 * @property {String} urlQueries  all the querystring parameters
 */
class ServerRequest(
    val requestPath: String, // including possible querystring
    val requestHeaders: MutableMap<String, String>,
    val urlQueries: Map<String, String>,
    val outputStream: OutputStream
) {

    /**
     * Returns null when the path has no registered id.
     */
    val requestInfo: Map<String, Any?>?
        get() = ServerRequestManager.get(requestPath)
}
