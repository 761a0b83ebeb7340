package LanlaDor;

/** The table a JDBC result's columns come from. */
public class TableInfo {
    private final String catalog;
    private final String schema;
    private final String name;

    public TableInfo(String catalog, String schema, String name) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
    }

    public String getCatalog() { return catalog; }
    public String getSchema() { return schema; }
    public String getName() { return name; }
}
