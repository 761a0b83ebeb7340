package LanlaDor;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.io.JsonStringEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Base of the REST components: settings, request state, HTTP through java.net.http, the JSON reply with its
 * selection, and the upload and download plumbing. Modes: 1 GET, 2 POST, 5 PUT, 6 DELETE, 7 PATCH.
 */
public abstract class RestClientBase {

	/**
	 * One client for every instance. HTTP/1.1 is forced, so the status line below names it. NORMAL
	 * follows redirects except from HTTPS to HTTP.
	 */
	static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
			.followRedirects(HttpClient.Redirect.NORMAL).build();
	private static final JsonFactory JSON = new JsonFactory();
	/**
	 * Indexed by transfer mode; modes 3 and 4 have no method.
	 */
	private static final String[] METHODS = {"", "GET", "POST", "", "", "PUT", "DELETE", "PATCH"};
	/** Upload pieces are multiples of 320 KiB. */
	private static final int CHUNK_SIZE = 327680;

	protected Vector<Object> queryParams = new Vector<>();
	protected TextBuilder range = new TextBuilder();
	protected long startOffset;
	protected boolean appendResults, overwrite, chunkedUpload, uploading;
	/** The data to upload. */
	public InputStream uploadStream;
	/** Where downloads are written; with none they are dropped. */
	public OutputStream downloadStream;
	protected JsonWriter jsonWriter = new JsonWriter();
	protected JsonDocument jsonParser = new JsonDocument();

	/**
	 * Strings start empty so they can be used without null checks; uploadSource stays null until
	 * writeTempFile sets it.
	 */
	private String accessToken = "", contentType = "", otherHeaders = "", url = "", statusLine = "", uploadSource;
	private int transferMode = 1, logLevel;
	/**
	 * -1 means no upload source is attached.
	 */
	private long uploadLength = -1;
	private boolean downloading;
	private byte[] postData = ByteUtils.EMPTY;
	/**
	 * Empty until the first response; the filter keeps every header.
	 */
	private HttpHeaders responseHeaders = HttpHeaders.of(Map.of(), (a, b) -> true);

	/** The owner and settings are the subclass's concern. */
	protected RestClientBase(Object owner, Object settings) {
	}

	/** Reads or sets one setting: "Name" or "Name=value". */
	public String config(String setting) {
		return readProperty(new PropertyRequest(setting));
	}

	/**
	 * A get returns the current value; a set stores it and returns "". Any other name raises 201.
	 */
	protected String readProperty(PropertyRequest pr) {
		if (pr.is("LogLevel")) {
			if (pr.isGet()) return "" + logLevel;
			logLevel = pr.getInt();
		} else if (pr.is("OtherHeaders")) {
			if (pr.isGet()) return otherHeaders;
			otherHeaders = pr.getRaw();
		} else if (pr.is("Overwrite")) {
			if (pr.isGet()) return overwrite ? "True" : "False";
			overwrite = pr.getBoolean();
		} else if (pr.is("AppendResults")) {
			if (pr.isGet()) return appendResults ? "True" : "False";
			appendResults = pr.getBoolean();
		} else if (pr.is("ChunkedUpload")) {
			if (pr.isGet()) return chunkedUpload ? "True" : "False";
			chunkedUpload = pr.getBoolean();
		} else {
			throw new ApiException(201, "Unknown setting: " + pr.getName());
		}
		return "";
	}

	public void setAccessToken(String value) { accessToken = value == null ? "" : value; }
	public String getAccessToken() { return accessToken; }
	public void setRange(String value) { range.set(value); }
	public void setOverwrite(boolean value) { overwrite = value; }

	/**
	 * Range, offset, flags, token and extra headers are cleared. URL, content type, transfer mode
	 * and log level stay.
	 */
	public void reset() {
		range.clear();
		startOffset = 0;
		appendResults = overwrite = chunkedUpload = uploading = false;
		accessToken = otherHeaders = "";
	}

	public void setContentType(String value) { contentType = value; }
	public String getContentType() { return contentType; }
	public void setTransferMode(int value) { transferMode = value; }
	public int getTransferMode() { return transferMode; }
	public String getOtherHeaders() { return otherHeaders; }
	public void setOtherHeaders(String value) { otherHeaders = value == null ? "" : value; }
	public String getStatusLine() { return statusLine; }
	public String getResponseHeader(String name) { return responseHeaders.firstValue(name).orElse(""); }

	protected void addQueryParam(String name, String value) { queryParams.add(new NameValuePair(name, value)); }
	protected void addNumericQueryParam(String name, int value) { addQueryParam(name, "" + value); }
	protected void setUrl(String value) { url = value; }
	/**
	 * A copy, so later changes to data do not reach the body.
	 */
	protected void setPostData(byte[] data, int offset, int length) { postData = Arrays.copyOfRange(data, offset, offset + length); }
	/**
	 * Any JSON written before is discarded.
	 */
	protected void beginRequestBody() { jsonWriter = new JsonWriter(); }

	/** Writes the member only when value is not empty. */
	protected void writeJsonValue(String name, String value, int type) {
		if (lengthOf(value) > 0) jsonWriter.writeValue(name, value, type);
	}

	protected void requireValue(String value, String message) {
		if (lengthOf(value) == 0) throw new ApiException(604, message);
	}

	/** Drops the body; the JSON being written, the content type and the headers stay. */
	protected void clearRequest() { postData = ByteUtils.EMPTY; }
	/** Drops the query; the reply stays readable. */
	protected void finishRequest() { queryParams.clear(); }
	protected void resetUploadFlags() { clearUploadLength(); }

	protected void doRequest(String relUrl, int mode, String body) {
		byte[] data = StringUtil.toBytes(body);
		sendRequest(relUrl, mode, data, data.length, false);
	}

	protected abstract void sendRequest(String url, int mode, byte[] data, int length, boolean asChunk);

	/** Sends the request; an error status goes to throwApiError, a download to downloadStream, else the JSON is loaded. */
	protected void execute(int mode, boolean asChunk) {
		io(() -> {
			// The body is postData when that is not empty, else the upload file while uploadLength
			// is above 0, else none. For the file case, writeTempFile must already have set the
			// path.
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).method(METHODS[mode],
					postData.length > 0 ? BodyPublishers.ofByteArray(postData)
							: uploadLength > 0 ? BodyPublishers.ofFile(Path.of(uploadSource)) : BodyPublishers.noBody());
			// Content-Type goes only with POST, PUT and PATCH.
			if (mode == 2 || mode == 5 || mode == 7) request.header("Content-Type", contentType);
			// A token without a space gets the Bearer prefix; one with a space, such as "Basic
			// ...", is sent as given.
			if (accessToken.length() > 0)
				request.header("Authorization", accessToken.contains(" ") ? accessToken : "Bearer " + accessToken);
			// One header per CRLF-separated line. A line with no colon, or with the colon at its
			// start, is skipped; names and values are trimmed.
			for (String line : otherHeaders.split("\r\n")) {
				int colon = line.indexOf(':');
				if (colon > 0) request.header(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
			HttpResponse<InputStream> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
			// Built from the code alone, with no reason phrase.
			statusLine = "HTTP/1.1 " + response.statusCode();
			responseHeaders = response.headers();
			try (InputStream in = response.body()) {
				// The error body is read in full and handed over as text.
				if (response.statusCode() >= 400) {
					TextBuilder body = new TextBuilder();
					body.set(new String(in.readAllBytes(), StandardCharsets.UTF_8));
					throwApiError(body);
				} else if (downloading && downloadStream != null) {
					in.transferTo(downloadStream);
				} else if (!downloading) {
					// Replaces the previous document, and parse resets the selection to its root.
					jsonParser.load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
					jsonParser.parse();
				}
			}
			return null;
		});
	}

	protected abstract void throwApiError(TextBuilder body);

	protected abstract void sendChunk(ByteBuffer chunk, long total);

	protected void resetJsonParser() { jsonParser = new JsonDocument(); }
	protected void selectPath(String path) { jsonParser.select(path); }
	protected String selectedValue() { return jsonParser.getText(); }
	/**
	 * Values outside the int range wrap.
	 */
	protected int selectedInt() { return (int) selectedLong(); }
	/**
	 * Non-numeric or empty text raises NumberFormatException.
	 */
	protected long selectedLong() { return Long.parseLong(selectedValue()); }
	/** Elements of an array, members of an object, else 0. */
	protected int selectedCount() { return jsonParser.count(); }
	/** Selects base/[index]sub; index counts from 1. */
	protected void selectItem(String base, int index, String sub) { selectPath(base + "/[" + index + "]" + sub); }
	/**
	 * base and sub are joined with no separator.
	 */
	protected boolean selectIfExists(String base, String sub) { return trySelect(base + sub); }

	protected boolean trySelect(String path) {
		// The path is looked up first, so a missing path gives false instead of raising.
		if (jsonParser.find(path) == null) return false;
		selectPath(path);
		return true;
	}

	/** Sets out to the text at path when it is there. */
	protected boolean readInto(String path, TextBuilder out) {
		if (!trySelect(path)) return false;
		out.set(selectedValue());
		return true;
	}

	protected void prepareUpload() {
	}

	/** The bytes in buf, -1 for a stream of unknown length, or 0. */
	protected long getInputSize(ByteBuffer buf) { return buf.length() > 0 ? buf.length() : uploadStream != null ? -1 : 0; }
	/** Uploads come from a stream or memory, so they are staged in a file. */
	protected boolean useTempFile() { return true; }
	/**
	 * Creates an empty file named "upload...tmp" in the default temp directory.
	 */
	protected void makeTempFileName(TextBuilder out) { out.set(io(() -> Files.createTempFile("upload", ".tmp")).toString()); }
	protected long getFileSize(String path) { return Path.of(path).toFile().length(); }
	/**
	 * No error when the file is already gone.
	 */
	protected void deleteFile(String path) { io(() -> Files.deleteIfExists(Path.of(path))); }

	/** Writes buf, or when it is empty the stream (read once), to path, which becomes the upload source. */
	protected void writeTempFile(String path, boolean overwrite, ByteBuffer buf, InputStream in) {
		uploadSource = path;
		// The stream is cleared so it is not read a second time.
		uploadStream = null;
		io(() -> {
			// An existing file is truncated.
			try (OutputStream out = Files.newOutputStream(Path.of(path))) {
				out.write(buf.getBytes(), 0, buf.length());
				// buf is written first; the stream is copied only when buf is empty.
				if (buf.length() == 0 && in != null) in.transferTo(out);
			}
			return null;
		});
	}

	/** While set, a request without a body sends length bytes of the upload source. */
	protected void setUploadLength(long length) { uploadLength = length; }
	protected void clearUploadLength() { uploadLength = -1; }
	/** The data is always sent from the upload source, never loaded into the buffer. */
	protected boolean loadUploadBuffer(String path) { return false; }

	/** Sends the source file at path in pieces from startOffset; sendChunk moves startOffset on. */
	protected void uploadChunks(long total, ByteBuffer buf, String path) {
		io(() -> {
			try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
				// Ends only when sendChunk moves startOffset forward. A total of 1000000 goes out
				// as pieces of 327680, 327680, 327680 and 16960 bytes.
				while (startOffset < total) {
					// The min keeps the size within CHUNK_SIZE, so the cast to int holds.
					byte[] piece = new byte[(int) Math.min(CHUNK_SIZE, total - startOffset)];
					file.seek(startOffset);
					file.readFully(piece);
					ByteBuffer chunk = new ByteBuffer();
					chunk.append(piece);
					sendChunk(chunk, total);
				}
			}
			// Reset only after the last piece; if sendChunk raises, the offset reached stays.
			startOffset = 0;
			return null;
		});
	}

	protected void setDownloading(boolean value) { downloading = value; }
	/** The target is the caller's stream: nothing to open. */
	protected void beginDownload(boolean resume, long expectedSize) {}
	protected void doDownloadRequest(String relUrl, int mode, String body, boolean unused) { doRequest(relUrl, mode, body); }
	protected void finishDownload() { downloading = false; }
	/** The body went straight to downloadStream: nothing is buffered. */
	protected void storeDownload(ByteBuffer buf, boolean last) {}

	/** "bytes=" with Range when set, else from startOffset on. */
	protected void buildRange(TextBuilder out) {
		// With Range empty and startOffset 500 this gives "bytes=500-". Range "0-99" gets the
		// prefix; "bytes=0-99" is used as is.
		out.set(range.length() == 0 ? "bytes=" + startOffset + "-" : range.startsWith("bytes=") ? range.get() : "bytes=" + range.get());
	}

	protected static int lengthOf(String s) { return s == null ? 0 : s.length(); }
	/**
	 * Null compares as "", and case is ignored.
	 */
	protected static int compareText(String a, String b) { return (a == null ? "" : a).compareToIgnoreCase(b == null ? "" : b); }
	protected static void joinList(StringList list, String separator, TextBuilder out) { out.set(String.join(separator, list)); }
	protected static void splitList(String s, String separator, StringList out) { out.addAll(Arrays.asList(StringUtil.split(s, separator))); }

	interface IoAction<T> {
		T run() throws IOException, InterruptedException;
	}

	/** Runs action, turning I/O failures into ApiException 600. */
	static <T> T io(IoAction<T> action) {
		try {
			// Only IOException and InterruptedException are wrapped; unchecked exceptions pass
			// through.
			return action.run();
		} catch (IOException | InterruptedException e) {
			throw new ApiException(e, 600, ApiException.describe(e));
		}
	}

	/** A JSON document read into maps, lists and strings (numbers and booleans as their text, null as ""), with a selection. Paths: "/json/name/[1]/name". */
	static class JsonDocument {
		private String text = "";
		private Object root, selected;

		void load(String value) { text = value; }
		/**
		 * Blank text gives a null root, so any later select raises.
		 */
		void parse() { root = selected = io(() -> read(text)); }
		/**
		 * Objects and arrays give "".
		 */
		String getText() { return selected instanceof String ? (String) selected : ""; }
		int count() { return selected instanceof List ? ((List<?>) selected).size() : selected instanceof Map ? ((Map<?, ?>) selected).size() : 0; }

		void select(String path) {
			Object node = find(path);
			if (node == null) throw new ApiException(600, "No JSON element at " + path + ".");
			selected = node;
		}

		Object find(String path) {
			Object node = root;
			// The first five characters are dropped unchecked, so paths must start with "/json".
			// Empty parts are skipped. "/json/items/[2]/id" is member id of the second element of
			// items.
			for (String part : path.substring("/json".length()).split("/")) {
				if (part.isEmpty()) continue;
				// On an object, a "[n]" part is a member name; a missing member gives null.
				if (node instanceof Map) node = ((Map<?, ?>) node).get(part);
				else if (node instanceof List && part.startsWith("[")) {
					// One-based: "[0]" or an index past the end gives null, and a non-number
					// raises.
					int index = Integer.parseInt(part.substring(1, part.length() - 1)) - 1;
					node = index >= 0 && index < ((List<?>) node).size() ? ((List<?>) node).get(index) : null;
				} else return null;
			}
			return node;
		}

		/** The tree of text; null when it is blank. */
		static Object read(String text) throws IOException {
			if (text.isBlank()) return null;
			try (JsonParser parser = JSON.createParser(text)) {
				// Moves onto the first token, which read expects to be current.
				parser.nextToken();
				return read(parser);
			}
		}

		private static Object read(JsonParser parser) throws IOException {
			if (parser.currentToken() == JsonToken.START_OBJECT) {
				Map<String, Object> members = new LinkedHashMap<>();
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String name = parser.currentName();
					parser.nextToken();
					// A repeated name keeps its first position but takes the last value.
					members.put(name, read(parser));
				}
				return members;
			}
			if (parser.currentToken() == JsonToken.START_ARRAY) {
				List<Object> items = new ArrayList<>();
				while (parser.nextToken() != JsonToken.END_ARRAY) items.add(read(parser));
				return items;
			}
			return parser.currentToken() == JsonToken.VALUE_NULL ? "" : parser.getText();
		}
	}

	/** Writes a JSON object member by member; commas follow the nesting. Type 2 writes a string, 0 raw JSON. */
	static class JsonWriter {
		private final StringBuilder json = new StringBuilder();

		/**
		 * The comma check comes before the brace, so an object right after a name gets no comma.
		 */
		void beginObject() { separate(); json.append('{'); }
		void endObject() { json.append('}'); }
		void writeName(String name) { separate(); json.append(quote(name)).append(':'); }
		/**
		 * Type 0 is inserted as is and must already be valid JSON; any other type is quoted.
		 */
		void writeValue(String name, String value, int type) { writeName(name); json.append(type == 0 ? value : quote(value)); }
		String getJson() { return json.toString(); }

		private void separate() {
			// A comma is added unless this is the first member or a value right after its name.
			// beginObject, then ("a", "1", 0), ("b", "x", 2), then endObject gives
			// {"a":1,"b":"x"}.
			char last = json.length() == 0 ? '{' : json.charAt(json.length() - 1);
			if (last != '{' && last != ':') json.append(',');
		}

		/**
		 * quoteAsString escapes quotes, backslashes and control characters; the outer quotes are
		 * added here.
		 */
		static String quote(String s) { return '"' + new String(JsonStringEncoder.getInstance().quoteAsString(s)) + '"'; }
	}
}
