/*
 * Base for tree nodes that act as conditions. Each node carries the label it was built with and an
 * optional factory for its result type, and subclasses supply the child list and how a child is
 * replaced.
 */
package LanlaDor;

import java.util.List;

/** A node of the filter tree built over other expressions. */
public abstract class FilterNode extends Expression {
    private final String name;
    private final ExprFactory factory;
    private DataType resultType;

    protected FilterNode(String name, ExprFactory factory) {
        this.name = name;
        this.factory = factory;
    }

    /** Replaces a child. */
    public abstract void replaceChild(Expression previous, Expression now);

    /** The children. */
    public abstract List<Expression> getChildren();

    public void setChild(ParseNode child) {
        // Places a child through replaceChild with no previous child; a child that is not an
        // Expression fails the cast.
        replaceChild(null, (Expression) child);
    }

    public void setContext(Visitor context) throws Exception {
        bind(context);
    }

    public void setResultType(DataType type) {
        resultType = type;
    }

    @Override
    public DataType getResultType() {
        // A type set explicitly wins, then the factory's type, else BOOLEAN, which fits a node
        // that is a condition.
        return resultType != null ? resultType : factory != null ? factory.getResultType() : DataType.BOOLEAN;
    }

    @Override
    public boolean isCondition() {
        return true;
    }

    public boolean isLeaf() {
        // A null child list counts as a leaf, the same as an empty one.
        return getChildren() == null || getChildren().isEmpty();
    }

    public boolean isHidden() {
        return false;
    }

    public boolean hasSource() {
        return false;
    }

    public String getSourceName() {
        return null;
    }

    @Override
    public String getLabel() {
        return name;
    }
}
