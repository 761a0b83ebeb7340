package LanlaDor;

/** A table named in a statement. */
public class TableReference {
    private final String catalog;
    private final String schema;
    private final String name;

    public TableReference(String catalog, String schema, String name) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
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

    /** A named table is read from the connection, not from a derived source. */
    public AbstractHandle getSource() {
        return null;
    }

    /** One table per statement: no join. */
    public JoinSpec getJoin() {
        return null;
    }

    /** The columns a join lists; none without a join. */
    public ListLiteral getColumns() {
        return null;
    }
}
