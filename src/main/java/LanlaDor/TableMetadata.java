package LanlaDor;

/** A table (or procedure) of a connection: its names and the settings its script or discovery gives. */
public class TableMetadata {
    private final String catalog;
    private final String schema;
    private final String name;
    private final Row properties;

    public TableMetadata(String catalog, String schema, String name, Row properties) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.properties = properties;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    /** A setting such as jsonpath, parenttablename or description (name in any case). */
    public String getProperty(String name) {
        return properties.get(name);
    }

    public String get(String name) {
        return getProperty(name);
    }
}
