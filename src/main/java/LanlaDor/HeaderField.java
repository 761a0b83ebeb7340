package LanlaDor;

/**
 * A block header field: one number as 4 bytes, big-endian.
 */
class HeaderField {

    int value;

    void write(Output o) {
        for (int shift = 24; shift >= 0; shift -= 8) o.writeByte(value >>> shift);
    }

    int read(byte[] bytes, int p) {
        // Four 8-bit shifts push any earlier value fully out, so read needs no reset.
        for (int i = 0; i < 4; i++) value = value << 8 | (bytes[p + i] & 0xff);
        return p + 4;
    }
}
