package LanlaDor;

import java.util.ArrayList;
import java.util.List;

/** One parsed statement: a SELECT, an INSERT / UPDATE / DELETE, or a procedure call (EXEC, {call ...}). */
class SqlStatement extends BaseStatement {
    private final StatementType type;
    private final SelectStatement query;
    private final boolean procedure;
    /** INSERT columns, UPDATE SET columns or procedure parameter names (null when positional), and their values. */
    final List<String> names = new ArrayList<>();
    final List<Expression> values = new ArrayList<>();

    SqlStatement(QueryContext context, StatementType type, SelectStatement query, boolean procedure) {
        this.context = context;
        this.type = type;
        this.query = query;
        this.procedure = procedure;
    }

    @Override
    public StatementType getType() {
        return type;
    }

    @Override
    public boolean isProcedureCall() {
        return procedure;
    }

    @Override
    public SelectStatement getQuery() {
        return query;
    }

    @Override
    public Cursor execute(ExecutionContext context) throws Exception {
        executionContext = context;
        return openCursor();
    }

    @Override
    protected Cursor openCursor() throws Exception {
        String table = query.getTable().getName();
        if (procedure)
            return select(context.script(table.toLowerCase().endsWith(".rsb") ? table : table + ".rsb", "GET", input(), this));
        if (type == StatementType.SELECT)
            return select(context.open(query.getTable(), this));
        // INSERT, UPDATE and DELETE run the table's script with the values, and the keys the WHERE gives, as input
        context.connection.getTable(table);
        Row input = input();
        keys(query.where, input);
        int count = 0;
        String method = type == StatementType.INSERT ? "POST" : type == StatementType.UPDATE ? "MERGE" : "DELETE";
        for (Row row : context.connection.runTable(table, method, input, this))
            count += StringUtil.toInt(row.get("@affectedrows"), 1);
        return new Cursor(new ColumnInfo[0], new ArrayList<>(), count);
    }

    /** The named values; the i-th positional procedure parameter is the procedure's i-th declared one. */
    private Row input() throws Exception {
        Row input = new Row();
        ResultSetMetadata declared = procedure ? context.connection.getColumnMetadata(null, null, query.getTable().getName()) : null;
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i) != null ? names.get(i) : i < declared.getColumnCount() ? declared.getColumnName(i) : null;
            if (name == null)
                throw new JsonException("SQL", "Too many parameters for " + query.getTable().getName() + ".");
            Object value = values.get(i).evaluate(new EvalContext(new ColumnInfo[0], new Object[0])).getValue();
            // a NULL (as JDBC gives for an OUT parameter) leaves the input unset
            if (value != null)
                input.set(name, value.toString());
        }
        return input;
    }

    /** The column = value pairs of a WHERE made of AND. */
    private static void keys(Condition where, Row input) throws Exception {
        if (where instanceof CompoundPredicate && ((CompoundPredicate) where).getOperator() == LogicOp.And) {
            keys((Condition) ((CompoundPredicate) where).getLeft(), input);
            keys((Condition) ((CompoundPredicate) where).getRight(), input);
        } else if (where instanceof Comparison && ((Comparison) where).getOperator() == CompareOp.EQUAL
                && ((Comparison) where).getLeft() instanceof IdentifierNode && ((Comparison) where).getRight() instanceof Literal) {
            Object value = ((Comparison) where).getRight().evaluate(null).getValue();
            input.set(((IdentifierNode) ((Comparison) where).getLeft()).getName(), value == null ? null : value.toString());
        }
    }

    /** Types the rows by their columns, then filters, orders and projects them. */
    private Cursor select(Result source) throws Exception {
        ColumnInfo[] columns = source.getColumns();
        if (query.where != null)
            for (ColumnRef column : NodeCollector.collectNodes(query.where))
                if (EvalContext.indexOf(columns, column.getName()) < 0)
                    throw new JsonException("SQL", "Unknown column: " + column.getName());
        List<ColumnInfo> resultColumns = new ArrayList<>();
        List<Object> items = new ArrayList<>();
        for (ColumnRef item : query.getColumns()) {
            int index = EvalContext.indexOf(columns, item.getName());
            if (item instanceof IdentifierNode && item.getName().equals("*")) {
                for (int i = 0; i < columns.length; i++) {
                    resultColumns.add(columns[i]);
                    items.add(i);
                }
            } else if (item instanceof IdentifierNode) {
                if (index < 0)
                    throw new JsonException("SQL", "Unknown column: " + item.getName());
                resultColumns.add(item.getAlias() == null ? columns[index] : renamed(columns[index], item.getAlias()));
                items.add(index);
            } else {
                ColumnInfo column = item.getColumnInfo(0, 0);
                if (item.getAlias() != null)
                    column.name = item.getAlias();
                resultColumns.add(column);
                items.add(new JsonFunctionFactory().compileExpression(item));
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Row row : source.getRows()) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                String text = row.get(columns[i].name);
                try {
                    values[i] = FunctionUtil.convert(text, columns[i].getDataType());
                } catch (RuntimeException e) {
                    values[i] = text;
                }
            }
            if (query.where == null || Boolean.TRUE.equals(query.where.evaluate(new EvalContext(columns, values)).getValue()))
                rows.add(values);
        }
        if (!query.orderBy.isEmpty()) {
            ComparatorTreeMap<OrderKey, List<Object[]>> sorted = new ComparatorTreeMap<>(new Visitor());
            for (Object[] values : rows) {
                Object[] key = new Object[query.orderBy.size()];
                for (int i = 0; i < key.length; i++)
                    key[i] = query.orderBy.get(i).evaluate(new EvalContext(columns, values)).getValue();
                sorted.computeIfAbsent(new OrderKey(key, query.descending), k -> new ArrayList<>()).add(values);
            }
            rows.clear();
            for (List<Object[]> equal : sorted.values())
                rows.addAll(equal);
        }
        List<Object[]> result = new ArrayList<>();
        boolean[] typed = new boolean[items.size()];
        for (Object[] values : rows) {
            Object[] out = new Object[items.size()];
            for (int i = 0; i < out.length; i++) {
                Object item = items.get(i);
                out[i] = item instanceof Integer ? values[(Integer) item]
                        : ((CompiledExpression) item).evaluate(new EvaluationContext(new EvalContext(columns, values))).getValue();
                // a computed column takes the type of its first value
                if (out[i] != null && !(item instanceof Integer) && !typed[i]) {
                    resultColumns.get(i).dataType = FunctionUtil.typeName(out[i]);
                    typed[i] = true;
                }
            }
            result.add(out);
        }
        return new Cursor(resultColumns.toArray(new ColumnInfo[0]), result, -1);
    }

    private static ColumnInfo renamed(ColumnInfo column, String name) {
        ColumnInfo copy = new ColumnInfo();
        copy.name = name;
        copy.tableName = column.tableName;
        copy.dataType = column.dataType;
        copy.key = column.key;
        copy.readOnly = column.readOnly;
        copy.nullable = column.nullable;
        copy.length = column.length;
        copy.description = column.description;
        return copy;
    }

    /** The ORDER BY values of a row: NULL first, each key ascending or descending. */
    private static final class OrderKey implements SortKey {
        private final Object[] values;
        private final List<Boolean> descending;

        OrderKey(Object[] values, List<Boolean> descending) {
            this.values = values;
            this.descending = descending;
        }

        @Override
        public int compareWith(SortKey other, Visitor visitor) {
            if (other == null)
                return 1;
            for (int i = 0; i < values.length; i++) {
                Object a = values[i], b = ((OrderKey) other).values[i];
                int c = a == null ? (b == null ? 0 : -1) : b == null ? 1 : new EvalResult(a).compareTo(new EvalResult(b), visitor);
                if (c != 0)
                    return descending.get(i) ? -c : c;
            }
            return 0;
        }
    }
}
