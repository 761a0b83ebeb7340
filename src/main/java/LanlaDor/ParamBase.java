package LanlaDor;

public abstract class ParamBase {
    /** Sets the parameter's kind and mode. */
    protected void a(int kind, int mode) {
        throw new UnsupportedOperationException("engine-base");
    }

    /** The parameter's text. */
    protected String a() {
        throw new UnsupportedOperationException("engine-base");
    }
}
