package LanlaDor;

import java.sql.Types;

/** Names of java.sql.Types codes in the INFORMATION_SCHEMA (MySQL) style. */
public final class TypeMapper {
    private TypeMapper() {}

    /** The type name; size gets the numeric precision and scale, -1 where they do not apply. */
    public static String mapType(int sqlType, int[] size) {
        // Both entries are reset on every call, so an unmapped type leaves -1 in each.
        size[0] = size[1] = -1;
        switch (sqlType) {
            case Types.INTEGER: size[0] = 10; size[1] = 0; return "int";
            case Types.BIGINT: size[0] = 19; size[1] = 0; return "bigint";
            case Types.DOUBLE: size[0] = 22; return "double";
            case Types.DECIMAL: size[0] = 38; size[1] = 10; return "decimal";
            case Types.BOOLEAN: case Types.BIT: size[0] = 1; return "bit";
            case Types.DATE: return "date";
            case Types.TIME: return "time";
            case Types.TIMESTAMP: return "datetime";
            // Any other type code is reported as varchar.
            default: return "varchar";
        }
    }

    /** The full column type, e.g. "varchar(2000)" or "int(10)". */
    public static String mapColumnType(int sqlType, int length, boolean unsigned) {
        int[] size = new int[2];
        String type = mapType(sqlType, size);
        if (type.equals("varchar"))
            return type + "(" + length + ")";
        if (type.equals("decimal"))
            return type + "(" + size[0] + "," + size[1] + ")";
        // int, bigint and bit carry their precision, as in "bigint(19)" or "bit(1)"; double, date,
        // time and datetime get no size part.
        return size[1] == 0 || type.equals("bit") ? type + "(" + size[0] + ")" : type;
    }
}
