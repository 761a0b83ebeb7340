/*
 * Evaluates a comparison to TRUE, FALSE or NULL by evaluating its operands through the context and
 * ordering them with compareTo.
 */
package LanlaDor;

import java.util.regex.Pattern;

/** left op right, three-valued: NULL when an operand is NULL (IS NULL aside); IN takes a ListLiteral. */
public class Comparison extends Predicate {
    private final CompareOp operator;
    private final int mode;
    private final Object hint;

    public Comparison(Expression left, CompareOp operator, int mode, Expression right, Object hint) {
        this.left = left;
        this.operator = operator;
        this.mode = mode;
        this.right = right;
        this.hint = hint;
    }

    @Override
    public Expression getLeft() {
        return left;
    }

    @Override
    public Expression getRight() {
        return right;
    }

    public CompareOp getOperator() {
        return operator;
    }

    public int getMode() {
        return mode;
    }

    public Object getHint() {
        return hint;
    }

    @Override
    protected EvalResult compute(EvalContext context) throws Exception {
        EvalResult l = left.evaluate(context);
        if (operator == CompareOp.IS_NULL)
            return valueOf(l.isNull());
        if (operator == CompareOp.IN) {
            // IN starts at NULL when the left side is NULL, else FALSE. A NULL item makes the
            // result NULL unless a later item matches, so 1 IN (NULL, 1) is TRUE and 1 IN (NULL,
            // 2) is NULL.
            EvalResult found = l.isNull() ? BoolValues.NULL_VALUE : BoolValues.FALSE_VALUE;
            for (Expression item : ((ListLiteral) right).getItems()) {
                EvalResult r = item.evaluate(context);
                if (r.isNull())
                    found = BoolValues.NULL_VALUE;
                else if (!l.isNull() && l.compareTo(r, null) == 0)
                    return BoolValues.TRUE_VALUE;
            }
            return found;
        }
        // The right side is always evaluated, even when the left one is already NULL.
        EvalResult r = right.evaluate(context);
        if (l.isNull() || r.isNull())
            return BoolValues.NULL_VALUE;
        // LIKE matches the string forms of both values, so numbers are matched as text.
        if (operator == CompareOp.LIKE)
            return valueOf(like(l.getValue().toString(), r.getValue().toString()));
        int k = l.compareTo(r, null);
        switch (operator) {
            case EQUAL: return valueOf(k == 0);
            case NOT_EQUAL: return valueOf(k != 0);
            case SMALLER: return valueOf(k < 0);
            case SMALLER_EQUAL: return valueOf(k <= 0);
            case BIGGER: return valueOf(k > 0);
            // default covers BIGGER_EQUAL, since IS_NULL, IN and LIKE returned earlier.
            default: return valueOf(k >= 0);
        }
    }

    /** SQL LIKE: % any run of characters, _ one character. */
    private static boolean like(String text, String pattern) {
        // Every other character is quoted, so regex symbols match literally. DOTALL lets % and _
        // span line breaks, and matches() needs the whole text to match, so ab% matches abc but
        // not xabc.
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray())
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }
}
