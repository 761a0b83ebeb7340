package LanlaDor;

/**
 * A script attribute value: "[x]" and "[item.x]" stand for attribute values, "[x | fn(a, b)]"
 * applies formatters; "\[", "\]" and "\\" are the literal characters.
 */
public class RuleValue {
    private final String text;
    private final RuleNode element;

    public RuleValue(String text, RuleNode element) {
        this.text = text;
        this.element = element;
    }

    public String a(RuleContext context) throws JsonException {
        throw new UnsupportedOperationException("engine-base");
    }

    @Override
    public String toString() {
        return text;
    }
}
