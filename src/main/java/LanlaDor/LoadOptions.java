package LanlaDor;

public class LoadOptions {
    public int batchSize;
    public int triggerMode;

    public LoadOptions copy() {
        throw new UnsupportedOperationException("engine-base");
    }
}
