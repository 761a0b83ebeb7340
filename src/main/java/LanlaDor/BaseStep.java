package LanlaDor;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** Base of the provider's row operations, with the workers that read a JSON document into rows. */
public abstract class BaseStep extends ProviderOperationBase implements Executable {
    protected Row m_oProperties;
    protected Row params;
    protected ExecutionContext m_oOutput;
    protected ExecutionContext output;
    protected JsonConnection m_oConnection;
    protected JsonConnection provider;
    protected BaseStatement m_oStatement;
    protected boolean m_bLiveQuery;
    protected Cursor m_oCursor;
    protected RowSource m_oFetchSource;
    protected ResultHandler rowHandler;

    public abstract String getDescription();

    public abstract void execute(ExecutionContext context) throws JsonException;

    public void init(ExecutionContext context) {
        initialize(context);
        // Each old and new field pair holds the same object; keep them assigned together.
        m_oConnection = provider = connection;
        m_oStatement = context.getStatement();
        // This runs after initialize(context), because the inherited connection, environment and
        // parameters are read after it.
        prepare(environment, parameters);
    }

    public void prepare(ExecutionContext context) {
        // prepare(context) is a full init; prepare(out, properties) only sets the output and the
        // properties.
        init(context);
    }

    public void prepare(ExecutionContext out, Row properties) {
        m_oOutput = output = out;
        m_oProperties = params = properties;
    }

    /**
     * Reads each document of props "uri" and fills out's current row for each element at the
     * "repeatelement" paths (else "jsonpath", else the root): the result columns by their xPath (or
     * name), then the included dotted names; the handler takes each row.
     */
    protected void processFilteredResults(ExecutionContext out, Vector includedFields, ResultColumns resultSet, Row props, ResultHandler handler) throws JsonException {
        JsonStreamReader reader = new JsonStreamReader(out);
        // The format defaults to JSON when jsonformat is unset.
        reader.setJsonFormat(StringUtil.orDefault(props.get("jsonformat"), "JSON"));
        // uri may list several documents split by uriSeparator; each is read and emitted in turn.
        for (String uri : StringUtil.split(props.get("uri"), uriSeparator)) {
            Object document = reader.read(uri);
            // JSONROWS documents are read through the column-name and rows paths instead of the
            // element paths.
            if (StringUtil.orDefault(props.get("jsonformat"), "JSON").equalsIgnoreCase("JSONROWS")) {
                readJsonRows(reader, document, props, out, handler);
                continue;
            }
            // Rows come one element at a time, path by path, in path order.
            for (String path : repeatPaths(props))
                reader.forEach(document, path, e -> {
                    Row row = out.getRow();
                    // A column without an xPath is read at its name with dots as slashes, so a.b
                    // reads a/b.
                    for (ColumnInfo c : resultSet.columns)
                        setValue(row, c.name, e.value(StringUtil.orDefault(c.xPath, c.name.replace('.', '/'))));
                    // An included field is filled only when no column has already set it.
                    for (Object field : includedFields)
                        if (row.getCount((String) field) == 0)
                            setValue(row, (String) field, e.value(((String) field).replace('.', '/')));
                    // Values not found are not written, so the row keeps whatever it held before.
                    handler.handleRow(row);
                });
        }
    }

    /** The element paths to read: "repeatelement" values, else "jsonpath" (';' separated), else the root. */
    static List<String> repeatPaths(Row props) {
        List<String> paths = new ArrayList<>();
        // repeatelement values come first; jsonpath is read only when there are none.
        for (int i = 0; i < props.getCount("repeatelement"); i++)
            paths.add(JsonStreamReader.toPath(props.get("repeatelement", i)));
        if (paths.isEmpty())
            for (String p : StringUtil.split(props.get("jsonpath"), true, ";"))
                paths.add(JsonStreamReader.toPath(p));
        // With neither set, the whole document is one element at /json.
        if (paths.isEmpty())
            paths.add("/json");
        return paths;
    }

    /**
     * JSONRows: column names at "columnnamepath" (or the values at "columnspath"; else the
     * "columnname:" and "column:" entries of "jsonpath"), one row per array at "rowspath".
     */
    static List<String> columnNames(JsonStreamReader reader, Object document, Row props) throws JsonException {
        List<String> names = new ArrayList<>();
        String rawNamePath = props.get("columnnamepath"), rawColumnsPath = props.get("columnspath");
        // The column: and columnname: entries of jsonpath count only when columnspath is empty; a
        // later entry overrides an earlier one.
        for (String p : StringUtil.isEmpty(rawColumnsPath) ? StringUtil.split(props.get("jsonpath"), true, ";") : new String[0])
            if (p.startsWith("column:"))
                rawColumnsPath = p.substring(7);
            else if (p.startsWith("columnname:"))
                rawNamePath = p.substring(11);
        String namePath = JsonStreamReader.toPath(rawNamePath);
        // Without a columns path, the names path itself lists the columns.
        String columnsPath = JsonStreamReader.toPath(StringUtil.orDefault(rawColumnsPath, rawNamePath));
        // With neither path set there are no names, and each row is pushed without values.
        if (columnsPath != null)
            reader.forEach(document, columnsPath, e -> names.add(e.value(StringUtil.orDefault(namePath, columnsPath))));
        return names;
    }

    private void readJsonRows(JsonStreamReader reader, Object document, Row props, ExecutionContext out, ResultHandler handler) throws JsonException {
        List<String> names = columnNames(reader, document, props);
        String rowsPath = JsonStreamReader.toPath(props.get("rowspath"));
        String valuePath = JsonStreamReader.toPath(props.get("rowvaluepath"));
        if (rowsPath != null)
            reader.forEach(document, rowsPath, e -> {
                // rowvaluepath must start with rowspath and one separator; for example, /a/rows
                // and /a/rows/v give v relative to each row.
                Object values = StringUtil.isEmpty(valuePath) || valuePath.equals(rowsPath) ? e.node
                        : JsonStreamReader.find(e.node, valuePath.substring(rowsPath.length() + 1));
                // Values pair with names by position; extras on either side are dropped.
                if (values instanceof List)
                    for (int i = 0; i < names.size() && i < ((List<?>) values).size(); i++)
                        setValue(out.getRow(), names.get(i), JsonStreamReader.text(((List<?>) values).get(i)));
                // A row is pushed even when the values are not an array.
                handler.handleRow(out.getRow());
            });
    }

    private static void setValue(Row row, String name, String value) {
        // Null values leave the column as it was.
        if (value != null)
            row.set(name, value);
    }

    protected void processResults(ExecutionContext out, ResultColumns resultSet, Row props, ResultHandler handler) throws JsonException {
        processFilteredResults(out, new Vector(), resultSet, props, handler);
    }

    protected void processProcedureResults(ExecutionContext out, ResultColumns resultSet, Row props, ResultHandler handler) throws JsonException {
        processFilteredResults(out, new Vector(), resultSet, props, handler);
    }

    protected String resolveJsonPath(Row props, String defaultPath) {
        return StringUtil.orDefault(props.get("jsonpath"), defaultPath);
    }

    /**
     * Sets the "repeatelement" paths from the table's JSONPath (else jsonPath); with a schema, the
     * rows are the childPath elements under it (vertical flattening) and it becomes the parent
     * path. Returns that parent path.
     */
    protected String configureTablePaths(Row props, String tableJsonPath, String jsonPath, String schema, String childPath, String dataModel) {
        String base = StringUtil.orDefault(tableJsonPath, jsonPath);
        String[] paths = StringUtil.split(base, true, ";");
        // Old repeatelement values are cleared first, so a shorter path list leaves no stale
        // entries.
        props.remove("repeatelement");
        // With a schema, each path gets .childPath appended; for example, $.orders with childPath
        // items gives $.orders.items.
        for (int i = 0; i < paths.length; i++)
            props.set("repeatelement", StringUtil.isEmpty(schema) ? paths[i] : paths[i] + "." + childPath, i);
        if (!StringUtil.isEmpty(schema))
            props.set("parenttablepath", base);
        return base;
    }

    /** Errors are thrown to the caller, never pushed as rows. */
    protected boolean shouldPushErrors(ExecutionContext out, Row props) {
        return false;
    }

    /** Pushes up to pageSize more rows of the stored cursor. */
    protected void fetchPage(Row props, int pageSize) throws JsonException {
        try {
            ColumnInfo[] columns = m_oCursor.getColumns();
            // Stops after pageSize rows or at the cursor's end; the cursor keeps its place for the
            // next page.
            for (int i = 0; i < pageSize && m_oCursor.next(); i++) {
                // Values go out as strings; nulls leave the column unset.
                for (int c = 0; c < columns.length; c++)
                    setValue(m_oOutput.getRow(), columns[c].name, m_oCursor.getValue(c) == null ? null : m_oCursor.getValue(c).toString());
                m_oOutput.pushRow();
            }
        } catch (JsonException e) {
            // A JsonException passes through as is; any other failure is wrapped under the JSON
            // source.
            throw e;
        } catch (Exception e) {
            throw new JsonException("JSON", StringUtil.getMessage(e), e);
        }
    }

    protected void resumeOperation(Executable operation) throws JsonException {
        operation.execute(m_oOutput);
    }
}
