/*
 * Drives ValueEntry, a drive client, against DriveServerStub, an in-process server that stores
 * items by owner and path and records upload ranges. A fresh stub starts before each test and is
 * closed after it. client points Endpoint at the stub and sets the token the stub was created
 * with. upload sets uploadStream and the remote folder before createFile, which returns the new
 * item's id. The tests cover metadata, paged listing, folder conflicts, whole and chunked uploads,
 * ranged downloads, copies, renames with ETag checks, deletes, site and group paging, settings,
 * token refresh and the listing handler.
 */
package LanlaDor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

class OneDriveClientTest {

	private DriveServerStub stub;

	@BeforeEach
	void start() throws Exception { stub = new DriveServerStub("t"); }

	@AfterEach
	void stop() { stub.close(); }

	private ValueEntry client(Object listener) {
		ValueEntry c = new ValueEntry(listener, null, null);
		c.config("Endpoint=" + stub.url());
		c.setAccessToken("t");
		return c;
	}

	private static String upload(ValueEntry c, String folder, String name, byte[] data) {
		c.uploadStream = new ByteArrayInputStream(data);
		c.setRemotePath(folder);
		return c.createFile(name);
	}

	private static byte[] random(int n) {
		byte[] data = new byte[n];
		// Seeding Random with n gives each size the same bytes on every run.
		new Random(n).nextBytes(data);
		return data;
	}

	@Test
	void fetchItemReadsMetadata() throws Exception {
		ValueEntry c = client(null);
		c.createFolderIn("", "Docs");
		byte[] data = random(100);
		String id = upload(c, "/Docs", "a b.txt", data);
		DriveItem item = new DriveItem();
		c.fetchItem("", "/Docs/a b.txt", "", item);
		assertEquals(stub.find("me", "/Docs/a b.txt").id, id);
		assertEquals(id, item.getId());
		assertEquals("/Docs/a b.txt", item.getPath());
		assertEquals(100, item.getSize());
		assertEquals(0, item.getType());
		// The hash is the SHA-1 of the uploaded bytes, in the hex form StringUtil.toHex writes.
		assertEquals(StringUtil.toHex(MessageDigest.getInstance("SHA-1").digest(data)), item.getHash());
		assertTrue(c.itemExists("/Docs"));
		assertFalse(c.itemExists("/Docs/none"));
	}

	@Test
	void listFollowsNextLinks() {
		List<String> names = new ArrayList<>();
		ValueEntry c = client(new TransferListener() {
			public void onRangeStatus(int start, int end, boolean[] holes) {}
			public void onItemEvent(String id, String name, String path, String description, int type, String created,
									String modified, long size, String eTag, boolean deleted) { names.add(name); }
		});
		c.createFolderIn("", "Docs");
		for (int i = 1; i <= 5; i++) upload(c, "/Docs", "f" + i, random(i));
		// With MaxResults=2 one listItems call returns only the first two items and leaves a next
		// link. After the link is cleared and AppendResults is set, listAll follows links and
		// keeps all five items in order.
		c.config("MaxResults=2");
		c.setRemotePath("/Docs");
		c.listItems();
		assertEquals(List.of("f1", "f2"), names);
		assertEquals(2, c.getDriveItems().size());
		assertFalse(c.getChildrenNextLink().isEmpty());
		names.clear();
		c.setChildrenNextLink("");
		c.config("AppendResults=true");
		c.listAll("/Docs");
		assertEquals(List.of("f1", "f2", "f3", "f4", "f5"), names);
		assertEquals(5, c.getDriveItems().size());
		assertEquals(stub.find("me", "/Docs/f4").id, ((DriveItem) c.getDriveItems().get(3)).getId());
		c.createFolderIn("", "Other");
		c.createFolderIn("", "Third");
		c.setRemotePath("/Docs");
		c.listItems();
		// With ListSharedResources and a UserId, the first call puts Docs first. Across both calls
		// the listener sees exactly Docs, Other and Third, and no next link is left.
		c.config("ListSharedResources=True");
		c.config("UserId=u");
		names.clear();
		c.listItems();
		assertEquals(stub.find("me", "/Docs").id, ((DriveItem) c.getDriveItems().get(0)).getId());
		c.listItems();
		assertEquals(List.of("Docs", "Other", "Third"), names);
		assertEquals("", c.getChildrenNextLink());
	}

	@Test
	void createFolderFailsOrRenamesOnConflict() {
		ValueEntry c = client(null);
		c.createFolderIn("/", "Docs");
		// A folder has null data in the stub.
		assertNull(stub.find("me", "/Docs").data);
		ApiException e = assertThrows(ApiException.class, () -> c.createFolderIn("/", "Docs"));
		// A duplicate name surfaces as code 600 with the server's error code in brackets.
		// RenameIfExists makes the server create "Docs 1" instead.
		assertEquals(600, e.getCode());
		assertTrue(e.getMessage().contains("[nameAlreadyExists]"));
		c.config("RenameIfExists=True");
		c.createFolderIn("/", "Docs");
		assertNotNull(stub.find("me", "/Docs 1"));
	}

	@Test
	void createFileUploadsWholeOrInChunks() {
		ValueEntry c = client(null);
		c.createFolderIn("", "Docs");
		byte[] data = random(1000);
		String id = upload(c, "/Docs", "a.bin", data);
		assertEquals(id, stub.find("me", "/Docs/a.bin").id);
		assertArrayEquals(data, stub.find("me", "/Docs/a.bin").data);
		byte[] big = random(700 * 1024);
		c.config("ChunkedUpload=true");
		upload(c, "/Docs", "big.bin", big);
		assertArrayEquals(big, stub.find("me", "/Docs/big.bin").data);
		// 700 KiB is 716800 bytes, which is sent in ranges of 327680 bytes plus a final 61440
		// bytes. The 1000-byte file before it went as one range.
		assertEquals(List.of("bytes 0-999/1000", "bytes 0-327679/716800", "bytes 327680-655359/716800",
				"bytes 655360-716799/716800"), stub.uploadRanges);
		c.uploadStream = null;
		// With no upload stream, creating over an existing name keeps the id and leaves the item
		// empty.
		c.createFileIn("/Docs", "a.bin");
		assertEquals(id, stub.find("me", "/Docs/a.bin").id);
		assertEquals(0, stub.find("me", "/Docs/a.bin").data.length);
	}

	@Test
	void downloadWholeAndByRange() {
		ValueEntry c = client(null);
		upload(c, "", "a.txt", "0123456789".getBytes());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		c.downloadStream = out;
		c.config("OtherHeaders=X-Trace: 1");
		c.downloadItem("/a.txt");
		assertEquals(new String(stub.find("me", "/a.txt").data), out.toString());
		assertEquals("X-Trace: 1", c.getOtherHeaders());
		out.reset();
		// The range is inclusive, so bytes 2 to 5 of "0123456789" give "2345".
		c.config("Range=bytes=2-5");
		c.downloadFile();
		assertEquals("2345", out.toString());
		c.createFolderIn("", "Docs");
		// Downloading a folder fails with 607.
		assertEquals(607, assertThrows(ApiException.class, () -> c.downloadItem("/Docs")).getCode());
	}

	@Test
	void copyItemReportsStatusUrl() throws Exception {
		ValueEntry c = client(null);
		c.createFolderIn("", "Docs");
		c.createFolderIn("", "Other");
		byte[] data = random(10);
		upload(c, "/Docs", "a.bin", data);
		c.copyItemTo("/Docs/a.bin", "/Other/c.bin");
		DriveServerStub.Item copy = stub.find("me", "/Other/c.bin");
		assertArrayEquals(data, copy.data);
		// CopyStatusUrl is fetched with the shared HTTP client, and its body must report
		// completion and the copy's id.
		String status = RestClientBase.HTTP.send(HttpRequest.newBuilder(URI.create(c.config("CopyStatusUrl"))).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		assertTrue(status.contains("\"completed\"") && status.contains(copy.id), status);
		c.copyItem("root", "top.bin");
		assertArrayEquals(data, stub.find("me", "/top.bin").data);
	}

	@Test
	void updateRenamesWithETag() {
		ValueEntry c = client(null);
		c.createFolderIn("", "Docs");
		String id = upload(c, "/Docs", "a.bin", random(5));
		c.renameItem("/Docs/a.bin", "b.bin");
		assertNull(stub.find("me", "/Docs/a.bin"));
		assertEquals(id, stub.find("me", "/Docs/b.bin").id);
		c.listAll("/Docs");
		c.setOverwrite(true);
		// The overwrite changes the item after listAll recorded it, so updateSelectedItem with the
		// listed ETag gets preconditionFailed.
		upload(c, "/Docs", "b.bin", random(6));
		c.setRemotePath("/Docs/b.bin");
		ApiException e = assertThrows(ApiException.class, c::updateSelectedItem);
		assertTrue(e.getMessage().contains("[preconditionFailed]"), e.getMessage());
		DriveItem root = new DriveItem(), item = new DriveItem();
		c.fetchItem("", "", "", root);
		c.fetchItem("", "/Docs/b.bin", "", item);
		item.setName("c.bin");
		c.getDriveItems().clear();
		c.getDriveItems().add(root);
		c.getDriveItems().add(item);
		// With an empty remote path, the update is expected to use the listed item whose id equals
		// the remote id and apply its new name.
		c.setRemotePath("");
		c.setRemoteId(id);
		c.updateSelectedItem();
		assertEquals(id, stub.find("me", "/Docs/c.bin").id);
	}

	@Test
	void deleteRemovesItem() {
		ValueEntry c = client(null);
		upload(c, "", "a.bin", random(5));
		c.deleteItem("/a.bin");
		assertNull(stub.find("me", "/a.bin"));
		assertFalse(c.itemExists("/a.bin"));
	}

	@Test
	void sitesAndGroupsFollowNextLinks() {
		// A page size of 2 forces both lookups to follow next links. The directoryRole entry is
		// left out of UsersGroups, and with SiteId=s1 only s4, whose parent is s1, is listed.
		stub.pageSize = 2;
		stub.memberOf.put("g1", "#microsoft.graph.group");
		stub.memberOf.put("r1", "#microsoft.graph.directoryRole");
		stub.memberOf.put("g2", "#microsoft.graph.group");
		stub.memberOf.put("g3", "#microsoft.graph.group");
		stub.sites.put("s1", "");
		stub.sites.put("s2", "");
		stub.sites.put("s3", "");
		stub.sites.put("s4", "s1");
		ValueEntry c = client(null);
		assertEquals("g1;g2;g3", c.config("UsersGroups"));
		assertEquals("s1;s2;s3;s4", c.config("SubSites"));
		c.config("SiteId=s1");
		assertEquals("s4", c.config("SubSites"));
	}

	@Test
	void settingsAuthAndErrors() {
		ValueEntry c = new ValueEntry(null, null, null);
		// A leading space and a trailing slash are stripped from URL before it becomes Endpoint.
		c.config("URL= " + stub.url() + "/");
		assertEquals(stub.url(), c.config("Endpoint"));
		// Each of these values is rejected with code 202.
		for (String bad : List.of("MaxResults=0", "MaxResults=1001", "ListDrivesScope=3", "CreateLinkScope=public"))
			assertEquals(202, assertThrows(ApiException.class, () -> c.config(bad)).getCode(), bad);
		c.config("LogLevel=2");
		assertEquals("2", c.config("LogLevel"));
		// Listing fails with 603 both with no token and with a refresh token the stub rejects. A
		// valid one succeeds, and config then reports the new refresh token the stub issued.
		assertEquals(603, assertThrows(ApiException.class, c::listItems).getCode());
		c.config("OAuthTokenURL=" + stub.url() + "/token");
		c.config("OAuthRefreshToken=wrong");
		assertEquals(603, assertThrows(ApiException.class, c::listItems).getCode());
		c.config("OAuthRefreshToken=refresh-0");
		c.listItems();
		assertEquals(stub.refreshToken, c.config("OAuthRefreshToken"));
		ApiException e = assertThrows(ApiException.class, () -> c.fetchItem("", "/none", "", new DriveItem()));
		assertEquals(600, e.getCode());
		// Server errors read "Server Error [code]: ..." with code 600.
		assertTrue(e.getMessage().startsWith("Server Error [itemNotFound]: "), e.getMessage());
	}

	@Test
	void listingHandlerFiltersAndRenames() {
		List<String> rows = new ArrayList<>();
		DirectoryListingHandler handler = new DirectoryListingHandler(
				(name, folder, size, modified, extra) -> rows.add(name + "|" + folder + "|" + size + "|" + modified));
		// The mask lets a.txt through and drops b.csv, entries are reported by their last path
		// segment, and the folder is still reported. Once the session is cancelled, later entries
		// are ignored.
		RemoteSession session = new RemoteSession("docs/*.txt");
		handler.setSession(session);
		// 86400000 ms is exactly one day after the epoch, which the handler writes as an ISO UTC
		// instant. The folder gets an empty modified time.
		handler.onEntry("", "docs/a.txt", "", 5, "", 86400000L, 0, "file", "");
		handler.onEntry("", "docs/b.csv", "", 7, "", 86400000L, 0, "file", "");
		handler.onFolder("", "sub", "", 0);
		session.cancelled = true;
		handler.onEntry("", "docs/c.txt", "", 1, "", 0, 0, "file", "");
		assertEquals(List.of("a.txt|false|5|1970-01-02T00:00:00Z", "sub|true|0|"), rows);
	}
}
