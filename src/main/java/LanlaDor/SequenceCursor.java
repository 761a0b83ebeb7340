package LanlaDor;

/** The cursor of the current statement of a SequenceStatement. */
public class SequenceCursor extends Cursor {
    private final SequenceStatement statement;
    private Cursor inner;

    public SequenceCursor(SequenceStatement statement, Cursor inner) {
        this.statement = statement;
        this.inner = inner;
    }

    @Override
    public ColumnInfo[] getColumns() {
        return inner.getColumns();
    }

    @Override
    public boolean next() throws Exception {
        return inner.next();
    }

    @Override
    public Object getValue(int column) {
        return inner.getValue(column);
    }

    @Override
    public int getUpdateCount() {
        return inner.getUpdateCount();
    }

    /** Runs the next statement of the sequence, whose result this cursor then reads. */
    @Override
    public boolean nextResult() throws Exception {
        // After the last statement this returns false, and the current inner cursor stays open.
        if (!statement.moveNext())
            return false;
        // The previous result is closed before the next statement runs, so at most one inner
        // cursor is open.
        inner.close();
        // execute must return a SequenceCursor. Only its inner cursor is taken, so the caller
        // keeps holding this cursor.
        inner = ((SequenceCursor) statement.execute(statement.executionContext)).inner;
        return true;
    }

    @Override
    public void close() {
        inner.close();
    }
}
