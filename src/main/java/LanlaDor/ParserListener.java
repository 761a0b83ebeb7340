package LanlaDor;

/** Told of each repeated element a JsonStreamReader meets (its path in the row's "repeatelement"). */
public interface ParserListener {
    /**
     * context carries the current row, whose repeatelement field holds the element's path.
     */
    void onElement(ExecutionContext context) throws JsonException;
}
