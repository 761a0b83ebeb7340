package LanlaDor;

/**
 * Finds the columns of a table by scanning up to RowScanDepth of its elements; each column goes to
 * the handler as a row: ColumnName, DataTypeName, IsKey, IsReadOnly, References, other:xPath.
 */
public class ColumnDiscovery extends BaseStep {
    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public void execute(ExecutionContext context) throws JsonException {
        throw new UnsupportedOperationException("engine-base");
    }
}
