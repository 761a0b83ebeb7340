package LanlaDor;

import java.util.Vector;

/**
 * The body and header lines of a transfer, appended as they arrive.
 */
public class TransferStore {

    private final ByteBuilder data = new ByteBuilder();
    /**
     * Entries may be any object; each one is written out through its string form.
     */
    private final Vector headers = new Vector();

    public void appendData(byte[] bytes) {
        data.append(bytes);
    }

    public void appendHeaders(Vector more) {
        headers.addAll(more);
    }

    /** The header block: one "Name: value" line each, CRLF-terminated. */
    public String getHeaders() {
        StringBuilder sb = new StringBuilder();
        // An empty list gives "", and a null entry is written as "null".
        for (Object line : headers) sb.append(line).append("\r\n");
        return sb.toString();
    }

    public byte[] getData() {
        // Gives the body received so far.
        return data.toByteArray();
    }
}
