/*
 * Serves the rows behind a table name in a statement: INFORMATION_SCHEMA.COLUMNS, fixed sys_
 * metadata tables built from the connection's table, view and procedure lists, sys_ tables backed
 * by a catalog script, and ordinary tables of the connection. Column sets are written as comma
 * lists that columns() parses, and row() fills each metadata row in that column order, turning
 * every value into text.
 */
package LanlaDor;

import java.util.ArrayList;
import java.util.List;

/** A connection's query environment: the data sources its metadata tables list, and the tables a statement reads. */
public class QueryContext {
    /**
     * Column specs read by columns(): names in order, with a ":type" suffix setting the data type.
     * The order must match the values passed to row().
     */
    static final String COLUMNS = "TABLE_CATALOG,TABLE_SCHEMA,TABLE_NAME,COLUMN_NAME,ORDINAL_POSITION:int,IS_NULLABLE,DATA_TYPE,"
            + "CHARACTER_MAXIMUM_LENGTH:long,CHARACTER_OCTET_LENGTH:long,NUMERIC_PRECISION:int,NUMERIC_SCALE:int,CHARACTER_SET_NAME,"
            + "COLLATION_NAME,COLUMN_TYPE,COLUMN_KEY,EXTRA,PRIVILEGES,COLUMN_COMMENT";
    static final String TABLES = "CatalogName,SchemaName,TableName,TableType,Description";
    static final String TABLE_COLUMNS = "CatalogName,SchemaName,TableName,ColumnName,DataTypeName,DataType:int,Length:int,"
            + "IsNullable:boolean,IsKey:boolean,IsReadOnly:boolean,Ordinal:int,Description";
    static final String PROCEDURES = "CatalogName,SchemaName,ProcedureName,Description";
    static final String PROCEDURE_PARAMETERS = "CatalogName,SchemaName,ProcedureName,ColumnName,Direction:int,DataTypeName,"
            + "DataType:int,Length:int,IsNullable:boolean,Ordinal:int,Description";

    /**
     * The constructor adds one entry: the connection as handle, together with its schema.
     */
    public List<TableRef> tables = new ArrayList<>();
    final JsonConnection connection;

    public QueryContext(JsonConnection connection) {
        this.connection = connection;
        TableRef source = new TableRef();
        source.handle = connection;
        source.schema = connection.getSchema();
        tables.add(source);
    }

    /** The columns and rows of INFORMATION_SCHEMA.COLUMNS, of a system table, or of a table of the connection. */
    Result open(TableReference table, BaseStatement statement) throws Exception {
        String name = table.getName();
        // Only this schema-qualified name takes this path, compared without regard to case; the
        // sys_ names below match whatever the schema is.
        if ("INFORMATION_SCHEMA".equalsIgnoreCase(table.getSchema()) && name.equalsIgnoreCase("COLUMNS")) {
            ColumnsMetadataTable columns = new ColumnsMetadataTable(this, columns(name, COLUMNS));
            columns.name = name;
            return columns.execute();
        }
        List<Row> rows = new ArrayList<>();
        ColumnInfo[] columns;
        // The sys_ names match in any letter case.
        switch (name.toLowerCase()) {
            case "sys_tables":
                columns = columns(name, TABLES);
                // Lists tables and then views, marking each row TABLE or VIEW; the catalog, schema
                // and name filters are all null.
                for (TableMetadata t : connection.getTables(null, null, null))
                    rows.add(row(columns, t.getCatalog(), t.getSchema(), t.getName(), "TABLE", t.getProperty("description")));
                for (TableMetadata t : connection.getViews(null, null, null))
                    rows.add(row(columns, t.getCatalog(), t.getSchema(), t.getName(), "VIEW", t.getProperty("description")));
                return new ListResult(this, rows, columns);
            case "sys_tablecolumns":
                columns = columns(name, TABLE_COLUMNS);
                // Only tables, not views, get column rows; Ordinal is the 1-based position in the
                // array returned by getColumns.
                for (TableMetadata t : connection.getTables(null, null, null)) {
                    ColumnInfo[] list = connection.getColumns(t.getCatalog(), t.getSchema(), t.getName());
                    for (int i = 0; i < list.length; i++) {
                        ColumnInfo c = list[i];
                        rows.add(row(columns, t.getCatalog(), t.getSchema(), t.getName(), c.name, c.dataType, c.getDataType(), c.getLength(),
                                c.isNullable(), c.isPrimaryKey(), c.readOnly, i + 1, c.description));
                    }
                }
                return new ListResult(this, rows, columns);
            case "sys_catalogs":
                columns = columns(name, "CatalogName");
                // The catalog and schema lists each have one row, taken from the connection's
                // current catalog and schema.
                return new ListResult(this, List.of(row(columns, connection.getCatalog())), columns);
            case "sys_schemas":
                columns = columns(name, "CatalogName,SchemaName");
                return new ListResult(this, List.of(row(columns, connection.getCatalog(), connection.getSchema())), columns);
            case "sys_procedures":
                columns = columns(name, PROCEDURES);
                for (TableMetadata p : connection.getProcedures(null, null, null))
                    rows.add(row(columns, p.getCatalog(), p.getSchema(), p.getName(), p.getProperty("description")));
                return new ListResult(this, rows, columns);
            case "sys_procedureparameters":
                columns = columns(name, PROCEDURE_PARAMETERS);
                // Parameters come from each procedure's column metadata, and Ordinal counts from 1
                // as above.
                for (TableMetadata p : connection.getProcedures(null, null, null)) {
                    ResultSetMetadata parameters = connection.getColumnMetadata(p.getCatalog(), p.getSchema(), p.getName());
                    for (int i = 0; i < parameters.getColumnCount(); i++) {
                        ColumnInfo c = parameters.getColumn(i);
                        rows.add(row(columns, p.getCatalog(), p.getSchema(), p.getName(), c.name, c.columnType, c.dataType, c.getDataType(),
                                c.getLength(), c.isNullable(), i + 1, c.description));
                    }
                }
                return new ListResult(this, rows, columns);
            default:
                // Other sys_ names run a matching .rsd script with GET when the JSON catalog has
                // one; any other name is read from the connection as a table, with its columns
                // looked up using the reference's catalog and schema.
                if (name.toLowerCase().startsWith("sys_") && ScriptCatalog.forJson().hasScript(name + ".rsd"))
                    return script(name + ".rsd", "GET", new Row(), statement);
                connection.getTable(name);
                return new ListResult(this, connection.runTable(name, "GET", new Row(), statement),
                        connection.getColumns(table.getCatalog(), table.getSchema(), name));
        }
    }

    /** Runs a script; its columns are the outputs its api:info declares, else those of the first row it pushes. */
    Result script(String script, String method, Row input, BaseStatement statement) throws Exception {
        List<Row> rows = connection.runScript(script, method, input, statement);
        ResultSetMetadata declared = connection.getColumnMetadata(null, null, script);
        List<ColumnInfo> columns = new ArrayList<>();
        // Only declared columns of type 6 count, and the wildcard "*" is left out.
        for (int i = 0; i < declared.getColumnCount(); i++)
            if (declared.getColumnType(i) == 6 && !declared.getColumnName(i).equals("*"))
                columns.add(declared.getColumn(i));
        // Fallback: one column per name in the first row, built by columns() with no type.
        // Example: a first row with id and name gives two columns; no rows and no declarations
        // give none.
        if (columns.isEmpty() && !rows.isEmpty())
            for (String name : rows.get(0).getNames())
                columns.add(columns(script, name)[0]);
        return new ListResult(this, rows, columns.toArray(new ColumnInfo[0]));
    }

    /** Columns from "Name,Name:type,...", the type an xs name (default string). */
    static ColumnInfo[] columns(String table, String spec) {
        // Example: "Length:int,Description" gives Length typed int and Description with no data
        // type set here; every column gets the table name.
        String[] names = spec.split(",");
        ColumnInfo[] columns = new ColumnInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            String[] parts = names[i].split(":");
            columns[i] = new ColumnInfo();
            columns[i].name = parts[0];
            columns[i].tableName = table;
            if (parts.length > 1)
                columns[i].dataType = parts[1];
        }
        return columns;
    }

    /**
     * Builds a row from values in column order, keyed by column name; null stays null and any
     * other value becomes its toString text, so true and 1 are stored as "true" and "1". values
     * needs at least as many items as there are columns, and extras are ignored.
     */
    static Row row(ColumnInfo[] columns, Object... values) {
        Row row = new Row();
        for (int i = 0; i < columns.length; i++)
            row.set(columns[i].name, values[i] == null ? null : values[i].toString());
        return row;
    }
}
