package LanlaDor;

import java.nio.BufferUnderflowException;

/**
 * One HTTP/3 frame (RFC 9114 §7.1): type and payload length as QUIC varints, then the payload.
 * Frame types without a class of their own keep their raw payload.
 */
class Http3Frame {
    protected final long type;
    protected final String name;
    protected byte[] payload = ByteUtils.EMPTY;

    Http3Frame(long type, String name) {
        this.type = type;
        this.name = name;
    }

    public long getType() {
        return type;
    }

    /** Reads one whole frame and drops its bytes from buf; null while the frame is incomplete. */
    public static Http3Frame read(FrameBuffer buf) {
        int start = buf.position();
        long type;
        byte[] payload;
        try {
            type = buf.readVarInt();
            // The length varint is cast to int, so a payload must fit in an int.
            payload = buf.readBytes((int) buf.readVarInt());
        } catch (BufferUnderflowException e) {
            // Rewinds so the partial frame is read again once more bytes arrive.
            buf.setPosition(start);
            return null;
        }
        // Consumed bytes are dropped only after the whole frame has been read.
        buf.compact();
        // Types 0, 1, 4 and 5 get their own classes. Other types are named in hex, such as 0x7,
        // and keep their raw payload.
        Http3Frame frame = type == 0 ? new DataFrame() : type == 1 ? new HeadersFrame() : type == 4 ? new SettingsFrame()
                : type == 5 ? new PushPromiseFrame() : new Http3Frame(type, "0x" + Long.toHexString(type));
        frame.setPayload(payload);
        return frame;
    }

    protected void setPayload(byte[] p) {
        payload = p;
    }

    protected byte[] payload() {
        return payload;
    }

    public void writeTo(FrameBuffer buf) {
        // Going through payload() lets subclasses supply the bytes they write.
        byte[] p = payload();
        buf.writeVarInt(type);
        buf.writeVarInt(p.length);
        buf.writeBytes(p);
    }

    @Override
    public String toString() {
        return name + "(len=" + payload().length + ")";
    }
}
