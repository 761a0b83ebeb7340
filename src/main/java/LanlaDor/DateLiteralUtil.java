package LanlaDor;

public final class DateLiteralUtil {
    private DateLiteralUtil() {}

    /** The range of a date-literal call, or null for any other call. */
    public static DateLiteral resolve(FunctionCall call, SettingsSource options) {
        throw new UnsupportedOperationException("engine-base");
    }
}
