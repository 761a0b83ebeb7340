package LanlaDor;

/**
 * A component's text encoding, by charset name; "" keeps each reader's default.
 */
public class TextEncoding {

    private final String charset;

    public TextEncoding(String charset) {
        this.charset = StringUtil.trimToEmpty(charset);
    }

    public String getCharset() {
        return charset;
    }

    /** The bytes of text; "" encodes ISO-8859-1. */
    public byte[] encode(String text) {
        // An unknown or malformed charset name throws from Charset.forName on every call.
        return text.getBytes(charset.isEmpty() ? java.nio.charset.StandardCharsets.ISO_8859_1 : java.nio.charset.Charset.forName(charset));
    }
}
