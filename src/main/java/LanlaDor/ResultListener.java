/*
 * Callback contract for delivering output: error, warning and info messages, events with a MIME
 * type, column names and rows, files with folder and charset, a name, and raw bytes written or
 * appended.
 */
package LanlaDor;

public interface ResultListener {
	void reportError(int extraCode, String message);
	void reportWarning(int extraCode, String message);
	void reportInfo(int detailLevel, String message);
	void reportEvent(int eventID, String eventData, String mimetype);
	void setColumns(String[] columns);
	void addRow(String type, String column, String columnType, String[] values, boolean isNull);
	void writeFile(byte[] file, String folder, String filename, String filenameKey, String mimetype, String charset, boolean[] args);
	void setName(String name);
	void writeBytes(byte[] bytes);
	void appendBytes(byte[] bytes);
}
