/*
 * Holds one drive item as plain mutable fields. Every string starts empty, so getters return ""
 * rather than null until a value is set. The three hashes share one array, and hashType selects
 * the one getHash returns.
 */
package LanlaDor;

/**
 * One file or folder of a cloud drive, as read from the drive's item JSON. Type 0 is a file, 1 a folder.
 */
public class DriveItem {

	private String id = "", name = "", path = "", parentPath = "", parentId = "", driveId = "", description = "";
	private String eTag = "", mimeType = "", webUrl = "", createdTime = "", modifiedTime = "";
	private String clientCreatedTime = "", clientModifiedTime = "";
	/**
	 * The three hash setters each fill a fixed slot of this array.
	 */
	private final String[] hashes = {"", "", ""};
	/**
	 * The ints start at 0, so a new item is a file and getHash returns the crc32 slot.
	 */
	private int hashType, childCount, type;
	private long size;
	private boolean deleted;

	public String getId() { return id; }
	public void setId(String value) { id = value; }
	public String getName() { return name; }
	public void setName(String value) { name = value; }
	public String getPath() { return path; }
	public void setPath(String value) { path = value; }
	public String getParentPath() { return parentPath; }
	public void setParentPath(String value) { parentPath = value; }
	public String getParentId() { return parentId; }
	public void setParentId(String value) { parentId = value; }
	public void setDriveId(String value) { driveId = value; }
	public String getDescription() { return description; }
	public void setDescription(String value) { description = value; }
	public String getETag() { return eTag; }
	public void setETag(String value) { eTag = value; }
	public void setMimeType(String value) { mimeType = value; }
	public void setWebUrl(String value) { webUrl = value; }
	public String getCreatedTime() { return createdTime; }
	public void setCreatedTime(String value) { createdTime = value; }
	public String getModifiedTime() { return modifiedTime; }
	public void setModifiedTime(String value) { modifiedTime = value; }
	public String getClientCreatedTime() { return clientCreatedTime; }
	public void setClientCreatedTime(String value) { clientCreatedTime = value; }
	public String getClientModifiedTime() { return clientModifiedTime; }
	public void setClientModifiedTime(String value) { clientModifiedTime = value; }
	public void setCrc32Hash(String value) { hashes[0] = value; }
	public void setSha1Hash(String value) { hashes[1] = value; }
	public void setQuickXorHash(String value) { hashes[2] = value; }
	/** Selects the hash getHash returns: 0 crc32, 1 sha1, 2 quickXor. */
	public void setHashType(int value) { hashType = value; }
	/**
	 * A hashType outside 0 to 2 throws ArrayIndexOutOfBoundsException here.
	 */
	public String getHash() { return hashes[hashType]; }
	public void setChildCount(int value) { childCount = value; }
	public int getType() { return type; }
	public void setType(int value) { type = value; }
	public long getSize() { return size; }
	/**
	 * A long, so sizes past the int range fit.
	 */
	public void setSize(long value) { size = value; }
	public boolean isDeleted() { return deleted; }
	public void setDeleted(boolean value) { deleted = value; }
}
