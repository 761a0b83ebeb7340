package LanlaDor;

/** The table a JDBC result's columns come from. */
public class TableInfo {
}
