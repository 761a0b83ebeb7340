package LanlaDor;

import java.sql.ParameterMetaData;
import java.sql.Types;

/** A parameter of a statement: its marker's name (null for a plain ?), its SQL type, mode and bound value. */
public class ParameterInfo {
    public String name;
    /**
     * The defaults describe an unknown IN parameter: VARCHAR type, unknown nullability and
     * precision 0.
     */
    public int sqlType = Types.VARCHAR;
    public int mode = ParameterMetaData.parameterModeIn;
    public int nullable = ParameterMetaData.parameterNullableUnknown;
    public int precision;
    public Object value;
    public boolean set;

    public ParameterInfo(String name) { this.name = name; }
}
