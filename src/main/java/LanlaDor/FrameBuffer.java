package LanlaDor;

/**
 * The bytes of HTTP/3 frames and QPACK instructions: a VarIntBuffer whose parsers drop what they
 * have read, so that size() counts the bytes not parsed yet.
 */
class FrameBuffer extends VarIntBuffer {

    public FrameBuffer() {
    }

    public FrameBuffer(byte[] b) {
        super(b);
    }

    public void setPosition(int p) {
        pos = p;
    }

    public void rewind() {
        pos = 0;
    }

    /** Drops the bytes before the position. */
    void compact() {
        // The unread bytes move to the front, e.g. count 10 and pos 4 leave 6 bytes starting at 0.
        count -= pos;
        System.arraycopy(buf, pos, buf, 0, count);
        pos = 0;
    }
}
