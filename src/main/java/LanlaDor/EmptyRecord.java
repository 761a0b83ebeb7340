package LanlaDor;

/** A QUIC Version Negotiation packet (RFC 9000 §17.2.1): unprotected, its versions fill the rest. */
class EmptyRecord extends SecureRecord {

    @Override
    public void readFrom(VarIntBuffer buf, ParseContext ctx) {
        readHeader(buf);
        // The supported versions run to the end of the packet, so every remaining byte is
        // consumed.
        buf.readBytes(buf.remaining());
    }

    /** The long header's first byte, version and both connection IDs. */
    protected void readHeader(VarIntBuffer buf) {
        this.flags = buf.readByte();
        buf.readInt();
        // Each connection ID is a one-byte length and that many bytes: destination first, then
        // source.
        buf.readBytes(buf.readByte());
        buf.readBytes(buf.readByte());
    }
}
