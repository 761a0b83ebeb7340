package LanlaDor;

public class SourceInfo {
    public TableReference getTable() {
        throw new UnsupportedOperationException("engine-base");
    }
}
