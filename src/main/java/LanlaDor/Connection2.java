package LanlaDor;

import java.util.List;
import java.util.Properties;

/**
 * The engine's connection to a JSON source, over the connection properties (URI, DataModel,
 * JSONPath, JSONFormat, RowScanDepth, Location...; names in any case). It lists tables, columns and
 * procedures, and runs the scripts (built-in ones, and .rsd/.rsb files in Location).
 */
public class Connection2 implements MetadataProvider {
    private final Row properties = new Row();
    private final StateStore stateStore = new StateStore();

    public Connection2(Properties props) {
        for (String name : props.stringPropertyNames())
            properties.set(name, props.getProperty(name));
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public void close() {
        throw new UnsupportedOperationException("engine-base");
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
        throw new UnsupportedOperationException("engine-base");
    }

    @Override
    public TableMetadata[] getTables(String catalog, String schema, String tablePattern) throws JsonException {
        throw new UnsupportedOperationException("engine-base");
    }

    public TableMetadata[] getViews(String catalog, String schema, String viewPattern) {
        return new TableMetadata[0];
    }

    /** The table of that name (any case); throws when there is none. */
    public TableMetadata getTable(String name) throws JsonException {
        throw new UnsupportedOperationException("engine-base");
    }

    @Override
    public ColumnInfo[] getColumns(String catalog, String schema, String table) throws JsonException {
        throw new UnsupportedOperationException("engine-base");
    }

    /** The procedures (.rsb scripts, built-in and in Location) that are not hidden. */
    public TableMetadata[] getProcedures(String catalog, String schema, String procedurePattern) throws JsonException {
        throw new UnsupportedOperationException("engine-base");
    }

    /** The inputs and outputs of a script's api:info; name with or without its .rsb/.rsd extension. */
    public ResultSetMetadata getColumnMetadata(String catalog, String schema, String name) throws JsonException {
        throw new UnsupportedOperationException("engine-base");
    }

    /** Runs a script (a file in Location or a built-in, e.g. "SYS_TABLES.RSD") and returns the rows it pushes. */
    public List<Row> runScript(String script, String method, Row input, BaseStatement statement) throws JsonException {
        throw new UnsupportedOperationException("engine-base");
    }

    /** Runs a table's script (its .rsd in Location, else SYS_DATA.RSD) with TableName set in the input. */
    public List<Row> runTable(String table, String method, Row input, BaseStatement statement) throws JsonException {
        throw new UnsupportedOperationException("engine-base");
    }
}
