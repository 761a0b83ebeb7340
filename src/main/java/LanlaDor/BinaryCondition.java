/*
 * A condition holding a left and a right Expression, each returned as an AbstractHandle.
 */
package LanlaDor;

public class BinaryCondition extends Condition {
    Expression left;
    Expression right;

    public AbstractHandle getLeft() {
        return left;
    }

    public AbstractHandle getRight() {
        return right;
    }
}
