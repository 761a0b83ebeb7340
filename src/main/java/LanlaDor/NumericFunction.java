package LanlaDor;

/** A formatter over numbers: the value is args[0], the formatter's own parameters follow. */
public abstract class NumericFunction extends FunctionBase {
    /**
     * Implementations read their own parameters from args[1] onward.
     */
    public abstract String evaluate(String[] args) throws JsonException;
}
