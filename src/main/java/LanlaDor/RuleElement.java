package LanlaDor;

/** The run-time behaviour of a script element. */
public interface RuleElement {
    /**
     * An exception ends the run unless an enclosing call catches it as continue or break.
     */
    void evaluate(RuleContext context) throws JsonException;
}
