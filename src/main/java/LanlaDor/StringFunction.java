package LanlaDor;

/** A formatter over a text value with the formatter's parameters. */
public abstract class StringFunction extends FunctionBase {
    public abstract String evaluate(String value, String[] parameters) throws JsonException;
}
