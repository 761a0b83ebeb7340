/*
 * Wraps a stream and doubles each '.' that opens a line, meaning the first byte of the stream or
 * one after '\n'. Bytes read from the wrapped stream but not yet emitted wait in buffer from
 * bufferStart, and atLineStart carries over between calls.
 */
package LanlaDor;

import java.io.IOException;
import java.io.InputStream;

class DotStuffingInputStream extends InputStream {
    private byte[] buffer = new byte[0];
    private int bufferStart = 0;
    private int bufferedCount = 0;
    private boolean atLineStart = true;

    InputStream in;

    DotStuffingInputStream(InputStream in) {
        this.in = in;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        if (this.read(b,0,1)==-1) return -1;
        else return b[0]&0xff;
    }

    @Override
    public int read(byte[] dest, int off, int len) throws IOException {
        // More input is read only when the request exceeds the buffered bytes. A new len-byte
        // buffer takes the leftovers at its front and the stream fills the rest. At end of stream
        // the leftovers are still returned, and -1 comes back only when none remain.
        if (len > bufferedCount) {
            byte oldBuffer[] = buffer;
            buffer = new byte[len];
            System.arraycopy(oldBuffer, bufferStart, buffer, 0, bufferedCount);
            int read = in.read(buffer, bufferedCount, len-bufferedCount);
            if (read == -1) {
                if (bufferedCount == 0) return -1;
            }
            else {
                bufferedCount+= read;
            }
            bufferStart = 0;
        }
        int bytesCopied = 0;
        int m = bufferStart + bufferedCount;
        // An inserted dot takes one output slot without consuming input. The original dot is then
        // copied on the next pass or call with atLineStart cleared, so '.x' after a newline yields
        // '..x'.
        while (bytesCopied < len && bufferStart < m) {
            // A dot at the start of a line is doubled
            if (buffer[bufferStart] == '.' && atLineStart) {
                dest[off + bytesCopied++] = '.';
                atLineStart = false;
            }
            else {
                atLineStart = (buffer[bufferStart] == '\n');
                dest[off + bytesCopied++] = buffer[bufferStart++];
            }
        }
        // Bytes that were not copied stay buffered for the next call.
        bufferedCount = m - bufferStart;
        return bytesCopied;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
