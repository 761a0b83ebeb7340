package LanlaDor;

/**
 * A typed block: it serializes itself and parses back from a byte array, ending with its type byte.
 */
abstract class BaseBlock {

    int type;

    public abstract void serialize(Output o) throws ApiException;

    /** Parses the block at p; returns the offset after it. */
    protected abstract int parseLength(byte[] bytes, int p);

    /** Checks the trailing type byte at p; returns the offset after it. */
    protected int parseBody(byte[] bytes, int p) {
        // The type byte ends every block; a mismatch fails with code 0, naming the found and
        // expected types.
        if ((bytes[p] & 0xff) != type) throw new ApiException(0, "Block type " + (bytes[p] & 0xff) + " where " + type + " was expected.");
        return p + 1;
    }
}
