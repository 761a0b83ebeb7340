package LanlaDor;

import java.sql.Types;
import java.util.Locale;

/**
 * A column of a table, or a parameter of a procedure: its name, its type name (xs types such as
 * "string", "int", "datetime") and how the JSON provider finds its value.
 */
public class ColumnInfo {
    public String name;
    public String tableName;
    /**
     * Defaults: type "string", nullable, and columnType 6.
     */
    public String dataType = "string";
    public boolean readOnly;
    public boolean key;
    public boolean nullable = true;
    public int length;
    public String xPath;
    public String valueFormat;
    public String references;
    public String pushElementName;
    public String description;
    /** Kind of a procedure's column: 1 for an input, 6 for an output or result column. */
    public int columnType = 6;

    public String getColumnName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean isNullable() {
        return nullable;
    }

    public boolean isPrimaryKey() {
        return key;
    }

    /** The java.sql.Types code of the type name. */
    public int getDataType() {
        // Lower-casing with Locale.ROOT keeps "INT" as "int" under a Turkish default locale, which
        // would otherwise give a dotless i. Null and unknown names map to VARCHAR.
        switch (dataType == null ? "string" : dataType.toLowerCase(Locale.ROOT)) {
            case "int": case "integer": return Types.INTEGER;
            case "long": case "bigint": return Types.BIGINT;
            case "double": case "float": return Types.DOUBLE;
            case "decimal": return Types.DECIMAL;
            case "boolean": case "bool": return Types.BOOLEAN;
            case "date": return Types.DATE;
            case "time": return Types.TIME;
            case "datetime": case "timestamp": return Types.TIMESTAMP;
            default: return Types.VARCHAR;
        }
    }

    /** The column size: the schema's, else the type's usual one. */
    public int getLength() {
        // A positive length from the schema wins; 0 or a negative length falls back to the type's
        // size.
        if (length > 0)
            return length;
        switch (getDataType()) {
            // 10 and 19 are the digit counts of the largest int and long.
            case Types.INTEGER: return 10;
            case Types.BIGINT: return 19;
            case Types.DOUBLE: case Types.DECIMAL: return 15;
            case Types.BOOLEAN: return 1;
            case Types.DATE: return 10;
            case Types.TIME: return 8;
            // 23 fits "yyyy-mm-dd hh:mm:ss.fff": 10 + 1 + 8 + 4.
            case Types.TIMESTAMP: return 23;
            default: return 2000;
        }
    }
}
