/*
 * Operators a Comparison applies; IS_NULL ignores the right side.
 */
package LanlaDor;

public enum CompareOp {
    EQUAL, NOT_EQUAL, SMALLER, SMALLER_EQUAL, BIGGER, BIGGER_EQUAL, IN, LIKE, IS_NULL
}
