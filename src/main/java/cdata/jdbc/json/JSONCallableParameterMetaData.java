/*
 * Converts each column of the procedure's script metadata, in column order, into a ParameterInfo
 * holding its name, SQL type, mode, nullability and length (as precision), and passes that list to
 * ParameterMetaDataBase.
 */
package cdata.jdbc.json;

import LanlaDor.ColumnInfo;
import LanlaDor.ParameterInfo;
import LanlaDor.ParameterMetaDataBase;
import LanlaDor.ResultSetMetadata;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a procedure, from its script: inputs (kind 1) are IN parameters, outputs OUT ones.
 */
public class JSONCallableParameterMetaData extends ParameterMetaDataBase implements ParameterMetaData {
    /**
     * The list is built in a static helper because a constructor's argument to super must be
     * computed before the object exists.
     */
    public JSONCallableParameterMetaData(ResultSetMetadata metadata) throws SQLException { super(parameters(metadata), null); }

    private static List<ParameterInfo> parameters(ResultSetMetadata metadata) {
        List<ParameterInfo> params = new ArrayList<>();
        for (int i = 0; i < metadata.getColumnCount(); i++) {
            ColumnInfo column = metadata.getColumn(i);
            ParameterInfo p = new ParameterInfo(column.getColumnName());
            p.sqlType = column.getDataType();
            // Any column type other than 1 becomes OUT, so IN/OUT is never reported from here.
            p.mode = metadata.getColumnType(i) == 1 ? parameterModeIn : parameterModeOut;
            p.nullable = column.isNullable() ? parameterNullable : parameterNoNulls;
            p.precision = column.getLength();
            params.add(p);
        }
        return params;
    }
}
