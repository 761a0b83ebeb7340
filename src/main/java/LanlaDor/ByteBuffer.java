package LanlaDor;

/**
 * A growable byte buffer whose array is handed out as is (only the first length() bytes count).
 */
public class ByteBuffer extends ByteBuilder {

	/**
	 * The backing array is returned itself and may be longer than length().
	 */
	public byte[] getBytes() { return buf; }
}
