package LanlaDor;

/** Takes the columns that ColumnDiscovery finds, one row (ColumnName, DataTypeName...) each. */
public interface ColumnHandler {
    /**
     * The row holds ColumnName, DataTypeName, IsKey, IsReadOnly, other:xPath and, when set,
     * References.
     */
    void addColumn(Row values) throws JsonException;
}
