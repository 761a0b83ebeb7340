package LanlaDor;

/**
 * Writes the fields of an ODETTE-FTP command: text left-aligned and padded with spaces, numbers padded with
 * zeros, and raw bytes. The flag its callers pass (false) selects nothing here.
 */
public class RecordWriter extends ByteBuilder {

    public RecordWriter(boolean flag) {
    }

    public void writeText(String text) {
        appendString(text);
    }

    /** A value longer than width raises, naming the field. */
    public void writeField(String value, int width, String fieldName) {
        String v = value == null ? "" : value;
        // A null value is written as all spaces; "AB" in width 5 gives "AB   ".
        if (v.length() > width) throw new ApiException(202, fieldName + " is longer than " + width + " characters.");
        appendString(v + " ".repeat(width - v.length()));
    }

    public void writeNumber(int value, int digits, String fieldName) {
        String v = Integer.toString(value);
        // Negative values are rejected; 42 in 5 digits gives "00042".
        if (value < 0 || v.length() > digits) throw new ApiException(202, fieldName + " does not fit in " + digits + " digits.");
        appendString("0".repeat(digits - v.length()) + v);
    }

    public void writeByte(int b) {
        write(b);
    }

    /** A two-byte length, high byte first. */
    public static int readLength(byte hi, byte lo) {
        // 0x01 and 0x2c give 300; both bytes are masked, so neither sign-extends.
        return ((hi & 0xff) << 8) | (lo & 0xff);
    }
}
