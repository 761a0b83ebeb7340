package LanlaDor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer whose text form uses a settable charset (ISO-8859-1 by default).
 */
public class ByteBuilder extends ByteArrayOutputStream {

    private Charset charset = StandardCharsets.ISO_8859_1;

    public ByteBuilder append(byte[] b) {
        write(b, 0, b.length);
        return this;
    }

    public ByteBuilder appendBytes(byte[] b, int off, int len) {
        write(b, off, len);
        return this;
    }

    /** Appends b from index from up to, not including, to. */
    public ByteBuilder appendSlice(byte[] b, int from, int to) {
        // to is exclusive, so from 2 to 5 appends three bytes.
        return appendBytes(b, from, to - from);
    }

    public ByteBuilder appendString(String s) {
        // Encoded with the current charset, which is ISO-8859-1 unless set.
        return append(s.getBytes(charset));
    }

    public byte byteAt(int i) {
        return buf[i];
    }

    public byte[] copyRange(int from, int to) {
        return Arrays.copyOfRange(buf, from, to);
    }

    /** A new builder without the bytes from index from up to to. */
    public ByteBuilder remove(int from, int to) {
        ByteBuilder rest = new ByteBuilder();
        // The copy keeps this builder's charset, and this builder is left unchanged.
        rest.charset = charset;
        rest.appendBytes(buf, 0, from);
        rest.appendBytes(buf, to, count - to);
        return rest;
    }

    public void clear() {
        reset();
    }

    public int length() {
        return count;
    }

    /** A null or empty name keeps the default. */
    public void setCharset(String name) {
        // A name Java does not know makes Charset.forName throw.
        charset = StringUtil.isEmpty(name) ? StandardCharsets.ISO_8859_1 : Charset.forName(name);
    }

    public String getText() {
        // Only the first count bytes are decoded.
        return new String(buf, 0, count, charset);
    }

    @Override
    public String toString() {
        return getText();
    }
}
