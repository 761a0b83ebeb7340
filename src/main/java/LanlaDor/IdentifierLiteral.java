package LanlaDor;

/** A keyword-like word given as an argument, such as the unit SQL_TSI_DAY; its value is its text. */
public class IdentifierLiteral extends Expression {
    private final String identifier;

    public IdentifierLiteral(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    protected EvalResult compute(EvalContext context) {
        // The text itself is the value; no column or variable is looked up.
        return new EvalResult(identifier);
    }
}
