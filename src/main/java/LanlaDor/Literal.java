/*
 * A constant expression that keeps its source text and declared type, and turns the text into a
 * value each time it is evaluated.
 */
package LanlaDor;

import java.math.BigDecimal;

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

    @Override
    public String getLabel() {
        return text;
    }

    @Override
    public DataType getResultType() {
        return type;
    }

    @Override
    protected EvalResult compute(EvalContext context) {
        switch (type) {
            case NULL: return BoolValues.NULL_VALUE;
            case BOOLEAN: return new EvalResult(Boolean.valueOf(text));
            // NUMBER text becomes a Long when it fits, so "42" gives 42L; text such as "3.5" or
            // "99999999999999999999" makes Long.valueOf throw and becomes a BigDecimal.
            case NUMBER:
                try {
                    return new EvalResult(Long.valueOf(text));
                } catch (NumberFormatException e) {
                    return new EvalResult(new BigDecimal(text));
                }
            // Any other type yields the raw text itself as the value.
            default: return new EvalResult(text);
        }
    }
}
