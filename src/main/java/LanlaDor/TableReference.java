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

    public AbstractHandle getSource() {
        throw new UnsupportedOperationException("engine-base");
    }

    public JoinSpec getJoin() {
        throw new UnsupportedOperationException("engine-base");
    }

    public ListLiteral getColumns() {
        throw new UnsupportedOperationException("engine-base");
    }
}
