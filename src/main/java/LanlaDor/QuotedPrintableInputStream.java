package LanlaDor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Encodes bytes read from the wrapped stream as quoted-printable: lines end in CRLF and are cut
 * with soft breaks so no line exceeds 76 bytes.
 */
public class QuotedPrintableInputStream extends InputStream {
    private static final byte[] HEX_DIGITS = { 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46 };
    /**
     * Refills stop once more than 16284 bytes are held, leaving at least 100 bytes free for one
     * more line and its CRLF.
     */
    private byte[] buffer = new byte[16384];
    private int bufferPos = 0;
    private int available = 0;
    /**
     * Byte already read from the wrapped stream but not yet encoded when the last refill stopped;
     * -1 when none.
     */
    private int pendingByte = -1;
    /**
     * Holds at most 76 bytes plus one three-byte escape, 79 in all, before a break is forced.
     */
    private byte[] lineBuffer = new byte[128];
    private int lineLength = 0;
    private InputStream in = null;

    public QuotedPrintableInputStream(InputStream in) {
        this.in = in;
    }

    @Override
    public int read(byte[] outBuffer, int offset, int maxLength) throws IOException {
        // bufferPos is reset only when the buffer is empty, so a refill always writes from the
        // start.
        if (this.available == 0) {
            this.bufferPos = 0;
            fillBuffer();
            if (this.available == 0)
                return -1;
        }
        // Returns at most what one refill produced, even if more input is left.
        int bytesToCopy = (this.available > maxLength ? maxLength : this.available);
        System.arraycopy(this.buffer, this.bufferPos, outBuffer, offset, bytesToCopy);
        this.bufferPos += bytesToCopy;
        this.available -= bytesToCopy;
        return bytesToCopy;
    }

    @Override
    public int read(byte[] outBuffer) throws IOException {
        return read(outBuffer, 0, outBuffer.length);
    }

    @Override
    public int read() throws IOException {
        if (this.available == 0) {
            this.bufferPos = 0;
            fillBuffer();
            if (this.available == 0)
                return -1;
        }
        this.available--;
        return (int) this.buffer[this.bufferPos++] & 0xFF;
    }

    @Override
    public void close() throws IOException {
        this.in.close();
    }

    private void writeLineBreak() throws IOException {
        // A line longer than 76 bytes is cut before an '=' at position 73 or 74,
        // or else at position 75, and ends with a soft line break
        if (this.lineLength > 76) {
            // Cuts at 75 so the '=' soft break makes the line 76 bytes; an escape starting at 73
            // or 74 would reach past 75.
            int breakPos = 75;
            for (int i = breakPos - 2; i < breakPos; ++i) {
                if (this.lineBuffer[i] == 0x3D) {
                    // Break before the escape sequence so it is not split
                    breakPos = i;
                    break;
                }
            }
            System.arraycopy(this.lineBuffer, 0, this.buffer, this.available, breakPos);
            this.available += breakPos;
            this.lineLength -= breakPos;
            this.buffer[this.available++] = 0x3D; // Soft line break
            // The remainder after the cut moves to the front; with at most 79 bytes it is short
            // enough to stay on the next line.
            System.arraycopy(this.lineBuffer, breakPos, this.lineBuffer, 0, this.lineLength);
        }
        else if (this.lineLength > 0) {
            // A space or tab at the end of the line is written as an escape sequence, after a
            // soft line break when the escape would pass 76 bytes
            byte b = this.lineBuffer[this.lineLength - 1];
            if (b == 0x20 || b == 0x09) {
                this.lineBuffer[this.lineLength - 1] = 0x3D;
                this.lineBuffer[this.lineLength++] = HEX_DIGITS[(b >> 4) & 0x0F];
                this.lineBuffer[this.lineLength++] = HEX_DIGITS[b & 0x0F];
                if (this.lineLength > 76)
                    writeLineBreak();
            }
            System.arraycopy(this.lineBuffer, 0, this.buffer, this.available, this.lineLength);
            this.available += this.lineLength;
            this.lineLength = 0;
        }
        this.buffer[this.available++] = 0x0D; // CR
        this.buffer[this.available++] = 0x0A; // LF
    }

    private void fillBuffer() throws IOException {
        int ch2 = -1, ch = -1;
        // Get the next character either from the pending byte or the input stream
        if (this.pendingByte == -1)
            ch = this.in.read();
        else {
            ch = this.pendingByte;
            this.pendingByte = -1;
        }
        while (ch != -1) {
            // A CR not followed by LF is escaped as a lone byte, and the byte read after it is
            // kept in ch2 for the next pass.
            if (ch == 0x0D && (ch2 = this.in.read()) == 0x0A) {
                writeLineBreak();
                ch2 = -1; // The LF has been consumed, so the next char comes from the stream
                // Get the next char
                ch = this.in.read();
                // The byte read after a line break is saved in pendingByte so the next refill
                // starts with it.
                if (this.available > 16284) {
                    this.pendingByte = ch; // putback the char for next time
                    break;
                }
                else
                    continue; // read the next char
            }
            else {
                // Printable ASCII except '=' (0x3D), plus tab, passes through; everything else,
                // including a lone CR or LF, becomes =XX.
                if ((ch >= 0x20 && ch <= 0x3C) || (ch >= 0x3E && ch <= 0x7E) || ch == 0x09)
                    this.lineBuffer[this.lineLength++] = (byte) ch;
                else {
                    this.lineBuffer[this.lineLength++] = 0x3D; // 'equals' character
                    this.lineBuffer[this.lineLength++] = HEX_DIGITS[(ch >> 4) & 0x0F];
                    this.lineBuffer[this.lineLength++] = HEX_DIGITS[ch & 0x0F];
                }
                // Insert a line break after 76 consecutive characters
                if (this.lineLength > 76)
                    writeLineBreak();
                // Get the next char
                if (ch2 == -1)
                    ch = this.in.read();
                else {
                    ch = ch2;
                    ch2 = -1; // Reset for next iteration
                }
                if (this.available > 16284) {
                    this.pendingByte = ch; // putback the char for next time
                    break;
                }
            }
        }
        // Output the rest of the line if the end of the input stream was reached: written as before a
        // line break, a trailing space or tab escaped, then the CRLF taken back
        if (this.pendingByte == -1 && this.lineLength > 0) {
            writeLineBreak();
            this.available -= 2;
        }
    }
}
