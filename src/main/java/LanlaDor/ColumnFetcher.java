package LanlaDor;

/** A RowSource that reads through another source when one is set. */
public class ColumnFetcher extends RowSource {
    private RowSource source;

    public void setSource(RowSource source) {
        this.source = source;
    }

    @Override
    public void execute(ExecutionContext context) throws JsonException {
        // When a source is set, only it runs; the base execute is skipped.
        if (source != null)
            source.execute(context);
        else
            super.execute(context);
    }
}
