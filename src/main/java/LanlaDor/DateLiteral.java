package LanlaDor;

/** The half-open range [lower, upper) of a date-literal function such as TODAY(). */
public class DateLiteral {
    private final Literal lower;
    private final Literal upper;

    /**
     * upper is excluded: TODAY's range ends at tomorrow's date.
     */
    public DateLiteral(Literal lower, Literal upper) {
        this.lower = lower;
        this.upper = upper;
    }

    public Literal getLowerBound() {
        return lower;
    }

    public Literal getUpperBound() {
        return upper;
    }
}
