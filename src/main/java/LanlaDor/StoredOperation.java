package LanlaDor;

/** An operation kept in the state store, to be resumed once its pages are read. */
public class StoredOperation {
    public Executable operation;
}
