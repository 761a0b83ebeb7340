package LanlaDor;

import java.util.Arrays;
import java.util.stream.Stream;

/**
 * Holds only the name list; the date literal names from DateLiteralUtil follow the ten fixed ones.
 */
public final class FunctionRegistry {
    /** The functions the engine evaluates: the JSON ones, the ones the {fn ...} escapes map to, CAST, the date literals. */
    public static final String[] FUNCTION_NAMES = Stream.concat(Stream.of("JSON_EXTRACT", "JSON_COUNT", "JSON_SUM", "JSON_MIN", "JSON_MAX",
            "UPPER", "LOWER", "CAST", "DATEADD", "DATEDIFF"), Arrays.stream(DateLiteralUtil.NAMES)).toArray(String[]::new);

    private FunctionRegistry() {}
}
