package LanlaDor;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

/**
 * Reads a gzip stream (RFC 1952) one member at a time: each member is an entry, named by its
 * header, and read() gives its inflated bytes.
 */
public class ArchiveReader extends InputStream {

    private final PushbackInputStream in;
    /**
     * Raw inflate (nowrap): the gzip header and trailer are parsed here, not by the Inflater.
     */
    private final Inflater inflater = new Inflater(true);
    private final CRC32 crc = new CRC32();
    private final byte[] buf = new byte[8192];
    private int bufLength;
    private boolean closeStream = true;
    private boolean closed;
    private boolean entry;
    private byte[] fileName;
    private byte[] comment;
    private String charset = "ISO-8859-1";
    private long position;
    private long size = -1;

    /** Reads the first member's header. */
    public ArchiveReader(InputStream in) throws IOException {
        // The pushback size equals buf, so all input the Inflater leaves unused at a member's end
        // can be unread for the trailer.
        this.in = new PushbackInputStream(in, buf.length);
        nextEntry();
    }

    public void setCloseStream(boolean closeStream) {
        this.closeStream = closeStream;
    }

    @Override
    public void close() throws IOException {
        // With setCloseStream(false) the underlying stream stays open; a second close does
        // nothing.
        if (!closed && closeStream) in.close();
        closed = true;
        entry = false;
    }

    public boolean isClosed() {
        return closed;
    }

    /** True from a member's header until its end has been read. */
    public boolean hasEntry() {
        return entry;
    }

    /** Names and comments decode with this charset; "" keeps ISO-8859-1, as RFC 1952 says. */
    public void setEncoding(TextEncoding encoding) {
        charset = encoding.getCharset().isEmpty() ? "ISO-8859-1" : encoding.getCharset();
    }

    /** Every member is an entry: gzip has nothing to filter here. */
    public void acceptAll() {
    }

    public String getFileName() throws UnsupportedEncodingException {
        return fileName == null ? "" : new String(fileName, charset);
    }

    public String getComment() throws UnsupportedEncodingException {
        return comment == null ? "" : new String(comment, charset);
    }

    /** The member's uncompressed size, known from its trailer; -1 before. */
    public long getEntrySize() {
        return size;
    }

    /** Compressed bytes consumed so far. */
    public long getPosition() {
        return position;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    /** The current member's bytes; -1 at its end or when there is no member. */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            int n = 0;
            // More input is fed only when inflate gives no bytes and asks for input; the loop
            // stops at the member's end or when no entry is open.
            while (entry && !inflater.finished() && (n = inflater.inflate(b, off, len)) == 0 && inflater.needsInput()) {
                bufLength = in.read(buf);
                // Input ending inside a member is an error, not a clean end.
                if (bufLength < 0) throw new EOFException("Unexpected end of gzip data.");
                position += bufLength;
                inflater.setInput(buf, 0, bufLength);
            }
            // The CRC covers exactly the bytes handed out, and finishEntry checks it against the
            // trailer.
            crc.update(b, off, n);
            return n > 0 ? n : -1;
        } catch (DataFormatException e) {
            throw new ZipException(e.getMessage());
        }
    }

    /** Skips the rest of the member and checks its CRC32 and ISIZE. */
    public void finishEntry() throws IOException {
        if (!entry) return;
        byte[] skip = new byte[8192];
        // Draining the member leaves the Inflater finished and the CRC complete.
        while (read(skip, 0, skip.length) > 0) {
        }
        int rest = inflater.getRemaining();
        // Bytes past the deflate data belong to the trailer and the next member, so they go back
        // to the stream and leave position.
        in.unread(buf, bufLength - rest, rest);
        position -= rest;
        entry = false;
        // The trailer is CRC32 then ISIZE, both little-endian; ISIZE is the size mod 2^32, hence
        // the mask on the bytes written.
        if (readInt() != crc.getValue() || (size = readInt()) != (inflater.getBytesWritten() & 0xffffffffL)) {
            throw new ZipException("Corrupt gzip member: CRC or size mismatch.");
        }
    }

    /** Reads the next member's header; at a clean end of input there is no entry. */
    public void nextEntry() throws IOException {
        int first = in.read();
        // End of input before a new header is a clean end, so entry stays false.
        if (first < 0) return;
        position++;
        // Magic bytes 1f 8b and method 8 (deflate) are required.
        if (first != 0x1f || readByte() != 0x8b || readByte() != 8) throw new ZipException("Not in GZIP format.");
        int flags = readByte();
        // Skips MTIME (4 bytes), XFL and OS.
        for (int i = 0; i < 6; i++) readByte();
        if ((flags & 4) != 0) {
            // FEXTRA: a 2-byte little-endian length, then that many bytes.
            for (int extra = readByte() | readByte() << 8; extra > 0; extra--) readByte();
        }
        // FNAME and FCOMMENT are zero-terminated; absent ones read back as empty strings.
        fileName = (flags & 8) != 0 ? readText() : null;
        comment = (flags & 16) != 0 ? readText() : null;
        // FHCRC: the two header CRC bytes are skipped, not checked.
        if ((flags & 2) != 0) {
            readByte();
            readByte();
        }
        inflater.reset();
        crc.reset();
        size = -1;
        entry = true;
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException("Unexpected end of gzip header.");
        position++;
        return b;
    }

    private long readInt() throws IOException {
        // Little-endian; the top byte is widened to long, so the value stays unsigned up to 2^32 -
        // 1.
        return readByte() | readByte() << 8 | readByte() << 16 | (long) readByte() << 24;
    }

    private byte[] readText() throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int b; (b = readByte()) != 0; ) text.write(b);
        return text.toByteArray();
    }
}
