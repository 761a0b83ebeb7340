package LanlaDor;

public final class FunctionRegistry {
    public static final String[] FUNCTION_NAMES = {"JSON_EXTRACT", "JSON_COUNT", "JSON_SUM", "JSON_MIN", "JSON_MAX"};

    private FunctionRegistry() {}
}
