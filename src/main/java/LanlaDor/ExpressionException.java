package LanlaDor;

/** A script expression that cannot be parsed or evaluated. */
public class ExpressionException extends JsonException {
    public ExpressionException(String message) {
        // Every such error carries the code "Expression".
        super("Expression", message);
    }
}
