package LanlaDor;

public final class FunctionUtil {
    private FunctionUtil() {}

    /** For a CAST call: the java.sql.Types code of its target type, then its size. */
    public static int[] getTypeCode(FunctionCall call) {
        throw new UnsupportedOperationException("engine-base");
    }
}
