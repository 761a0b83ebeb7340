package LanlaDor;

/** A table (or procedure) of a connection: its names and the settings its script or discovery gives. */
public class TableMetadata extends TableReference {
    private final Row properties;

    public TableMetadata(String catalog, String schema, String name, Row properties) {
        super(catalog, schema, name);
        this.properties = properties;
    }

    /** A setting such as jsonpath, parenttablename or description (name in any case). */
    public String getProperty(String name) {
        return properties.get(name);
    }

    public String get(String name) {
        return getProperty(name);
    }
}
