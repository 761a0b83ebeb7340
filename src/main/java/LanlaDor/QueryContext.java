package LanlaDor;

import java.util.ArrayList;
import java.util.List;

/** A connection's query environment: the data sources its metadata tables list. */
public class QueryContext {
    public List<TableRef> tables = new ArrayList<>();
}
