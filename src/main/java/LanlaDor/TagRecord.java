package LanlaDor;

/** A QUIC ACK frame (types 0x02 and 0x03). */
class TagRecord extends Record {

    TagRecord(int type, byte[] data) {
        super(type, data);
    }
}
