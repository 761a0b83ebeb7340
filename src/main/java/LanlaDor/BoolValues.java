/*
 * Shared EvalResult constants for true, false and null; the private constructor prevents
 * instances.
 */
package LanlaDor;

public final class BoolValues {
    public static final EvalResult TRUE_VALUE = new EvalResult(Boolean.TRUE);
    public static final EvalResult FALSE_VALUE = new EvalResult(Boolean.FALSE);
    public static final EvalResult NULL_VALUE = new EvalResult(null);

    private BoolValues() {}
}
