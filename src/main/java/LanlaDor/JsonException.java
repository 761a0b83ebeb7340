package LanlaDor;

/**
 * The engine's checked error: a code (an HTTP status, a component name...) and a message.
 */
public class JsonException extends Exception {
    /**
     * The code is kept apart from the message so callers can tell failures apart, e.g. "404",
     * "JSON" or "OAuth".
     */
    private final String code;

    public JsonException(String code, String message) {
        super(message);
        this.code = code;
    }

    public JsonException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
