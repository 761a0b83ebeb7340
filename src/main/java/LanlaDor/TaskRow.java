package LanlaDor;

/** A row a RowTask processes. */
public class TaskRow extends Row {
}
