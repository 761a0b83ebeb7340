package LanlaDor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The state of a script run: the items (the input "_input", the default item that starts as a
 * copy of it, the rows of api:call by their out name), the current line and element, and the rows
 * the script pushes.
 */
public class RuleContext {
    private final JsonConnection connection;
    private final String method;
    private final BaseStatement statement;
    private final Map<String, Row> items = new HashMap<>();
    private final Row defaultItem = new Row();
    private final Deque<String> callRows = new ArrayDeque<>();
    private final Deque<RuleElement> elements = new ArrayDeque<>();
    private final List<Row> output = new ArrayList<>();
    private int line;

    public RuleContext(JsonConnection connection, String method, Row input, BaseStatement statement) {
        this.connection = connection;
        this.method = method;
        this.statement = statement;
        // Item names are looked up lowercased, so every key must be stored lowercase; "_input"
        // already is.
        items.put("_input", input);
        // The default item is a copy, so setting values on it leaves "_input" unchanged.
        StringUtil.copyRow(input, defaultItem, false);
    }

    /** Runs a parsed script and returns the rows it pushed. */
    public List<Row> run(RuleNode script) throws JsonException {
        ((RuleElement) script.ruleElement).evaluate(this);
        return output;
    }

    public String getMethod() {
        return method;
    }

    /** Sets the current line. */
    public void setLine(int line) {
        this.line = line;
    }

    /** Enters an element. */
    public void enter(RuleElement element) {
        elements.push(element);
    }

    /** Leaves an element. */
    public void leave(RuleElement element) {
        // Removes the first match from the top of the stack, not necessarily the top element
        // itself.
        elements.remove(element);
    }

    /** Told of an error passing through an element; the error carries its own message and is rethrown. */
    public void onError(RuleElement element, JsonException error) {
    }

    /** The item of that name, or null. */
    public Row getItem(String name) {
        // Lowercased with the ROOT locale, so item names match in any case.
        return name == null ? null : items.get(name.toLowerCase(Locale.ROOT));
    }

    /** The default item. */
    public Row getDefaultItem() {
        return defaultItem;
    }

    public void runChildren(RuleNode node) throws JsonException {
        for (RuleNode child : node.getChildren())
            if (child.ruleElement != null)
                ((RuleElement) child.ruleElement).evaluate(this);
    }

    /** The value of "item.attr" (when item names an item) or of "attr" in the default item. */
    public String lookup(String reference) {
        // Only a dot after the first character names an item. If "x" is not an item, "x.y" is read
        // whole as an attribute of the default item.
        int dot = reference.indexOf('.');
        Row item = dot > 0 ? getItem(reference.substring(0, dot)) : null;
        return item != null ? item.get(reference.substring(dot + 1)) : defaultItem.get(reference);
    }

    public void setValue(String reference, String value) {
        int dot = reference.indexOf('.');
        Row item = dot > 0 ? getItem(reference.substring(0, dot)) : null;
        if (item != null)
            item.set(reference.substring(dot + 1), value);
        else
            defaultItem.set(reference, value);
    }

    /**
     * api:call: runs the operation with the connection properties and the input item (default:
     * the default item) as its input. Each row it emits becomes the item named out and runs the
     * children (a call without children pushes the row); continue moves on to the next row, break
     * stops. A row the operation leaves unemitted is emitted when it returns.
     */
    public void call(RuleNode node, String operation, String out, String input) throws JsonException {
        Executable op = JsonSupport.operation(operation);
        Row params = new Row();
        // Connection properties are copied first, then the input item.
        StringUtil.copyRow(connection.properties, params, false);
        StringUtil.copyRow(input == null ? defaultItem : getItem(input), params, false);
        // Lowercased so getItem finds it; the name is "_out" when out is absent.
        String name = StringUtil.ifNull(out, "_out").toLowerCase(Locale.ROOT);
        // Decided once per call. Children without behaviour do not count as a body.
        boolean body = node.getChildren().stream().anyMatch(c -> c.ruleElement != null);
        ExecutionContext context = new ExecutionContext(connection, params, statement, new ResultHandler() {
            @Override
            public void handleRow(Row row) throws JsonException {
                // Each emitted row replaces the last under the same name and is still there after
                // the call.
                items.put(name, row);
                // Stacked so a push with no item inside nested calls takes the innermost call's
                // row. It is popped in finally, even when a child throws.
                callRows.push(name);
                try {
                    if (body)
                        runChildren(node);
                    else
                        push(node, name, null);
                } catch (ContinueSignal next) {
                } finally {
                    callRows.pop();
                }
            }
        });
        try {
            op.execute(context);
            // A row the operation filled but never emitted is emitted here, so the handler runs
            // once more.
            if (!context.getRow().getNames().isEmpty())
                context.emitRow();
        } catch (BreakSignal stop) {
        }
    }

    /** api:push: a copy of the item (default: the current call row, else the default item); with op, the operation's rows. */
    public void push(RuleNode node, String item, String operation) throws JsonException {
        if (operation != null) {
            // The item is ignored. The call runs with this node, so its rows are pushed unless
            // this node has children with behaviour.
            call(node, operation, null, null);
            return;
        }
        // The named item first, then the innermost call row, then the default item.
        Row source = item != null ? getItem(item) : callRows.isEmpty() ? defaultItem : getItem(callRows.peek());
        if (source == null)
            throw new RuleException(node.getName(), "The item '" + item + "' does not exist.", node);
        Row row = new Row();
        // Copied, so later changes to the item do not alter the pushed row.
        StringUtil.copyRow(source, row, false);
        output.add(row);
    }
}
