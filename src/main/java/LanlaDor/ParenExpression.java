/*
 * An expression wrapping one content handle, set at construction and exposed read-only.
 */
package LanlaDor;

public class ParenExpression extends Expression {
    private final AbstractHandle content;

    public ParenExpression(AbstractHandle content) {
        this.content = content;
    }

    public AbstractHandle getContent() {
        return content;
    }
}
