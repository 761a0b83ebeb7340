package LanlaDor;

public class LoadOptions {
    /** Rows a batch holds; 0 sends all rows as one batch. */
    public int batchSize;
    public int triggerMode;

    /**
     * A field-by-field copy; changing it leaves this instance as it was.
     */
    public LoadOptions copy() {
        LoadOptions copy = new LoadOptions();
        copy.batchSize = batchSize;
        copy.triggerMode = triggerMode;
        return copy;
    }
}
