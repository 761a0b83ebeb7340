package LanlaDor;

/** A block of a parent element (api:else): runs its children. */
public class RuleChild implements RuleElement {
    private final RuleNode element;

    public RuleChild(RuleNode element) {
        this.element = element;
    }

    @Override
    public void evaluate(RuleContext context) throws JsonException {
        // Runs every child; the element adds no condition of its own.
        context.runChildren(element);
    }
}
