package LanlaDor;

/** A paged read kept in the state store: the cursor to take the next page from. */
public class CachedState {
    /**
     * The cursor keeps its position between pages, and the next page continues from it.
     */
    public Cursor cursor;
}
