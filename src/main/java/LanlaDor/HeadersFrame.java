package LanlaDor;

/** The HTTP/3 HEADERS frame (type 1): a QPACK-encoded field section. */
class HeadersFrame extends Http3Frame {

    HeadersFrame() {
        // Type 1 is the code Http3Frame.read maps back to this class.
        super(1, "HEADERS");
    }

    public void setHeaderBlock(byte[] block) {
        payload = block;
    }

    public byte[] getHeaderBlock() {
        return payload;
    }
}
