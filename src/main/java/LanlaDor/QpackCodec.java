/*
 * Decodes HTTP/3 field sections against the static table and a dynamic table built from the peer's
 * encoder stream, and encodes header lists with static references and literals only.
 * handleEncoderInstructions changes the shared table state (entries, total inserts, summed size,
 * capacity) and decodeHeaders reads it through absolute indices, so an entry must arrive before a
 * section that uses it. applySettings must record the advertised capacity first, because Required
 * Insert Count decoding and the capacity check both use it.
 */
package LanlaDor;

import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

/**
 * QPACK field compression for HTTP/3 (RFC 9204). Decoding covers the static table, the dynamic
 * table that the peer's encoder stream fills, and Huffman-coded strings (RFC 7541 Appendix B).
 * Encoding uses the static table and literals only, so it sends no encoder instructions and
 * needs no acknowledgments.
 */
class QpackCodec {
    // RFC 9204 Appendix A: "name value", the value after the first space.
    private static final String[] STATIC = (
            ":authority|:path /|age 0|content-disposition|content-length 0|cookie|date|etag|" +
            "if-modified-since|if-none-match|last-modified|link|location|referer|set-cookie|:method CONNECT|" +
            ":method DELETE|:method GET|:method HEAD|:method OPTIONS|:method POST|:method PUT|:scheme http|" +
            ":scheme https|:status 103|:status 200|:status 304|:status 404|:status 503|accept */*|" +
            "accept application/dns-message|accept-encoding gzip, deflate, br|accept-ranges bytes|" +
            "access-control-allow-headers cache-control|access-control-allow-headers content-type|" +
            "access-control-allow-origin *|cache-control max-age=0|cache-control max-age=2592000|" +
            "cache-control max-age=604800|cache-control no-cache|cache-control no-store|" +
            "cache-control public, max-age=31536000|content-encoding br|content-encoding gzip|" +
            "content-type application/dns-message|content-type application/javascript|" +
            "content-type application/json|content-type application/x-www-form-urlencoded|" +
            "content-type image/gif|content-type image/jpeg|content-type image/png|content-type text/css|" +
            "content-type text/html; charset=utf-8|content-type text/plain|" +
            "content-type text/plain;charset=utf-8|range bytes=0-|strict-transport-security max-age=31536000|" +
            "strict-transport-security max-age=31536000; includesubdomains|" +
            "strict-transport-security max-age=31536000; includesubdomains; preload|vary accept-encoding|" +
            "vary origin|x-content-type-options nosniff|x-xss-protection 1; mode=block|:status 100|" +
            ":status 204|:status 206|:status 302|:status 400|:status 403|:status 421|:status 425|:status 500|" +
            "accept-language|access-control-allow-credentials FALSE|access-control-allow-credentials TRUE|" +
            "access-control-allow-headers *|access-control-allow-methods get|" +
            "access-control-allow-methods get, post, options|access-control-allow-methods options|" +
            "access-control-expose-headers content-length|access-control-request-headers content-type|" +
            "access-control-request-method get|access-control-request-method post|alt-svc clear|" +
            "authorization|content-security-policy script-src 'none'; object-src 'none'; base-uri 'none'|" +
            "early-data 1|expect-ct|forwarded|if-range|origin|purpose prefetch|server|timing-allow-origin *|" +
            "upgrade-insecure-requests 1|user-agent|x-forwarded-for|x-frame-options deny|" +
            "x-frame-options sameorigin").split("\\|");

    // RFC 7541 Appendix B: the code length of each symbol 0-256, as '0' + bits. The code is
    // canonical: within a length, codes count up in symbol order.
    private static final String HUFFMAN_LENGTHS = "=GLLLLLLLHNLLNLLLLLLLLNLLLLLLLLL6::<=68;::8;8666555666666678?6<:=6777777"
            + "7777777777777777878=C=>6?56565666577666567655677777?;>=LDFDDFFFGFGGGGGHGHHFGHGGGGEFGFGGHFEDFFGGEGFFHEFG"
            + "GEEFEGFGGDFFFGFFGJJDCFGFIJJJKKJHICEJKKJKHEEJJLKKKDHDEFEEGFFIIHHJGJKJJKKKKKLKKKKKJN";

    /**
     * Canonical Huffman tables by code length 1 to 30: FIRST holds the first code of that length,
     * COUNT its number of symbols, and OFFSET where they start in SYMBOLS, which is sorted by
     * length and then by symbol.
     */
    private static final int[] SYMBOLS = new int[257], FIRST = new int[31], OFFSET = new int[31], COUNT = new int[31];

    static {
        // The next length starts at (this first code + this count) shifted left one bit. Example:
        // if length 5 had 10 codes starting at 0, length 6 would start at code 20.
        for (int len = 1, k = 0, code = 0; len <= 30; code = (code + COUNT[len]) << 1, len++) {
            FIRST[len] = code;
            OFFSET[len] = k;
            for (int s = 0; s < 257; s++)
                if (HUFFMAN_LENGTHS.charAt(s) - '0' == len)
                    SYMBOLS[k++] = s;
            COUNT[len] = k - OFFSET[len];
        }
    }

    // The decoder's dynamic table, oldest entry first.
    private final ArrayList<String[]> table = new ArrayList<>();

    /**
     * Total entries ever inserted; this is the next insert's absolute index, and eviction does not
     * lower it.
     */
    private long inserted;

    /**
     * Sum of entry sizes, each one name length + value length + 32.
     */
    private long tableSize;

    /**
     * Set by the peer's capacity instruction; while it is zero, every insert fails.
     */
    private long capacity;

    private long maxCapacity;

    QpackCodec(Http3Connection owner) {
    }

    /**
     * local: the limits we advertised, which bound the peer's encoder. Otherwise the peer's limits
     * for our encoder, which keeps no dynamic table and so needs none of them.
     */
    public void applySettings(boolean local, long tableCapacity, long blockedStreams) {
        if (local)
            maxCapacity = tableCapacity;
    }

    /**
     * Writes one field section for a flat name, value, name, value list; encoderOut gets nothing,
     * and a trailing name without a value is skipped.
     */
    public void encodeHeaders(Vector nv, ByteBuilder encoderOut, ByteBuilder blockOut) {
        // Required Insert Count 0 and Base 0: no dynamic references.
        blockOut.write(0);
        blockOut.write(0);
        for (int i = 0; i + 1 < nv.size(); i += 2) {
            // HTTP/3 field names are lower-case (RFC 9114 §4.2).
            String name = ((String) nv.get(i)).toLowerCase(Locale.ROOT), value = (String) nv.get(i + 1);
            int index = -1, nameIndex = -1;
            // Scanning downward keeps the lowest match. Example: :status with 200 ends with
            // nameIndex 24 and index 25; with 418, index stays -1.
            for (int s = STATIC.length - 1; s >= 0; s--) {
                String[] e = staticEntry(s);
                if (e[0].equals(name)) {
                    nameIndex = s;
                    index = e[1].equals(value) ? s : index;
                }
            }
            // A full match becomes an indexed static line (11 pattern, 6-bit index). A name match
            // becomes a literal with a static name reference (0101, 4-bit index). Otherwise the
            // name is written as a literal (001, 3-bit length) and is never Huffman-coded.
            if (index >= 0)
                writeInt(blockOut, 0xc0, index, 6);
            else if (nameIndex >= 0)
                writeInt(blockOut, 0x50, nameIndex, 4);
            else
                writeString(blockOut, 0x20, name, 3);
            if (index < 0)
                writeString(blockOut, 0, value, 7);
        }
    }

    /**
     * Decodes one section into out as alternating names and values. Its prefix gives the Required
     * Insert Count, then a sign bit and Delta Base that yield Base; relative indices count down
     * from Base - 1, post-base ones count up from Base.
     */
    public void decodeHeaders(byte[] block, Vector out, long streamId, FrameBuffer decoderOut) {
        FrameBuffer in = new FrameBuffer(block);
        long ric = readInt(in, 8), maxEntries = maxCapacity / 32, full = 2 * maxEntries;
        // RFC 9204 §4.5.1.1: the encoded Required Insert Count is taken modulo twice the entries.
        if (ric > 0) {
            if (ric > full)
                throw new ApiException(0x200, "QPACK: invalid Required Insert Count");
            // Example with maxCapacity 4096 (MaxEntries 128, FullRange 256), 10 inserted and
            // encoded 11: max is 138, 138 / 256 * 256 is 0, so ric becomes 10 and stays. An
            // encoded zero means no dynamic references and is kept as is.
            long max = inserted + maxEntries;
            ric += max / full * full - 1;
            if (ric > max)
                ric -= full;
        }
        boolean negative = (in.byteAt(in.position()) & 0x80) != 0;
        long delta = readInt(in, 7), base = negative ? ric - delta - 1 : ric + delta;
        // A section that needs entries not yet received is rejected here, not held back.
        if (ric > inserted)
            throw new ApiException(0x200, "QPACK: field section needs " + ric + " inserts, " + inserted + " received");
        while (in.remaining() > 0) {
            int b = in.byteAt(in.position()) & 0xff;
            String[] f;
            // Patterns: 1T indexed, 01NT name reference, 001N literal name, 0001 post-base
            // indexed, 0000 post-base name reference; T set picks the static table.
            if (b >= 0x80)
                f = (b & 0x40) != 0 ? staticEntry(readInt(in, 6)) : entry(base - 1 - readInt(in, 6));
            else if (b >= 0x40)
                f = new String[] { ((b & 0x10) != 0 ? staticEntry(readInt(in, 4)) : entry(base - 1 - readInt(in, 4)))[0], readString(in, 7) };
            else if (b >= 0x20)
                f = new String[] { readString(in, 3), readString(in, 7) };
            else if (b >= 0x10)
                f = entry(base + readInt(in, 4));
            else
                f = new String[] { entry(base + readInt(in, 3))[0], readString(in, 7) };
            out.add(f[0]);
            out.add(f[1]);
        }
        // An acknowledgment is sent only when the section used the dynamic table.
        if (ric > 0)
            writeInt(decoderOut, 0x80, streamId, 7); // Section Acknowledgment
    }

    /** Applies each whole instruction; a partial one stays in the buffer for more bytes. */
    public void handleEncoderInstructions(FrameBuffer in, FrameBuffer decoderOut) {
        // Counts the inserts and duplicates applied in this call, reported at the end as one
        // Insert Count Increment.
        long inserts = 0;
        for (int start; in.remaining() > 0; in.compact()) {
            start = in.position();
            int b = in.byteAt(start) & 0xff;
            try {
                if (b >= 0x80) {
                    long i = readInt(in, 6);
                    // Insert with Name Reference: a dynamic name is counted back from the newest
                    // entry, with 0 being the newest.
                    insert(((b & 0x40) != 0 ? staticEntry(i) : entry(inserted - 1 - i))[0], readString(in, 7));
                } else if (b >= 0x40)
                    insert(readString(in, 5), readString(in, 7));
                else if (b >= 0x20)
                    setCapacity(readInt(in, 5));
                else {
                    String[] e = entry(inserted - 1 - readInt(in, 5));
                    insert(e[0], e[1]);
                }
            } catch (BufferUnderflowException e) {
                // An instruction cut short leaves its bytes from start unread, and the loop stops
                // without compacting, so a later call can finish it.
                in.setPosition(start);
                break;
            }
            // Set Dynamic Table Capacity (001) adds no entry and so is not counted.
            inserts += b < 0x20 || b >= 0x40 ? 1 : 0;
        }
        if (inserts > 0)
            writeInt(decoderOut, 0, inserts, 6); // Insert Count Increment
    }

    /**
     * Reads Section Acknowledgment, Stream Cancellation and Insert Count Increment. Our encoder
     * keeps no dynamic table, so they change nothing here.
     */
    public void handleDecoderInstructions(FrameBuffer in) {
        for (int start; in.remaining() > 0; in.compact()) {
            start = in.position();
            try {
                // Section Acknowledgment has a 7-bit prefix; Stream Cancellation and Insert Count
                // Increment have 6-bit ones. The values are dropped, and a partial instruction is
                // rewound the same way as on the encoder stream.
                readInt(in, (in.byteAt(start) & 0x80) != 0 ? 7 : 6);
            } catch (BufferUnderflowException e) {
                in.setPosition(start);
                break;
            }
        }
    }

    private void setCapacity(long c) {
        // A capacity above the advertised maximum is an encoder-stream error; a lower capacity
        // evicts the oldest entries until the table fits.
        if (c > maxCapacity)
            throw new ApiException(0x202, "QPACK: table capacity " + c + " above " + maxCapacity);
        capacity = c;
        evict(0);
    }

    private void insert(String name, String value) {
        // Example: name a and value b cost 34; at capacity 100 and tableSize 80, the oldest
        // entries go until tableSize is at most 66.
        long size = name.length() + value.length() + 32;
        if (size > capacity)
            throw new ApiException(0x202, "QPACK: entry larger than the table capacity");
        evict(size);
        table.add(new String[] { name, value });
        tableSize += size;
        inserted++;
    }

    private void evict(long room) {
        // Removes the oldest entry first; an empty table has size 0, which fits the room either
        // caller asks for.
        while (tableSize + room > capacity) {
            String[] e = table.remove(0);
            tableSize -= e[0].length() + e[1].length() + 32;
        }
    }

    /** The dynamic entry with this absolute index. */
    private String[] entry(long abs) {
        // inserted - table.size() is the absolute index of the oldest entry still held. Example:
        // with 10 inserted and 4 held, the oldest is 6, so absolute 8 is position 2; evicted or
        // unreceived indices throw.
        long i = abs - (inserted - table.size());
        if (i < 0 || i >= table.size())
            throw new ApiException(0x200, "QPACK: no dynamic table entry " + abs);
        return table.get((int) i);
    }

    private static String[] staticEntry(long i) {
        if (i >= STATIC.length)
            throw new ApiException(0x200, "QPACK: no static table entry " + i);
        String e = STATIC[(int) i];
        int sp = e.indexOf(' ');
        // The name runs up to the first space; without a space the value is empty.
        return sp < 0 ? new String[] { e, "" } : new String[] { e.substring(0, sp), e.substring(sp + 1) };
    }

    /** An integer with an n-bit prefix (RFC 7541 §5.1); the bits above the prefix are flags. */
    private static long readInt(VarIntBuffer in, int n) {
        int max = (1 << n) - 1, b, shift = 0;
        long v = in.readByte() & max;
        // An all-ones prefix means more bytes follow, 7 bits each with the lowest group first, for
        // as long as the top bit is set. Example with n 7: 0x7f 0xad 0x01 give 127 + 45 + 128 =
        // 300.
        if (v == max)
            do {
                b = in.readByte();
                v += (long) (b & 0x7f) << shift;
                shift += 7;
            } while ((b & 0x80) != 0);
        return v;
    }

    private static void writeInt(ByteBuilder out, int flags, long v, int n) {
        int max = (1 << n) - 1;
        // Otherwise the prefix is all ones and the remainder goes out in 7-bit groups: 300 with n
        // 7 writes 0x7f, 0xad, 0x01.
        if (v < max) {
            out.write(flags | (int) v);
            return;
        }
        out.write(flags | max);
        for (v -= max; v >= 0x80; v >>>= 7)
            out.write((int) (v & 0x7f) | 0x80);
        out.write((int) v);
    }

    /** A string with a Huffman flag above an n-bit length prefix (RFC 9204 §4.1.2). */
    private static String readString(VarIntBuffer in, int n) {
        // The Huffman flag sits just above the length prefix and is peeked before readInt consumes
        // that byte.
        boolean huffman = (in.byteAt(in.position()) & (1 << n)) != 0;
        byte[] b = in.readBytes((int) readInt(in, n));
        return huffman ? huffmanDecode(b) : StringUtil.bytesToString(b);
    }

    private static void writeString(ByteBuilder out, int flags, String s, int n) {
        byte[] b = StringUtil.getBytes(s);
        writeInt(out, flags, b.length, n);
        out.append(b);
    }

    private static String huffmanDecode(byte[] b) {
        StringBuilder sb = new StringBuilder();
        int code = 0, len = 0;
        for (int i = 0; i < b.length * 8; i++) {
            code = code << 1 | (b[i >> 3] >> (7 - (i & 7))) & 1;
            // When the code read so far lies within this length's range, it names a symbol and
            // decoding restarts from an empty code; EOS (256) inside a string is an error.
            int k = code - FIRST[++len];
            if (k < COUNT[len]) {
                if (SYMBOLS[OFFSET[len] + k] == 256)
                    throw new ApiException(0x200, "QPACK: Huffman EOS in a string");
                sb.append((char) SYMBOLS[OFFSET[len] + k]);
                code = len = 0;
            }
        }
        // Padding: at most 7 bits, all ones (a prefix of EOS).
        if (len > 7 || code != (1 << len) - 1)
            throw new ApiException(0x200, "QPACK: bad Huffman padding");
        // Leftover bits must number at most 7 and be all ones; an empty input gives an empty
        // string.
        return sb.toString();
    }
}
