package LanlaDor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes bit fields LSB-first to a stream, as RFC 1951 packs them.
 */
public class BitWriter {

    private final OutputStream out;
    private int bits;
    private int count;

    public BitWriter(OutputStream out) {
        this.out = out;
    }

    public void writeBits(int value, int n) throws ApiException {
        // Bits above n are masked off; new bits go above those still pending.
        bits |= (value & ((1 << n) - 1)) << count;
        // Every full byte is written at once, leaving fewer than 8 bits pending.
        for (count += n; count >= 8; count -= 8, bits >>>= 8) put(bits);
    }

    /** Pads the last byte with zero bits. */
    public void flush() throws ApiException {
        if (count > 0) put(bits);
        bits = count = 0;
    }

    private void put(int b) throws ApiException {
        try {
            out.write(b);
        } catch (IOException e) {
            throw new ApiException(e);
        }
    }
}
