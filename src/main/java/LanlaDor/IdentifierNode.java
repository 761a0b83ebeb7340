package LanlaDor;

/** A column named in a statement; "*" stands for every column. */
public class IdentifierNode extends ColumnRef {
    public IdentifierNode(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    @Override
    protected EvalResult compute(EvalContext context) throws Exception {
        // Only the name is looked up in the context; the alias plays no part here.
        return new EvalResult(context.get(name));
    }
}
