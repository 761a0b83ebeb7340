package LanlaDor;

/**
 * Receives decoded entry data in place of an output file.
 */
public interface DataListener {
    /**
     * Only length bytes starting at offset belong to this call.
     */
    void dataAvailable(byte[] data, int offset, int length);
}
