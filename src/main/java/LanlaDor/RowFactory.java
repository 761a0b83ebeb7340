/*
 * Creates empty Row objects; the private constructor blocks instantiation.
 */
package LanlaDor;

public final class RowFactory {
    private RowFactory() {}

    public static Row newRow() {
        return new Row();
    }
}
