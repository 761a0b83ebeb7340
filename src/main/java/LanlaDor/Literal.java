package LanlaDor;

public class Literal extends Expression {
    private final DataType type;
    private final String text;

    public Literal(DataType type, String text) {
        this.type = type;
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
