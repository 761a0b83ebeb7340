/*
 * Receives a remote directory listing as separate callbacks: folders, file entries with size, type
 * and times, per-name attribute metadata, and status messages with progress.
 */
package LanlaDor;

/**
 * Callbacks of a remote directory listing.
 */
public interface ListingCallback {
	void onFolder(String parent, String name, String targetUri, long listToken);
	void onEntry(String parent, String name, String targetUri, long size, String type, long lastModified, long created,
				 String kind, String linkTarget);
	void onMetadata(String parent, String name, String attribute, String value);
	void onMessage(int code, String text, long listToken, long progressPercent, String progress);
}
