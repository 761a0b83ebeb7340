/*
 * Models a record made of a flags byte, a counter value sent in its low bytes, and a list of
 * Record entries carried encrypted through a CipherState. parseRecord dispatches on the first byte
 * to a subclass's readFrom. On reading, parsePayload takes a length, unmasks the flags and value
 * bytes in place, rebuilds the full value from cs.counter and decrypts the entries. encryptPayload
 * and encryptRecords go the other way: they encrypt first and mask last. Both directions draw the
 * mask from 16 bytes that start 4 bytes past the value's first byte.
 */
package LanlaDor;

import java.util.Vector;

class SecureRecord {
    /**
     * The top bit marks the long form and is never masked, and the low two bits hold the value
     * width minus one; the default 0x80 makes isLongForm true.
     */
    protected int flags = 0x80;
    protected long value = 0L;
    /**
     * Null until addRecord or decryption fills it; the getters and scans treat null as no entries.
     */
    protected Vector records = null;
    protected int type = -1;

    public int getFlags() {
        return this.flags;
    }

    public long getValue() {
        return this.value;
    }

    public void setValue(long v) {
        this.value = v;
    }

    public int getRecordCount() {
        return this.records == null ? 0 : this.records.size();
    }

    public int getType() {
        return this.type;
    }

    public Vector getRecords() {
        return this.records;
    }

    public boolean isLongForm() {
        return (this.flags & 0x80) == 0x80;
    }

    public void addRecord(Record r) {
        if (this.records == null) {
            this.records = new Vector();
        }
        this.records.add(r);
    }

    public int getKind() {
        return -1;
    }

    public boolean hasFlaggedRecord() {
        for (int i = 0; ((this.records != null) && (i < this.records.size())); i++) {
            Record r = (Record) this.records.get(i);
            if (r.isFlagged()) {
                return true;
            }
        }

        return false;
    }

    public boolean hasCustomRecord() {
        for (int i = 0; ((this.records != null) && (i < this.records.size())); i++) {
            Record r = (Record) this.records.get(i);
            if (!(r instanceof FlagRecord) && !(r instanceof TagRecord)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns parseRecord's dispatch code without moving the position: 64 when the top bit is
     * clear, 128 when the int after the first byte is zero (checked before the high nibble),
     * otherwise the high nibble, or -1. A first byte 0xe5 followed by a nonzero int gives 0xe0,
     * which is 224.
     */
    public static int peekType(VarIntBuffer buf) {
        int p = buf.position();
        int f = buf.byteAt(p) & 0xff;
        if ((f & 0x80) == 0x80) {
            if (buf.peekInt(p + 1) == 0) {
                return 128;
            } else if ((f & 0xf0) == 0xc0) {
                return 192;
            } else if ((f & 0xf0) == 208) {
                return 208;
            } else if ((f & 0xf0) == 224) {
                return 224;
            } else if ((f & 0xf0) == 240) {
                return 240;
            }
            return -1;
        }

        return 64;
    }

    /**
     * When the top bit is set, the following int is nonzero and the high nibble is none of the
     * four handled, no branch runs and null is returned.
     */
    public static SecureRecord parseRecord(VarIntBuffer buf, ParseContext ctx) {
        int p = buf.position();
        int f = buf.byteAt(p) & 0xff;
        SecureRecord rec = null;
        if ((f & 0x80) == 0x80) {
            if (buf.peekInt(p + 1) == 0) {
                EmptyRecord e = new EmptyRecord();
                e.readFrom(buf, ctx);
                rec = e;
            } else if ((f & 0xf0) == 0xc0) {
                CompactRecord c = new CompactRecord();
                c.readFrom(buf, ctx);
                rec = c;
            } else if ((f & 0xf0) == 208) {
                ShortRecord s = new ShortRecord();
                s.readFrom(buf, ctx);
                rec = s;
            } else if ((f & 0xf0) == 224) {
                MediumRecord m = new MediumRecord();
                m.readFrom(buf, ctx);
                rec = m;
            } else if ((f & 0xf0) == 240) {
                LongRecord l = new LongRecord();
                l.readFrom(buf, ctx);
                rec = l;
            }
        } else {
            PlainRecord p0 = new PlainRecord();
            p0.readFrom(buf, ctx);
            rec = p0;
        }

        return rec;
    }

    public void readFrom(VarIntBuffer buf, ParseContext ctx) {
    }

    public void writeTo(VarIntBuffer buf, ParseContext ctx) {
    }

    protected void parsePayload(VarIntBuffer buf, int p, CipherState cs) {
        // The length covers the value bytes, the encrypted entries and the 16-byte tag; reading it
        // first leaves the position at the value.
        int total_len = (int) buf.readVarInt();

        try {
            decryptAll(buf, p, total_len, cs);
        } catch (Exception e) {
            throw new ApiException("Failed to parse payload: " + ApiException.describe(e));
        }
    }

    protected void readValue(VarIntBuffer buf, int p, CipherState cs) throws Exception {
        this.value = decodeValue(buf, p, cs);
    }

    /**
     * Same as the tail of decryptAll, for callers that already ran readValue so that the position
     * sits just after the value.
     */
    protected void decryptRecords(VarIntBuffer buf, int p, int total_len, CipherState cs) throws Exception {
        int size = (this.flags & 3) + 1;
        int voff = buf.position();
        byte[] v = buf.slice(p, voff - p);
        byte[] mask = xorMask(cs.key, this.value);
        // Example: total_len 40 with a 2-byte value leaves 22 bytes of encrypted entries before
        // the tag.
        byte[] recs = buf.readBytes(total_len - size - 16);
        byte[] tag = buf.readBytes(16);
        byte[] plain = cs.decrypt(recs, v, mask, tag);
        this.records = Record.parseAll(plain);
    }

    protected void encryptPayload(VarIntBuffer buf, int p, CipherState cs) {
        byte[] rb = serializeRecords();
        // The length goes ahead of the value, where parsePayload reads it; this bytesNeeded call
        // must give the same width that encryptValue picks.
        buf.writeVarInt(rb.length + bytesNeeded(this.value, cs) + 16);

        try {
            encryptValue(buf, p, rb, cs);
        } catch (Exception e) {
            throw new ApiException(e);
        }
    }

    protected void encryptRecords(VarIntBuffer buf, int p, CipherState cs) {
        byte[] rb = serializeRecords();

        try {
            encryptValue(buf, p, rb, cs);
        } catch (Exception e) {
            throw new ApiException(e);
        }
    }

    protected void appendRecords(StringBuilder sb) {
        if ((this.records != null) && (this.records.size() > 0)) {
            for (int i = 0; i < this.records.size(); i++) {
                Record r = (Record) this.records.get(i);
                sb.append(" " + r.toString());
            }
        }
    }

    private void decryptAll(VarIntBuffer buf, int p, int total_len, CipherState cs) throws Exception {
        this.value = decodeValue(buf, p, cs);
        int size = (this.flags & 3) + 1;
        int voff = buf.position();
        // v runs from p through the unmasked value, the same bytes that encryptValue passes to
        // encrypt.
        byte[] v = buf.slice(p, voff - p);
        byte[] mask = xorMask(cs.key, this.value);
        byte[] recs = buf.readBytes(total_len - size - 16);
        byte[] tag = buf.readBytes(16);
        byte[] plain = cs.decrypt(recs, v, mask, tag);
        this.records = Record.parseAll(plain);
    }

    private void encryptValue(VarIntBuffer buf, int p, byte[] rb, CipherState cs) throws Exception {
        int voff = buf.position();
        int size = bytesNeeded(this.value, cs);
        if (size == 1) {
            // Widths 3 and 4 call writeMedium and writeInt.
            buf.writeByte((int) (this.value & 0xffL));
        } else if (size == 2) {
            buf.writeShort((int) (this.value & 0xffffL));
        } else if (size == 3) {
            buf.writeMedium((int) (this.value & 0xffffffL));
        } else if (size == 4) {
            buf.writeInt(this.value);
        }
        // The low bits get the width minus one, e.g. a 2-byte value ORs in 1.
        buf.setByte(p, (byte) ((this.flags | (size - 1)) & 0xff));
        byte[] mask = xorMask(cs.key, this.value);
        // The header is sliced after the width is set but before masking, which matches what the
        // reading side sees once it unmasks.
        byte[] v = buf.slice(p, buf.position() - p);
        byte[] ct = cs.encrypt(rb, v, mask);
        buf.writeBytes(ct);
        // Masking comes last because its sample at voff+4 lies at or past the end of the at most 4
        // value bytes written above, so it falls inside the ciphertext just written.
        maskFlagsAndValue(buf, p, voff, cs);
    }

    private long decodeValue(VarIntBuffer buf, int p, CipherState cs) throws Exception {
        // The sample is still ciphertext, so it reads the same before and after the value bytes
        // are unmasked; 20 bytes must follow the position.
        byte[] k = cs.keyStream(buf.slice(buf.position() + 4, 16));
        if (isLongForm()) {
            // For the long forms only the low 4 flag bits are masked, which keeps the top bit
            // readable. For the other case the low 5 bits are masked.
            this.flags ^= k[0] & 0xf;
        } else {
            this.flags ^= k[0] & 0x1f;
        }
        // The unmasked flags are written back so that later slices and the width read below see
        // plain bytes.
        buf.setByte(p, (byte) (this.flags & 0xff));
        int size = this.flags & 3;
        int voff = buf.position();
        // size is the width minus one, so flags ending in binary 01 unmask two bytes with k[1] and
        // k[2].
        for (int i = 0; i <= size; i++) {
            int idx = voff + i;
            buf.setByte(idx, (byte) ((buf.byteAt(idx) ^ k[(1 + i)]) & 0xff));
        }

        long v = 0L;
        if (size == 0) {
            v = buf.readByte() & 0xff;
        } else if (size == 1) {
            v = buf.readShort() & 0xffff;
        } else if (size == 2) {
            v = buf.readMedium();
        } else if (size == 3) {
            v = buf.readInt();
        }
        return nearestValue(v, size + 1, cs);
    }

    private void maskFlagsAndValue(VarIntBuffer buf, int p, int voff, CipherState cs) throws Exception {
        byte f0 = buf.byteAt(p);
        int size = f0 & 3;
        byte[] keystream = cs.keyStream(buf.slice(voff + 4, 16));
        int m = f0;
        if (isLongForm()) {
            m ^= (keystream[0] & 0xf);
        } else {
            m ^= (keystream[0] & 0x1f);
        }
        buf.setByte(p, (byte) (m & 0xff));
        for (int i = 0; i <= size; i++) {
            int idx = voff + i;
            buf.setByte(idx, (byte) ((buf.byteAt(idx) ^ keystream[(1 + i)]) & 0xff));
        }
    }

    private int bytesNeeded(long current, CipherState cs) {
        // When there is no counter yet (a negative value), the delta is current plus one.
        long delta = (cs.counter >= 0L) ? current - cs.counter : current + 1L;
        int bits = 2;
        // This counts significant bits plus one, so that twice the delta fits (RFC 9000 A.2), and
        // then rounds up to whole bytes. A delta of 300 gives 10 bits, which is 2 bytes.
        while (delta > 1L) {
            delta >>= 1;
            bits++;
        }
        return (bits + 7) / 8;
    }

    // Rebuilds the full value from its truncated low bytes, choosing the candidate closest to the expected counter.
    private long nearestValue(long lowBits, int size, CipherState cs) {
        // Example: counter 65534, so expected is 65535 (0xffff), and lowBits 0x01 comes in one
        // byte: mod is 256 and init is 0xff01 = 65281; diff -254 is <= -128, so 256 is added and
        // the result is 65537 (0x10001), the closest candidate.
        int nbits = size * 8;
        long expected = cs.counter + 1L;
        long mod = 1L << nbits;
        long init = expected & ~(mod - 1L);
        init |= lowBits;

        long diff = init - expected;
        long half = mod / 2L;

        long maxv = 0x4000000000000000L;
        long value = init;
        // Moving up is skipped when it would reach maxv, and moving down when init is below mod,
        // so the result stays in range.
        if ((diff <= -half) && (init < maxv - mod)) {
            value = init + mod;
        } else if ((diff > half) && (init >= mod)) {
            value = init - mod;
        }
        return value;
    }

    private byte[] xorMask(byte[] keystream, long counterVal) {
        byte[] mask = new byte[keystream.length];
        // The value fills the last 8 bytes of a zeroed array the length of the keystream, then the
        // whole array is XORed with the keystream; the keystream must be at least 8 bytes long.
        StringUtil.putLong(counterVal, mask, mask.length - 8, 8);
        for (int j = 0; j < mask.length; j++) {
            mask[j] = (byte) (mask[j] ^ keystream[j]);
        }
        return mask;
    }

    private byte[] serializeRecords() {
        VarIntBuffer vb = new VarIntBuffer();
        // records must be non-null here; a null list throws NullPointerException.
        for (int i = 0; i < this.records.size(); i++) {
            Record r = (Record) this.records.get(i);
            r.encode(vb);
        }
        return vb.toByteArray();
    }
}
