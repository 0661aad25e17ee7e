// Stand-in for NanoHTTPD 3.0's ChunkedOutputStream (not served; hidden in 2.3.1): writes HTTP/1.1
// chunked transfer coding; finish() writes the closing chunk.
package org.nanohttpd.protocols.http.response;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ChunkedOutputStream extends FilterOutputStream {

    public ChunkedOutputStream(OutputStream out) { super(out); }

    @Override
    public void write(int b) throws IOException { write(new byte[]{(byte) b}, 0, 1); }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (len == 0) return;
        out.write(String.format("%x\r\n", len).getBytes());
        out.write(b, off, len);
        out.write("\r\n".getBytes());
    }

    public void finish() throws IOException { out.write("0\r\n\r\n".getBytes()); }
}
