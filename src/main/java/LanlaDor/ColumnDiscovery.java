/*
 * Reads the JSON at each configured uri and turns the elements under each repeat path into column
 * rows. execute first copies jsonpath and parent settings from the connection's table metadata
 * when the caller gave none. It then walks the elements and gathers columns into a map keyed by
 * name, in first-seen order. Finally it emits one row per column to m_oOutput. discover runs the
 * step through the context and turns those rows back into ColumnInfo objects, while add merges the
 * types seen for one name so later elements can widen an earlier type.
 */
package LanlaDor;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the columns of a table by scanning up to RowScanDepth of its elements; each column goes to
 * the handler as a row: ColumnName, DataTypeName, IsKey, IsReadOnly, References, other:xPath.
 * Nested objects give dotted names (addr.city), arrays one column of JSON text. RELATIONAL tables
 * get the key _id (the element's position) and, under a parent table, <parent>_id referencing it;
 * FLATTENEDDOCUMENTS tables under a parent also get the parent's values as <parent>.<column>.
 * xPaths are absolute ("/json/people/name"), relative to the element in BackwardsCompatibilityMode.
 */
public class ColumnDiscovery extends BaseStep {
    @Override
    public String getDescription() {
        return "";
    }

    /** The columns the discovery finds for these parameters. */
    public static ColumnInfo[] discover(ExecutionContext context, Row params) throws JsonException {
        List<ColumnInfo> columns = new ArrayList<>();
        // The handler rebuilds a ColumnInfo from each emitted row; IsReadOnly is not read, so each
        // ColumnInfo keeps its own default.
        context.execute(new ColumnDiscovery(), params, (ColumnHandler) row -> {
            ColumnInfo c = new ColumnInfo();
            c.name = row.get("ColumnName");
            c.dataType = row.get("DataTypeName");
            c.key = StringUtil.toBoolean(row.get("IsKey"), false);
            c.xPath = row.get("other:xPath");
            c.references = row.get("References");
            columns.add(c);
        });
        return columns.toArray(new ColumnInfo[0]);
    }

    @Override
    public void execute(ExecutionContext context) throws JsonException {
        prepare(context);
        Row props = m_oProperties;
        String table = props.get("table");
        // Metadata is used only when a table is named and neither repeatelement nor jsonpath is
        // given; an unknown table throws JsonException, which is swallowed so discovery goes on
        // with the given properties.
        if (table != null && props.getCount("repeatelement") == 0 && StringUtil.isEmpty(props.get("jsonpath"))) {
            try {
                TableMetadata t = m_oConnection.getTable(table);
                for (String name : new String[] {"jsonpath", "parenttablename", "parenttablepath"})
                    if (t.get(name) != null)
                        props.set(name, t.get(name));
            } catch (JsonException unknownTable) {
            }
        }
        // Upper-casing makes the model name case-insensitive; the default DOCUMENT adds neither
        // _id keys nor parent columns.
        String model = StringUtil.orDefault(props.get("datamodel"), "DOCUMENT").toUpperCase();
        String parentName = props.get("parenttablename");
        String parentPath = JsonStreamReader.toPath(props.get("parenttablepath"));
        // rowscandepth defaults to 100; zero or a negative value turns the limit off, because the
        // check in the walk requires depth > 0.
        int depth = StringUtil.toInt(props.get("rowscandepth"), 100);
        boolean legacy = StringUtil.toBoolean(props.get("BackwardsCompatibilityMode"), false);
        // LinkedHashMap keeps columns in the order first found, which is the order rows are
        // emitted; each value is {xPath, type, references, key}.
        Map<String, String[]> columns = new LinkedHashMap<>();
        JsonStreamReader reader = new JsonStreamReader(m_oOutput);
        reader.setJsonFormat(StringUtil.orDefault(props.get("jsonformat"), "JSON"));
        for (String uri : StringUtil.split(props.get("uri"), uriSeparator)) {
            Object document = reader.read(uri);
            // JSONROWS documents give column names only, all typed string with no xPath, and skip
            // the repeat-path walk.
            if (StringUtil.orDefault(props.get("jsonformat"), "JSON").equalsIgnoreCase("JSONROWS")) {
                for (String name : columnNames(reader, document, props))
                    add(columns, name, null, "string", null);
                continue;
            }
            for (String path : repeatPaths(props)) {
                if (model.equals("RELATIONAL")) {
                    // Filling slot 3 marks _id as the key; the parent id column references
                    // parentName._id and is added only when both parent settings are known.
                    add(columns, "_id", path + "#", "int", null)[3] = "true";
                    if (parentPath != null && parentName != null)
                        add(columns, parentName + "_id", parentPath + "#", "int", parentName + "._id");
                }
                // The one-element array lets the lambda count elements; it is reset for each
                // repeat path of each uri, so the depth limit applies per path.
                int[] seen = {0};
                reader.forEach(document, path, e -> {
                    // With depth 100 the 101st element stops the reader and is itself not scanned,
                    // so at most 100 elements per path feed the columns.
                    if (depth > 0 && ++seen[0] > depth) {
                        reader.stop();
                        return;
                    }
                    // Each ancestor whose path equals the parent table path adds its leaves under
                    // the parent name, as in people.name; strip 0 keeps those xPaths absolute.
                    if (model.equals("FLATTENEDDOCUMENTS") && parentName != null)
                        for (JsonStreamReader.Element x = e.parent; x != null; x = x.parent)
                            if (x.path.equals(parentPath))
                                leaves(columns, x.node, x.path, parentName + ".", 0);
                    // In legacy mode strip is the element path length plus one, dropping the path
                    // and its slash: a child city of addr becomes addr/city.
                    leaves(columns, e.node, e.path, "", legacy ? e.path.length() + 1 : 0);
                });
            }
        }
        // DataTypeName falls back to string when every value seen was null; IsKey is true only
        // where slot 3 was filled.
        for (Map.Entry<String, String[]> c : columns.entrySet()) {
            Row row = m_oOutput.getRow();
            row.set("ColumnName", c.getKey());
            row.set("DataTypeName", StringUtil.ifNull(c.getValue()[1], "string"));
            row.set("IsKey", String.valueOf(c.getValue()[3] != null));
            row.set("IsReadOnly", "false");
            row.set("other:xPath", c.getValue()[0]);
            if (c.getValue()[2] != null)
                row.set("References", c.getValue()[2]);
            m_oOutput.emitRow();
        }
    }

    /** Adds the leaf values of an element; xPaths lose their first strip characters (relative ones in legacy mode). */
    private static void leaves(Map<String, String[]> columns, Object node, String path, String prefix, int strip) {
        if (!(node instanceof Map)) {
            // A non-object node is one column named by the text after the last '/', and its xPath
            // keeps the full path whatever strip is.
            add(columns, prefix + path.substring(path.lastIndexOf('/') + 1), path, typeOf(node), null);
            return;
        }
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet())
            if (e.getValue() instanceof Map)
                leaves(columns, e.getValue(), path + "/" + e.getKey(), prefix + e.getKey() + ".", strip);
            else
                add(columns, prefix + e.getKey(), (path + "/" + e.getKey()).substring(strip), typeOf(e.getValue()), null);
    }

    /** Adds a column {xPath, type, references, key}, or widens the type of one already found. */
    private static String[] add(Map<String, String[]> columns, String name, String xPath, String type, String references) {
        // computeIfAbsent keeps the first xPath and references for a name; later calls change only
        // the type.
        String[] c = columns.computeIfAbsent(name, n -> new String[] {xPath, null, references, null});
        // A null type leaves the column as it is. An int and a long merge to long, and any other
        // mix of int, long, double and decimal merges to double (int then decimal gives double).
        // Other mixes become string, and string never widens back.
        if (c[1] == null || type == null || c[1].equals(type))
            c[1] = type == null ? c[1] : type;
        else if (c[1].matches("int|long") && type.matches("int|long"))
            c[1] = "long";
        else if (c[1].matches("int|long|double|decimal") && type.matches("int|long|double|decimal"))
            c[1] = "double";
        else
            c[1] = "string";
        return c;
    }

    /**
     * BigInteger maps to decimal and BigDecimal to double; these names drive the widening in add.
     */
    private static String typeOf(Object value) {
        if (value == null)
            return null;
        if (value instanceof Integer)
            return "int";
        if (value instanceof Long)
            return "long";
        if (value instanceof BigInteger)
            return "decimal";
        if (value instanceof BigDecimal)
            return "double";
        if (value instanceof Boolean)
            return "boolean";
        // Non-string values of other classes are tested as an empty string and typed string;
        // strings are typed date or datetime only when their whole text fits the digit patterns.
        String s = value instanceof String ? (String) value : "";
        if (s.matches("\\d{4}-\\d{2}-\\d{2}"))
            return "date";
        return s.matches("\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?(Z|[+-]\\d{2}:?\\d{2})?") ? "datetime" : "string";
    }
}
