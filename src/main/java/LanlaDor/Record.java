package LanlaDor;

import java.util.Vector;

/** One QUIC frame of a decrypted packet payload (RFC 9000 §19): its type and all its bytes. */
class Record {
    protected final int type;

    protected final byte[] data;

    Record(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    /** Ack-eliciting: every frame but PADDING, ACK and CONNECTION_CLOSE (RFC 9002 §2). */
    public boolean isFlagged() {
        // 0 is PADDING, 2 and 3 are ACK, 0x1c and 0x1d are CONNECTION_CLOSE.
        return type != 0 && type != 2 && type != 3 && type != 0x1c && type != 0x1d;
    }

    public void encode(VarIntBuffer buf) {
        buf.writeBytes(data);
    }

    @Override
    public String toString() {
        return "frame(type=0x" + Integer.toHexString(type) + ", len=" + data.length + ")";
    }

    /** Splits a payload into its frames, finding each frame's end from its type. */
    public static Vector parseAll(byte[] payload) {
        VarIntBuffer in = new VarIntBuffer(payload);
        Vector records = new Vector();
        while (in.remaining() > 0) {
            int start = in.position(), type = (int) in.readVarInt();
            switch (type) {
                case 0: // PADDING, PING, HANDSHAKE_DONE: the type alone
                case 1:
                case 0x1e:
                    break;
                case 2: // ACK: largest, delay, range count, first range, ranges, ECN counts for 0x03
                case 3:
                    skip(in, 2);
                    // A range count N brings the first range plus N gap-and-length pairs; type 3
                    // adds three ECN counts.
                    skip(in, 1 + 2 * in.readVarInt() + (type == 3 ? 3 : 0));
                    break;
                case 6: // CRYPTO: offset, then length and data as NEW_TOKEN
                    // Reads the offset, then falls through to the length and data.
                    in.readVarInt();
                case 7:
                    in.readBytes((int) in.readVarInt());
                    break;
                case 0x18: // NEW_CONNECTION_ID: sequence, retire prior to, id, 16-byte reset token
                    skip(in, 2);
                    // A one-byte connection id length, then the id and the 16-byte token.
                    in.readBytes(in.readByte() + 16);
                    break;
                case 0x1a: // PATH_CHALLENGE, PATH_RESPONSE
                case 0x1b:
                    in.readBytes(8);
                    break;
                case 0x1c: // CONNECTION_CLOSE: error, frame type (0x1c only), reason
                    // For 0x1c this reads the error code, and the read below is its frame type;
                    // for 0x1d the read below is the error code.
                    in.readVarInt();
                case 0x1d:
                    in.readVarInt();
                    in.readBytes((int) in.readVarInt());
                    break;
                default:
                    if (type >= 8 && type <= 0xf) { // STREAM: id, offset if 0x04, length if 0x02
                        in.readVarInt();
                        if ((type & 4) != 0)
                            in.readVarInt();
                        // Without the length bit, the data runs to the end of the payload.
                        in.readBytes((type & 2) != 0 ? (int) in.readVarInt() : in.remaining());
                    } else if (type >= 4 && type <= 0x19) // frames of varints alone, counted by type
                        skip(in, "32000000000012111211-1".charAt(type - 4) - '0');
                    else
                        throw new ApiException("Unknown QUIC frame type 0x" + Integer.toHexString(type));
            }
            // raw includes the type bytes, so encode writes the frame back whole.
            byte[] raw = in.slice(start, in.position() - start);
            // Types 0-1 and 2-3 get their own classes.
            records.add(type < 2 ? new FlagRecord(type, raw) : type < 4 ? new TagRecord(type, raw) : new Record(type, raw));
        }
        return records;
    }

    private static void skip(VarIntBuffer in, long varInts) {
        for (long i = 0; i < varInts; i++)
            in.readVarInt();
    }
}
