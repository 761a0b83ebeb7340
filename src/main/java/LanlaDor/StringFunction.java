package LanlaDor;

/** A formatter over a text value with the formatter's parameters; subclasses write one of the two names. */
public abstract class StringFunction extends FunctionBase {
    public String evaluate(String value, String[] parameters) throws JsonException {
        return resolve(value, parameters);
    }

    public String resolve(String value, String[] parameters) throws JsonException {
        return evaluate(value, parameters);
    }
}
