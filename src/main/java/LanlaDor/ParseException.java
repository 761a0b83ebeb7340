package LanlaDor;

/** A value or document that could not be read, wrapping the cause's message. */
public class ParseException extends JsonException {
    public ParseException(Exception cause) {
        // Keeps the code of a wrapped JsonException. Any other cause gets the code "Parse".
        super(cause instanceof JsonException ? ((JsonException) cause).getCode() : "Parse", StringUtil.getMessage(cause), cause);
    }
}
