package LanlaDor;

/** A script element that cannot be built or run; the message names the element and its line. */
public class RuleException extends JsonException {
    public RuleException(String ruleName, String message, RuleNode element) {
        super(ruleName, "[" + ruleName + (element == null ? "" : ", line " + element.line) + "] " + message);
    }
}
