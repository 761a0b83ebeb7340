/*
 * Supplies JDBC parameter metadata for prepared statements by passing the parameter list and
 * context straight to ParameterMetaDataBase, adding nothing of its own.
 */
package cdata.jdbc.json;

import LanlaDor.ParameterContext;
import LanlaDor.ParameterMetaDataBase;
import LanlaDor.ParameterInfo;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.List;

public class JSONPreparedParameterMetaData extends ParameterMetaDataBase implements ParameterMetaData {
    public JSONPreparedParameterMetaData(List<ParameterInfo> params, ParameterContext context) throws SQLException {
        super(params, context);
    }
}
