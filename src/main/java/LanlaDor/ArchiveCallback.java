/*
 * Callback interface for archive work. It reports compression and extraction results, per-file
 * status and errors, warnings and info messages, and lifecycle events such as start, progress,
 * abort and finish.
 */
package LanlaDor;

public interface ArchiveCallback extends ComponentCallback {

	public void filesCompressed(java.lang.String rule, java.lang.String errorState,
			   String[] srcFilesWritten, String[] compressedFiles);

	public void filesExtracted(java.lang.String[] coUncompressedFiles,
			   java.lang.String[] coOriginalSources);

	public void error(int errorCode,
			   java.lang.String errorMsg);

	public void fileStatus(java.lang.String compressedFile,
			   int status,
			   java.lang.String additionalInformation);

	public void warning(int errorCode,
			   java.lang.String errorMsg);

	public void finished(int errorCode);

	public void info(int errorCode, java.lang.String errorMsg);

	public void fileExtracted(java.lang.String uncompressedFile, java.lang.String originalSource);

	/**
	 * Because processed is an array, the implementer can set its element and the caller can read
	 * the answer back.
	 */
	public void beforeExtract(java.lang.String uncompressedFile, boolean[] processed);

	/**
	 * Describes one archive entry by its archive, root directory, path, file name, the name
	 * actually used, and whether it is a directory.
	 */
	public void entryFound(java.lang.String archiveFilename, java.lang.String archiveRootDir,
			   java.lang.String path, java.lang.String fileName,
			   java.lang.String filenameUsed,
			   boolean isDirectory);

	public void fileError(java.lang.String compressedFile,
			   int errorCode,
			   java.lang.String errorMsg);

	public void aborted(int errorCode,
			   java.lang.String errorMsg,
			   java.lang.String lastFileProcessed);

	public void started(int errorCode);

	/**
	 * Progress gives the total byte count, the percentage done and a byte buffer.
	 */
	public void progress(int errorCode, long totalBytes,
			   int percentCompleted, byte[] buffer);
	
}
