package LanlaDor;

/** A QUIC frame that is its type alone: PADDING or PING. */
class FlagRecord extends Record {

    /**
     * The type alone identifies the frame; data is kept as given.
     */
    FlagRecord(int type, byte[] data) {
        super(type, data);
    }
}
