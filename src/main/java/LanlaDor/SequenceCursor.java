package LanlaDor;

/** The cursor of the current statement of a SequenceStatement. */
public class SequenceCursor extends Cursor {
    public SequenceCursor(SequenceStatement statement, Cursor inner) {
        throw new UnsupportedOperationException("engine-base");
    }
}
