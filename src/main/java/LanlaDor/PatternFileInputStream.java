package LanlaDor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This input stream has the ability to stream data from one or more dynamically generated file.
 * File names having question marks in them will have question marks replaced with numbers which
 * are incremented for each file.  When one file is exhausted, the next is processed until no more
 * files exist.  If the file name does not contain a question mark an exception is thrown if the file
 * does not exist.
 */
class PatternFileInputStream extends InputStream  {
	private InputStream input;
	private String pattern = "";
	private boolean rotating = false;
	private int fileIndex = 0;

	/**
	 * Opens the first file at once, so a missing first file fails at construction.
	 */
	public PatternFileInputStream(String someFileName) throws ApiException {
		pattern = someFileName;
		openFile(someFileName);
	}

	private void openFile(String someFileName) throws ApiException {
		try {
			if (input != null)
				input.close();
		}
		catch (IOException e) {
			throw new ApiException(304, "Error closing file \"" + someFileName + "\".");
		}

		// Only a '?' past position 0 turns on rotation; a leading '?' is taken literally.
		if (someFileName.indexOf("?") > 0) {
			rotating = true;
			int offset = someFileName.indexOf("?");
			int total = 0;
			for (int i = offset; i < someFileName.length() && someFileName.charAt(i) == '?'; i++)
	  			total += 1;

			// Zero-pads the index to the run length of '?'. For example "log???.txt" with index 7
			// becomes "log007.txt"; indexes wider than the run are not truncated.
			String index = "" + fileIndex;
			while (total > index.length())
				index = "0" + index;

			someFileName = someFileName.substring(0, offset) + index + someFileName.substring(offset + total);
			fileIndex += 1;
		}

		boolean exists = new File(someFileName).exists();
		// Never true when rotating, since the index was incremented above.
		if (fileIndex == 0 && !exists)
			throw new ApiException(4, "File \"" + someFileName + "\" does not exist.");

		try {
			input = new BufferedInputStream(new FileInputStream(someFileName));
		}
		catch (IOException e) {
			// When a rotated file cannot be opened the stream ends: input becomes null and later
			// reads return -1.
			if (fileIndex > 0) {
				input = null;
				rotating = false;
				fileIndex -= 1;
			}
			else
				throw new ApiException(4, "Cannot open file \"" + someFileName + "\" for reading.");
		}
	}

	@Override
	public int read() throws IOException {
		// A drained rotated file is replaced by the next one before reading.
		if (rotating && available() == 0)
			openFile(pattern);

		return input == null ? -1 : input.read();
	}

	@Override
	public int read(byte b[]) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte b[], int off, int len) throws IOException {
		if (b == null)
			throw new NullPointerException();
		else if (off < 0 || off > b.length || len < 0 || (off + len) > b.length || (off + len) < 0)
			throw new IndexOutOfBoundsException();

		if (len == 0)
			return 0;

		int c = read();
		if (c == -1)
			return -1;

		b[off] = (byte) c;
		int i = 1;
		// A failure after the first byte is swallowed so the bytes already read are still
		// returned.
		try {
			for (; i < len; i++) {
				c = read();
				if (c == -1)
					break;

				if (b != null)
					b[off + i] = (byte) c;
			}
		}
		catch (IOException ee) {
		}

		return i;
	}

	@Override
	public long skip(long n) throws IOException {
		return input.skip(n);
	}

	@Override
	public int available() throws IOException {
		// Advancing past drained and empty files here lets available() report data from the next file.
		while (rotating && input.available() == 0)
			openFile(pattern);

		return input == null ? 0 : input.available();
	}

	@Override
	public void close() throws IOException {
		if (input != null)
			input.close();
   	}

	@Override
	public void mark(int readlimit) {
		input.mark(readlimit);
	}

	@Override
	public void reset() throws IOException {
		input.reset();
	}

	@Override
	public boolean markSupported() {
		return input.markSupported();
	}

	/**
	 * If the pattern contains rotating files defined with question marks this function
	 * will return the index of the current file.
	 */
	public int getFileIndex() {
		return fileIndex;
	}
}
