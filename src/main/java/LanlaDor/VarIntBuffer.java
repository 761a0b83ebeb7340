package LanlaDor;

import java.nio.BufferUnderflowException;

/**
 * A growable byte buffer with one position for reads and writes: QUIC variable-length integers
 * (RFC 9000 §16) and big-endian values of 1 to 4 bytes. A read past the end throws
 * BufferUnderflowException.
 */
class VarIntBuffer extends ByteBuilder {
    protected int pos;

    public VarIntBuffer() {
    }

    /** Holds b, positioned at its start. */
    public VarIntBuffer(byte[] b) {
        append(b);
        // Rewinds after filling, so reads start at the first byte.
        pos = 0;
    }

    public int position() {
        return pos;
    }

    public int remaining() {
        return count - pos;
    }

    /** The 32-bit value at off, without moving: the version field of a long header. */
    public long peekInt(int off) {
        return get(off, 4);
    }

    public byte[] slice(int off, int len) {
        get(off, len);
        return copyRange(off, off + len);
    }

    public void setByte(int i, byte b) {
        buf[i] = b;
    }

    public long readVarInt() {
        // The top two bits of the first byte give the length: 1, 2, 4 or 8 bytes; for example,
        // 0x40 gives 2.
        int n = 1 << ((int) get(pos, 1) >> 6);
        // The mask drops the two length bits; for example, 0x7b 0xbd & 0x3fff gives 15293.
        return read(n) & ((1L << (8 * n - 2)) - 1);
    }

    public byte[] readBytes(int n) {
        byte[] b = slice(pos, n);
        pos += n;
        return b;
    }

    public int readByte() {
        return (int) read(1);
    }

    public int readShort() {
        return (int) read(2);
    }

    public long readMedium() {
        return read(3);
    }

    public long readInt() {
        return read(4);
    }

    @Override
    public void write(int b) {
        write(new byte[] { (byte) b }, 0, 1);
    }

    /** Writes at the position, over any bytes there, growing the buffer as needed. */
    @Override
    public void write(byte[] b, int off, int len) {
        int end = count;
        // count is lowered to pos so the superclass writes at the position, then the old end is
        // restored. For example, with count 10 and pos 2, writing 3 bytes replaces bytes 2 to 4,
        // leaves pos at 5 and keeps count at 10.
        count = pos;
        super.write(b, off, len);
        pos = count;
        count = Math.max(count, end);
    }

    public void writeVarInt(long v) {
        int n = sizeOf(v);
        // The trailing zeros of n give 0, 1, 2 or 3, which go into the top two bits; for example,
        // 300 is written as 0x412C.
        put(v | (long) Integer.numberOfTrailingZeros(n) << (8 * n - 2), n);
    }

    public void writeByte(int v) {
        put(v, 1);
    }

    public void writeShort(int v) {
        put(v, 2);
    }

    public void writeMedium(int v) {
        put(v, 3);
    }

    public void writeInt(long v) {
        put(v, 4);
    }

    /** A varint length, then the bytes. */
    public void writeBytesWithLength(byte[] b) {
        writeVarInt(b.length);
        writeBytes(b);
    }

    /** An integer transport parameter (RFC 9000 §18): id, length of the value, value. */
    public void writeIntParameter(long id, long v) {
        writeVarInt(id);
        // The length is the encoded size of v, the same rule writeVarInt uses.
        writeVarInt(sizeOf(v));
        writeVarInt(v);
    }

    /** Reads an integer transport parameter's length and value. */
    public long readIntParameter() {
        long len = readVarInt();
        int start = pos;
        long v = readVarInt();
        // The declared length must equal the bytes the value actually took.
        if (pos - start != len)
            throw new ApiException("Transport parameter length " + len + " does not match its value");
        return v;
    }

    private static int sizeOf(long v) {
        // Limits of 64, 16384 and 2^30 select 1, 2 or 4 bytes; anything larger takes 8.
        return v < 0x40 ? 1 : v < 0x4000 ? 2 : v < 0x40000000 ? 4 : 8;
    }

    private long get(int off, int n) {
        // Throws without moving pos when the range is negative or runs past count.
        if (off < 0 || n < 0 || off + n > count)
            throw new BufferUnderflowException();
        long v = 0;
        for (int i = 0; i < n; i++)
            v = v << 8 | (buf[off + i] & 0xff);
        return v;
    }

    private long read(int n) {
        long v = get(pos, n);
        pos += n;
        return v;
    }

    private void put(long v, int n) {
        // Big-endian, high byte first, and only the low n bytes of v are written.
        for (int i = n - 1; i >= 0; i--)
            write((int) (v >>> (8 * i)));
    }
}
