/*
 * Client for a cloud-drive REST API. It keeps per-request settings in TextBuilder fields and
 * builds item URLs from the selected drive (drive, group, site, user or signed-in user) and the
 * selected item (id, path or special folder). Request bodies are written through the inherited
 * jsonWriter, and responses are read into DriveItem entries through the inherited selection
 * helpers. Listings save continuation links (token and folderId for delta, childrenNextLink,
 * searchNextLink), so repeated calls page onward. Every request goes through sendRequest, which
 * fills in authorization, builds the full URL in appendQuery and then clears the one-shot flags
 * pagingMode, absoluteUrl, suppressAuth and inUploadChunk; callers set those flags just before
 * each request.
 */
package LanlaDor;

import java.util.Vector;

/**
 * Implements TransferListener itself, so range and item callbacks land here and are passed on to
 * the owner when it is a listener.
 */
public class OneDriveClient extends RestClientBase implements TransferListener {

	private Vector<Object> pendingItems = new Vector<>();
	/**
	 * Entries are read as NameValuePair in appendQuery and added as query parameters to every
	 * request that is not in paging mode.
	 */
	private Vector<Object> customHeaders = new Vector<>();
	/**
	 * Holds DriveItem results of the latest listing as Object and is cast back in getItem;
	 * findItem and the Resource* properties index into it.
	 */
	private Vector<Object> driveItems = new Vector<>();
	/**
	 * A non-empty value here makes sendRequest skip the authHandler token lookup.
	 */
	private TextBuilder accessToken = new TextBuilder();
	/**
	 * Delta continuation URL; the text "latest" is handled specially in listByMode, and the
	 * setters keep token and folderId from both being non-empty.
	 */
	private TextBuilder token = new TextBuilder();
	private TextBuilder errorText = new TextBuilder();
	private TextBuilder sdkVersion = new TextBuilder();
	private TextBuilder tempPath = new TextBuilder();
	/**
	 * Filled from the Location response header after a copy request.
	 */
	private TextBuilder copyStatusUrl = new TextBuilder();
	/**
	 * Destination drive id for copies; it is briefly swapped into driveId so that a "root" parent
	 * resolves against the destination drive.
	 */
	private TextBuilder copyToDrive = new TextBuilder();
	private TextBuilder createLinkScope = new TextBuilder();
	private TextBuilder driveId = new TextBuilder();
	private TextBuilder resourceId = new TextBuilder();
	private TextBuilder baseUrl = new TextBuilder();
	private TextBuilder groupId = new TextBuilder();
	/**
	 * Accepted range is 0 to 2, enforced by setListDrivesScope.
	 */
	private int listDrivesScope;
	private boolean listSharedResources;
	/**
	 * -1 adds no $top parameter; a positive value is sent as $top only on the first page of a
	 * listing.
	 */
	private int maxResults;
	/**
	 * Holds the delta link from the last delta response.
	 */
	private TextBuilder folderId = new TextBuilder();
	private TextBuilder relativePath = new TextBuilder();
	private TextBuilder remoteId = new TextBuilder();
	private TextBuilder remotePath = new TextBuilder();
	private boolean renameIfExists;
	/**
	 * In-memory upload data; downloadContent also hands it to storeDownload.
	 */
	private ByteBuffer uploadBuffer = new ByteBuffer();
	private TextBuilder childrenNextLink = new TextBuilder();
	/**
	 * Absolute upload session URL from createUploadSession; chunk and whole-file uploads are sent
	 * to it with authorization withheld.
	 */
	private TextBuilder resumeUrl = new TextBuilder();
	private TextBuilder searchNextLink = new TextBuilder();
	private TextBuilder siteId = new TextBuilder();
	private TextBuilder clientCreatedTime = new TextBuilder();
	private TextBuilder clientModifiedTime = new TextBuilder();
	/**
	 * Session expiry, set by createUploadSession and updated from each 202 chunk response.
	 */
	private TextBuilder uploadExpDate = new TextBuilder();
	private TextBuilder userId = new TextBuilder();
	/**
	 * Folder name placed after "/special/" when neither a remote id nor a remote path is selected.
	 */
	private TextBuilder specialFolder = new TextBuilder();
	private TransferListener listener = null;
	private AuthHandler authHandler;
	private TextBuilder conflictBehavior = new TextBuilder();
	/**
	 * The four flags below apply to a single request only; resetUploadFlags clears them after
	 * every sendRequest.
	 */
	private boolean inUploadChunk;
	private boolean suppressAuth;
	private boolean absoluteUrl;
	private boolean pagingMode;
	/**
	 * -1 means no listing has run yet; listByMode compares it with the current mode to decide
	 * whether results may be appended.
	 */
	private int lastListMode;

	/**
	 * An owner that implements TransferListener receives the forwarded events. authHandler must
	 * exist before resetState runs, because resetState calls setEndpoints on it.
	 */
	public OneDriveClient(Object owner, Object settings) {
		super(owner, settings);
		if (owner instanceof TransferListener)
			listener = (TransferListener)owner;

		authHandler = new AuthHandler(null, settings, this);
		authHandler.setEndpoints("https://login.microsoftonline.com/common/oauth2/v2.0/authorize",
				"https://login.microsoftonline.com/common/oauth2/v2.0/token",
				"");
		resetState();
	}

	/**
	 * Restores defaults: JSON content type, "anonymous" link scope, the default base URL, no page
	 * size and empty continuation links. userId and specialFolder are not changed here.
	 */
	private void resetState() {
		inUploadChunk = false;
		suppressAuth = false;
		absoluteUrl = false;
		pagingMode = false;
		lastListMode = -1;
		listDrivesScope = 0;
		listSharedResources = false;
		maxResults = -1;
		renameIfExists = false;
		setContentType("application/json");
		setTransferMode(1);
		token.clear();
		conflictBehavior.clear();
		errorText.clear();
		sdkVersion.set("0.0");
		tempPath.clear();
		copyStatusUrl.clear();
		copyToDrive.clear();
		createLinkScope.set("anonymous");
		driveId.clear();
		pendingItems.clear();
		resourceId.clear();
		baseUrl.set("https://graph.microsoft.com");
		groupId.clear();
		queryParams.clear();
		folderId.clear();
		relativePath.clear();
		remoteId.clear();
		remotePath.clear();
		driveItems.clear();
		uploadBuffer.clear();
		childrenNextLink.clear();
		resumeUrl.clear();
		searchNextLink.clear();
		siteId.clear();
		clientCreatedTime.clear();
		clientModifiedTime.clear();
		uploadExpDate.clear();
		accessToken.clear();
		authHandler.setEndpoints("https://login.microsoftonline.com/common/oauth2/v2.0/authorize",
				"https://login.microsoftonline.com/common/oauth2/v2.0/token",
				"");
	}

	/**
	 * The local copy matters: while it is non-empty, sendRequest does not take a token from
	 * authHandler.
	 */
	@Override
	public void setAccessToken(String value) {
		accessToken.set(value);
		super.setAccessToken(value);
	}

	@Override
	public String getAccessToken() {
		return accessToken.get();
	}

	public String getToken() {
		return token.get();
	}

	/**
	 * A non-empty token clears folderId. The recursion stops because setFolderId("") sees an empty
	 * value and does not call back into setToken.
	 */
	public void setToken(String value) {
		if (lengthOf(value) > 0 && lengthOf(getFolderId()) > 0) setFolderId("");
		token.set(value);
	}

	public String getCreateLinkScope() {
		return createLinkScope.get();
	}

	/**
	 * Matching ignores case and the value is stored in lower case, so "Organization" becomes
	 * "organization". Any other text throws 202 and keeps the old scope.
	 */
	public void setCreateLinkScope(String value) {
		TextBuilder tmpStr = new TextBuilder();
		tmpStr.set(value);
		tmpStr.toLowerCase();
		if (!tmpStr.equalsText("anonymous") && !tmpStr.equalsText("organization"))
			throw new ApiException(202, "CreateLinkScope must be set to \"anonymous\" or \"organization\".");

		createLinkScope.set(tmpStr.get());
	}

	public String getBaseUrl() {
		return baseUrl.get();
	}

	public void setBaseUrl(String url) {
		baseUrl.set(url);
		baseUrl.trim();
		if (baseUrl.length() == 0) {
			baseUrl.set("https://graph.microsoft.com");
		} else if (baseUrl.endsWith("/")) {
			baseUrl.keepRange(0, baseUrl.length() - 1);
		}
	}

	public int getListDrivesScope() {
		return listDrivesScope;
	}

	/**
	 * Values outside 0 to 2 throw 202 and leave the old value in place.
	 */
	public void setListDrivesScope(int value) {
		if (value < 0 || value > 2) {
			throw new ApiException(202,
										   "ListDrivesScope must be set to 0, 1, or 2.");
		}
		listDrivesScope = value;
	}

	public int getMaxResults() {
		return maxResults;
	}

	/**
	 * Only -1 or 1 to 1000 pass. For example 0, -5 and 1001 all throw 202.
	 */
	public void setMaxResults(int value) {
		if ((value != -1 && value < 1) || value > 1000 ) {
			throw new ApiException(202,
					"Valid values for MaxResults are -1 or 1-1000 (inclusive)."
			);
		}
		maxResults = value;
	}

	public String getFolderId() {
		return folderId.get();
	}

	/**
	 * Mirrors setToken: a non-empty folderId clears token.
	 */
	public void setFolderId(String value) {
		if (lengthOf(value) > 0 && lengthOf(getToken()) > 0) setToken("");
		folderId.set(value);
	}

	/**
	 * Stores the raw text in the inherited range, which downloadContent turns into a Range header.
	 */
	@Override
	public void setRange(String value) {
		range.set(value);
	}

	public String getRemoteId() {
		return remoteId.get();
	}

	public void setRemoteId(String value) {
		remoteId.set(value);
	}

	public String getRemotePath() {
		return remotePath.get();
	}

	public void setRemotePath(String value) {
		remotePath.set(value);
	}

	public boolean isRenameIfExists() {
		return renameIfExists;
	}

	public void setRenameIfExists(boolean value) {
		renameIfExists = value;
	}

	public String getChildrenNextLink() {
		return childrenNextLink.get();
	}

	public void setChildrenNextLink(String value) {
		childrenNextLink.set(value);
	}

	/**
	 * Returns the field itself rather than a copy, so edits to entries show up in later findItem
	 * lookups and item updates.
	 */
	public Vector getDriveItems() {
		return this.driveItems;
	}

	public void setSearchNextLink(String value) {
		searchNextLink.set(value);
	}

	@Override
	public void reset() {
		// The base class is reset first, then this class restores its own defaults on top.
		super.reset();
		resetState();
	}

	@Override
	protected String readProperty(PropertyRequest pr) throws ApiException {
		if (pr.is("ClientCreatedTime")) {
			if (pr.isGet()) return clientCreatedTime.get();
			clientCreatedTime.set(pr.getString());
		} else if (pr.is("ClientModifiedTime")) {
			if (pr.isGet()) return clientModifiedTime.get();
			clientModifiedTime.set(pr.getString());
		} else if (pr.is("CopyStatusUrl")) {
			if (pr.isGet()) return copyStatusUrl.get();
			copyStatusUrl.set(pr.getString());
		} else if (pr.is("CopyToDrive") || pr.is("CopyToDocumentLibrary")) {
			if (pr.isGet()) return copyToDrive.get();
			copyToDrive.set(pr.getString());
		} else if (pr.is("CreateLinkScope")) {
			if (pr.isGet()) return getCreateLinkScope();
			setCreateLinkScope(pr.getString());
		} else if (pr.is("Endpoint") || pr.is("URL")) {
			if (pr.isGet()) return getBaseUrl();
			setBaseUrl(pr.getString());
		} else if (pr.is("GroupId")) {
			if (pr.isGet()) return groupId.get();
			groupId.set(pr.getString());
		} else if (pr.is("ListDrivesScope")) {
			// Numbers are returned in decimal form, such as "2".
			if (pr.isGet()) return ""+getListDrivesScope();
			setListDrivesScope(pr.getInt());
		} else if (pr.is("ListSharedResources")) {
			// Booleans are reported as "True" or "False".
			if (pr.isGet()) return listSharedResources ? "True" : "False";
			// both listings page through childrenNextLink, so another listing's link is dropped
			if (listSharedResources != pr.getBoolean()) childrenNextLink.clear();
			listSharedResources = pr.getBoolean();
		} else if (pr.is("MaxResults")) {
			if (pr.isGet()) return ""+getMaxResults();
			setMaxResults(pr.getInt());
		} else if (pr.is("RelativePath")) {
			if (pr.isGet()) return relativePath.get();
			relativePath.set(pr.getString());
		} else if (pr.is("RenameIfExists")) {
			if (pr.isGet()) return isRenameIfExists() ? "True" : "False";
			setRenameIfExists(pr.getBoolean());
		} else if (pr.is("ResourceClientCreatedTime") && pr.isGet()) {
			// The index is checked against the latest listing in driveItems; out-of-range values
			// throw 605.
			int curpos = pr.getIndex();
			if (curpos < 0 || curpos >= getItemCount())
				throw new ApiException(605, "Invalid index.");
			return getItem(curpos).getClientCreatedTime();
		} else if (pr.is("ResourceClientModifiedTime") && pr.isGet()) {
			int curpos = pr.getIndex();
			if (curpos < 0 || curpos >= getItemCount())
				throw new ApiException(605, "Invalid index.");
			return getItem(curpos).getClientModifiedTime();
		} else if (pr.is("SiteId")) {
			if (pr.isGet()) return siteId.get();
			siteId.set(pr.getString());
		} else if (pr.is("SubSites") && pr.isGet()) {
			TextBuilder tmpStr = new TextBuilder();
			appendSubSites(tmpStr);
			return tmpStr.get();
		} else if (pr.is("UploadExpDate")) {
			if (pr.isGet()) return uploadExpDate.get();
			uploadExpDate.set(pr.getString());
		} else if (pr.is("UsersGroups") && pr.isGet()) {
			TextBuilder tmpStr = new TextBuilder();
			appendUserGroups(tmpStr);
			return tmpStr.get();
		} else if (pr.is("Range")) {
			if (pr.isGet()) return range.get();
			// Range, UserId and SpecialFolders take the raw value rather than getString.
			range.set(pr.getRaw());
		} else if (pr.is("UserId")) {
			if (pr.isGet()) return userId.get();
			userId.set(pr.getRaw());
		} else if (pr.is("SpecialFolders")) {
			if (pr.isGet()) return specialFolder.get();
			specialFolder.set(pr.getRaw());
		} else if (authHandler != null && authHandler.handles(pr)) {
			return authHandler.handle(pr);
		} else {
			// A LogLevel set is applied to authHandler and then to the base class as well.
			if (pr.is("LogLevel")) {
				if (pr.isGet()) return super.readProperty(pr);
				authHandler.handle(pr);
			}
			return super.readProperty(pr);
		}
		return "";
	}

	/**
	 * Needs a selected resource and at least one of a new name or a parent id. The copy runs
	 * asynchronously on the server, so the result is copyStatusUrl, not the new item.
	 */
	public void copyItem(String parentId, String newName) {
		checkResourceSelected();
		if ((newName == null || lengthOf(newName) == 0) && (parentId == null || lengthOf(parentId) == 0))
			throw new ApiException(604, "At least one of NewName or ParentId must be specified " +
												"when calling this method.");
		sendCopyRequest(parentId, newName, true);
	}

	/**
	 * Posts a new folder under the selected item, or under the drive root when nothing is
	 * selected. The body's conflict value is only "rename" or "fail", whatever overwrite is set
	 * to. Returns the new id read from "/json/id".
	 */
	public String createFolder(String folderName) {
		requireValue(folderName, "FolderName must be specified when calling this method.");
		TextBuilder relUrl = new TextBuilder();

		appendItemUrl("children", "", relUrl);
		updateConflictBehavior();
		beginRequestBody();
		jsonWriter.beginObject();
		jsonWriter.writeValue("@microsoft.graph.conflictBehavior", renameIfExists ? "rename" : "fail", 2);
		jsonWriter.writeValue("name", folderName, 2);
		// fileSystemInfo is written only when at least one client timestamp has been set.
		if (clientCreatedTime.length() > 0 || clientModifiedTime.length() > 0) {
			jsonWriter.writeName("fileSystemInfo");
			jsonWriter.beginObject();
			writeJsonValue("createdDateTime", clientCreatedTime.get(), 2);
			writeJsonValue("lastModifiedDateTime", clientModifiedTime.get(), 2);
			jsonWriter.endObject();
		}
		jsonWriter.writeValue("folder", "{}", 0);
		jsonWriter.endObject();
		doRequest(relUrl.get(), 2, jsonWriter.getJson());
		selectPath("/json/id");
		return selectedValue();
	}

	/**
	 * Requires a selected item and sends a body-less request to that item's URL.
	 */
	public void deleteSelectedItem() {
		checkResourceSelected();
		TextBuilder relUrl = new TextBuilder();
		appendItemUrl("", "", relUrl);
		doRequest(relUrl.get(), 6, "");
	}

	/**
	 * Fetches the item's metadata first, so folders (type not 0) are refused and the
	 * server-reported size is passed on as the expected download size.
	 */
	public void downloadFile() {
		checkResourceSelected();
		DriveItem driveItem = new DriveItem();
		fetchItem(getRemoteId(), getRemotePath(), relativePath.get(), driveItem);
		if (driveItem.getType() != 0)
			throw new ApiException(607, "The currently selected resource is a folder and cannot be downloaded.");
		downloadContent(driveItem.getSize());
	}

	public void listItems() {
		// Mode 3 lists items shared with the user; mode 1 lists the children of the selected item.
		listByMode(listSharedResources ? 3 : 1, "");
	}

	/**
	 * The selected item must already be in driveItems from an earlier listing. Metadata is sent
	 * from that entry, so edits made to it through getDriveItems are what get sent. For files, the
	 * response is read into a fresh item and the content upload follows without creating.
	 * uploadFile then returns early when there is no input.
	 */
	public void updateSelectedItem() {
		checkResourceSelected();
		DriveItem driveItem = findItem(remoteId.get(), remotePath.get());
		if (driveItem == null) {
			TextBuilder tmpStr = new TextBuilder();
			tmpStr.set("Could not find an item in the Resource");
			tmpStr.append("s collection property");
			tmpStr.appendFormat(" with the specified resource %s.", new Object[]{remoteId.length() > 0 ? "id" : "path"});
			throw new ApiException(604, tmpStr.get());
		}

		sendItemUpdate(driveItem);
		if (driveItem.getType() != 0) return;

		DriveItem uploadItem = new DriveItem();
		parseItemFields("/json", uploadItem);
		uploadFile(uploadItem, false);
	}

	/**
	 * canCreate is true, so the file is created even when the input is empty. Returns the new
	 * item's id.
	 */
	public String createFile(String fileName) {
		requireValue(fileName, "FileName must be specified when calling this method.");
		DriveItem driveItem = new DriveItem();
		driveItem.setName(fileName);
		uploadFile(driveItem, true);
		selectPath("/json/id");
		return selectedValue();
	}

	protected void addItem(DriveItem item) {
		driveItems.add(item);
	}

	protected void clearItems() {
		driveItems.clear();;
	}

	protected int getItemCount() {
		return driveItems.size();
	}

	protected DriveItem getItem(int index) {
		return (DriveItem)driveItems.get(index);
	}

	/**
	 * Converts backslashes to slashes, handling double backslashes first so they become one slash
	 * and not two. Adds ':' once to switch into path addressing and joins with exactly one slash.
	 * For example "/me/drive/root" with "Docs\a.txt" gives "/me/drive/root:/" followed by
	 * "Docs/a.txt" through appendEncoded. Null or empty input leaves toUrl unchanged.
	 */
	private void appendPath(String onPath, TextBuilder toUrl) {
		if (lengthOf(onPath) == 0) return;
		TextBuilder tmpStr = new TextBuilder();
		tmpStr.set(onPath);
		tmpStr.trim();
		tmpStr.replace("\\\\", "/");
		tmpStr.replace("\\", "/");
		if (!toUrl.contains(":")) {
			toUrl.appendChar(':');
		}
		if (toUrl.endsWith("/") && tmpStr.startsWith("/")) {
			tmpStr.removeLeading(1);
		} else if (!toUrl.endsWith("/") && !tmpStr.startsWith("/")) {
			toUrl.appendChar('/');
		}
		toUrl.appendEncoded(tmpStr.get());
	}

	private void appendDriveBase(TextBuilder toUrl) {
		// Precedence is driveId, then groupId, then siteId, then userId, then the signed-in user's
		// drive. Each branch overwrites toUrl rather than appending.
		if (driveId.length() > 0) {
			toUrl.set("/drives/");
			toUrl.appendEncoded(driveId.get());
		} else if (groupId.length() > 0) {
			toUrl.set("/groups/");
			toUrl.appendEncoded(groupId.get());
			toUrl.append("/drive");
		} else if (siteId.length() > 0) {
			toUrl.set("/sites/");
			toUrl.appendEncoded(siteId.get());
			toUrl.append("/drive");
		} else if (userId.length() > 0) {
			toUrl.setFormat("/users/%s/drive", new Object[]{userId.get()});
		} else {
			toUrl.set("/me/drive");
		}
	}

	/**
	 * Addresses the currently selected item through remoteId, remotePath and relativePath.
	 */
	private void appendItemUrl(String onPath, String withExtension, TextBuilder toUrl) {
		appendFullUrl(onPath, getRemoteId(), getRemotePath(), relativePath.get(),
					  withExtension, toUrl
		);
	}

	/**
	 * Addresses an explicit id or path, with no relative path and no extension.
	 */
	private void appendIdUrl(String onPath, String idToUse, String pathToUse, TextBuilder toUrl) {
		appendFullUrl(onPath, idToUse, pathToUse, "", "", toUrl);
	}

	/**
	 * The item part takes an id (plus relPath), else a path, else a special folder (plus relPath),
	 * else root. The extension, such as an upload file name, comes next, then the action segment.
	 * For example remotePath "/Docs" with onPath "children" gives
	 * "/me/drive/root:/Docs:/children", while no selection gives "/me/drive/root/children".
	 */
	private void appendFullUrl(
							String onPath, String idToUse,  String pathToUse, String relPath,
							String withExtension, TextBuilder toUrl
	) {
		appendDriveBase(toUrl);
		if (lengthOf(idToUse) > 0) {
			toUrl.append("/items/");
			toUrl.appendEncoded(idToUse);
			appendPath(relPath, toUrl);
		} else if (lengthOf(pathToUse) > 0) {
			toUrl.append("/root");
			appendPath(pathToUse, toUrl);
		} else if (specialFolder.length() > 0) {
			toUrl.appendFormat("/special/%s", new Object[]{specialFolder.get()});
			appendPath(relPath, toUrl);
		} else {
			toUrl.append("/root");
		}
		appendPath(withExtension, toUrl);
		if (lengthOf(onPath) > 0) {
			// close a path-based address with ':' before appending the action segment; a bare "root:"
			// drops its ':' instead
			if (toUrl.contains(":")) {
				// A trailing '/' is removed before the ':' check, so an address ending in "root:/"
				// ends up as "root" before the action is added.
				if (toUrl.endsWith("/")) {
					toUrl.keepRange(0, toUrl.length() - 1);
				}
				if (toUrl.endsWith(":")) toUrl.keepRange(0, toUrl.length() - 1); else toUrl.appendChar(':');
			}
			if (!toUrl.endsWith("/")) {
				toUrl.appendChar('/');
			}
			toUrl.append(onPath);
		}
	}

	/**
	 * isPost selects a copy (with the "copy" action and a Prefer header) or a body-only update of
	 * the item itself. The conflict behavior comes from updateConflictBehavior. The caller's extra
	 * headers are saved and restored around the request.
	 */
	private void sendCopyRequest(String parentId, String itemName, boolean isPost) {
		TextBuilder relUrl = new TextBuilder();
		TextBuilder auxHeaders = new TextBuilder();
		TextBuilder tmpHeaders = new TextBuilder();
		tmpHeaders.set(getOtherHeaders());
		if (isPost) {
			auxHeaders.set(getOtherHeaders());
			// CRLF is added so the new header starts on its own line. For example "X-A: 1" becomes
			// "X-A: 1\r\nPrefer: respond-async\r\n".
			if (auxHeaders.length() > 0 && !auxHeaders.endsWith("\r\n"))
				auxHeaders.append("\r\n");
			auxHeaders.append("Prefer: respond-async\r\n");
		}

		appendItemUrl(isPost ? "copy" : "", "", relUrl);
		updateConflictBehavior();
		beginRequestBody();
		jsonWriter.beginObject();
		jsonWriter.writeValue("@microsoft.graph.conflictBehavior", conflictBehavior.get(), 2);
		if (isPost) writeJsonValue("name", itemName, 2);

		// Without a parent id, no parentReference is sent and the copy stays in the same folder.
		if (lengthOf(parentId) > 0) {
			TextBuilder tmpStr = new TextBuilder();
			TextBuilder curDriveId = new TextBuilder();
			tmpStr.set(parentId);
			jsonWriter.writeName("parentReference");
			jsonWriter.beginObject();
			// When copying to another drive, its id is written and driveId is switched, so
			// resolveRootId looks up that drive's root.
			if (isPost && copyToDrive.length() > 0) {
				jsonWriter.writeValue("driveId", copyToDrive.get(), 2);
				curDriveId.set(driveId.get());
				driveId.set(copyToDrive.get());
			}
			// resolveRootId may send its own request; the finally block puts driveId back even if
			// that request fails.
			try {
				resolveRootId(tmpStr);
			}
			finally {
				if (isPost && copyToDrive.length() > 0) {
					driveId.set(curDriveId.get());
				}
			}
			jsonWriter.writeValue("id", tmpStr.get(), 2);
			jsonWriter.endObject();
		}
		jsonWriter.endObject();

		// The original header string is restored even when the request throws.
		try {
			setOtherHeaders(auxHeaders.get());
			doRequest(relUrl.get(), isPost ? 2 : 7, jsonWriter.getJson());
		}
		finally {
			setOtherHeaders(tmpHeaders.get());
		}

		if (isPost) {
			// A copy without a Location header throws 600, since there would be no way to track
			// the copy's progress.
			copyStatusUrl.set(getResponseHeader("Location"));
			if (copyStatusUrl.length() == 0)
				throw new ApiException(600, "Server did not return copy status monitor URL.");
		}
	}

	/**
	 * A Range header is added only when resuming from startOffset or when a range was set.
	 * beginDownload and finishDownload bracket the request, with finishDownload in finally.
	 * storeDownload runs only after a request that did not throw.
	 */
	private void downloadContent(long expectedSize) {
		TextBuilder relUrl = new TextBuilder();
		TextBuilder auxHeaders = new TextBuilder();
		TextBuilder tmpHeaders = new TextBuilder();
		TextBuilder tmpStr = new TextBuilder();
		tmpHeaders.set(getOtherHeaders());
		try {
			appendItemUrl("content", "", relUrl);
			setDownloading(true);
			if (startOffset > 0 || range.length() > 0) {
				auxHeaders.set(getOtherHeaders());
				if (auxHeaders.length() > 0 && !auxHeaders.endsWith("\r\n"))
					auxHeaders.append("\r\n");
				buildRange(tmpStr);
				auxHeaders.append("Range: ");
				auxHeaders.append(tmpStr.get());
				auxHeaders.append("\r\n");
				setOtherHeaders(auxHeaders.get());
			}

			beginDownload(true, expectedSize);
			doDownloadRequest(relUrl.get(), 1, "", false);
		} finally {
			setOtherHeaders(tmpHeaders.get());
			finishDownload();
		}

		storeDownload(uploadBuffer, true);
	}

	/**
	 * Scans the latest listing in order and returns the first entry that matches. The comparison
	 * uses compareText. Returns null when nothing matches.
	 */
	private DriveItem findItem(String withId, String withPath) {
		boolean useId = lengthOf(withId) > 0;
		int itemCount = getItemCount();
		for (int i = 0; i < itemCount; i++) {
			DriveItem driveItem = getItem(i);
			// An id match is tried first, but a path match on the same entry also counts; an empty
			// path matches nothing.
			if (useId && compareText(withId, driveItem.getId()) == 0) return driveItem;
			if (lengthOf(withPath) > 0 && compareText(withPath, driveItem.getPath()) == 0) return driveItem;
		}
		return null;
	}

	/**
	 * Sends a metadata request for the given address and reads the whole "/json" response into
	 * driveItem.
	 */
	protected void fetchItem(String withId, String withPath, String withRelativePath,DriveItem driveItem) {
		TextBuilder relUrl = new TextBuilder();
		appendFullUrl("", withId, withPath, withRelativePath, "", relUrl);
		doRequest(relUrl.get(), 1, "");
		parseItemFields("/json", driveItem);
	}

	/**
	 * With siteId set, lists that site's subsites; without it, searches all sites with an empty
	 * search term. Only ids are selected, and they are joined with ";", as in "a;b;c".
	 */
	private void appendSubSites(TextBuilder toStr) {
		TextBuilder relUrl = new TextBuilder();
		StringList strList = new StringList();
		int itemCount;
		relUrl.set("/sites");
		if (siteId.length() > 0) {
			relUrl.appendFormat("/%s/sites", new Object[]{siteId.get()});
		} else {
			addQueryParam("search", "");
		}
		addQueryParam("$select", "id");
		doRequest(relUrl.get(), 1, "");
		selectPath("/json/value");
		itemCount = selectedCount();
		// Each nextLink is an absolute URL that already carries its own query, so pagingMode and
		// absoluteUrl are set to use it as-is. Both flags are cleared again after each request.
		while (itemCount > 0) {
			// JSON array items are addressed starting from 1.
			for (int i = 1; i <= itemCount; i++) {
				selectItem("/json/value", i, "/id");
				strList.add(selectedValue());
			}
			if (readInto("/json/@odata.nextLink", relUrl)) {
				pagingMode = true;
				absoluteUrl = true;
				doRequest(relUrl.get(), 1, "");
				selectPath("/json/value");
				itemCount = selectedCount();
			} else {
				itemCount = 0;
			}
		}
		joinList(strList, ";", toStr);
	}

	private void appendUserGroups(TextBuilder toStr) {
		TextBuilder relUrl = new TextBuilder();
		StringList strList = new StringList();
		int itemCount;
		if (userId.length() > 0) {
			relUrl.setFormat("/users/%s/memberOf", new Object[]{userId.get()});
		} else {
			relUrl.set("/me/memberOf");
		}
		addQueryParam("$select", "id");
		doRequest(relUrl.get(), 1, "");
		selectPath("/json/value");
		itemCount = selectedCount();
		while (itemCount > 0) {
			for (int i = 1; i <= itemCount; i++) {
				selectItem("/json/value", i, "/@odata.type");
				if (compareText("#microsoft.graph.group", selectedValue()) == 0) {
					selectItem("/json/value", i, "/id");
					strList.add(selectedValue());
				}
			}
			if (readInto("/json/@odata.nextLink", relUrl)) {
				pagingMode = true;
				absoluteUrl = true;
				doRequest(relUrl.get(), 1, "");
				selectPath("/json/value");
				itemCount = selectedCount();
			} else {
				itemCount = 0;
			}
		}
		joinList(strList, ";", toStr);
	}

	/**
	 * Mode 0 is delta, 1 is children, 2 is search and 3 is shared items. A stored continuation
	 * link means a follow-up page: the URL is used as-is, with no base URL, $top or other
	 * parameters. Otherwise the first-page URL is built and $top is added when maxResults > 0.
	 */
	private void listByMode(int mode, String searchQuery) {
		TextBuilder relUrl = new TextBuilder();
		boolean pagingModeTmp = true;
		switch (mode) {
			case 0:
				// "latest" becomes a token=latest query parameter on a fresh delta request.
				// Setting the token through setToken already emptied folderId, so this normally
				// falls through to the delta URL branch.
				if (token.equalsText("latest")) {
					addQueryParam("token", "latest");
					token.clear();
				}
				if (token.length() > 0) {
					relUrl.set(token.get());
				} else if (folderId.length() > 0) {
					relUrl.set(folderId.get());
				} else {
					appendIdUrl("delta", "", "", relUrl);
					pagingModeTmp = false;
				}
				break;
			case 1:
				if (childrenNextLink.length() > 0) {
					relUrl.set(childrenNextLink.get());
				} else {
					appendItemUrl("children", "", relUrl);
					pagingModeTmp = false;
				}
				break;
			case 2:
				if (searchNextLink.length() > 0) {
					relUrl.set(searchNextLink.get());
				} else {
					appendItemUrl("search", "", relUrl);
					// The search text is encoded into the "(q='...')" segment.
					relUrl.append("(q='");
					relUrl.appendEncoded(searchQuery);
					relUrl.append("')");
					pagingModeTmp = false;
				}
				break;
			case 3:
				if (childrenNextLink.length() > 0) {
					relUrl.set(childrenNextLink.get());
				} else if (userId.length() > 0) {
					relUrl.setFormat("/users/%s/drive/sharedWithMe", new Object[]{userId.get()});
					pagingModeTmp = false;
				} else {
					relUrl.set("/me/drive/sharedWithMe");
					pagingModeTmp = false;
				}
				break;
		}

		if (!pagingModeTmp && maxResults > 0) {
			addNumericQueryParam("$top", maxResults);
		}
		pagingMode = pagingModeTmp;
		absoluteUrl = pagingModeTmp;
		doRequest(relUrl.get(), 1, "");
		// Earlier results are kept only when appendResults is on, the mode matches the last
		// listing and this is a follow-up page. For example, a second children call that uses
		// childrenNextLink appends, while the first page of any listing clears.
		if (!appendResults || lastListMode != mode || !pagingModeTmp)
			clearItems();
		parseItemList();
		// Saves the next continuation link, or empties it when the response has none, so the next
		// call starts over. For delta, nextLink goes to token and deltaLink to folderId; the
		// setters keep at most one of them non-empty.
		switch (mode) {
			case 0:
				setToken(trySelect("/json/@odata.nextLink") ? selectedValue() : "");
				setFolderId(trySelect("/json/@odata.deltaLink") ? selectedValue() : "");
				break;
			case 1:
				setChildrenNextLink(trySelect("/json/@odata.nextLink") ? selectedValue() : "");
				break;
			case 2:
				setSearchNextLink(trySelect("/json/@odata.nextLink") ? selectedValue() : "");
				break;
			case 3:
				setChildrenNextLink(trySelect("/json/@odata.nextLink") ? selectedValue() : "");
				break;
		}
		lastListMode = mode;
	}

	/**
	 * Shared listings keep each entry's fields under remoteItem, so the item path moves there.
	 * Each parsed item is stored and then reported through onItemEvent.
	 */
	private void parseItemList() {
		TextBuilder strTmp = new TextBuilder();
		selectPath("/json/value");
		int itemCount = selectedCount();
		for (int i = 1; i <= itemCount; i++) {
			DriveItem driveItem = new DriveItem();
			// For example, item 3 of a shared listing is read from "/json/value/[3]/remoteItem".
			strTmp.setFormat(listSharedResources ? "/json/value/[%d]/remoteItem" : "/json/value/[%d]", new Object[]{Integer.valueOf(i)});
			parseItemFields(strTmp.get(), driveItem);
			addItem(driveItem);
			onItemEvent(
					driveItem.getId(), driveItem.getName(), driveItem.getPath(), driveItem.getDescription(),
					driveItem.getType(), driveItem.getCreatedTime(), driveItem.getModifiedTime(), driveItem.getSize(),
					driveItem.getETag(), driveItem.isDeleted()
			);
		}
	}

	/**
	 * Optional fields are set only when the response has them. deleted is true when the "/deleted"
	 * key is present. type is 0 when a "/file" object exists and 1 otherwise.
	 */
	private void parseItemFields(String itemPath, DriveItem driveItem) {
		TextBuilder tmpStr = new TextBuilder();

		if (selectIfExists(itemPath, "/folder/childCount")) driveItem.setChildCount(selectedInt());
		if (selectIfExists(itemPath, "/fileSystemInfo/createdDateTime")) driveItem.setClientCreatedTime(selectedValue());
		if (selectIfExists(itemPath, "/fileSystemInfo/lastModifiedDateTime")) driveItem.setClientModifiedTime(selectedValue());
		if (selectIfExists(itemPath, "/file/hashes/crc32Hash")) driveItem.setCrc32Hash(selectedValue());
		if (selectIfExists(itemPath, "/createdDateTime")) driveItem.setCreatedTime(selectedValue());
		driveItem.setDeleted(selectIfExists(itemPath, "/deleted"));
		if (selectIfExists(itemPath, "/description")) driveItem.setDescription(selectedValue());
		if (selectIfExists(itemPath, "/parentReference/driveId")) driveItem.setDriveId(selectedValue());
		if (selectIfExists(itemPath, "/eTag")) driveItem.setETag(selectedValue());
		if (selectIfExists(itemPath, "/id")) driveItem.setId(selectedValue());
		if (selectIfExists(itemPath, "/file/mimeType")) driveItem.setMimeType(selectedValue());
		if (selectIfExists(itemPath, "/lastModifiedDateTime")) driveItem.setModifiedTime(selectedValue());
		if (selectIfExists(itemPath, "/name")) driveItem.setName(selectedValue());
		if (selectIfExists(itemPath, "/parentReference/id")) driveItem.setParentId(selectedValue());
		// path stays empty when the response has no parent path.
		driveItem.setPath("");
		if (selectIfExists(itemPath, "/parentReference/path")) {
			tmpStr.set(selectedValue());
			// The text after the first ':' becomes the parent path. For example
			// "/drive/root:/Docs" gives "/Docs", and then "/Docs/a.txt" for an item named "a.txt".
			// With no ':', indexOf gives -1, so the whole text is kept.
			driveItem.setParentPath(tmpStr.substring(tmpStr.indexOf(':') + 1));
			if (tmpStr.length() > 0) {
				tmpStr.setFormat("%s/%s", driveItem.getParentPath(), driveItem.getName());
				driveItem.setPath(tmpStr.get());
			}
		}
		if (selectIfExists(itemPath, "/file/hashes/quickXorHash")) driveItem.setQuickXorHash(selectedValue());
		if (selectIfExists(itemPath, "/file/hashes/sha1Hash")) driveItem.setSha1Hash(selectedValue());
		if (selectIfExists(itemPath, "/size")) driveItem.setSize(selectedLong());
		driveItem.setType(selectIfExists(itemPath, "/file") ? 0 : 1);
		if (selectIfExists(itemPath, "/webUrl")) driveItem.setWebUrl(selectedValue());

		// use the highest hash type that has a value
		for (int i = 2; i >= 0; i--) {
			driveItem.setHashType(i);
			if(lengthOf(driveItem.getHash()) > 0) break;
		}
	}

	/**
	 * The first expected range, such as "26-" or "26-99", sets startOffset to 26. A range that
	 * starts with '-' or has no dash throws 600.
	 */
	private void parseUploadResponse() {
		TextBuilder tmpStr = new TextBuilder();
		jsonParser.select("/json/expirationDateTime");
		uploadExpDate.set(jsonParser.getText());
		jsonParser.select("/json/nextExpectedRanges/[1]");
		tmpStr.set(jsonParser.getText());
		int p = tmpStr.indexOf('-');
		if (p > 0) {
			tmpStr.keepRange(0, p);
			startOffset = tmpStr.toLong();
		} else {
			throw new ApiException(600,
					"Could not parse upload response."
			);
		}
	}

	/**
	 * Renaming takes precedence over overwrite. For example renameIfExists false and overwrite
	 * true gives "replace".
	 */
	private void updateConflictBehavior() {
		conflictBehavior.set(
				renameIfExists ? "rename" : (overwrite ? "replace" : "fail")
		);
	}

	/**
	 * A new file is addressed as the selected item plus its name, for example
	 * "/me/drive/root:/Docs/a.txt:/createUploadSession" before encoding, and uses the configured
	 * conflict behavior. An existing file is addressed by its own path, always uses "replace", and
	 * carries If-Match with its eTag, so the server can refuse the session if the item changed. A
	 * response without both expiry and upload URL throws 600.
	 */
	private void createUploadSession(DriveItem toItem, boolean canCreate) {
		TextBuilder relUrl = new TextBuilder();
		TextBuilder auxHeaders = new TextBuilder();
		TextBuilder tmpHeaders = new TextBuilder();
		tmpHeaders.set(getOtherHeaders());
		auxHeaders.set(getOtherHeaders());
		if (auxHeaders.length() > 0 && !auxHeaders.endsWith("\r\n"))
			auxHeaders.append("\r\n");
		if (!canCreate && lengthOf(toItem.getETag()) > 0)
			auxHeaders.appendFormat("If-Match: %s\r\n", new Object[]{toItem.getETag()});
		if (canCreate)
			appendItemUrl("createUploadSession", toItem.getName(), relUrl);
		else
			appendIdUrl("createUploadSession", "", toItem.getPath(), relUrl);
		updateConflictBehavior();
		beginRequestBody();
		jsonWriter.beginObject();
		jsonWriter.writeName("item");
		jsonWriter.beginObject();
		jsonWriter.writeValue("@microsoft.graph.conflictBehavior", canCreate ? conflictBehavior.get() : "replace", 2);
		if (canCreate) {
			jsonWriter.writeValue("name", toItem.getName(), 2);
			if (clientCreatedTime.length() > 0 || clientModifiedTime.length() > 0) {
				jsonWriter.writeName("fileSystemInfo");
				jsonWriter.beginObject();
				writeJsonValue("createdDateTime", clientCreatedTime.get(), 2);
				writeJsonValue("lastModifiedDateTime", clientModifiedTime.get(), 2);
				jsonWriter.endObject();
			}
		}
		jsonWriter.endObject();
		jsonWriter.endObject();
		try {
			setOtherHeaders(auxHeaders.get());
			doRequest(relUrl.get(), 2, jsonWriter.getJson());
		} finally {
			setOtherHeaders(tmpHeaders.get());
		}
		if (!readInto("/json/expirationDateTime", uploadExpDate) || !readInto("/json/uploadUrl", resumeUrl))
			throw new ApiException(600,
					"Failed to create upload session."
			);
	}

	/**
	 * Only the literal "root" is replaced, with the real id of the current drive's root fetched
	 * through a request that selects only id. Any other value is left untouched.
	 */
	private void resolveRootId(TextBuilder driveItemId) {
		if (!driveItemId.equalsText("root")) return;
		TextBuilder relUrl = new TextBuilder();

		appendDriveBase(relUrl);
		relUrl.append("/root");
		addQueryParam("$select", "id");
		doRequest(relUrl.get(), 1, "");
		selectPath("/json/id");
		driveItemId.set(selectedValue());
	}

	/**
	 * Resuming a chunked upload needs a saved resumeUrl. Folders are skipped, and so is empty
	 * input when not creating. When a temp file is used, its size replaces the buffer size. Empty
	 * input is sent as one zero-length request. Otherwise data goes through an upload session,
	 * either whole or in chunks. The finally block restores content type, headers and transfer
	 * mode and deletes the temp file.
	 */
	private void uploadFile(DriveItem driveItem, boolean canCreate) {
		if (chunkedUpload && startOffset > 0 && resumeUrl.length() == 0)
			throw new ApiException(609,
					"ResumeURL must be set before attempting to resume an upload."
			);
		prepareUpload();
		TextBuilder tempFile = new TextBuilder();
		boolean hasTempFile = false;
		long inputSize = getInputSize(uploadBuffer);
		if (driveItem.getType() != 0 || (inputSize == 0 && !canCreate))
			return;
		if ((inputSize > 0 || uploadStream != null) && useTempFile()) {
			makeTempFileName(tempFile);
			writeTempFile(tempFile.get(), true, uploadBuffer, uploadStream);
			hasTempFile = true;
			inputSize = getFileSize(tempFile.get());
		}
		TextBuilder tmpContentType = new TextBuilder();
		TextBuilder tmpHeaders = new TextBuilder();
		int intTmp = getTransferMode();
		try {
			tmpContentType.set(getContentType());
			tmpHeaders.set(getOtherHeaders());
			// uploading stays true through the upload, so the finally block in sendRequest does
			// not clear request state between the session and its data requests.
			clearRequest();
			uploading = true;
			if (inputSize == 0) {
				TextBuilder relUrl = new TextBuilder();
				appendItemUrl("content", driveItem.getName(), relUrl);
				updateConflictBehavior();
				// The empty-content request has no JSON body, so conflict behavior is sent as a
				// query parameter.
				addQueryParam("@microsoft.graph.conflictBehavior", conflictBehavior.get());
				setContentType("application/octet-stream");
				try {
					setUploadLength(0);
					doRequest(relUrl.get(), 5, "");
				} finally {
					clearUploadLength();
				}
			} else {
				// A chunked upload resuming past offset 0 reuses the existing session instead of
				// opening a new one.
				if (!chunkedUpload || startOffset <= 0)
					createUploadSession(driveItem, canCreate);
				setContentType("application/octet-stream");
				if (chunkedUpload) {
					setTransferMode(0);
					uploadChunks(inputSize, uploadBuffer, tempFile.get());
				} else resumeUpload(inputSize, tempFile.get());
			}
		} finally {
			if (hasTempFile) deleteFile(tempFile.get());
			setContentType(tmpContentType.get());
			setOtherHeaders(tmpHeaders.get());
			setTransferMode(intTmp);
			uploading = false;
			resetUploadFlags();
		}
	}

	/**
	 * Throws 604 when neither RemoteId nor RemotePath is set.
	 */
	private void checkResourceSelected() {
		if (remoteId.length() == 0 && remotePath.length() == 0)
			throw new ApiException(604, "A resource must be selected using RemoteId " +
												"or RemotePath before attempting this operation.");
	}

	/**
	 * Sends name, description and parent from the listed item, with If-Match set to its eTag when
	 * one exists. A parent id, with "root" resolved, takes precedence over a parent path; for
	 * example "/Docs" is sent as "/drive/root:/Docs". After success, the client timestamps are
	 * copied into the item.
	 */
	private void sendItemUpdate(DriveItem driveItem) {
		TextBuilder relUrl = new TextBuilder();
		TextBuilder auxHeaders = new TextBuilder();
		TextBuilder tmpHeaders = new TextBuilder();
		TextBuilder idTmp = new TextBuilder();
		tmpHeaders.set(getOtherHeaders());
		auxHeaders.set(getOtherHeaders());
		if (auxHeaders.length() > 0 && !auxHeaders.endsWith("\r\n"))
			auxHeaders.append("\r\n");
		if (lengthOf(driveItem.getETag()) > 0)
			auxHeaders.appendFormat("If-Match: %s\r\n", new Object[]{driveItem.getETag()});
		appendIdUrl("", driveItem.getId(), driveItem.getPath(), relUrl);
		updateConflictBehavior();
		beginRequestBody();
		jsonWriter.beginObject();
		jsonWriter.writeValue("@microsoft.graph.conflictBehavior", conflictBehavior.get(), 2);
		jsonWriter.writeValue("name", driveItem.getName(), 2);
		writeJsonValue("description", driveItem.getDescription(), 2);
		idTmp.set(driveItem.getParentId());
		resolveRootId(idTmp);
		if (idTmp.length() > 0) {
			jsonWriter.writeName("parentReference");
			jsonWriter.beginObject();
			jsonWriter.writeValue("id", idTmp.get(), 2);
			jsonWriter.endObject();
		} else if (lengthOf(driveItem.getParentPath()) > 0) {
			idTmp.set("/drive/root:");
			idTmp.append(driveItem.getParentPath());
			jsonWriter.writeName("parentReference");
			jsonWriter.beginObject();
			jsonWriter.writeValue("path", idTmp.get(), 2);
			jsonWriter.endObject();
		}
		if (clientCreatedTime.length() > 0 || clientModifiedTime.length() > 0) {
			jsonWriter.writeName("fileSystemInfo");
			jsonWriter.beginObject();
			writeJsonValue("createdDateTime", clientCreatedTime.get(), 2);
			writeJsonValue("lastModifiedDateTime", clientModifiedTime.get(), 2);
			jsonWriter.endObject();
		}
		jsonWriter.endObject();
		try {
			setOtherHeaders(auxHeaders.get());
			doRequest(relUrl.get(), 7, jsonWriter.getJson());
		} finally {
			setOtherHeaders(tmpHeaders.get());
		}
		if (clientCreatedTime.length() > 0) driveItem.setClientCreatedTime(clientCreatedTime.get());
		if (clientModifiedTime.length() > 0) driveItem.setClientModifiedTime(clientModifiedTime.get());
	}

	/**
	 * Sends the whole input in one request with a Content-Range covering all of it; for example
	 * totalSize 100 gives "bytes 0-99/100". A buffer that loaded but is empty sends nothing.
	 */
	private void resumeUpload(long totalSize, String path) {
		writeContentRange(0, totalSize - 1, totalSize);
		boolean loaded = loadUploadBuffer(path);
		if (loaded && uploadBuffer.length() == 0) return;

		try {
			setUploadLength(totalSize);
			inUploadChunk = true;
			absoluteUrl = true;
			suppressAuth = true;
			if (loaded)
				sendRequest(resumeUrl.get(), 5, uploadBuffer.getBytes(), uploadBuffer.length(), true);
			else
				doRequest(resumeUrl.get(), 5, "");
		} finally {
			clearUploadLength();
		}
	}

	/**
	 * Sends one chunk to the session URL without authorization. For example startOffset 0, a
	 * 10-byte chunk and total 100 gives "bytes 0-9/100". A 202 reply with "10-" then moves
	 * startOffset to 10.
	 */
	@Override
	protected void sendChunk(ByteBuffer byteBuffer, long totalSize) {
		inUploadChunk = true;
		absoluteUrl = true;
		suppressAuth = true;
		writeContentRange(startOffset, startOffset + byteBuffer.length() - 1, totalSize);
		sendRequest(resumeUrl.get(), 5, byteBuffer.getBytes(),
				byteBuffer.length(), true
		);
		// The start offset moves to totalSize, which ends the upload. If the status is 202,
		// parseUploadResponse then overrides it with the first range the server still expects.
		startOffset = totalSize;
		TextBuilder sc = new TextBuilder();
		sc.set(getStatusLine());
		// 202 means the server expects more data
		if (sc.contains("202"))
			parseUploadResponse();
	}

	/**
	 * Replaces the whole extra-header string with only this header. uploadFile restores the
	 * caller's headers in its finally block.
	 */
	private void writeContentRange(long rangeStart, long rangeEnd, long totalSize) {
		TextBuilder contentRangeHeader = new TextBuilder();
		contentRangeHeader.append("Content-Range: bytes ");
		contentRangeHeader.appendLong(rangeStart);
		contentRangeHeader.appendChar('-');
		contentRangeHeader.appendLong(rangeEnd);
		contentRangeHeader.appendChar('/');
		contentRangeHeader.appendLong(totalSize);
		contentRangeHeader.append("\r\n");
		setOtherHeaders(contentRangeHeader.get());
	}

	private void appendQuery(String toUrl, TextBuilder relUrl) {
		if (!absoluteUrl) {
			relUrl.set(baseUrl.get());
			relUrl.append("/v1.0");
		}
		relUrl.append(toUrl);
		relUrl.trim();
		if (pagingMode) return;
		for (int i = 0; i < customHeaders.size(); i++) {
			NameValuePair nameValuePair = (NameValuePair)customHeaders.get(i);
			addQueryParam(nameValuePair.getName(), nameValuePair.getValue());
		}

		// move parameters already in the URL into the query parameter list
		int paramPos = relUrl.indexOf('?');
		if (paramPos > -1) {
			StringList strList = new StringList();
			splitList(relUrl.substring(paramPos + 1), "&", strList);
			relUrl.keepRange(0, paramPos);
			TextBuilder paramName = new TextBuilder();
			TextBuilder paramValue = new TextBuilder();
			for (int i = 0; i < strList.size(); i++) {
				paramName.set(strList.get(i));
				int k = paramName.indexOf('=');
				// "a" and "a=" become name a with an empty value, and "a=1" splits into a and 1. A
				// pair that starts with '=' followed by a value is skipped.
				if (k < 0 || k >= paramName.length() - 1) {
					paramValue.clear();
					if (k > 0) paramName.keepRange(0, k);
				} else {
					if (k > 0) {
						paramValue.set(paramName.substring(k + 1));
						paramName.keepRange(0, k);
					} else continue;
				}
				// In upload chunks the name and value are decoded first, so appendEncoded does not
				// encode them a second time.
				if (inUploadChunk) {
					paramName.decode();
					paramValue.decode();
					if (StringUtil.needsEncoding(paramValue.get()))
						paramValue.equalsText(paramValue.get());
				}
				addQueryParam(paramName.get(), paramValue.get());
			}
		}

		for (int i = 0; i < queryParams.size(); i++) {
			NameValuePair nameValuePair = (NameValuePair)queryParams.get(i);
			relUrl.appendChar(i > 0 ? '&' : '?');
			relUrl.appendEncoded(nameValuePair.getName());
			relUrl.appendChar('=');
			relUrl.appendEncoded(nameValuePair.getValue());
		}
	}

	/**
	 * postOffset is used as the length of data to send, and a negative value means the whole
	 * array. The finally block clears the request unless an upload is in progress, and always
	 * resets the one-shot flags, so each flag covers only this request.
	 */
	@Override
	protected void sendRequest(String relUrl, int mode, byte[] postData,
							   int postOffset, boolean asChunk)
	{
		if (postOffset < 0) postOffset = postData.length;
		// The handler's token is used only when no explicit access token was set; it is refreshed
		// first when expired.
		if (authHandler.isEnabled() && !suppressAuth && accessToken.length() == 0) {
			if (authHandler.isExpired())
				authHandler.refresh(false);
			super.setAccessToken(authHandler.getAuthorization());
		}
		TextBuilder url = new TextBuilder();
		TextBuilder tmpAuth = new TextBuilder();
		try {
			// upload session URLs must be called without the authorization token
			if (suppressAuth) {
				tmpAuth.set(super.getAccessToken());
				super.setAccessToken("");
			}

			appendQuery(relUrl, url);
			setUrl(url.get());
			setPostData(postData, 0, postOffset);
			execute(mode, asChunk);
		} finally {
			if (tmpAuth.length() > 0)
				super.setAccessToken(tmpAuth.get());
			if (!uploading) clearRequest();
			finishRequest();
			resetUploadFlags();
		}
	}

	@Override
	protected void resetUploadFlags() {
		pagingMode = false;
		absoluteUrl = false;
		suppressAuth = false;
		inUploadChunk = false;
		super.resetUploadFlags();
	}

	/**
	 * Always throws. It builds a message such as "Server Error [itemNotFound]: text" from the
	 * error JSON and uses a fixed message if parsing fails. It throws 603 when the text contains
	 * accessDenied, unauthenticated or Unauthorized, and 600 otherwise.
	 */
	@Override
	protected void throwApiError(TextBuilder errorText) {
		TextBuilder tmpStr = new TextBuilder();
		resetJsonParser();
		try {
			jsonParser.load(errorText.get());
			jsonParser.parse();
			tmpStr.set("Server Error");
			if (trySelect("/json/error/code"))
				tmpStr.appendFormat(" [%s]: ", new Object[]{selectedValue()});
			else tmpStr.append(": ");

			jsonParser.select("/json/error/message");
			tmpStr.append(jsonParser.getText());
		}
		catch (Exception e) { tmpStr.set("Unable to parse the response error from the received data."); }

		if (tmpStr.contains("accessDenied") ||
				tmpStr.contains("unauthenticated") ||
				tmpStr.contains("Unauthorized"))
		{
			throw new ApiException(603, tmpStr.get());
		}
		throw  new ApiException(600, tmpStr.get());
	}

	/**
	 * Range status is forwarded only when the owner is a listener; otherwise it is dropped.
	 */
	@Override
	public void onRangeStatus(int listStart, int listEnd, boolean[] holeList) {
		if (listener != null)
			listener.onRangeStatus(listStart, listEnd, holeList);
	}

	/**
	 * Called once for each item parsed in parseItemList, and forwarded only when a listener
	 * exists.
	 */
	@Override
	public void onItemEvent(String id, String name, String path, String description,
							int type, String createdTime, String modifiedTime,
							long size, String eTag, boolean deleted)
	{
		if (listener != null)
			listener.onItemEvent(id, name, path, description, type, createdTime,
					modifiedTime, size, eTag, deleted
			);
	}
}
