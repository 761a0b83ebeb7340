/*
 * Turns a date-literal call into a half-open range of ISO date strings (yyyy-MM-dd), worked out
 * from the local date at the moment resolve runs.
 */
package LanlaDor;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

public final class DateLiteralUtil {
    /** The date-literal functions; LAST_N_DAYS and NEXT_N_DAYS take the number of days. */
    static final String[] NAMES = {"TODAY", "YESTERDAY", "TOMORROW", "THIS_WEEK", "LAST_WEEK", "NEXT_WEEK",
            "THIS_MONTH", "LAST_MONTH", "NEXT_MONTH", "THIS_YEAR", "LAST_YEAR", "NEXT_YEAR", "LAST_N_DAYS", "NEXT_N_DAYS"};

    private DateLiteralUtil() {}

    /** The range of a date-literal call, or null for any other call. */
    public static DateLiteral resolve(FunctionCall call, SettingsSource options) throws Exception {
        String name = call.getName().toUpperCase();
        // Today comes from the system clock and default time zone; unit and length default to one
        // day, so TODAY gives [today, today+1).
        LocalDate today = LocalDate.now(), lower;
        ChronoUnit unit = ChronoUnit.DAYS;
        long length = 1;
        switch (name) {
            case "TODAY": lower = today; break;
            case "YESTERDAY": lower = today.minusDays(1); break;
            case "TOMORROW": lower = today.plusDays(1); break;
            case "LAST_N_DAYS": case "NEXT_N_DAYS":
                if (call.getArgs().size() != 1)
                    throw new JsonException("SQL", name + " takes the number of days.");
                // The argument is evaluated with no context, so it has to be a constant; text that
                // is not an integer raises NumberFormatException. LAST_N_DAYS(7) gives [today-6,
                // today+1), and NEXT_N_DAYS(7) gives [today+1, today+8).
                length = Long.parseLong(call.getArgs().get(0).evaluate(null).getValue().toString());
                // the last n days end with today; the next n days start tomorrow
                lower = name.startsWith("LAST") ? today.minusDays(length - 1) : today.plusDays(1);
                break;
            default:
                String[] parts = name.split("_");
                // LAST maps to -1, THIS to 0 and NEXT to 1; any other first word, or a name that
                // does not split into exactly two parts, gives -2. Because of that, parts[1] is
                // only read when there are two parts.
                int shift = parts.length != 2 ? -2 : java.util.Arrays.asList("LAST", "THIS", "NEXT").indexOf(parts[0]) - 1;
                if (shift < -1 || !java.util.Arrays.asList("WEEK", "MONTH", "YEAR").contains(parts[1]))
                    return null;
                // For example "MONTH" becomes ChronoUnit.MONTHS.
                unit = ChronoUnit.valueOf(parts[1] + "S");
                // Weeks start on Monday. LAST_MONTH takes the first day of this month, moves it
                // back one month, and the upper bound is one month after that.
                lower = unit == ChronoUnit.WEEKS ? today.with(DayOfWeek.MONDAY)
                        : unit == ChronoUnit.MONTHS ? today.withDayOfMonth(1) : today.withDayOfYear(1);
                lower = lower.plus(shift, unit);
        }
        return new DateLiteral(new Literal(DataType.STRING, lower.toString()), new Literal(DataType.STRING, lower.plus(length, unit).toString()));
    }
}
