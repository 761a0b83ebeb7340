/*
 * Every edit that reshapes the text (keepRange, trim, replace, toLowerCase) builds a new String
 * and writes it back through set. The tests endsWith, startsWith and equalsText also copy the
 * whole text through get on each call.
 */
package LanlaDor;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * A mutable string for URLs, headers and values; null appends nothing.
 */
public class TextBuilder {

	private final StringBuilder text = new StringBuilder();

	/**
	 * Clears first, so set(null) leaves the text empty rather than unchanged.
	 */
	public void set(String s) { clear(); append(s); }
	public String get() { return text.toString(); }
	public int length() { return text.length(); }
	public void clear() { text.setLength(0); }
	public void append(String s) { if (s != null) text.append(s); }
	public void appendChar(char c) { text.append(c); }
	public void appendLong(long v) { text.append(v); }
	public void appendFormat(String format, Object... args) { text.append(String.format(format, args)); }
	public void setFormat(String format, Object... args) { set(String.format(format, args)); }

	/** Appends s as UTF-8, percent-encoding all but unreserved characters and '/'. */
	public void appendEncoded(String s) {
		for (byte b : StringUtil.toBytes(s)) {
			// Masking with 255 maps each UTF-8 byte to a char from 0 to 255, so the bytes of a
			// multi-byte character are tested and encoded one at a time.
			String c = String.valueOf((char) (b & 255));
			text.append(StringUtil.needsEncoding(c) ? "%" + StringUtil.hexByte(b) : c);
		}
	}

	public boolean endsWith(String s) { return get().endsWith(s); }
	public boolean startsWith(String s) { return get().startsWith(s); }
	public boolean contains(String s) { return text.indexOf(s) >= 0; }
	/**
	 * Searches for the one-character string; returns -1 when c is absent.
	 */
	public int indexOf(char c) { return text.indexOf(String.valueOf(c)); }
	/**
	 * Bounds follow String.substring; a range outside the text throws
	 * StringIndexOutOfBoundsException and leaves the text unchanged.
	 */
	public void keepRange(int start, int end) { set(text.substring(start, end)); }
	public String substring(int start) { return text.substring(start); }
	public void removeLeading(int n) { text.delete(0, n); }
	/**
	 * Compares ignoring case.
	 */
	public boolean equalsText(String s) { return get().equalsIgnoreCase(s); }
	public void trim() { set(get().trim()); }
	public void replace(String from, String to) { set(get().replace(from, to)); }
	public void toLowerCase() { set(get().toLowerCase()); }
	/** Percent-decodes in place; '+' stays. */
	public void decode() { set(URLDecoder.decode(get().replace("+", "%2B"), StandardCharsets.UTF_8)); }
	/**
	 * Surrounding whitespace is ignored; empty or non-numeric text throws NumberFormatException.
	 */
	public long toLong() { return Long.parseLong(get().trim()); }
}
