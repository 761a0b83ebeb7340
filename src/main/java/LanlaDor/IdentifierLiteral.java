package LanlaDor;

public class IdentifierLiteral extends Expression {
    public String getIdentifier() {
        throw new UnsupportedOperationException("engine-base");
    }
}
