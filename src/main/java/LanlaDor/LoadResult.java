package LanlaDor;

/** What a load sent: its rows and the batches they went in. */
public class LoadResult {
    /**
     * Plain counters, filled in by the load that returns this.
     */
    public int rows;
    public int batches;
}
