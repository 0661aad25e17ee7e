// Stand-in for NanoHTTPD 3.0's org.nanohttpd.protocols.http.NanoHTTPD (unreleased, not served). The
// serving is handed on to the served NanoHTTPD 2.3.1 (fi.iki.elonen); safeClose and LOG, private
// there, are written here.
package org.nanohttpd.protocols.http;

import org.nanohttpd.protocols.http.response.Response;
import org.nanohttpd.protocols.http.response.Status;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class NanoHTTPD {
    public static final Logger LOG = Logger.getLogger(NanoHTTPD.class.getName());

    final Served served;

    public NanoHTTPD(int port) { this(null, port); }

    public NanoHTTPD(String hostname, int port) { served = new Served(hostname, port); }

    public abstract Response serve(IHTTPSession session);

    public void start(int timeout, boolean daemon) throws IOException { served.start(timeout, daemon); }

    public void stop() { served.stop(); }

    public void closeAllConnections() { served.closeAllConnections(); }

    public static String decodePercent(String str) { return Served.decode(str); }

    public static void safeClose(Object closeable) {
        try {
            if (closeable instanceof Closeable) ((Closeable) closeable).close();
            else if (closeable instanceof Socket) ((Socket) closeable).close();
            else if (closeable instanceof ServerSocket) ((ServerSocket) closeable).close();
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Could not close", e);
        }
    }

    public static final class ResponseException extends Exception {
        private final Status status;

        public ResponseException(Status status, String message) { this(status, message, null); }

        public ResponseException(Status status, String message, Exception e) {
            super(message, e);
            this.status = status;
        }

        public Status getStatus() { return status; }
    }

    /** The 2.3.1 server doing the work; each session is handed to serve() in the 3.0 form. */
    class Served extends fi.iki.elonen.NanoHTTPD {
        Served(String hostname, int port) { super(hostname, port); }

        static String decode(String str) { return decodePercent(str); }

        @Override
        public fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
            // Inside this class the simple names Response and IHTTPSession are 2.3.1's.
            org.nanohttpd.protocols.http.response.Response response = NanoHTTPD.this.serve(new org.nanohttpd.protocols.http.IHTTPSession() {
                // The session handed to serve() answers only these four calls, whereas NanoHTTPD's
                // IHTTPSession also has getMethod, getInputStream and parseBody.
                public String getUri() { return session.getUri(); }
                public String getQueryParameterString() { return session.getQueryParameterString(); }
                public Map<String, String> getHeaders() { return session.getHeaders(); }
                public Map<String, String> getParms() { return session.getParms(); }
            });
            return response == null ? null : response.served();
        }
    }
}
