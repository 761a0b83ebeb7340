package LanlaDor;

/** Thrown by action="break": the enclosing call stops taking rows. */
public class BreakSignal extends RuntimeException {
    public BreakSignal(RuleNode element) {
        // No stack trace and no suppression: this is control flow, and cheap to throw.
        super("break", null, false, false);
    }
}
