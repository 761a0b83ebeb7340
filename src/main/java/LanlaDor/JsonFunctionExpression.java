/*
 * Evaluates the JSON SQL functions: the first argument is parsed with jackson-core into maps,
 * lists and scalars, a small JSONPath subset picks nodes, and the function name decides what is
 * done with them. apply drives the work; read builds the tree, select walks the path, and text
 * with write turn objects or arrays back into compact JSON for JSON_EXTRACT. Only the first JSON
 * value of the text is read, and one static factory serves every parse and generation.
 */
package LanlaDor;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JSON_EXTRACT(json, path) gives the value at the path (objects and arrays as JSON text); JSON_COUNT, JSON_SUM,
 * JSON_MIN and JSON_MAX(json [, path]) count or sum the elements of the array at the path (default "$").
 */
public class JsonFunctionExpression extends FunctionExpression {
    private static final JsonFactory JSON = new JsonFactory();
    /**
     * A step is either ".name", where the name holds no dot or bracket, or "[*]" or "[n]" with
     * decimal digits.
     */
    private static final Pattern STEP = Pattern.compile("\\.([^.\\[]+)|\\[(\\*|\\d+)\\]");

    public JsonFunctionExpression(FunctionCall call, String name, List arguments) {
        super(call, name, arguments);
    }

    @Override
    protected Object apply(Object[] values) throws Exception {
        if (values[0] == null)
            return null;
        Object root;
        // Only the first value is built; any text after it is not looked at.
        try (JsonParser parser = JSON.createParser(values[0].toString())) {
            parser.nextToken();
            root = read(parser);
        }
        // Without a path argument "$" is used, which selects the root itself.
        List<Object> found = select(root, values.length > 1 ? values[1].toString() : "$");
        String function = name.toUpperCase();
        if (function.equals("JSON_EXTRACT"))
            return found.isEmpty() ? null : text(found.size() == 1 ? found.get(0) : found);
        // A single array hit is unpacked, so "$.items" and "$.items[*]" aggregate the same
        // elements.
        if (found.size() == 1 && found.get(0) instanceof List)
            found = (List<Object>) found.get(0);
        if (function.equals("JSON_COUNT"))
            return found.size();
        BigDecimal result = null;
        for (Object item : found) {
            if (item == null)
                continue;
            // Each element goes through its text form, so a numeric string such as "2.5" counts
            // like a number, while non-numeric text throws NumberFormatException.
            BigDecimal number = new BigDecimal(item.toString());
            // Any name other than JSON_SUM or JSON_MIN takes the maximum. Nulls are skipped, so
            // [1, 2.5, null] sums to 3.5, and an array with no non-null item gives null.
            result = result == null ? number : function.equals("JSON_SUM") ? result.add(number)
                    : function.equals("JSON_MIN") ? result.min(number) : result.max(number);
        }
        return result;
    }

    /**
     * Builds the current token's value recursively and leaves the parser on that value's last
     * token; object key order is kept, and null or any other token becomes null.
     */
    private static Object read(JsonParser parser) throws IOException {
        switch (parser.currentToken()) {
            case START_ARRAY:
                List<Object> list = new ArrayList<>();
                while (parser.nextToken() != JsonToken.END_ARRAY)
                    list.add(read(parser));
                return list;
            case START_OBJECT:
                Map<String, Object> map = new LinkedHashMap<>();
                while (parser.nextToken() != JsonToken.END_OBJECT) {
                    String key = parser.currentName();
                    parser.nextToken();
                    map.put(key, read(parser));
                }
                return map;
            case VALUE_STRING: return parser.getText();
            case VALUE_NUMBER_INT: case VALUE_NUMBER_FLOAT: return parser.getNumberValue();
            case VALUE_TRUE: case VALUE_FALSE: return parser.getBooleanValue();
            default: return null;
        }
    }

    /** The nodes a path such as $.a[0].b or $[*].price reaches. */
    private static List<Object> select(Object root, String path) throws JsonException {
        List<Object> nodes = new ArrayList<>(Collections.singletonList(root));
        Matcher step = STEP.matcher(path);
        // Steps must follow one another with nothing between them, so for "$.a x" the match fails
        // at " x" and the path is refused. An empty path or "$" runs no step and selects the root.
        for (int at = path.startsWith("$") ? 1 : 0; at < path.length(); at = step.end()) {
            if (!step.find(at) || step.start() != at)
                throw new JsonException("SQL", "Invalid JSON path: " + path);
            List<Object> next = new ArrayList<>();
            // A node that lacks the key, is of the wrong kind or is too short for the index is
            // dropped without error: $[*].price on [{"price":2},{"qty":1}] gives both maps after
            // [*], then [2].
            for (Object node : nodes) {
                if (step.group(1) != null && node instanceof Map && ((Map) node).containsKey(step.group(1)))
                    next.add(((Map) node).get(step.group(1)));
                else if ("*".equals(step.group(2)) && node instanceof List)
                    next.addAll((List) node);
                else if (step.group(2) != null && node instanceof List && !"*".equals(step.group(2)) && Integer.parseInt(step.group(2)) < ((List) node).size())
                    next.add(((List) node).get(Integer.parseInt(step.group(2))));
            }
            nodes = next;
        }
        return nodes;
    }

    private static Object text(Object node) throws IOException {
        // Scalars and null come back as the objects they are, not as text.
        if (!(node instanceof Map || node instanceof List))
            return node;
        StringWriter out = new StringWriter();
        try (JsonGenerator generator = JSON.createGenerator(out)) {
            write(generator, node);
        }
        return out.toString();
    }

    private static void write(JsonGenerator generator, Object node) throws IOException {
        if (node instanceof Map) {
            generator.writeStartObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                generator.writeFieldName(entry.getKey().toString());
                write(generator, entry.getValue());
            }
            generator.writeEndObject();
        } else if (node instanceof List) {
            generator.writeStartArray();
            for (Object item : (List<?>) node)
                write(generator, item);
            generator.writeEndArray();
        } else if (node instanceof Number)
            generator.writeNumber(node.toString());
        else if (node instanceof Boolean)
            generator.writeBoolean((Boolean) node);
        else if (node == null)
            generator.writeNull();
        else
            generator.writeString(node.toString());
    }
}
