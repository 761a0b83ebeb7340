/*
 * Supplies the data type that an expression yields as its result.
 */
package LanlaDor;

public interface ExprFactory {
    DataType getResultType();
}
