package LanlaDor;

/** Thrown by api:continue and action="continue": the enclosing call moves on to its next row. */
public class ContinueSignal extends RuntimeException {
    public ContinueSignal(RuleNode element) {
        // No stack trace and no suppressed exceptions, so throwing it stays cheap.
        super("continue", null, false, false);
    }
}
