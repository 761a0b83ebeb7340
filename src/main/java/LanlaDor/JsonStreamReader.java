/*
 * Parses JSON text from a stream, local file or HTTP(S) URI into maps, lists, strings, numbers and
 * booleans, and walks a parsed document by "/json/..." paths. While parsing, value notifies a
 * ParserListener of each object that is an array element or an LDJSON root, first writing its path
 * into the context row as "repeatelement". forEach later walks a finished document and hands each
 * element at a path to a visitor as an Element chained to its enclosing array items, which
 * Element.value uses to resolve relative and absolute paths. stop ends parsing and walking early,
 * leaving partial values.
 */
package LanlaDor;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a JSON document (JSON, JSONRows or LDJSON) with jackson-core into plain values (maps,
 * lists, strings, numbers, booleans). Paths name elements from the root "/json", e.g.
 * "/json/people/cars" for the objects of the cars arrays of the people array; with a listener set,
 * it is told of each array element object, parent before child.
 */
public class JsonStreamReader {
    private static final JsonFactory FACTORY = new JsonFactory();
    private final ExecutionContext context;
    private ParserListener listener;
    private String format = "JSON";
    private String rootPath = "";
    private String tableIdentificationOptions = "";
    /**
     * Volatile so that a stop issued from another thread is seen by the parse and walk loops.
     */
    private volatile boolean stopped;

    /** An element of a repeated path with the enclosing repeated elements it was reached through. */
    public static class Element {
        final String path;
        final Object node;
        /**
         * 1-based and counted per path over the whole walk, not per parent: with two people
         * holding two cars each, the cars are numbered 1 to 4.
         */
        final int ordinal;
        final Element parent;

        Element(String path, Object node, int ordinal, Element parent) {
            this.path = path;
            this.node = node;
            this.ordinal = ordinal;
            this.parent = parent;
        }

        /**
         * The value at an xPath: relative to this element, or absolute ("/json/...") through the
         * element or an enclosing one; "path#" is the 1-based position of the element at path.
         */
        public String value(String xPath) {
            // A trailing "#" asks for the ordinal instead of the value, and only an exact path
            // match answers it.
            boolean position = xPath.endsWith("#");
            String p = position ? xPath.substring(0, xPath.length() - 1) : xPath;
            if (!p.startsWith("/"))
                return text(find(node, p));
            // Searched from this element outward: for an element at /json/people/cars,
            // "/json/people/name" matches no part of the cars path and is found as "name" under
            // the enclosing people element. A path outside every enclosing element gives null.
            for (Element x = this; x != null; x = x.parent)
                if (p.equals(x.path))
                    return position ? String.valueOf(x.ordinal) : text(x.node);
                else if (!position && p.startsWith(x.path + "/"))
                    return text(find(x.node, p.substring(x.path.length() + 1)));
            return null;
        }
    }

    public interface ElementVisitor {
        void visit(Element element) throws JsonException;
    }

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

    /** Only elements under this path are reported ("" for all). */
    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public void stop() {
        stopped = true;
    }

    public Object read(String uri) throws JsonException {
        try (InputStream in = open(uri)) {
            return read(in);
        } catch (IOException e) {
            throw new JsonException("JSON", StringUtil.getMessage(e), e);
        }
    }

    /** The document; several root values (always for LDJSON) come as a list. */
    public Object read(InputStream in) throws JsonException {
        // In LDJSON each root value counts as an array element, so root objects reach the listener
        // too.
        boolean lines = format.equalsIgnoreCase("LDJSON");
        List<Object> roots = new ArrayList<>();
        try (JsonParser p = FACTORY.createParser(in)) {
            while (!stopped && p.nextToken() != null)
                roots.add(value(p, "/json", lines));
        } catch (IOException e) {
            throw new JsonException("JSON", "Invalid JSON document: " + StringUtil.getMessage(e), e);
        }
        // One root of plain JSON comes back alone; LDJSON always gives a list, even of one value
        // or none.
        return roots.size() == 1 && !lines ? roots.get(0) : roots;
    }

    private Object value(JsonParser p, String path, boolean element) throws IOException, JsonException {
        switch (p.currentToken()) {
            case START_OBJECT:
                // The listener runs as soon as the object starts, before its fields are read,
                // which is why a parent is reported before its nested elements. JSONRows never
                // notifies, and rootPath is a plain string prefix test.
                if (element && listener != null && !format.equalsIgnoreCase("JSONRows") && path.startsWith(rootPath)) {
                    context.getRow().put("repeatelement", path);
                    listener.onElement(context);
                }
                Map<String, Object> map = new LinkedHashMap<>();
                // Field values are never elements themselves; their path grows by "/" and the
                // field name.
                while (!stopped && p.nextToken() == JsonToken.FIELD_NAME) {
                    String name = p.getCurrentName();
                    p.nextToken();
                    map.put(name, value(p, path + "/" + name, false));
                }
                return map;
            case START_ARRAY:
                List<Object> list = new ArrayList<>();
                while (!stopped && p.nextToken() != JsonToken.END_ARRAY)
                    list.add(value(p, path, true));
                return list;
            case VALUE_STRING: return p.getText();
            case VALUE_NUMBER_INT: return p.getNumberValue();
            // Fractions are read as BigDecimal so no digit is lost; integers come as Integer, Long
            // or BigInteger by size.
            case VALUE_NUMBER_FLOAT: return p.getDecimalValue();
            case VALUE_TRUE: return Boolean.TRUE;
            case VALUE_FALSE: return Boolean.FALSE;
            default: return null;
        }
    }

    /** Visits the elements at a path ("/json/..."), each array item along the way counting as one. */
    public void forEach(Object document, String path, ElementVisitor visitor) throws JsonException {
        // "/json" has five characters, so substring(6) drops "/json/": "/json/people/cars" gives
        // ["people","cars"], while "/json" alone gives no step and visits the root.
        String[] steps = path.length() > 5 ? path.substring(6).split("/") : new String[0];
        walk(document, "/json", steps, 0, null, new HashMap<>(), visitor);
    }

    private void walk(Object node, String path, String[] steps, int i, Element parent, Map<String, Integer> counts, ElementVisitor visitor) throws JsonException {
        // Each array item becomes an Element with the next ordinal for this path; the step index
        // does not advance, so arrays are crossed transparently.
        if (node instanceof List) {
            for (Object item : (List<?>) node)
                if (!stopped)
                    step(item, path, steps, i, new Element(path, item, counts.merge(path, 1, Integer::sum), parent), counts, visitor);
        } else if (node != null)
            step(node, path, steps, i, parent, counts, visitor);
    }

    private void step(Object node, String path, String[] steps, int i, Element element, Map<String, Integer> counts, ElementVisitor visitor) throws JsonException {
        // At the end of the path an item already wrapped is visited as is, while an object reached
        // through fields gets ordinal 1 under the nearest array element. Before the end, anything
        // but an object ends that branch.
        if (i == steps.length)
            visitor.visit(element != null && element.node == node ? element : new Element(path, node, 1, element));
        else if (node instanceof Map)
            walk(((Map<?, ?>) node).get(steps[i]), path + "/" + steps[i], steps, i + 1, element, counts, visitor);
    }

    /** The value at a relative path ("a/b") of a node. */
    public static Object find(Object node, String path) {
        // A missing key or a non-object along the way gives null.
        for (String step : path.split("/"))
            node = node instanceof Map ? ((Map<?, ?>) node).get(step) : null;
        return node;
    }

    /** A value as text: scalars as they are, objects and arrays as compact JSON. */
    public static String text(Object value) {
        if (value == null || value instanceof String)
            return (String) value;
        if (!(value instanceof Map || value instanceof List))
            return value.toString();
        StringBuilder sb = new StringBuilder();
        json(value, sb);
        return sb.toString();
    }

    private static void json(Object value, StringBuilder sb) {
        if (value instanceof Map || value instanceof List) {
            boolean map = value instanceof Map;
            char separator = map ? '{' : '[';
            for (Object item : map ? ((Map<?, ?>) value).entrySet() : (List<?>) value) {
                sb.append(separator);
                separator = ',';
                if (map) {
                    json(((Map.Entry<?, ?>) item).getKey(), sb);
                    json(((Map.Entry<?, ?>) item).getValue(), sb.append(':'));
                } else
                    json(item, sb);
            }
            // For an empty object or array the separator is still the opening bracket, giving "{}"
            // or "[]"; otherwise no trailing comma is added and only the closing bracket follows.
            sb.append(separator == ',' ? "" : String.valueOf(separator)).append(map ? '}' : ']');
        } else if (value instanceof String)
            sb.append('"').append(JsonStringEncoder.getInstance().quoteAsString((String) value)).append('"');
        else
            sb.append(value);
    }

    /** "$.a.b[*]" (JSONPath) or "/json/a/b" (xPath) as an xPath. */
    public static String toPath(String path) {
        if (StringUtil.isEmpty(path) || path.startsWith("/"))
            return path;
        // Bracketed indexes are removed, and a path without "$" is taken as relative to the root:
        // "$.a.b[*]" and "a.b" both give "/json/a/b".
        String p = path.replaceAll("\\[[^\\]]*\\]", "");
        p = p.startsWith("$") ? p.substring(1) : "." + p;
        return "/json" + p.replace('.', '/');
    }

    /** "/json/a/b" as the JSONPath "$.a.b". */
    public static String toJsonPath(String path) {
        // Expects the "/json" prefix: "/json/a/b" gives "$.a.b".
        return "$" + path.substring(5).replace('/', '.');
    }

    /** Opens a local path, file:// or http(s):// URI. */
    public static InputStream open(String uri) throws JsonException {
        if (StringUtil.isEmpty(uri))
            throw new JsonException("JSON", "A URI must be specified.");
        try {
            // A case-insensitive "http" prefix covers https as well; redirects are followed.
            if (uri.regionMatches(true, 0, "http", 0, 4)) {
                HttpResponse<InputStream> r = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
                        .send(HttpRequest.newBuilder(URI.create(uri)).build(), HttpResponse.BodyHandlers.ofInputStream());
                // An error status becomes a JsonException whose code is that status, such as
                // "404".
                if (r.statusCode() >= 400)
                    throw new JsonException(String.valueOf(r.statusCode()), "HTTP " + r.statusCode() + " from " + uri);
                return r.body();
            }
            // file: URIs go through the File(URI) constructor; anything else is taken as a local
            // path.
            return new FileInputStream(uri.regionMatches(true, 0, "file:", 0, 5) ? new File(URI.create(uri)) : new File(uri));
        } catch (IOException | InterruptedException | IllegalArgumentException e) {
            throw new JsonException("JSON", StringUtil.getMessage(e), e);
        }
    }
}
