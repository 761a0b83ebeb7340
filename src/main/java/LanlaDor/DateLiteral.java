package LanlaDor;

/** The half-open range [lower, upper) of a date-literal function such as TODAY(). */
public class DateLiteral {
    public Literal getLowerBound() {
        throw new UnsupportedOperationException("engine-base");
    }

    public Literal getUpperBound() {
        throw new UnsupportedOperationException("engine-base");
    }
}
