/*
 * Builds a JsonException from a code and a message that StringUtil.format fills in with args.
 */
package LanlaDor;

public final class ErrorFactory {
    private ErrorFactory() {}

    public static JsonException create(String code, String message, Object[] args) {
        return new JsonException(code, StringUtil.format(message, args));
    }
}
