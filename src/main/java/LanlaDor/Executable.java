package LanlaDor;

/** An operation that a script's api:call runs. */
public interface Executable {
    /**
     * Runs with the given context, and its output rows go out through the context's emitRow.
     */
    void execute(ExecutionContext context) throws JsonException;
}
