package LanlaDor;

/** A QUIC 1-RTT packet with a short header (RFC 9000 §17.3.1); it fills the rest of the datagram. */
class PlainRecord extends SecureRecord {

    @Override
    public void readFrom(VarIntBuffer buf, ParseContext ctx) {
        int p = buf.position();
        this.flags = buf.readByte();
        // Skipped using the configured length, because the short header does not carry it.
        buf.readBytes(ctx.connectionIdLength);
        // There is no length field, so the packet runs to the end of the buffer.
        int length = buf.remaining();
        try {
            // keys[3] holds the 1-RTT keys, in ParseContext's ordering.
            readValue(buf, p, ctx.keys[3]);
            decryptRecords(buf, p, length, ctx.keys[3]);
        } catch (Exception e) {
            throw new ApiException(e);
        }
    }
}
