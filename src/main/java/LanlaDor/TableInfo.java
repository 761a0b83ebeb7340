package LanlaDor;

/** The table a JDBC result's columns come from. */
public class TableInfo extends TableReference {
    public TableInfo(String catalog, String schema, String name) {
        super(catalog, schema, name);
    }
}
