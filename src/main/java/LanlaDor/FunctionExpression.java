/*
 * Runs a compiled function call: it evaluates every compiled argument in order against the same
 * context, then passes the values to apply, which chooses by function name. UPPER, LOWER, CAST,
 * DATEADD and DATEDIFF are handled directly; any other name resolves the call as a date literal
 * and returns its lower bound converted to DATE.
 */
package LanlaDor;

import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

/** A compiled call of a FunctionRegistry function over its compiled arguments. */
public class FunctionExpression implements CompiledExpression {
    protected final FunctionCall call;
    protected final String name;
    private final List arguments;

    public FunctionExpression(FunctionCall call, String name, List arguments) {
        this.call = call;
        this.name = name;
        this.arguments = arguments;
    }

    public ResultDescriptor evaluate(EvaluationContext context) throws Exception {
        Object[] values = new Object[arguments.size()];
        // Every argument is evaluated before apply runs, even when the result turns out to be
        // null.
        for (int i = 0; i < values.length; i++)
            values[i] = ((CompiledExpression) arguments.get(i)).evaluate(context).getValue();
        return new ResultDescriptor(apply(values));
    }

    protected Object apply(Object[] values) throws Exception {
        switch (name) {
            // A null argument gives null; case conversion uses the default locale.
            case "UPPER": return values[0] == null ? null : values[0].toString().toUpperCase();
            case "LOWER": return values[0] == null ? null : values[0].toString().toLowerCase();
            // The target type is the first type code FunctionUtil reads from the call itself, not
            // from an argument value.
            case "CAST": return FunctionUtil.convert(values[0], FunctionUtil.getTypeCode(call)[0]);
            case "DATEADD": case "DATEDIFF":
                // (unit, number, date) and (unit, start, end); a quarter is three months
                if (values[0] == null || values[1] == null || values[2] == null)
                    return null;
                String unitName = values[0].toString().toUpperCase();
                // Most units map by adding "S" (DAY to DAYS, HOUR to HOURS); MILLISECOND and
                // QUARTER are mapped by hand, and an unknown unit makes valueOf throw
                // IllegalArgumentException.
                ChronoUnit unit = unitName.equals("MILLISECOND") ? ChronoUnit.MILLIS : unitName.equals("QUARTER") ? ChronoUnit.MONTHS : ChronoUnit.valueOf(unitName + "S");
                int factor = unitName.equals("QUARTER") ? 3 : 1;
                LocalDateTime end = ((Timestamp) FunctionUtil.convert(values[2], Types.TIMESTAMP)).toLocalDateTime();
                if (name.equals("DATEDIFF"))
                    return unit.between(((Timestamp) FunctionUtil.convert(values[1], Types.TIMESTAMP)).toLocalDateTime(), end) / factor;
                // Adds the number times the factor: ('QUARTER', 2, date) adds 6 months to the
                // date.
                return Timestamp.valueOf(end.plus(factor * (Long) FunctionUtil.convert(values[1], Types.BIGINT), unit));
            default: return FunctionUtil.convert(DateLiteralUtil.resolve(call, null).getLowerBound().getText(), Types.DATE);
        }
    }
}
