package LanlaDor;

/** Takes the rows an operation reads. */
public interface ResultHandler {
    /**
     * Does nothing unless overridden, so by default every row is dropped.
     */
    default void handleRow(Row row) throws JsonException {
    }

    default boolean accepts(Row row) {
        return true;
    }

    /**
     * Does not consult accepts; it always passes the row on to handleRow.
     */
    default void handle(Row row) throws JsonException {
        handleRow(row);
    }
}
