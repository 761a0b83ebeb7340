/*
 * Query expression that holds two handles, left and right, and only exposes them; the kind of set
 * operation is not recorded in this class.
 */
package LanlaDor;

public class SetOperation extends QueryExpression {
    private final AbstractHandle left;
    private final AbstractHandle right;

    public SetOperation(AbstractHandle left, AbstractHandle right) {
        this.left = left;
        this.right = right;
    }

    public AbstractHandle getLeft() {
        return left;
    }

    public AbstractHandle getRight() {
        return right;
    }
}
