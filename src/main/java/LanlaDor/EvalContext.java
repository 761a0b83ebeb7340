package LanlaDor;

/** One row's values, by column name, that an expression is evaluated against. */
public class EvalContext {
}
