package cdata.jdbc.json;

import LanlaDor.ColumnInfo;
import LanlaDor.ConnectionBase;
import LanlaDor.ResultSetData;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The driver's catalogue. Tables, columns, procedures and their parameters are read by SQL from the
 * engine's system tables (name patterns as SQL LIKE); the rows come back with the JDBC column sets.
 */
public class JSONDatabaseMetaData implements DatabaseMetaData {
    private final ConnectionBase connection;

    public JSONDatabaseMetaData(ConnectionBase connection) {
        this.connection = connection;
    }

    private static String like(String pattern) {
        return pattern == null ? "%" : pattern;
    }

    private static String typeName(Object sqlType) {
        return JDBCType.valueOf(Integer.parseInt(String.valueOf(sqlType))).getName();
    }

    private static boolean isTrue(Object value) {
        return Boolean.parseBoolean(String.valueOf(value));
    }

    private List<Object[]> select(String sql, Object... parameters) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++)
                ps.setObject(i + 1, parameters[i]);
            return ResultSetData.rows(ps.executeQuery());
        }
    }

    /** A catalogue result: "NAME" is a text column, "NAME:int" a number, "NAME:boolean" a flag. */
    private ResultSet result(String columns, List<Object[]> rows) throws SQLException {
        String[] names = columns.split(" ");
        ColumnInfo[] info = new ColumnInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            String[] parts = names[i].split(":");
            info[i] = new ColumnInfo();
            info[i].name = parts[0];
            info[i].dataType = parts.length > 1 ? parts[1] : "string";
        }
        return connection.getFactory().createResultSet(new ResultSetData(info, null, rows, null), connection);
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (Object[] r : select("SELECT CatalogName, SchemaName, TableName, TableType, Description FROM sys_tables"
                + " WHERE CatalogName LIKE ? AND SchemaName LIKE ? AND TableName LIKE ? ORDER BY TableType, CatalogName, SchemaName, TableName",
                like(catalog), like(schemaPattern), like(tableNamePattern)))
            if (types == null || Arrays.asList(types).contains(r[3]))
                rows.add(Arrays.copyOf(r, 10));
        return result("TABLE_CAT TABLE_SCHEM TABLE_NAME TABLE_TYPE REMARKS TYPE_CAT TYPE_SCHEM TYPE_NAME SELF_REFERENCING_COL_NAME REF_GENERATION", rows);
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (Object[] r : select("SELECT CatalogName, SchemaName, TableName, ColumnName, DataType, Length, IsNullable, Description, Ordinal FROM sys_tablecolumns"
                + " WHERE CatalogName LIKE ? AND SchemaName LIKE ? AND TableName LIKE ? AND ColumnName LIKE ? ORDER BY CatalogName, SchemaName, TableName, Ordinal",
                like(catalog), like(schemaPattern), like(tableNamePattern), like(columnNamePattern)))
            rows.add(new Object[] {r[0], r[1], r[2], r[3], r[4], typeName(r[4]), r[5], null, null, 10,
                    isTrue(r[6]) ? columnNullable : columnNoNulls, r[7], null, null, null, r[5], r[8], isTrue(r[6]) ? "YES" : "NO",
                    null, null, null, null, "NO", "NO"});
        return result("TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME DATA_TYPE:int TYPE_NAME COLUMN_SIZE:int BUFFER_LENGTH:int DECIMAL_DIGITS:int"
                + " NUM_PREC_RADIX:int NULLABLE:int REMARKS COLUMN_DEF SQL_DATA_TYPE:int SQL_DATETIME_SUB:int CHAR_OCTET_LENGTH:int ORDINAL_POSITION:int"
                + " IS_NULLABLE SCOPE_CATALOG SCOPE_SCHEMA SCOPE_TABLE SOURCE_DATA_TYPE:int IS_AUTOINCREMENT IS_GENERATEDCOLUMN", rows);
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (Object[] r : select("SELECT CatalogName, SchemaName, TableName, ColumnName, IsKey FROM sys_tablecolumns"
                + " WHERE CatalogName LIKE ? AND SchemaName LIKE ? AND TableName = ? ORDER BY ColumnName", like(catalog), like(schema), table))
            if (isTrue(r[4]))
                rows.add(new Object[] {r[0], r[1], r[2], r[3], rows.size() + 1, null});
        return result("TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME KEY_SEQ:int PK_NAME", rows);
    }

    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (Object[] r : select("SELECT CatalogName, SchemaName, ProcedureName, Description FROM sys_procedures"
                + " WHERE CatalogName LIKE ? AND SchemaName LIKE ? AND ProcedureName LIKE ? ORDER BY CatalogName, SchemaName, ProcedureName",
                like(catalog), like(schemaPattern), like(procedureNamePattern)))
            rows.add(new Object[] {r[0], r[1], r[2], null, null, null, r[3], procedureReturnsResult, r[2]});
        return result("PROCEDURE_CAT PROCEDURE_SCHEM PROCEDURE_NAME RESERVED1 RESERVED2 RESERVED3 REMARKS PROCEDURE_TYPE:int SPECIFIC_NAME", rows);
    }

    /** Inputs (Direction 1) are IN columns, outputs OUT columns. */
    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (Object[] r : select("SELECT CatalogName, SchemaName, ProcedureName, ColumnName, Direction, DataType, Length, IsNullable, Description, Ordinal"
                + " FROM sys_procedureparameters WHERE CatalogName LIKE ? AND SchemaName LIKE ? AND ProcedureName LIKE ? AND ColumnName LIKE ?"
                + " ORDER BY CatalogName, SchemaName, ProcedureName, Ordinal",
                like(catalog), like(schemaPattern), like(procedureNamePattern), like(columnNamePattern)))
            rows.add(new Object[] {r[0], r[1], r[2], r[3], "1".equals(String.valueOf(r[4])) ? procedureColumnIn : procedureColumnOut, r[5],
                    typeName(r[5]), r[6], r[6], null, 10, isTrue(r[7]) ? procedureNullable : procedureNoNulls, r[8], null, null, null, r[6], r[9],
                    isTrue(r[7]) ? "YES" : "NO", r[2]});
        return result("PROCEDURE_CAT PROCEDURE_SCHEM PROCEDURE_NAME COLUMN_NAME COLUMN_TYPE:int DATA_TYPE:int TYPE_NAME PRECISION:int LENGTH:int"
                + " SCALE:int RADIX:int NULLABLE:int REMARKS COLUMN_DEF SQL_DATA_TYPE:int SQL_DATETIME_SUB:int CHAR_OCTET_LENGTH:int ORDINAL_POSITION:int"
                + " IS_NULLABLE SPECIFIC_NAME", rows);
    }

    @Override
    public ResultSet getSchemas() throws SQLException {
        return getSchemas(null, null);
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        return result("TABLE_SCHEM TABLE_CATALOG", select("SELECT SchemaName, CatalogName FROM sys_schemas"
                + " WHERE CatalogName LIKE ? AND SchemaName LIKE ? ORDER BY CatalogName, SchemaName", like(catalog), like(schemaPattern)));
    }

    @Override
    public ResultSet getCatalogs() throws SQLException {
        return result("TABLE_CAT", select("SELECT CatalogName FROM sys_catalogs ORDER BY CatalogName"));
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        return result("TABLE_TYPE", List.of(new Object[] {"TABLE"}, new Object[] {"VIEW"}));
    }

    /** The SQL types the engine's column types map to. */
    @Override
    public ResultSet getTypeInfo() throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (String name : new String[] {"string", "int", "long", "double", "decimal", "boolean", "date", "time", "datetime"}) {
            ColumnInfo column = new ColumnInfo();
            column.dataType = name;
            int type = column.getDataType();
            boolean text = type == Types.VARCHAR;
            boolean number = type == Types.INTEGER || type == Types.BIGINT || type == Types.DOUBLE || type == Types.DECIMAL;
            rows.add(new Object[] {typeName(type), type, column.getLength(), text ? "'" : null, text ? "'" : null, null, typeNullable,
                    text, typeSearchable, false, false, false, name, 0, 0, null, null, number ? 10 : null});
        }
        rows.sort(Comparator.comparingInt(r -> (Integer) r[1]));
        return result("TYPE_NAME DATA_TYPE:int PRECISION:int LITERAL_PREFIX LITERAL_SUFFIX CREATE_PARAMS NULLABLE:int CASE_SENSITIVE:boolean"
                + " SEARCHABLE:int UNSIGNED_ATTRIBUTE:boolean FIXED_PREC_SCALE:boolean AUTO_INCREMENT:boolean LOCAL_TYPE_NAME MINIMUM_SCALE:int"
                + " MAXIMUM_SCALE:int SQL_DATA_TYPE:int SQL_DATETIME_SUB:int NUM_PREC_RADIX:int", rows);
    }

    @Override
    public <T> T unwrap(Class<T> type) throws SQLException {
        if (!type.isInstance(this))
            throw new SQLException("Not a wrapper for " + type.getName());
        return type.cast(this);
    }

    @Override
    public boolean allProceduresAreCallable() throws SQLException { return true; }
    @Override
    public boolean allTablesAreSelectable() throws SQLException { return true; }
    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
    @Override
    public boolean deletesAreDetected(int type) throws SQLException { return false; }
    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
    @Override
    public String getCatalogSeparator() throws SQLException { return "."; }
    @Override
    public String getCatalogTerm() throws SQLException { return "catalog"; }
    @Override
    public Connection getConnection() throws SQLException { return connection; }
    @Override
    public int getDatabaseMajorVersion() throws SQLException { return 23; }
    @Override
    public int getDatabaseMinorVersion() throws SQLException { return 0; }
    @Override
    public String getDatabaseProductName() throws SQLException { return "JSON"; }
    @Override
    public String getDatabaseProductVersion() throws SQLException { return "23.0.8770.0"; }
    @Override
    public int getDefaultTransactionIsolation() throws SQLException { return Connection.TRANSACTION_NONE; }
    @Override
    public int getDriverMajorVersion() { return 23; }
    @Override
    public int getDriverMinorVersion() { return 0; }
    @Override
    public String getDriverName() throws SQLException { return "Acme JDBC Driver for JSON 2023"; }
    @Override
    public String getDriverVersion() throws SQLException { return "23.0.8770.0"; }
    @Override
    public String getExtraNameCharacters() throws SQLException { return ""; }
    @Override
    public String getIdentifierQuoteString() throws SQLException { return "\""; }
    @Override
    public int getJDBCMajorVersion() throws SQLException { return 4; }
    @Override
    public int getJDBCMinorVersion() throws SQLException { return 2; }
    @Override
    public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
    @Override
    public int getMaxCatalogNameLength() throws SQLException { return 0; }
    @Override
    public int getMaxCharLiteralLength() throws SQLException { return 0; }
    @Override
    public int getMaxColumnNameLength() throws SQLException { return 0; }
    @Override
    public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
    @Override
    public int getMaxColumnsInIndex() throws SQLException { return 0; }
    @Override
    public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
    @Override
    public int getMaxColumnsInSelect() throws SQLException { return 0; }
    @Override
    public int getMaxColumnsInTable() throws SQLException { return 0; }
    @Override
    public int getMaxConnections() throws SQLException { return 0; }
    @Override
    public int getMaxCursorNameLength() throws SQLException { return 0; }
    @Override
    public int getMaxIndexLength() throws SQLException { return 0; }
    @Override
    public int getMaxProcedureNameLength() throws SQLException { return 0; }
    @Override
    public int getMaxRowSize() throws SQLException { return 0; }
    @Override
    public int getMaxSchemaNameLength() throws SQLException { return 0; }
    @Override
    public int getMaxStatementLength() throws SQLException { return 0; }
    @Override
    public int getMaxStatements() throws SQLException { return 0; }
    @Override
    public int getMaxTableNameLength() throws SQLException { return 0; }
    @Override
    public int getMaxTablesInSelect() throws SQLException { return 0; }
    @Override
    public int getMaxUserNameLength() throws SQLException { return 0; }
    @Override
    public String getNumericFunctions() throws SQLException { return ""; }
    @Override
    public String getProcedureTerm() throws SQLException { return "procedure"; }
    @Override
    public int getResultSetHoldability() throws SQLException { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }
    @Override
    public String getSQLKeywords() throws SQLException { return ""; }
    @Override
    public int getSQLStateType() throws SQLException { return sqlStateSQL; }
    @Override
    public String getSchemaTerm() throws SQLException { return "schema"; }
    @Override
    public String getSearchStringEscape() throws SQLException { return ""; }
    @Override
    public String getStringFunctions() throws SQLException { return ""; }
    @Override
    public String getSystemFunctions() throws SQLException { return ""; }
    @Override
    public String getTimeDateFunctions() throws SQLException { return ""; }
    @Override
    public String getURL() throws SQLException { return connection.getUrl(); }
    @Override
    public String getUserName() throws SQLException { return connection.getEngine().getProperty("User"); }
    @Override
    public boolean insertsAreDetected(int type) throws SQLException { return false; }
    @Override
    public boolean isCatalogAtStart() throws SQLException { return true; }
    @Override
    public boolean isReadOnly() throws SQLException { return true; }
    @Override
    public boolean isWrapperFor(Class<?> type) throws SQLException { return type.isInstance(this); }
    @Override
    public boolean locatorsUpdateCopy() throws SQLException { return false; }
    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException { return true; }
    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
    @Override
    public boolean nullsAreSortedAtStart() throws SQLException { return false; }
    @Override
    public boolean nullsAreSortedHigh() throws SQLException { return false; }
    @Override
    public boolean nullsAreSortedLow() throws SQLException { return true; }
    @Override
    public boolean othersDeletesAreVisible(int type) throws SQLException { return false; }
    @Override
    public boolean othersInsertsAreVisible(int type) throws SQLException { return false; }
    @Override
    public boolean othersUpdatesAreVisible(int type) throws SQLException { return false; }
    @Override
    public boolean ownDeletesAreVisible(int type) throws SQLException { return false; }
    @Override
    public boolean ownInsertsAreVisible(int type) throws SQLException { return false; }
    @Override
    public boolean ownUpdatesAreVisible(int type) throws SQLException { return false; }
    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException { return true; }
    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return false; }
    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException { return false; }
    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { return false; }
    @Override
    public boolean supportsANSI92FullSQL() throws SQLException { return false; }
    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException { return false; }
    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException { return false; }
    @Override
    public boolean supportsBatchUpdates() throws SQLException { return false; }
    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException { return true; }
    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }
    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { return true; }
    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { return true; }
    @Override
    public boolean supportsColumnAliasing() throws SQLException { return true; }
    @Override
    public boolean supportsConvert() throws SQLException { return true; }
    @Override
    public boolean supportsConvert(int fromType, int toType) throws SQLException { return true; }
    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException { return false; }
    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException { return false; }
    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return false; }
    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return false; }
    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { return true; }
    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException { return true; }
    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
    @Override
    public boolean supportsFullOuterJoins() throws SQLException { return false; }
    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException { return false; }
    @Override
    public boolean supportsGroupBy() throws SQLException { return true; }
    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException { return true; }
    @Override
    public boolean supportsGroupByUnrelated() throws SQLException { return true; }
    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { return false; }
    @Override
    public boolean supportsLikeEscapeClause() throws SQLException { return true; }
    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException { return true; }
    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException { return true; }
    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return true; }
    @Override
    public boolean supportsMultipleOpenResults() throws SQLException { return false; }
    @Override
    public boolean supportsMultipleResultSets() throws SQLException { return true; }
    @Override
    public boolean supportsMultipleTransactions() throws SQLException { return false; }
    @Override
    public boolean supportsNamedParameters() throws SQLException { return true; }
    @Override
    public boolean supportsNonNullableColumns() throws SQLException { return true; }
    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return false; }
    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return false; }
    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return false; }
    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return false; }
    @Override
    public boolean supportsOrderByUnrelated() throws SQLException { return true; }
    @Override
    public boolean supportsOuterJoins() throws SQLException { return true; }
    @Override
    public boolean supportsPositionedDelete() throws SQLException { return false; }
    @Override
    public boolean supportsPositionedUpdate() throws SQLException { return false; }
    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY; }
    @Override
    public boolean supportsResultSetHoldability(int holdability) throws SQLException { return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT; }
    @Override
    public boolean supportsResultSetType(int type) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY; }
    @Override
    public boolean supportsSavepoints() throws SQLException { return false; }
    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException { return true; }
    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { return false; }
    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return false; }
    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException { return true; }
    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException { return true; }
    @Override
    public boolean supportsSelectForUpdate() throws SQLException { return false; }
    @Override
    public boolean supportsStatementPooling() throws SQLException { return false; }
    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
    @Override
    public boolean supportsStoredProcedures() throws SQLException { return true; }
    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException { return true; }
    @Override
    public boolean supportsSubqueriesInExists() throws SQLException { return true; }
    @Override
    public boolean supportsSubqueriesInIns() throws SQLException { return true; }
    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { return false; }
    @Override
    public boolean supportsTableCorrelationNames() throws SQLException { return true; }
    @Override
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException { return level == Connection.TRANSACTION_NONE; }
    @Override
    public boolean supportsTransactions() throws SQLException { return false; }
    @Override
    public boolean supportsUnion() throws SQLException { return true; }
    @Override
    public boolean supportsUnionAll() throws SQLException { return true; }
    @Override
    public boolean updatesAreDetected(int type) throws SQLException { return false; }
    @Override
    public boolean usesLocalFilePerTable() throws SQLException { return false; }
    @Override
    public boolean usesLocalFiles() throws SQLException { return true; }

    // No keys between tables, indexes, privileges, user types or functions.
    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public ResultSet getClientInfoProperties() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public ResultSet getColumnPrivileges(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public ResultSet getVersionColumns(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
