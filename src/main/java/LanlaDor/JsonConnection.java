/*
 * Copies the connection properties into a Row at construction and sets DataModel to DOCUMENT when
 * it is empty. Metadata comes from two sources. Tables found in the document at URI are cached
 * until clearMetadataCache or close. Script files in Location are listed and read again on every
 * call. getTables and getTable go through tables(). getColumns uses a table's .rsd api:info when
 * one exists, else column discovery. runScript and runTable parse a script's text and evaluate it
 * in a RuleContext bound to this connection. The StateStore belongs to this connection and is
 * cleared on close.
 */
package LanlaDor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The engine's connection to a JSON source, over the connection properties (URI, DataModel,
 * JSONPath, JSONFormat, RowScanDepth, Location...; names in any case). Its tables are the paths
 * JSONPath lists, else the repeated elements of the document (found by SYS_TABLES.RSD), and the .rsd
 * scripts in Location; its procedures the .rsb scripts, built-in and in Location. It runs those scripts.
 */
public class JsonConnection implements MetadataProvider {
    final Row properties = new Row();
    private final StateStore stateStore = new StateStore();
    /**
     * Columns discovered from the document, keyed by table name. Only tables without a .rsd script
     * use this cache, and it is emptied together with documentTables.
     */
    private final Map<String, ColumnInfo[]> columnCache = new HashMap<>();
    /**
     * null until tables() first builds it, and again after clearMetadataCache.
     */
    private Map<String, TableMetadata> documentTables;

    public JsonConnection(Properties props) {
        for (String name : props.stringPropertyNames())
            properties.set(name, props.getProperty(name));
        // DOCUMENT is only the fallback: a non-empty DataModel given by the caller is kept.
        if (StringUtil.isEmpty(getProperty("DataModel")))
            properties.set("DataModel", "DOCUMENT");
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public void close() {
        clearMetadataCache();
        stateStore.clear();
    }

    /** Forgets the tables and columns found in the document. */
    public void clearMetadataCache() {
        documentTables = null;
        columnCache.clear();
    }

    public String getCatalog() {
        return "JSON";
    }

    public String getSchema() {
        return "JSON";
    }

    public String getName() {
        return "JSON";
    }

    public String getLocation() {
        return getProperty("Location");
    }

    /** No permission model applies to a JSON source: every operation is allowed. */
    public void checkPermission(String permission, String operation) {
    }

    StateStore getStateStore() {
        return stateStore;
    }

    public ConnectionSettings getConnectionSettings() {
        // Names are lower-cased for the settings, and null values are skipped because a Hashtable
        // rejects them.
        Hashtable<String, String> headers = new Hashtable<>();
        for (String name : properties.getNames())
            if (properties.get(name) != null)
                headers.put(name.toLowerCase(Locale.ROOT), properties.get(name));
        return new ConnectionSettings(headers, this);
    }

    @Override
    public TableMetadata[] getTables(String catalog, String schema, String tablePattern) throws JsonException {
        Map<String, TableMetadata> tables = tables();
        List<TableMetadata> result = new ArrayList<>();
        // The pattern is SQL LIKE syntax turned into a regular expression compared in lower case.
        // Non-word characters other than % and _ are escaped, % becomes ".*" and _ matches any one
        // character. For example, "ord%" matches both "orders" and "Order_Items".
        for (TableMetadata t : tables.values())
            if (tablePattern == null || t.getName().toLowerCase(Locale.ROOT).matches(tablePattern.toLowerCase(Locale.ROOT)
                    .replaceAll("([^%_\\w])", "\\\\$1").replace("%", ".*").replace("_", ".")))
                result.add(t);
        return result.toArray(new TableMetadata[0]);
    }

    public TableMetadata[] getViews(String catalog, String schema, String viewPattern) {
        return new TableMetadata[0];
    }

    /** The table of that name (any case); throws when there is none. */
    public TableMetadata getTable(String name) throws JsonException {
        // Keys are lower-cased names, so the lookup ignores case; a null name throws the same
        // exception as an unknown one.
        TableMetadata t = name == null ? null : tables().get(name.toLowerCase(Locale.ROOT));
        if (t == null)
            throw new JsonException("JSON", "The table '" + name + "' does not exist.");
        return t;
    }

    /** The document's tables (JSONPath's, else found; cached), then the .rsd scripts of Location, which take precedence. */
    private Map<String, TableMetadata> tables() throws JsonException {
        if (documentTables == null) {
            Map<String, TableMetadata> found = new LinkedHashMap<>();
            if (!StringUtil.isEmpty(getProperty("URI"))) {
                Map<String, String> names = new HashMap<>();
                List<String> paths = new ArrayList<>();
                // With JSONFormat JSONROWS the JSONPath property is ignored here, so the paths
                // come from SYS_TABLES.RSD instead.
                String jsonPath = "JSONROWS".equalsIgnoreCase(getProperty("JSONFormat")) ? null : getProperty("JSONPath");
                // Each entry of the ';'-separated JSONPath is converted to the slash form that the
                // naming and parent search below work on.
                for (String p : StringUtil.split(jsonPath, true, ";"))
                    paths.add(JsonStreamReader.toPath(p));
                // Only when no path was given does the SYS_TABLES.RSD script run; each row it
                // returns supplies one path through its repeatelement value.
                if (paths.isEmpty())
                    for (Row r : runScript("SYS_TABLES.RSD", "GET", new Row(), null))
                        paths.add(JsonStreamReader.toPath(r.get("repeatelement")));
                for (String path : paths) {
                    // A table is named after the last path step. If that name clashes with an
                    // earlier table, the path from its seventh character on is used, with '/'
                    // turned into '_'. For a path such as /json/store/book that gives store_book.
                    String name = path.substring(path.lastIndexOf('/') + 1);
                    if (found.containsKey(name.toLowerCase(Locale.ROOT)))
                        name = path.substring(Math.min(6, path.length())).replace('/', '_');
                    Row props = new Row();
                    props.set("jsonpath", JsonStreamReader.toJsonPath(path));
                    String parent = null;
                    // The parent is the longest other listed path that is a prefix ending at a
                    // '/'. names holds only paths already handled, so a parent's name is found
                    // only when the parent comes earlier in the list.
                    for (String p : paths)
                        if (path.startsWith(p + "/") && (parent == null || p.length() > parent.length()))
                            parent = p;
                    if (parent != null) {
                        props.set("parenttablename", names.get(parent));
                        props.set("parenttablepath", JsonStreamReader.toJsonPath(parent));
                    }
                    names.put(path, name);
                    found.put(name.toLowerCase(Locale.ROOT), new TableMetadata(getCatalog(), getSchema(), name, props));
                }
            }
            // Only the document's tables are cached. The Location scripts below are listed and
            // parsed again on every call.
            documentTables = found;
        }
        // A copy, so that Location scripts never enter the cache. A script whose lower-cased name
        // equals a document table's key replaces that table.
        Map<String, TableMetadata> tables = new LinkedHashMap<>(documentTables);
        for (File f : locationFiles(".rsd")) {
            // Drops the four characters of the ".rsd" extension, which locationFiles guarantees in
            // some case.
            String name = f.getName().substring(0, f.getName().length() - 4);
            Row props = new Row();
            RuleNode script = RuleNode.parse(read(f));
            // set values are evaluated as for a GET with an empty input row and no statement.
            RuleContext values = new RuleContext(this, "GET", new Row(), null);
            // Only top-level set elements that have both attr and value become properties, plus
            // the info element's desc as the description.
            for (RuleNode n : script.getChildren())
                if (n.getTag().equals("set") && n.attr("attr") != null && n.attr("value") != null)
                    props.set(n.attr("attr"), new RuleValue(n.attr("value"), n).evaluate(values));
                else if (n.getTag().equals("info"))
                    props.set("description", n.attr("desc"));
            tables.put(name.toLowerCase(Locale.ROOT), new TableMetadata(getCatalog(), getSchema(), name, props));
        }
        return tables;
    }

    /** The columns from the table's .rsd api:info, else discovered from the document (cached). */
    @Override
    public ColumnInfo[] getColumns(String catalog, String schema, String table) throws JsonException {
        ColumnInfo[] columns;
        // A script takes precedence over discovery. Only kind-6 entries (outputs and attributes)
        // count as table columns, so inputs are left out.
        if (scriptFile(table + ".rsd") != null) {
            List<ColumnInfo> info = new ArrayList<>();
            ResultSetMetadata metadata = getColumnMetadata(catalog, schema, table + ".rsd");
            for (int i = 0; i < metadata.getColumnCount(); i++)
                if (metadata.getColumnType(i) == 6)
                    info.add(metadata.getColumn(i));
            columns = info.toArray(new ColumnInfo[0]);
        } else {
            String name = getTable(table).getName();
            columns = columnCache.get(name);
            if (columns == null) {
                Row params = new Row();
                // Discovery gets the connection properties as its parameters, plus the table name.
                StringUtil.copyRow(properties, params, false);
                // Except with JSONROWS, the jsonpath entry is dropped, so discovery is given only
                // the table name to pick the data.
                if (!"JSONROWS".equalsIgnoreCase(getProperty("JSONFormat")))
                    params.remove("jsonpath");
                params.set("table", name);
                columns = ColumnDiscovery.discover(new ExecutionContext(this, params, null, null), params);
                columnCache.put(name, columns);
            }
        }
        // Runs on every call and also changes the cached array's objects, so tableName takes the
        // spelling of the most recent request.
        for (ColumnInfo c : columns)
            c.tableName = table;
        return columns;
    }

    /** The procedures (.rsb scripts, built-in and in Location) that are not hidden. */
    public TableMetadata[] getProcedures(String catalog, String schema, String procedurePattern) throws JsonException {
        List<String> names = new ArrayList<>();
        // Built-in names are matched on upper-case ".RSB", while Location files match in any case
        // because locationFiles compares in lower case.
        for (String name : ScriptCatalog.forJson().getScriptNames())
            if (name.endsWith(".RSB"))
                names.add(name);
        for (File f : locationFiles(".rsb"))
            names.add(f.getName());
        List<TableMetadata> result = new ArrayList<>();
        for (String name : names) {
            RuleNode info = info(RuleNode.parse(script(name)));
            // The title attribute of api:info names the procedure; without one, the file name
            // minus its extension is used.
            String title = info == null || info.attr("title") == null ? name.substring(0, name.length() - 4) : info.attr("title");
            Row props = new Row();
            props.set("description", info == null ? null : StringUtil.ifNull(info.attr("desc"), info.attr("description")));
            // A procedure is hidden when other:ishidden is "true" in any case. The pattern is
            // compared whole, ignoring case, and not as a LIKE pattern as in getTables.
            if ((info == null || !"true".equalsIgnoreCase(info.attr("other:ishidden")))
                    && (procedurePattern == null || title.equalsIgnoreCase(procedurePattern)))
                result.add(new TableMetadata(getCatalog(), getSchema(), title, props));
        }
        return result.toArray(new TableMetadata[0]);
    }

    /**
     * The columns of a script's api:info (name with or without .rsb/.rsd): inputs (kind 1; not
     * nullable when required), then outputs and attributes (kind 6).
     */
    public ResultSetMetadata getColumnMetadata(String catalog, String schema, String name) throws JsonException {
        RuleNode info = info(RuleNode.parse(script(name)));
        List<ColumnInfo> columns = new ArrayList<>();
        // A script without api:info gives metadata with no columns.
        for (RuleNode n : info == null ? new ArrayList<RuleNode>() : info.getChildren())
            if (n.getTag().matches("attr|input|output") && n.attr("name") != null) {
                ColumnInfo c = new ColumnInfo();
                c.name = n.attr("name");
                c.dataType = StringUtil.orDefault(n.attr("xs:type"), "string");
                c.key = StringUtil.toBoolean(n.attr("key"), false);
                c.readOnly = StringUtil.toBoolean(n.attr("readonly"), false);
                c.nullable = !StringUtil.toBoolean(n.attr("required"), false);
                c.length = StringUtil.toInt(n.attr("columnsize"), 0);
                c.xPath = n.attr("other:xPath");
                c.valueFormat = n.attr("other:valueFormat");
                c.references = n.attr("references");
                c.description = StringUtil.ifNull(n.attr("desc"), n.attr("description"));
                c.columnType = n.getTag().equals("input") ? 1 : 6;
                columns.add(c);
            }
        return new ResultSetMetadata(columns);
    }

    /** Runs a script (a file in Location or a built-in, e.g. "SYS_TABLES.RSD") and returns the rows it pushes. */
    public List<Row> runScript(String script, String method, Row input, BaseStatement statement) throws JsonException {
        // The script is looked up through script() and parsed again on every call.
        return new RuleContext(this, method, input, statement).run(RuleNode.parse(script(script)));
    }

    /** Runs a table's script (its .rsd in Location, else SYS_DATA.RSD) with TableName set in the input. */
    public List<Row> runTable(String table, String method, Row input, BaseStatement statement) throws JsonException {
        Row row = new Row();
        StringUtil.copyRow(input, row, false);
        // Written into a copy so the caller's input row does not gain TableName.
        row.set("TableName", table);
        return runScript(scriptFile(table + ".rsd") != null ? table + ".rsd" : "SYS_DATA.RSD", method, row, statement);
    }

    private static RuleNode info(RuleNode script) {
        for (RuleNode n : script.getChildren())
            if (n.getTag().equals("info"))
                return n;
        return null;
    }

    /** The text of a script: a file in Location, else a built-in; ".rsb" or ".rsd" is added when missing. */
    private String script(String name) throws JsonException {
        // Tries the name as given, then with ".rsb", then with ".rsd", and at each step a Location
        // file beats a built-in. For "Foo", a Location file foo.rsb is found before a built-in
        // Foo.rsd.
        for (String candidate : new String[] {name, name + ".rsb", name + ".rsd"}) {
            File f = scriptFile(candidate);
            String text = f != null ? read(f) : ScriptCatalog.forJson().getScript(candidate);
            if (text != null)
                return text;
        }
        throw new JsonException("JSON", "The script '" + name + "' does not exist.");
    }

    private File scriptFile(String name) {
        // The match ignores case, and Location is listed again on each call.
        for (File f : locationFiles(""))
            if (f.getName().equalsIgnoreCase(name))
                return f;
        return null;
    }

    private List<File> locationFiles(String extension) {
        List<File> result = new ArrayList<>();
        // An unset or empty Location gives no files. So does a path for which listFiles returns
        // null, such as one that is not a directory.
        File[] files = StringUtil.isEmpty(getLocation()) ? null : new File(getLocation()).listFiles();
        for (File f : files == null ? new File[0] : files)
            if (f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(extension))
                result.add(f);
        return result;
    }

    private static String read(File f) throws JsonException {
        try {
            // Read whole and decoded as UTF-8. An IOException becomes a JsonException that carries
            // its message and cause.
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new JsonException("JSON", StringUtil.getMessage(e), e);
        }
    }
}
