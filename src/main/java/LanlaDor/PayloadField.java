package LanlaDor;

/**
 * A block payload: its length as 4 bytes, big-endian, then the bytes.
 */
class PayloadField {

    byte[] data = ByteUtils.EMPTY;

    void write(Output o) {
        HeaderField length = new HeaderField();
        length.value = data.length;
        length.write(o);
        o.write(data);
    }

    /**
     * Returns the offset after the data. For example, p 10 with length 3 reads bytes 14 to 16 and
     * returns 17.
     */
    int read(byte[] bytes, int p) {
        HeaderField length = new HeaderField();
        p = length.read(bytes, p);
        data = StringUtil.copyBytes(bytes, p, length.value);
        return p + data.length;
    }
}
