package LanlaDor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
*
* Extracts archive entries or decompresses an archive straight to a file.
* 
*/
public class ArchiveComponent extends ComponentBase implements DataListener
 {
 	//////////////////////////////////////////////////////////////
 	// Constructors:
 	//////////////////////////////////////////////////////////////
 	public ArchiveComponent(Object includer, Object owner){
 		super(owner);
 		
 		if(includer instanceof ProgressListener){
 			progressListener = (ProgressListener)includer;
 		}
 		
 	}
	
	
	//////////////////////////////////////////////////////////////
 	// Fields and constants:
 	//////////////////////////////////////////////////////////////
 	private int entryCount = 0;
 	private boolean finished = false;
	
	static final int MODE_UNSPECIFIED = 0;
	static final int MODE_UNCOMPRESS_TO_FILE = 1;

	private ArchiveReader reader = null;
	protected String workingDirectory = ""; // the working directory.

	private int compressionMode = MODE_UNSPECIFIED;
	private java.io.InputStream sourceStream = null;
	private byte[] sourceBytes = null;
	private byte[] emptyBytes = ArchiveComponent.DEFAULT_BYTES;
	private boolean suggestCompressedName = false;
	private String fileComment = "";
	private String uncompressedName = "";
	private String archiveName = "";
	private long decompressedSize = 0;

	@Override
	public void dataAvailable(byte[] data, int offset, int length){
		fireData(data, length, archiveFile, bytesProcessed);
	}

	private void openReader(){
		
		// Source precedence is the input stream, then the archive file, then the byte array; with
		// none of them the reader stays null.
		if (reader == null){
			try{
				if(inputStream != null){
					reader = new ArchiveReader(inputStream);
					reader.setCloseStream(closeInputStream);
				}
				else if (archiveFile.length() > 0){
					reader = new ArchiveReader(new java.io.FileInputStream(archiveFile));
				}
				else if((sourceBytes != null) && (sourceBytes.length > 0)){
					reader = new ArchiveReader(new java.io.ByteArrayInputStream(sourceBytes));
				}
			}
			catch (java.io.IOException ex)
			{
				// On an I/O failure a half-opened reader is closed before the error is rethrown
				// wrapped in an ApiException.
				try
				{
					if(reader != null){
						reader.close();
					}	
				}
				catch (java.io.IOException o){
				}
				throw new ApiException(ex);
			}
			
			// A new reader restarts the entry count and clears the prepared state.
			entryCount = 0;
			finished = false;
		}
	}
	

	/**
 	 * Opens the reader if needed.
 	 * 
 	 * @return True if the reader is open and has an entry. False otherwise.
 	 */
	 public boolean isReaderOpen(){
	 	 // Open failures are swallowed here, so the method only reports false.
	 	 try{
	 	 	openReader();
	 	 }catch(ApiException ignored){
	 	 	
	 	 }
	
	 	 return (reader != null) && (!reader.isClosed())?reader.hasEntry():false;
	}
	
	public void setPassword(String password) throws ApiException{
		if(isBusy()){
			raise(125, "Component is busy.");
		}
		// The password value is stored as the uncompressed name.
		uncompressedName = cleanName(password);
	}

	//////////////////////////////////////////////////////////////
 	// methods directly exposed to the programmer:
 	//////////////////////////////////////////////////////////////
	
	public String getArchiveName(){
	return archiveName;
	}

	public void setArchiveName(String val) throws ApiException {
		
		if (state == 2){
			raise(125, "Component is busy.");
		}
		
		archiveName = cleanPath(val);
	}

	public long getDecompressedSize(){
		// Once prepared with a reader, the size comes from it; otherwise (also in uncompress-to-file
		// mode) the size on disk of the file named by the archive name, or -1 if it does not exist.
		if(finished && reader != null){
			return reader.getEntrySize();
		}
		
		File zipped = new File(getArchiveName());
		if(zipped.exists()){
			return zipped.length();
		}
		
		return -1;
	}

	public void setMode(int val){
		// Unknown mode values are ignored, leaving the previous mode.
		if ((val == MODE_UNSPECIFIED) || (val == MODE_UNCOMPRESS_TO_FILE)) {
			compressionMode = val;
		}
	}
	

	@Override
	protected String processProperty(PropertyRequest pr)
		throws ApiException
	{
		String rtn = "";
		if(pr.is("writetoprogressevent")){
			if(pr.isGet()){
				return isWriteToProgressEvent() + "";
			}else{
				setWriteToProgressEvent(pr.getBoolean());
			}
		}else if(pr.is("FileComment")){
		
			if(pr.isGet()){
				return fileComment;
			}else{
				fileComment = pr.getString();
			}
		
		}else if(pr.is("FileDecompressedSize") && pr.isGet()){
			return getDecompressedSize() + "";
				
		}else if(pr.is("SuggestCompressedName")){
		
			if(pr.isGet()){
				return suggestCompressedName + "";
			}else{
				suggestCompressedName = pr.getBoolean();
			}
		}else{
			return super.processProperty(pr);
		}
		
		return rtn;
	}
	
	@Override
	public void setArchiveFile(String name) throws ApiException{
	
		super.setArchiveFile(name);
		// A new archive file discards any byte source and the prepared names, and closes the current
		// reader, so the next open reads the new file.
		sourceBytes = null;
		finished = false;

		if (reader != null)
		{
			try
			{
				reader.close();
			}
			catch (java.io.IOException ex)
			{
				throw new ApiException(ex);
			}
			finally
			{
				reader = null;
			}
			
		}
	 }

	 // Sets the target directory and appends a path separator
	 // if the given path does not already end with one.
	 public void setTargetPath(String path) throws ApiException{
	 
		workingDirectory = cleanPath(path);
		// The separator is added only for a non-empty path, so an empty target path stays relative
		// to the current directory.
		if(!path.equals("")){
			if(!isDirectoryPath(path)){
				workingDirectory += pathSeparator;
			}
		}
	 }

	/**
 	 * @param path the path to check
 	 * @return true if the path ends with a slash or backslash
 	 */
 	protected boolean isDirectoryPath(String path)
 	{
		if (path.length() == 0) return false;
		
		char ch = path.charAt(path.length() - 1);
		return (ch == '/' || ch == '\\');
 	}

	//  This is for extracting archive entries.
	 public void extract() throws ApiException{
		
		
		aborted = false;
		
		if (isBusy()){
			raise(125, "Component is busy.");
		}
		
		if ((inputStream == null) && archiveFile.equals("") &&
		((sourceBytes == null) || (sourceBytes.length <= 0))){
	
			raise(119, "A valid archive stream or filename must be specified.");
		}
		
		if(compressionMode == MODE_UNCOMPRESS_TO_FILE){
		
			decompressToFile();
			
		}
		else{ // work with the archive:
		
			try{
				bytesProcessed = 0;
				// The total is the archive file's length; for a stream or byte source it is the
				// length of an empty path.
				totalBytes = new java.io.File(archiveFile).length();
				openReader();
				prepare();
				state = 3;
				
				boolean[] processed = {false};
				
				fireEntryStart(entryCount, processed);
				// If a listener marked the entry as processed, its data is still read and
				// discarded so the reader stays positioned at the entry's end.
				if (processed[0])
				{
					// still read through the entry
					drain(reader, 0);
				}
				else{
				 	 
					// if there is a working directory then create the directories if they don't exist:
					if (!workingDirectory.equals("")){
					
						new java.io.File(workingDirectory).mkdirs();
						
					}
	
					if(extractEntry(workingDirectory.length() > 0 ? workingDirectory + archiveName : archiveName,
							 uncompressedName, reader,
							 reader.getEntrySize(), 0, false, null) == false){
						// When extractEntry reports nothing was written, the entry is drained for
						// the same reason.
						drain(reader, 0);
					}
	
				}

				// After an abort the reader is not advanced and no done event fires.
				if (!aborted){
					reader.finishEntry();
					reader.nextEntry();
					
	 				fireEntryDone(entryCount++);
	 				fireProgress(0);
				}
				
				state = 1;
				finished = false;
			}
			catch(Exception e){
			
				try
				{
					if (reader != null){
						reader.close();
					}
				}
				catch (Exception ignored)
				{
				}
				reader = null;

				handleError(e);
				return;
			}
			finally
			{
				// State returns to 0 in every case, overriding the 1 set on success.
				state = 0;
			}
		}
	}
 	
	private void drain(java.io.InputStream readStream, int index) throws java.io.IOException, ApiException{
	
		byte[] bytes = new byte[bufferSize];
 
		int bytesRead;
		
		// Stops at end of stream or when aborted; the stream must be an ArchiveReader for the
		// position cast.
		while (((bytesRead = readStream.read(bytes, 0, bytes.length)) > 0) && !aborted){
		
			// read the stream and discard the contents.
			
			bytesProcessed = ((ArchiveReader)readStream).getPosition();
			fireProgress(0);
		}
	}
		
	
 	/**
 	 * In preparation for extracting, this method opens the reader and fills in the file comment,
 	 * the uncompressed name and the archive name. It is called automatically by extract().
 	 * 
 	 * @throws ApiException If no archive was provided to this object.
 	 */
 	 public void prepare() throws ApiException{

		if (isBusy()){
			raise(125, "Component is busy.");
		}
		
		if ((inputStream == null) && archiveFile.equals("") &&
		((sourceBytes == null) || (sourceBytes.length <= 0))){
	
			
			raise(119, "A valid archive filename must be specified.");
		}
		
		try{
			
			// If already prepared/finished then return
			if(finished == true){
				return;
			}
			
			// In uncompress-to-file mode only the output file name is determined here.
			if(compressionMode == MODE_UNCOMPRESS_TO_FILE){
			
				String outputName = "";
				
				if(archiveFile.equals("")){
				
					if((sourceBytes == null) || (sourceBytes.length <= 0)){
						return;
					}
							
					outputName = "temp.uncompressed";
					
				}else{
				
					String fileName = extractFileName(archiveFile);
					
					// A name ending in ".Z" loses that suffix, e.g. "data.Z" becomes "data"; other
					// names get ".uncompressed" appended.
					if(fileName.endsWith(".Z")){
						outputName = fileName.substring(0, fileName.lastIndexOf(".Z"));
					}else{
						outputName = fileName + ".uncompressed";
					}
					
				}
				uncompressedName = outputName;
				archiveName = uncompressedName;
				
				finished = true;
				
				return;
			}
			else
			{
				openReader();
				
				if(isReaderOpen()){		 
				
					reader.setEncoding(encoding);
					
					if(StringUtil.isEmpty(entryFilter)){
						reader.acceptAll();
					}
					
					fileComment = reader.getComment();

					uncompressedName = reader.getFileName();
					
					// If no name was in the archive. Then build a name:
					if((StringUtil.isEmpty(uncompressedName)) && (suggestCompressedName == true)){
						uncompressedName = buildUncompressedName();
					}
					
					archiveName = buildUnzippedName();
					
					decompressedSize = reader.getEntrySize();
					
			}

				finished = true;
				return;
			}
		}
		catch (java.io.IOException e){
			try
			{
				if (reader != null){
					reader.close();
				}	
			}
			catch (java.io.IOException o){
			}
			reader = null;
			throw new ApiException(e);
		}
	}

	private String buildUncompressedName(){
		String testGz = archiveFile + ".zipped";
	
		if(!archiveName.equals("")){
			testGz = archiveName;
		}else{
			// A ".gz" suffix is stripped, e.g. "log.gz" becomes "log"; the length check needs at
			// least one character before it.
			if((archiveFile.length() > 4) && (archiveFile.toLowerCase().endsWith(".gz"))){
				testGz = archiveFile.substring(0, archiveFile.length() - 3);
			}
		}
	
		return extractFileName(testGz);
	}

	private String buildUnzippedName(){
		// Fallback is "<archive>.<entry count>.unzipped", e.g. "a.bin.0.unzipped".
		String uncompressedName = archiveFile + "." + entryCount + ".unzipped";
	
		if(!this.uncompressedName.equals("")){
			uncompressedName = this.uncompressedName;
		}else{
			if((archiveFile.length() > 4) && (archiveFile.toLowerCase().endsWith(".gz"))){
				// The entry count is appended only after the first entry, e.g. "x.gz" gives "x",
				// then "x.1".
				uncompressedName = archiveFile.substring(0, archiveFile.length() - 3) + 
				((entryCount > 0)?("." + entryCount):"");
			}
		}
	
		return extractFileName(uncompressedName);
	}

 	/**
 	 * Decompresses the archive file or stream directly into the working directory, using the
 	 * archive name as the output file name, without reading it entry by entry.
 	 * 
 	 * @throws ApiException If no archive was given, the archive cannot be opened or writing fails.
 	 */
 	private void decompressToFile() throws ApiException{
		
		if (isBusy()){
			raise(125, "Component is busy.");
		}
		
		if((inputStream == null) && archiveFile.equals("") &&
		((sourceBytes == null) || (sourceBytes.length <= 0))){
			
			raise(119, "A valid archive filename must be specified.");
		}
 
		// Names are prepared unless state is already 1.
		if (state != 1){
			prepare();
		}
 
		java.io.InputStream input = null;
		java.io.OutputStream output = null;
		
		boolean closeInput = true;
 
		try
		{
			if(inputStream != null){
				input = inputStream;
				// A caller's stream is closed only if closeInputStream allows it; streams opened
				// here are always closed.
				closeInput = closeInputStream;
			}
			else if(!archiveFile.equals("")){
				input = new FileInputStream(archiveFile);
			} else{
				input = new java.io.ByteArrayInputStream(sourceBytes);
			}
			output = new FileOutputStream(workingDirectory + archiveName);
		}
		catch (java.io.IOException e){
			// Any open failure, including the output file, is reported as the archive not being
			// found; the input is closed first, as after a copy.
			try{
				if((closeInput) && input != null) input.close();
			}catch (java.io.IOException o){
			}
			throw new ApiException(119, "Archive file " + archiveFile + " was not found.");
		}
 
		try
		{
			try{
				// available() is an estimate; on failure progress runs with a total of 0.
				totalBytes = input.available();
 			}
 			catch (Exception e){
 				totalBytes = 0;
 			}
 
			
			streamCopier.copy(input, output, progressListener, totalBytes);
		}
		catch (java.io.IOException ie){
			throw new ApiException(ie);
		}
		finally{
			try
			{
				if((closeInput) && input != null)
				{
					input.close();
				}
				if(output != null)
				{
					output.close();
				}
			}
			catch (java.io.IOException o){
			}
		}
 	}
	@Override
	protected void release() {
		if (reader != null){
			try
			{
				reader.close();
			}
			catch (Exception ex)
			{
				throw new ApiException(ex);
			}
			finally
			{
				reader = null;
			}
		}
	}
 }
