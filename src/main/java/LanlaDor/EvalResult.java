/*
 * Wraps one evaluated value, which may be null, and orders two such values. compareTo picks one
 * comparison from the kinds of both sides, trying numbers first, then times, then other dates,
 * then booleans, and falls back to text.
 */
package LanlaDor;

import java.math.BigDecimal;
import java.sql.Types;

public class EvalResult {
    private final Object value;

    public EvalResult(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public boolean isNull() {
        return value == null;
    }

    /** Numbers by value, dates and times by time, booleans as booleans, anything else as text. */
    public int compareTo(EvalResult other, Visitor visitor) {
        Object a = value, b = other.value;
        try {
            if (a instanceof Number || b instanceof Number)
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            if (a instanceof java.sql.Time || b instanceof java.sql.Time)
                return ((java.util.Date) FunctionUtil.convert(a, Types.TIME)).compareTo((java.util.Date) FunctionUtil.convert(b, Types.TIME));
            if (a instanceof java.util.Date || b instanceof java.util.Date)
                return ((java.util.Date) FunctionUtil.convert(a, Types.TIMESTAMP)).compareTo((java.util.Date) FunctionUtil.convert(b, Types.TIMESTAMP));
        } catch (RuntimeException e) {
            // a value of another kind: compared as text below
        }
        // Also reached when a number, time or date conversion threw. A side that is not a Boolean
        // counts as true only if its text is "true".
        if (a instanceof Boolean || b instanceof Boolean)
            return Boolean.compare(Boolean.parseBoolean(a.toString()), Boolean.parseBoolean(b.toString()));
        return a.toString().compareTo(b.toString());
    }
}
