package LanlaDor;

/**
 * A component's text encoding, by charset name; "" keeps each reader's default.
 */
public class TextEncoding {

    private final String charset;

    public TextEncoding(String charset) {
        this.charset = StringUtil2.normalize(charset);
    }

    public String getCharset() {
        return charset;
    }
}
