package LanlaDor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for the cloud drive's REST service, for tests: a loopback HTTP server (com.sun.net.httpserver) that keeps
 * drives, sites and group memberships in memory and computes each reply from that state. It serves the drive item
 * API under /v1.0 (items by path or id, children pages, content, upload sessions, copies, updates, deletes), the
 * upload (/up/), download (/dl/) and copy-monitor (/monitor/) URLs it hands out, and an OAuth token endpoint
 * (/token, refresh-token grant). Errors come as {"error":{"code","message"}}.
 */
public class DriveServerStub implements AutoCloseable {

	/** A file (data set) or folder; a drive's root has no parent. */
	static class Item {
		String id, drive, name, description = "", eTag, created, fsCreated, fsModified;
		Item parent;
		byte[] data;
	}

	private static final Pattern DRIVE = Pattern.compile("^/(me/drive|(?:users|groups|sites)/[^/]+/drive|drives/[^/]+)(/.*)?$");
	private static final Pattern ADDRESS = Pattern.compile("^/(?:root|items/([^/]+))(?:/([A-Za-z]+))?$");

	private final HttpServer server;
	private final Map<String, Item> items = new LinkedHashMap<>();
	private final Map<String, Item> roots = new HashMap<>();
	private final Map<String, Object[]> sessions = new HashMap<>();
	private final Map<String, String> copies = new HashMap<>();
	private int counter;
	/** Accepted bearer tokens; the token endpoint adds the ones it issues. */
	final Set<String> tokens = new HashSet<>();
	String refreshToken = "refresh-0";
	/** The Content-Range of every upload piece received. */
	final List<String> uploadRanges = new ArrayList<>();
	/** Site id to parent site id ("" for a top site). */
	final Map<String, String> sites = new LinkedHashMap<>();
	/** The signed-in user's directory objects: id to @odata.type. */
	final Map<String, String> memberOf = new LinkedHashMap<>();
	/** Page length of lists asked for without $top. */
	int pageSize = 100;

	DriveServerStub(String token) throws IOException {
		tokens.add(token);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

	@Override
	public void close() { server.stop(0); }

	/** The item at path ("/a/b", "" for the root) of drive ("me", "groups/g" ...), or null. */
	synchronized Item find(String drive, String path) {
		Item item = root(drive);
		for (String name : path.split("/")) if (!name.isEmpty() && item != null) item = child(item, name);
		return item;
	}

	private static final class Fault extends RuntimeException {
		final int status;
		final String code;
		Fault(int status, String code, String message) { super(message); this.status = status; this.code = code; }
	}

	private synchronized void handle(HttpExchange x) throws IOException {
		int status = 200;
		Object reply;
		try {
			Object[] r = route(x, x.getRequestURI().getRawPath(), query(x.getRequestURI().getRawQuery()));
			status = (Integer) r[0];
			reply = r[1];
		} catch (Fault f) {
			status = f.status;
			reply = Map.of("error", Map.of("code", f.code, "message", f.getMessage()));
		}
		byte[] body = reply instanceof byte[] ? (byte[]) reply : reply == null ? null : toJson(reply).getBytes(StandardCharsets.UTF_8);
		if (body != null && !(reply instanceof byte[])) x.getResponseHeaders().set("Content-Type", "application/json");
		x.sendResponseHeaders(status, body == null ? -1 : body.length == 0 ? -1 : body.length);
		if (body != null) x.getResponseBody().write(body);
		x.close();
	}

	private Object[] route(HttpExchange x, String path, Map<String, String> q) throws IOException {
		String method = x.getRequestMethod();
		if (path.equals("/token")) return token(query(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		// The monitor here always reports completed at once, because the copy at the copy POST is
		// done before its 202 returns. Real Microsoft Graph copies run asynchronously and the
		// monitor can report them as still in progress.
		if (path.startsWith("/monitor/")) return ok(Map.of("status", "completed", "resourceId", copies.get(path.substring(9))));
		if (path.startsWith("/dl/")) return download(x, existing(items.get(path.substring(4))));
		if (path.startsWith("/up/")) return upload(x, path.substring(4));
		String auth = x.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7)))
			throw new Fault(401, "unauthenticated", "Unauthorized: a valid bearer token is required.");
		if (!path.startsWith("/v1.0/")) throw new Fault(404, "notFound", "Unknown resource.");
		path = path.substring(5);
		if (path.equals("/sites")) return ok(page(x, q, sites.keySet().stream().map(s -> Map.of("id", s)).collect(Collectors.toList())));
		if (path.matches("/sites/[^/]+/sites")) {
			String parent = decode(path.split("/")[2]);
			return ok(page(x, q, sites.entrySet().stream().filter(e -> e.getValue().equals(parent)).map(e -> Map.of("id", e.getKey())).collect(Collectors.toList())));
		}
		if (path.equals("/me/memberOf"))
			return ok(page(x, q, memberOf.entrySet().stream().map(e -> Map.of("@odata.type", e.getValue(), "id", e.getKey())).collect(Collectors.toList())));
		Matcher drive = DRIVE.matcher(path);
		if (!drive.matches()) throw new Fault(404, "notFound", "Unknown resource.");
		String driveName = decode(drive.group(1)).replaceFirst("/drive$", "");
		String rest = drive.group(2) == null ? "" : drive.group(2);
		// sharedWithMe here lists every top-level item of every other drive. Microsoft Graph lists
		// only items actually shared with the user.
		if (rest.equals("/sharedWithMe"))
			return ok(page(x, q, items.values().stream().filter(i -> i.parent != null && i.parent.parent == null && !i.drive.equals(driveName))
					.map(i -> Map.of("remoteItem", json(i))).collect(Collectors.toList())));
		// Address: root or items/{id}, then an optional ":/path" and ":/action" (split before decoding).
		String[] parts = rest.split(":", -1);
		Matcher address = ADDRESS.matcher(parts[0]);
		if (!address.matches() || parts.length > 3 || parts.length > 1 && address.group(2) != null || parts.length == 3 && (parts[1].isEmpty() || !parts[2].startsWith("/")))
			throw new Fault(400, "invalidRequest", "Invalid request address " + rest + ".");
		Item item = address.group(1) == null ? root(driveName) : existing(items.get(decode(address.group(1))));
		String action = parts.length == 3 ? parts[2].substring(1) : address.group(2);
		Item parent = item.parent;
		String name = item.name;
		if (parts.length > 1) {
			String[] names = Arrays.stream(parts[1].split("/")).filter(s -> !s.isEmpty()).map(DriveServerStub::decode).toArray(String[]::new);
			for (int i = 0; i < names.length; i++) {
				parent = item;
				name = names[i];
				item = child(parent, name);
				if (item == null && i < names.length - 1) throw notFound();
			}
		}
		Map<?, ?> body = (Map<?, ?>) RestClientBase.JsonDocument.read(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String ifMatch = x.getRequestHeaders().getFirst("If-Match");
		if (ifMatch != null && item != null && !ifMatch.equals(item.eTag))
			throw new Fault(412, "preconditionFailed", "The resource has changed since the given eTag.");
		switch ((action == null ? "" : action) + " " + method) {
			case " GET": return ok(json(existing(item)));
			case " DELETE": remove(existing(item)); return new Object[]{204, null};
			case " PATCH": return ok(json(update(existing(item), body)));
			case "children GET": return ok(page(x, q, children(existing(item)).stream().map(this::json).collect(Collectors.toList())));
			case "children POST": {
				Item folder = existing(item);
				String behavior = at(body, "@microsoft.graph.conflictBehavior");
				return new Object[]{201, json(times(add(folder, claim(folder, at(body, "name"), behavior, null), null), body))};
			}
			case "content GET":
				x.getResponseHeaders().set("Location", url() + "/dl/" + existing(item).id);
				return new Object[]{302, null};
			// With no conflictBehavior, a PUT onto an existing name gets 409 here, while Microsoft
			// Graph's default for PUT is to replace.
			case "content PUT": return write(parent, name, q.get("@microsoft.graph.conflictBehavior"), x.getRequestBody().readAllBytes(), null);
			case "createUploadSession POST": {
				String behavior = at(body, "item", "@microsoft.graph.conflictBehavior");
				if (item != null && "fail".equals(behavior)) claim(parent, name, behavior, null);
				String id = "upload" + ++counter;
				sessions.put(id, new Object[]{parent, name, behavior, new ByteArrayOutputStream(), body});
				return ok(Map.of("uploadUrl", url() + "/up/" + id + "?tempauth=" + id, "expirationDateTime", Instant.now().plusSeconds(3600).toString()));
			}
			case "copy POST": {
				// A copy here needs parentReference.id and otherwise gets 404. In Microsoft Graph
				// parentReference is optional.
				Item target = existing(items.get(at(body, "parentReference", "id")));
				String op = "op" + ++counter;
				copies.put(op, copy(existing(item), target, claim(target, at(body, "name") == null ? item.name : at(body, "name"), at(body, "@microsoft.graph.conflictBehavior"), null)).id);
				x.getResponseHeaders().set("Location", url() + "/monitor/" + op);
				return new Object[]{202, null};
			}
			default: throw new Fault(400, "invalidRequest", "Unsupported request " + method + " " + rest + ".");
		}
	}

	/**
	 * Only the refresh_token grant is accepted. Issued access tokens stay in tokens forever, so
	 * they never expire here despite the expires_in value.
	 */
	private Object[] token(Map<String, String> form) {
		if (!"refresh_token".equals(form.get("grant_type")) || !refreshToken.equals(form.get("refresh_token")))
			return new Object[]{400, Map.of("error", "invalid_grant", "error_description", "The refresh token is not valid.")};
		String access = "access-" + ++counter;
		tokens.add(access);
		refreshToken = "refresh-" + counter;
		return ok(Map.of("access_token", access, "token_type", "Bearer", "expires_in", 3600, "refresh_token", refreshToken));
	}

	private Object[] download(HttpExchange x, Item item) {
		String range = x.getRequestHeaders().getFirst("Range");
		if (range == null) return ok(item.data);
		String[] bounds = range.replace("bytes=", "").split("-", -1);
		int from = Integer.parseInt(bounds[0]), to = bounds[1].isEmpty() ? item.data.length - 1 : Math.min(Integer.parseInt(bounds[1]), item.data.length - 1);
		x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + item.data.length);
		return new Object[]{206, Arrays.copyOfRange(item.data, from, to + 1)};
	}

	/** One piece of an upload session: "Content-Range: bytes a-b/total" where a is the next byte expected. */
	private Object[] upload(HttpExchange x, String id) throws IOException {
		if (x.getRequestHeaders().containsKey("Authorization"))
			throw new Fault(401, "unauthenticated", "Upload URLs take no Authorization header.");
		Object[] session = sessions.get(id.replaceFirst("\\?.*", ""));
		if (session == null) throw new Fault(404, "itemNotFound", "Upload session not found.");
		String range = x.getRequestHeaders().getFirst("Content-Range");
		uploadRanges.add(range);
		ByteArrayOutputStream data = (ByteArrayOutputStream) session[3];
		Matcher m = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(range == null ? "" : range);
		byte[] piece = x.getRequestBody().readAllBytes();
		if (!m.matches() || Long.parseLong(m.group(1)) != data.size() || Long.parseLong(m.group(2)) - Long.parseLong(m.group(1)) + 1 != piece.length)
			throw new Fault(416, "invalidRange", "Expected bytes from " + data.size() + ".");
		data.write(piece);
		if (data.size() < Long.parseLong(m.group(3)))
			return new Object[]{202, Map.of("expirationDateTime", Instant.now().plusSeconds(3600).toString(), "nextExpectedRanges", List.of(data.size() + "-"))};
		sessions.remove(id);
		return write((Item) session[0], (String) session[1], (String) session[2], data.toByteArray(), (Map<?, ?>) session[4]);
	}

	/** Stores data as name in parent: replaces an existing file's content (200), else adds a file (201). */
	private Object[] write(Item parent, String name, String behavior, byte[] data, Map<?, ?> body) {
		Item old = child(parent, name);
		if (old != null && old.data != null && "replace".equals(behavior)) {
			old.data = data;
			return ok(json(touch(old)));
		}
		return new Object[]{201, json(times(add(parent, claim(parent, name, behavior, null), data), body == null ? null : (Map<?, ?>) body.get("item")))};
	}

	private Item update(Item item, Map<?, ?> body) {
		Item parent = item.parent;
		if (at(body, "parentReference", "id") != null) parent = existing(items.get(at(body, "parentReference", "id")));
		else if (at(body, "parentReference", "path") != null) parent = existing(find(item.drive, at(body, "parentReference", "path").replaceFirst("^/drive/root:", "")));
		String name = at(body, "name") == null ? item.name : at(body, "name");
		item.name = claim(parent, name, at(body, "@microsoft.graph.conflictBehavior"), item);
		item.parent = parent;
		if (at(body, "description") != null) item.description = at(body, "description");
		return touch(times(item, body));
	}

	/** The name a new child may take: a clash fails (409), is renamed "name n.ext", or replaced. */
	private String claim(Item parent, String name, String behavior, Item self) {
		Item old = child(parent, name);
		if (old == null || old == self) return name;
		if ("replace".equals(behavior)) {
			remove(old);
			return name;
		}
		if (!"rename".equals(behavior)) throw new Fault(409, "nameAlreadyExists", "An item named " + name + " already exists.");
		int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
		for (int n = 1; ; n++) {
			String free = name.substring(0, dot) + " " + n + name.substring(dot);
			if (child(parent, free) == null) return free;
		}
	}

	private Item root(String drive) { return roots.computeIfAbsent(drive, d -> add(null, "root", null, d)); }
	private Item add(Item parent, String name, byte[] data) { return add(parent, name, data, parent.drive); }

	private Item add(Item parent, String name, byte[] data, String drive) {
		Item item = new Item();
		item.id = "ID" + ++counter;
		item.drive = drive;
		item.parent = parent;
		item.name = name;
		item.data = data;
		item.created = item.fsCreated = item.fsModified = Instant.now().toString();
		items.put(item.id, item);
		return touch(item);
	}

	private Item copy(Item source, Item parent, String name) {
		Item item = add(parent, name, source.data == null ? null : source.data.clone());
		item.description = source.description;
		for (Item child : children(source)) copy(child, item, child.name);
		return item;
	}

	private void remove(Item item) {
		for (Item child : children(item)) remove(child);
		items.remove(item.id);
	}

	private Item touch(Item item) {
		item.eTag = "\"" + item.id + "," + ++counter + "\"";
		return item;
	}

	/** Applies the fileSystemInfo times of body. */
	private static Item times(Item item, Map<?, ?> body) {
		if (at(body, "fileSystemInfo", "createdDateTime") != null) item.fsCreated = at(body, "fileSystemInfo", "createdDateTime");
		if (at(body, "fileSystemInfo", "lastModifiedDateTime") != null) item.fsModified = at(body, "fileSystemInfo", "lastModifiedDateTime");
		return item;
	}

	private List<Item> children(Item folder) { return items.values().stream().filter(i -> i.parent == folder).collect(Collectors.toList()); }
	private Item child(Item folder, String name) { return children(folder).stream().filter(i -> i.name.equalsIgnoreCase(name)).findFirst().orElse(null); }
	private static String pathOf(Item item) { return item.parent == null ? "" : pathOf(item.parent) + "/" + item.name; }
	private static Fault notFound() { return new Fault(404, "itemNotFound", "The resource could not be found."); }
	private static Item existing(Item item) { if (item == null) throw notFound(); return item; }
	private static Object[] ok(Object reply) { return new Object[]{200, reply}; }

	private Map<String, Object> json(Item item) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", item.id);
		m.put("name", item.name);
		m.put("eTag", item.eTag);
		m.put("size", item.data == null ? 0 : item.data.length);
		m.put("createdDateTime", item.created);
		// lastModifiedDateTime here is the client-set file-system time. In Microsoft Graph it is
		// the server's own time and is separate from fileSystemInfo.
		m.put("lastModifiedDateTime", item.fsModified);
		if (!item.description.isEmpty()) m.put("description", item.description);
		m.put("fileSystemInfo", Map.of("createdDateTime", item.fsCreated, "lastModifiedDateTime", item.fsModified));
		if (item.parent != null) m.put("parentReference", Map.of("driveId", item.drive, "id", item.parent.id, "path", "/drive/root:" + pathOf(item.parent)));
		if (item.data == null) m.put("folder", Map.of("childCount", children(item).size()));
		else m.put("file", Map.of("mimeType", "application/octet-stream", "hashes", Map.of("sha1Hash", sha1(item.data))));
		return m;
	}

	/** A page of list by $top (else pageSize) and $skiptoken, with an absolute next link while more remain. */
	private Map<String, Object> page(HttpExchange x, Map<String, String> q, List<?> list) {
		// $skiptoken is a plain numeric offset here, whereas Microsoft Graph's skip tokens are
		// opaque strings.
		int top = Integer.parseInt(q.getOrDefault("$top", "" + pageSize)), skip = Integer.parseInt(q.getOrDefault("$skiptoken", "0"));
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("value", list.subList(Math.min(skip, list.size()), Math.min(skip + top, list.size())));
		if (skip + top < list.size()) m.put("@odata.nextLink", url() + x.getRequestURI().getRawPath() + "?$top=" + top + "&$skiptoken=" + (skip + top));
		return m;
	}

	private static String at(Object node, String... names) {
		for (String name : names) node = node instanceof Map ? ((Map<?, ?>) node).get(name) : null;
		return node instanceof String ? (String) node : null;
	}

	private static String sha1(byte[] data) {
		try {
			return StringUtil.toHex(MessageDigest.getInstance("SHA-1").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String toJson(Object v) {
		if (v instanceof Map) return ((Map<?, ?>) v).entrySet().stream().map(e -> toJson(e.getKey()) + ":" + toJson(e.getValue())).collect(Collectors.joining(",", "{", "}"));
		if (v instanceof List) return ((List<?>) v).stream().map(DriveServerStub::toJson).collect(Collectors.joining(",", "[", "]"));
		return v instanceof String ? RestClientBase.JsonWriter.quote((String) v) : String.valueOf(v);
	}

	private static String decode(String s) { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); }

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		return q;
	}
}
