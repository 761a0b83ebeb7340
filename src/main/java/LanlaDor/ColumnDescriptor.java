/*
 * Records the name, type code, size and scale that describe a column, giving ResultDescriptor a
 * null value through super.
 */
package LanlaDor;

/** A described column with no value. */
public class ColumnDescriptor extends ResultDescriptor {
    private final String name;
    private final int type;
    private final int size;
    private final int scale;

    public ColumnDescriptor(String name, int type, int size, int scale) {
        super(null);
        this.name = name;
        this.type = type;
        this.size = size;
        this.scale = scale;
    }
}
