package LanlaDor;

import java.util.List;

public class ListResult implements Result {
    public ListResult(QueryContext context, List rows, ColumnInfo[] columns) {
        throw new UnsupportedOperationException("engine-base");
    }
}
