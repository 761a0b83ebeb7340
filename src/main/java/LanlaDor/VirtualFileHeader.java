package LanlaDor;

/**
 * Common data used for headers
 * 
 */
class VirtualFileHeader
{
	private String virtualName, date, time, futureUse, destination,
								 originator;
	private byte[] userData, internalData;
	
	// these attributes are used to write the reason record
	private String creator, reasonText;
	private int reasonCode;
	private boolean creatorFlag;
	
	public VirtualFileHeader(){
			resetFields();
	}
	
	private void resetFields(){
			
			virtualName = "";
			date = "";
			time = "";
			futureUse = "";
			destination = "";
			originator = "";
			userData = new byte[0];		
			internalData = new byte[0];
			creator = "";
			reasonText = "";
			reasonCode = 0;
			// Creator inclusion defaults to on.
			creatorFlag = true;
	}
	
	public String getVirtualName(){ 
	return virtualName; 
	}
	
	public String getFormatted(String formatSpec){
		return VirtualFileRecord.formatDateTime(date, time, formatSpec);
	}

	public String getDestination(){ 
	return destination;
	}

	public String getOriginator(){
	return originator; 
	}

	public byte[] getUserData(){
	return userData;
	}
	
	public String getUserDataText(){
			if(userData.length == 0){
				return "";
			    
			}else{
				return StringUtil.bytesToString(userData);
			}
	}
	
	public byte[] getInternalBytes(){
	return internalData;
	}
	
	public String getInternalText(){
			if(internalData.length == 0){
				return "";
			    
			}else{
				return StringUtil.bytesToString(internalData);
			}
	}
	
	public String getCreator(){ 
	return creator; 
	}
	
	public String getReasonText(){ 
	return reasonText; 
	}
	
	public int getReasonCode(){ 
		return reasonCode; 
	}
	
	public boolean isCreatorIncluded(){ 
	return creatorFlag; 
	}
	
	public void setReasonTextIfEmpty(String reason){
			if((reasonText == null) || (reasonText.length() == 0)){
				reasonText = reason;
			}
	}
	
	public void setReasonText(String reason){ 
		reasonText = reason; 
	}

	public void setReasonCodeIfUnset(int code){
			if(reasonCode == 0){
				reasonCode = code;
			}
	}
	
	public void setReasonCode(int code){ 
	reasonCode = code; 
	}

	public void setCreatorIncluded(boolean val){ 
	creatorFlag = val; 
	}

	public byte[] toBytesV(int version){
			RecordWriter wtr = new RecordWriter(false);
			// Version 2 and later use an 8-char date and 10-char time, earlier versions 6 and 6.
			wtr.writeField(virtualName, 26, "Virtual File Name");
			if(version >= 2){
				wtr.writeField(date, 8, "Virtual File Date");
				wtr.writeField(time, 10, "Virtual File Time");
			}else{
				wtr.writeField(date, 6, "Virtual File Date");
				wtr.writeField(time, 6, "Virtual File Time");
			}
			wtr.writeField(destination, 25, "Destination");
			wtr.writeField(originator, 25, "Originator");
			// The creator field is written only when a reason code is set and inclusion is
			// enabled.
			if((reasonCode != 0) && (creatorFlag == true) ){
				wtr.writeField(creator, 25, "Creator");
			}
			wtr.writeBytes(userData);
	
	return wtr.toByteArray();
	}
	
	/**
	 * Read logical record header into common data structures.
	 * Position after each read will be at the beginning of the next field.
	 * 
	 */
	
	public void readHeader(byte[] hdr, int startPos, int version){
			resetFields();
			// Read the data from the header into the class attributes:
			virtualName = StringUtil.readString(hdr, startPos + 1, 26).trim();
			if(version < 2){
				// Before version 2 the date sits at 36-41 and time at 42-47; later versions use
				// 30-37 and 38-47, so both end before futureUse at 48.
				date = StringUtil.readString(hdr, startPos + 36, 6);
				time = StringUtil.readString(hdr, startPos + 42, 6);
			}else{
				date = StringUtil.readString(hdr, startPos + 30, 8);
				time = StringUtil.readString(hdr, startPos + 38, 10);
			}
			futureUse = StringUtil.readString(hdr, startPos + 48, 8).trim();
			destination = StringUtil.readString(hdr, startPos + 56, 25).trim();
			originator = StringUtil.readString(hdr, startPos + 81, 25).trim();
			// Version 3 data is read only when the byte at 107 is non-zero.
			if((version == 3) && (hdr[startPos + 107] != 0)){
				int lengthIndex = startPos + 106;
				// Each block is a two-byte length followed by that many bytes; the internal data
				// length follows right after the user data.
				int userDataLength = RecordWriter.readLength(hdr[lengthIndex], hdr[lengthIndex + 1]);
				userData = StringUtil.copyBytes(hdr, lengthIndex + 2, userDataLength);
				int internalDataLengthIndex = lengthIndex + userDataLength + 2;
				int internalDataLength = RecordWriter.readLength(hdr[internalDataLengthIndex], hdr[internalDataLengthIndex + 1]);
				internalData = StringUtil.copyBytes(hdr, internalDataLengthIndex + 2, internalDataLength);
	
			}
	}
	
	public void readReasonHeader(byte[] hdr, int startPos, int version){
			resetFields();
			virtualName = StringUtil.readString(hdr, startPos + 1, 26).trim();
			date = StringUtil.readString(hdr, startPos + 33, 8);
			time = StringUtil.readString(hdr, startPos + 41, 10);
			destination = StringUtil.readString(hdr, startPos + 51, 25).trim();
			originator = StringUtil.readString(hdr, startPos + 76, 25).trim();
			creator = StringUtil.readString(hdr, startPos + 101, 25).trim();
			// Reason code is a 2-digit number and text length a 3-digit number; non-numeric text
			// throws NumberFormatException.
			reasonCode = Integer.parseInt(StringUtil.readString(hdr, startPos + 126, 2));
			int lengthOfMessage = Integer.parseInt(StringUtil.readString(hdr, startPos + 128, 3));
			reasonText = StringUtil.readString(hdr, startPos + 131, lengthOfMessage);
			// The check reads the second length byte after the text, e.g. text length 10 tests
			// startPos + 142.
			if((version == 3) && (hdr[startPos + 131 + lengthOfMessage + 1] != 0)){
				int userDataLengthIndex = startPos + 131 + lengthOfMessage;
				int userDataLength = RecordWriter.readLength(hdr[userDataLengthIndex], hdr[userDataLengthIndex + 1]);
				userData = StringUtil.copyBytes(hdr, userDataLengthIndex + 2, userDataLength);
				int internalDataLengthIndex = userDataLengthIndex + userDataLength + 2;
				int internalDataLength = RecordWriter.readLength(
					hdr[internalDataLengthIndex], 
					hdr[internalDataLengthIndex + 1]);
				internalData = StringUtil.copyBytes(hdr, internalDataLengthIndex + 2, 
                      internalDataLength);
      }
                          
	}
	
	public void copyFrom(VirtualFileRecord td){
		virtualName = td.getVirtualName();
		date = td.getDate();
		time = td.getTime();
		futureUse = td.getFutureUse();
		destination = td.getDestination();
		originator = td.getOriginator();
		// The internal data and reason fields are left unchanged.
		userData = td.getUserData();
	}
	
	// For version 3 the user and internal data are written as they are when exclude is set,
	// the internal data is regenerated from props when props are given,
	// and otherwise two empty length fields are written.
	public void writeEntry(RecordWriter wrtr,
					  int version,
					  RecordProperties props, Object owner,
					  boolean exclude)
	{
		wrtr.writeText("E");
		wrtr.writeField(virtualName, 26, "Virtual File Name");
		if(version >= 2){
			wrtr.writeField("", 3, "Reserved");
			wrtr.writeField(date, 8, "Virtual File Date");
			wrtr.writeField(time, 10, "Virtual File Time");
		}else{
			wrtr.writeField("", 9, "Reserved");
			wrtr.writeField(date, 6, "Virtual File Date");
			wrtr.writeField(time, 6, "Virtual File Time");
		}
		// Eight blank characters fill the user data slot.
		wrtr.writeField("", 8, "User Data");
		wrtr.writeField(destination, 25, "Destination");
		wrtr.writeField(originator, 25, "Originator");
		// Version 3 adds the two length-prefixed blocks; other versions write none and clear both
		// fields.
		if(version == 3){ // 3 cases to process:
			if(exclude == true){
				byte[] localUserData = userData;
				byte[] localInternalData = internalData;
				// write userData
				int len = localUserData.length;
				// Lengths are written as two bytes, high byte first, so only the low 16 bits are
				// kept; 300 gives 0x01 0x2C.
				wrtr.writeByte((len >> 8) & 0xff);
				wrtr.writeByte(len & 0xff);
				wrtr.writeBytes(localUserData);
				// write internalData
				len = localInternalData.length;
				wrtr.writeByte((len >> 8) & 0xff);
				wrtr.writeByte(len & 0xff);
				wrtr.writeBytes(localInternalData);
			}else if(props != null){
				// regenerate internalData from the properties and write it out
				byte[] localUserData = userData;
				MessageEncoder encoder = new MessageEncoder(null, owner);
				encoder.setLogging(false);
				encoder.config("IncludeHeaders=false");
				encoder.config("IncludeInternalHeaders=false");
				encoder.setProperties(props);
				// The internal data is encoded from this header's own bytes for the same version.
				encoder.setInputData(toBytesV(version));
				encoder.setStreaming(false);
				encoder.encode();
				byte[] localInternalData = encoder.getOutputData();
	
				// write userData
				int len = localUserData.length;
				wrtr.writeByte((len >> 8) & 0xff);
				wrtr.writeByte(len & 0xff);
				wrtr.writeBytes(localUserData);
				// write internalData
				len = localInternalData.length;
				wrtr.writeByte((len >> 8) & 0xff);
				wrtr.writeByte(len & 0xff);
				wrtr.writeBytes(localInternalData);
	
				// reset internal data for consistency in case the method is used again and the 
				// binrecord is still in scope.
				internalData = localInternalData;
			}else{
				// nothing to do, just write out 2 zero length fields
				wrtr.writeBytes(new byte[4]);
				// reset user and internal data fields for consistency
				userData = new byte[0];
				internalData = new byte[0];
			}

		}else{
			// reset user and internal data fields for consistency
			userData = new byte[0];
			internalData = new byte[0];
		}
	}
	
	public void writeReason(RecordWriter wrtr, 
					   int version, 
					   RecordProperties props, Object owner,
					   boolean exclude){

			// if the creator is empty the originator is written out.
			if(creator.length() == 0){
				// An empty creator is replaced by the originator, and the object itself keeps that
				// change.
				creator = originator;
			}
			
			if(reasonText == null){
				reasonText = "";
			}
			
			byte[] textAsBytes = StringUtil.toBytes(reasonText);
			
			wrtr.writeText("N");
			wrtr.writeField(virtualName, 26, "Virtual File Name");
			if(version >= 2){
				// The reason record reserves 6 characters from version 2 on, against 3 in the
				// entry record.
				wrtr.writeField("", 6, "Reserved");
				wrtr.writeField(date, 8, "Virtual File Date");
				wrtr.writeField(time, 10, "Virtual File Time");
			}else{
				wrtr.writeField("", 9, "Reserved");
				wrtr.writeField(date, 6, "Virtual File Date");
				wrtr.writeField(time, 6, "Virtual File Time");
			}
			wrtr.writeField(destination, 25, "Destination");
			wrtr.writeField(originator, 25, "Originator");
			wrtr.writeField(creator, 25, "Creator");
			wrtr.writeNumber(reasonCode, 2, "Reason code");
			// The text length is counted in bytes, not characters, and written as 3 digits.
			wrtr.writeNumber(textAsBytes.length, 3, "Reason text length");
			wrtr.writeBytes(textAsBytes);
			
			if(version == 3){
					if(exclude == true){
								byte[] localUserData = userData;
								byte[] localInternalData = internalData;
								// write userData
								int len = localUserData.length;
								wrtr.writeByte((len >> 8) & 0xff);
								wrtr.writeByte(len & 0xff);
								wrtr.writeBytes(localUserData);
								// write internalData
								len = localInternalData.length;
								wrtr.writeByte((len >> 8) & 0xff);
								wrtr.writeByte(len & 0xff);
								wrtr.writeBytes(localInternalData);
					}else if(props != null){
								// regenerate internalData from the properties and write it out
								byte[] localUserData = userData;
								MessageEncoder encoder = new MessageEncoder(null, owner);
								encoder.setLogging(false);
								encoder.config("IncludeHeaders=false");
								encoder.config("IncludeInternalHeaders=false");
								encoder.setProperties(props);
								encoder.setInputData(toBytesV(version));
								encoder.setStreaming(false);
								encoder.encode();
								byte[] localInternalData = encoder.getOutputData();
								// write userData
								int len = localUserData.length;
								wrtr.writeByte((len >> 8) & 0xff);
								wrtr.writeByte(len & 0xff);
								wrtr.writeBytes(localUserData);
								// write internalData
								len = localInternalData.length;
								wrtr.writeByte((len >> 8) & 0xff);
								wrtr.writeByte(len & 0xff);
								wrtr.writeBytes(localInternalData);
								// reset internal data for consistency in case the method is used again and the
								// binrecord is still in scope.
								internalData = localInternalData;
					}else{
								// nothing to do, just write out 2 zero length fields
								wrtr.writeBytes(new byte[4]);
								// reset user and internal data fields for consistency
								userData = new byte[0];
								internalData = new byte[0];
						}
			 } else {
						// reset user and internal data fields for consistency
						userData = new byte[0];
						internalData = new byte[0];
			 }
	}
	
}
