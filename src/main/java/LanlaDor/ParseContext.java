package LanlaDor;

/**
 * What parsing a QUIC packet needs beside its bytes: the keys of each packet number space, and the
 * length of our connection IDs, which short headers do not state.
 */
class ParseContext {
    // By the long-header type bits: 0 Initial, 1 0-RTT, 2 Handshake; and 3 for 1-RTT.
    public CipherState[] keys = new CipherState[4];

    /**
     * Needed because a short header carries the destination connection ID without stating its
     * length.
     */
    public int connectionIdLength;
}
