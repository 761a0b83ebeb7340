/*
 * One shared zero-length byte array; the private constructor prevents instances.
 */
package LanlaDor;

/**
 * Byte-array constants.
 */
public final class ByteUtils {

    public static final byte[] EMPTY = new byte[0];

    private ByteUtils() {}
}
