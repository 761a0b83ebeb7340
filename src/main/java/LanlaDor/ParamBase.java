package LanlaDor;

/** A parameter of a statement: its kind, mode and text. */
public abstract class ParamBase {
    private int kind;
    private int mode;
    /**
     * Protected so subclasses can set the text directly. getTextValue returns it unchanged.
     */
    protected String text;

    /** Sets the parameter's kind and mode. */
    protected void setKindAndMode(int kind, int mode) {
        this.kind = kind;
        this.mode = mode;
    }

    /** The parameter's text. */
    protected String getTextValue() {
        return text;
    }
}
