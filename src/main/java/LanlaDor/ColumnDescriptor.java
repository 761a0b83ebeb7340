package LanlaDor;

public class ColumnDescriptor extends ResultDescriptor {
    public ColumnDescriptor(String name, int type, int size, int scale) {
        throw new UnsupportedOperationException("engine-base");
    }
}
