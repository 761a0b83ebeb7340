package LanlaDor;

public class EvalResult {
    private final Object value;

    public EvalResult(Object value) {
        this.value = value;
    }

    public boolean isNull() {
        return value == null;
    }

    public int compareTo(EvalResult other, Visitor visitor) {
        throw new UnsupportedOperationException("engine-base");
    }
}
