package LanlaDor;

/** A QUIC Initial packet (RFC 9000 §17.2.2), with its token and the Initial keys. */
class CompactRecord extends EmptyRecord {

    @Override
    public void readFrom(VarIntBuffer buf, ParseContext ctx) {
        // The packet start is kept for parsePayload.
        int p = buf.position();
        readHeader(buf);
        // The type bits also pick the keys: 0 Initial, 1 0-RTT, 2 Handshake.
        int space = (this.flags >> 4) & 3;
        // Only Initial packets carry a token: a varint length, then that many bytes, which are
        // skipped.
        if (space == 0)
            buf.readBytes((int) buf.readVarInt());
        parsePayload(buf, p, ctx.keys[space]);
    }
}
