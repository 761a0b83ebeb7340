package LanlaDor;

/** The arguments of a function call. */
public class ArgumentList extends ExprList<Expression> {
}
