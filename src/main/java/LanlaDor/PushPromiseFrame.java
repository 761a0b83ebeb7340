package LanlaDor;

/** The HTTP/3 PUSH_PROMISE frame (type 5): a push id, then a QPACK-encoded field section. */
class PushPromiseFrame extends Http3Frame {

    PushPromiseFrame() {
        super(5, "PUSH_PROMISE");
    }

    public byte[] getHeaderBlock() {
        FrameBuffer b = new FrameBuffer(payload);
        // Skips the push id varint; the rest of the payload is the field section.
        b.readVarInt();
        return b.readBytes(b.remaining());
    }
}
