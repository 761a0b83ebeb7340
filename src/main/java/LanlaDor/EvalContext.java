package LanlaDor;

/** One row's values, by column name, that an expression is evaluated against. */
public class EvalContext {
    private final ColumnInfo[] columns;
    private final Object[] values;

    public EvalContext(ColumnInfo[] columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    public Object get(String name) throws JsonException {
        int i = indexOf(columns, name);
        if (i < 0)
            throw new JsonException("SQL", "Unknown column: " + name);
        return values[i];
    }

    /** The column of that name (any case), also when a table name or alias qualifies it; -1 if none. */
    static int indexOf(ColumnInfo[] columns, String name) {
        // The second pass retries with everything up to the first dot removed, e.g. "t.price"
        // becomes "price"; only one qualifier is stripped, so "s.t.price" becomes "t.price".
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < columns.length; i++)
                if (columns[i].name.equalsIgnoreCase(name))
                    return i;
            // With no dot, indexOf gives -1 and the name stays as it is.
            name = name.substring(name.indexOf('.') + 1);
        }
        return -1;
    }
}
