package LanlaDor;

import java.util.ArrayList;
import java.util.List;

/**
 * The context an operation runs in: its input attributes, the connection and statement, and the
 * current output row, which emitRow hands to the caller (a script's call body, or the handler of
 * a nested run) before a fresh row starts. A nested run shares its parent's current row.
 */
public class ExecutionContext {
    private final JsonConnection connection;
    private final Row input;
    private final BaseStatement statement;
    private final Object handler;
    private final ExecutionContext parent;
    private final List<String> messages = new ArrayList<>();
    /**
     * Only the root context uses its own row; nested contexts read and reset the root's row.
     */
    private Row row = new Row();

    public ExecutionContext(JsonConnection connection, Row input, BaseStatement statement, ResultHandler sink) {
        this(connection, input, statement, sink, null);
    }

    private ExecutionContext(JsonConnection connection, Row input, BaseStatement statement, Object handler, ExecutionContext parent) {
        this.connection = connection;
        this.input = input;
        this.statement = statement;
        this.handler = handler;
        this.parent = parent;
    }

    public JsonConnection getConnection() {
        return connection;
    }

    public Row getInput() {
        return input;
    }

    public BaseStatement getStatement() {
        return statement;
    }

    /** A context object: "statestore" is the connection's state store. */
    public Object getAttribute(String name) {
        // Any other name gives null.
        return name.equalsIgnoreCase("statestore") ? connection.getStateStore() : null;
    }

    public Object getObject(String name) {
        return getAttribute(name);
    }

    public String getProperty(String name) {
        return input.get(name);
    }

    public String getPropertyOr(String name, int index) {
        return input.get(name, index);
    }

    public Row getRow() {
        // This walks up to the root, so every nesting level writes into the same row.
        return parent != null ? parent.getRow() : row;
    }

    public Row getCurrentRow() {
        return getRow();
    }

    public Row createRow() {
        return new Row();
    }

    public void setOutput(String name, String value) {
        getRow().set(name, value);
    }

    public void setValue(String name, String value) {
        setOutput(name, value);
    }

    public void setAttribute(String name, String value) {
        setOutput(name, value);
    }

    public void addMessage(String title, String text) {
        messages.add(title + ": " + text);
    }

    /** Hands the current row on and starts a fresh one. */
    public void emitRow() throws JsonException {
        Row r = getRow();
        // ColumnHandler is tested first. Any other non-null handler must be a ResultHandler or the
        // cast throws. With no handler the row is dropped.
        if (handler instanceof ColumnHandler)
            ((ColumnHandler) handler).addColumn(r);
        else if (handler != null)
            ((ResultHandler) handler).handleRow(r);
        // The reset reaches the root, so the parent and every nested context see the fresh row.
        reset();
    }

    public void pushRow() throws JsonException {
        emitRow();
    }

    public void flush() throws JsonException {
        emitRow();
    }

    private void reset() {
        if (parent != null)
            parent.reset();
        else
            row = new Row();
    }

    /** Runs a nested operation on other input; its rows go to handler (a ResultHandler or ColumnHandler). */
    public void execute(Executable operation, Row params, Object handler) throws JsonException {
        // The child keeps this connection and statement but takes new input and a new handler. Its
        // values still build up in the root's row, so a nested emitRow hands that row to the
        // nested handler.
        operation.execute(new ExecutionContext(connection, params, statement, handler, this));
    }

    public void run(Executable operation, Row params, Object handler) throws JsonException {
        execute(operation, params, handler);
    }
}
