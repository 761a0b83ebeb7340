package LanlaDor;

/**
 * Receives the rows of a directory listing.
 */
public interface ListingOutput {
	/**
	 * One row; modified is already text, so the caller does the formatting.
	 */
	void addEntry(String name, boolean isFolder, long size, String modified, String extra);
}
