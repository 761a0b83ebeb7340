package LanlaDor;

import java.util.List;

/** The state of a script run: items, current line, element stack, and the rows pushed. */
public class RuleContext {
    /** Sets the current line. */
    public void b(int line) {
        throw new UnsupportedOperationException("engine-base");
    }

    /** Enters an element. */
    public void a(RuleElement element) {
        throw new UnsupportedOperationException("engine-base");
    }

    /** Leaves an element. */
    public void b(RuleElement element) {
        throw new UnsupportedOperationException("engine-base");
    }

    /** Notes the element an error passed through. */
    public void a(RuleElement element, JsonException error) {
        throw new UnsupportedOperationException("engine-base");
    }

    /** The item of that name, or null. */
    public ItemSet j(String name) {
        throw new UnsupportedOperationException("engine-base");
    }

    /** The default item. */
    public ItemSet g() {
        throw new UnsupportedOperationException("engine-base");
    }

    public void runChildren(RuleNode node) throws JsonException {
        throw new UnsupportedOperationException("engine-base");
    }
}
