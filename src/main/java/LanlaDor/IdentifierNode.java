package LanlaDor;

public class IdentifierNode extends ColumnRef {
}
