package LanlaDor;

/**
 * The components' unchecked error: a numeric code and a message.
 */
public class ApiException extends RuntimeException {

    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ApiException(String message) {
        this(0, message);
    }

    public ApiException(Throwable cause) {
        // Wrapping an ApiException keeps its code; any other cause gets code 0 and its message, or
        // its class name when it has none.
        this(cause, cause instanceof ApiException ? ((ApiException) cause).code : 0, describe(cause));
    }

    public ApiException(Throwable cause, int code, String message) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The message of t, or its class name when it has none. */
    public static String describe(Throwable t) {
        return t.getMessage() != null ? t.getMessage() : t.getClass().getName();
    }
}
