package LanlaDor;

/**
 * The expressions of exp="..." (values already substituted): numbers, 'strings', true/false,
 * ( ), + - * / %, = == != <> < <= > >=, and/or/not, && || !.
 */
public class ExpressionParser {
    public static ExpressionParser a(String text, int flags) throws ExpressionException {
        throw new UnsupportedOperationException("engine-base");
    }

    /** The value, "true"/"false" for a condition. */
    public String b(Object variables) throws ExpressionException {
        throw new UnsupportedOperationException("engine-base");
    }
}
