package LanlaDor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Static helpers for strings and byte arrays. Protocol bytes map one byte to one char (ISO-8859-1).
 */
public final class StringUtil2 {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private StringUtil2() {}

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** null becomes "", else the trimmed text. */
    public static String normalize(String s) {
        return s == null ? "" : s.trim();
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean equalsText(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static String substring(String s, int begin, int end) {
        return s.substring(begin, end);
    }

    public static String substringFrom(String s, int begin) {
        return s.substring(begin);
    }

    /** Splits at each literal occurrence of sep. */
    public static String[] split(String s, String sep) {
        List<String> parts = new ArrayList<>();
        int from = 0;
        for (int at; (at = s.indexOf(sep, from)) >= 0; from = at + sep.length()) {
            parts.add(s.substring(from, at));
        }
        parts.add(s.substring(from));
        return parts.toArray(new String[0]);
    }

    /** Splits at sep; with trim, the parts are trimmed and empty ones left out. */
    public static String[] split(String s, String sep, boolean trim) {
        if (!trim) return split(s, sep);
        return Arrays.stream(split(s, sep)).map(String::trim).filter(p -> !p.isEmpty()).toArray(String[]::new);
    }

    /** Lenient: surrounding blanks are ignored, anything unparsable gives 0. */
    public static long parseLong(String s) {
        try {
            return Long.parseLong(normalize(s));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static byte[] getBytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static byte[] toAsciiBytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** UTF-8 bytes of s. */
    public static byte[] toBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String bytesToString(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    public static String asciiString(byte[] b) {
        return new String(b, StandardCharsets.US_ASCII);
    }

    public static String stringFrom(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.ISO_8859_1);
    }

    /** UTF-8 text of len bytes at off. */
    public static String readString(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.UTF_8);
    }

    public static String decode(byte[] b, String charset) {
        return new String(b, Charset.forName(charset));
    }

    public static byte[] copyOf(byte[] b) {
        return b == null ? ByteUtils.EMPTY : b.clone();
    }

    /** A copy of len bytes at off. */
    public static byte[] copyBytes(byte[] b, int off, int len) {
        return Arrays.copyOfRange(b, off, off + len);
    }

    public static byte[] subArray(byte[] b, int off, int len) {
        return copyBytes(b, off, len);
    }

    /** A copy of the bytes from index from up to, not including, to. */
    public static byte[] copyRange(byte[] b, int from, int to) {
        return Arrays.copyOfRange(b, from, to);
    }

    public static boolean equalsBytes(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    public static boolean matches(byte[] a, byte[] b) {
        return equalsBytes(a, b);
    }

    /** Writes the low len bytes of v big-endian at off. */
    public static void putLong(long v, byte[] dst, int off, int len) {
        for (int i = len - 1; i >= 0; i--, v >>>= 8) {
            dst[off + i] = (byte) v;
        }
    }

    public static String hexByte(byte b) {
        return "" + HEX[(b >> 4) & 15] + HEX[b & 15];
    }

    public static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(hexByte(x));
        return sb.toString();
    }

    public static byte[] fromHex(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    public static byte[] base64Encode(byte[] b) {
        return Base64.getEncoder().encode(b);
    }

    public static byte[] base64Decode(byte[] b) {
        return Base64.getMimeDecoder().decode(b);
    }

    /** Bytes as text for messages: printable ASCII kept, others as \xHH; null gives "". */
    public static String toPrintable(byte[] b) {
        return b == null ? "" : formatForLog(bytesToString(b));
    }

    public static String formatForLog(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c >= 32 && c < 127) sb.append(c);
            else sb.append("\\x").append(hexByte((byte) c));
        }
        return sb.toString();
    }

    /** Log text of len bytes at off; mode and the flag select nothing else here. */
    public static String encodeBytes(int mode, byte[] b, int off, int len, boolean flag) {
        return stringFrom(b, off, len);
    }

    /** True when s holds a character that URL percent-encoding changes (all but unreserved ones and '/'). */
    public static boolean needsEncoding(String s) {
        return !s.matches("[A-Za-z0-9._~/-]*");
    }
}
