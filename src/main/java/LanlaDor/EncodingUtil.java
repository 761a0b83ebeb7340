package LanlaDor;

/**
 * Text form of binary message data: Base64.
 */
public final class EncodingUtil {

    private EncodingUtil() {}

    /**
     * The encoder yields Base64 bytes, which are turned into a String.
     */
    public static String encode(byte[] data) {
        return StringUtil.bytesToString(StringUtil.base64Encode(data));
    }
}
