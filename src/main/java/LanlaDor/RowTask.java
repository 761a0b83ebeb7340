package LanlaDor;

import java.util.ArrayList;
import java.util.List;

/** A step rows pass through; the default path hands a row on to the rows the task gives. */
public abstract class RowTask {
    final List<TaskRow> rows = new ArrayList<>();

    protected abstract void process(TaskRow row) throws Exception;

    protected void processDefault(TaskRow row) throws Exception {
        // The row is handed on unchanged.
        rows.add(row);
    }
}
