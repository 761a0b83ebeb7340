package LanlaDor;

/** The value a compiled expression gives. */
public class ResultDescriptor {
    private final Object value;

    /**
     * Stores the value as given, null included.
     */
    public ResultDescriptor(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
