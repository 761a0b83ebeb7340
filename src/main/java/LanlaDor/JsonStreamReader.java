package LanlaDor;

import java.io.InputStream;

/**
 * Reads a JSON document (JSON, JSONRows or LDJSON) with jackson-core into plain values (maps,
 * lists, strings, numbers, booleans). Paths name elements from the root "/json", e.g.
 * "/json/people/cars" for the objects of the cars arrays of the people array; with a listener set,
 * it is told of each array element object, parent before child.
 */
public class JsonStreamReader {
    private final ExecutionContext context;
    private ParserListener listener;
    private String format = "JSON";
    private String rootPath = "";
    private String tableIdentificationOptions = "";
    private volatile boolean stopped;

    public JsonStreamReader(ExecutionContext context) {
        this.context = context;
    }

    public void setListener(ParserListener listener) {
        this.listener = listener;
    }

    public void setTableIdentificationOptions(String options) {
        this.tableIdentificationOptions = options;
    }

    public void setJsonFormat(String format) {
        this.format = format;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public void stop() {
        stopped = true;
    }

    public Object read(InputStream in) throws JsonException {
        throw new UnsupportedOperationException("engine-base");
    }

    /** Opens a local path, file:// or http(s):// URI. */
    public static InputStream open(String uri) throws JsonException {
        throw new UnsupportedOperationException("engine-base");
    }
}
