package LanlaDor;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public final class FunctionUtil {
    private FunctionUtil() {}

    /** For a CAST call: the java.sql.Types code of its target type, then its size (0 when not given). */
    public static int[] getTypeCode(FunctionCall call) {
        // The second argument must be a Literal naming the type, such as VARCHAR(50); anything
        // else fails the cast.
        String type = ((Literal) call.getArgs().get(1)).getText();
        int open = type.indexOf('(');
        ColumnInfo column = new ColumnInfo();
        // The type name without its size is handed to ColumnInfo, which maps it to the code.
        column.dataType = (open < 0 ? type : type.substring(0, open)).trim();
        // Only the first number inside the parentheses is kept: "DECIMAL(10,2)" gives 10. Empty
        // parentheses throw NumberFormatException.
        String size = open < 0 ? "0" : type.substring(open + 1).replaceAll("[,)].*", "").trim();
        return new int[] {column.getDataType(), Integer.parseInt(size)};
    }

    /** The value as the Java type of a java.sql.Types code; throws when the text does not fit that type. */
    static Object convert(Object value, int sqlType) {
        if (value == null)
            return null;
        String text = value.toString().trim();
        boolean date = value instanceof java.util.Date;
        switch (sqlType) {
            // Text goes through BigDecimal, so "12.0" gives 12, while "12.5" or an out-of-range
            // value throws ArithmeticException. A Number is narrowed without a check.
            case Types.INTEGER: return value instanceof Number ? ((Number) value).intValue() : new BigDecimal(text).intValueExact();
            case Types.BIGINT: return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(text).longValueExact();
            case Types.DOUBLE: return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text);
            case Types.DECIMAL: return new BigDecimal(text);
            // Only "1" or "true" in any case is true. Any other text is false and never an error.
            case Types.BOOLEAN: return value instanceof Boolean ? value : Boolean.valueOf(text.equals("1") || text.equalsIgnoreCase("true"));
            // Only the first 10 characters are parsed, so a timestamp text yields its yyyy-MM-dd
            // part.
            case Types.DATE: return date ? new java.sql.Date(((java.util.Date) value).getTime()) : java.sql.Date.valueOf(LocalDate.parse(text.substring(0, Math.min(10, text.length()))));
            case Types.TIME: return date ? new Time(((java.util.Date) value).getTime()) : Time.valueOf(LocalTime.parse(text));
            case Types.TIMESTAMP:
                if (date)
                    return new Timestamp(((java.util.Date) value).getTime());
                // A space separator becomes the ISO 'T', so "yyyy-MM-dd HH:mm:ss" text parses.
                text = text.replace(' ', 'T');
                // a date alone is its midnight; an offset or zone is read but the wall-clock time kept
                return Timestamp.valueOf(text.length() == 10 ? LocalDate.parse(text).atStartOfDay() : LocalDateTime.parse(text, DateTimeFormatter.ISO_DATE_TIME));
            // Other codes return a String untouched and turn any other value into its trimmed
            // text.
            default: return value instanceof String ? value : text;
        }
    }

    /** The type name (as ColumnInfo.dataType) of a value. */
    static String typeName(Object value) {
        // Anything not listed, null included, is "string".
        return value instanceof Integer ? "int" : value instanceof Long ? "long" : value instanceof Double ? "double"
                : value instanceof BigDecimal ? "decimal" : value instanceof Boolean ? "boolean" : value instanceof java.sql.Date ? "date"
                : value instanceof Time ? "time" : value instanceof Timestamp ? "datetime" : "string";
    }
}
