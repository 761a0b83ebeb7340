/*
 * Answers JDBC catalogue calls by running SQL through the same connection against the engine's
 * sys_tables, sys_tablecolumns, sys_procedures, sys_procedureparameters, sys_schemas and
 * sys_catalogs. select binds the pattern arguments, with null turned into "%", and copies all rows
 * into memory; each catalogue method then rearranges them into the JDBC column order, filling
 * absent columns with null or fixed values. result wraps the rows in a driver result set whose
 * column names and types come from a compact space-separated spec. Type information is built
 * without a query from nine engine type names. The capability methods return fixed answers, and
 * the key, index, privilege, type and function lookups throw SQLFeatureNotSupportedException.
 */
package cdata.jdbc.json;

import LanlaDor.ColumnInfo;
import LanlaDor.ConnectionBase;
import LanlaDor.ErrorUtils;
import LanlaDor.Cursor;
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
    /**
     * Used both to run the catalogue queries and to build the result sets they return.
     */
    private final ConnectionBase connection;

    public JSONDatabaseMetaData(ConnectionBase connection) { this.connection = connection; }
    /**
     * A null pattern means "no filter" in JDBC, so it becomes "%", which LIKE matches against any
     * value; an empty string is kept and matches only empty names.
     */
    private static String like(String pattern) { return pattern == null ? "%" : pattern; }
    /**
     * Accepts the type code as an Integer or its text, e.g. 12 or "12" gives "VARCHAR";
     * non-numeric text throws NumberFormatException and a code JDBCType does not define throws
     * IllegalArgumentException.
     */
    private static String typeName(Object sqlType) { return JDBCType.valueOf(Integer.parseInt(String.valueOf(sqlType))).getName(); }
    /**
     * Only text equal to "true", ignoring case, counts: Boolean.TRUE and "TRUE" are true, while
     * null, "1" and "yes" are false.
     */
    private static boolean isTrue(Object value) { return Boolean.parseBoolean(String.valueOf(value)); }

    /**
     * Parameters are bound 1-based in argument order; the rows are copied out before
     * try-with-resources closes the statement, because closing a statement also closes its result
     * set.
     */
    private List<Object[]> select(String sql, Object... parameters) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++)
                ps.setObject(i + 1, parameters[i]);
            return ResultSetData.rows(ps.executeQuery());
        }
    }

    /** A catalogue result: "NAME" is a text column, "NAME:int" a number, "NAME:boolean" a flag. */
    private ResultSet result(String columns, List<Object[]> rows) throws SQLException {
        // Names are split on single spaces, so the spec must hold exactly one space between
        // entries.
        String[] names = columns.split(" ");
        ColumnInfo[] info = new ColumnInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            // "DATA_TYPE:int" gives the name DATA_TYPE with type "int"; "TABLE_CAT", with no
            // colon, becomes a "string" column.
            String[] parts = names[i].split(":");
            info[i] = new ColumnInfo();
            info[i].name = parts[0];
            info[i].dataType = parts.length > 1 ? parts[1] : "string";
        }
        // The result has no table info and no owning statement; each row's values must line up
        // with the spec's columns by position.
        return connection.getFactory().createResultSet(new ResultSetData(info, null, new Cursor(info, rows, -1), null), connection);
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        // Rows are sorted by TableType first, then catalog, schema and name, the order JDBC
        // specifies for getTables.
        for (Object[] r : select("SELECT CatalogName, SchemaName, TableName, TableType, Description FROM sys_tables"
                + " WHERE CatalogName LIKE ? AND SchemaName LIKE ? AND TableName LIKE ? ORDER BY TableType, CatalogName, SchemaName, TableName",
                like(catalog), like(schemaPattern), like(tableNamePattern)))
            if (types == null || Arrays.asList(types).contains(r[3]))
                rows.add(Arrays.copyOf(r, 10));
        // copyOf pads each five-value row with five nulls, for the type and self-reference columns
        // the engine does not supply.
        return result("TABLE_CAT TABLE_SCHEM TABLE_NAME TABLE_TYPE REMARKS TYPE_CAT TYPE_SCHEM TYPE_NAME SELF_REFERENCING_COL_NAME REF_GENERATION", rows);
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        // Each row becomes 24 values matching the 24 columns below: the engine Length fills
        // COLUMN_SIZE and CHAR_OCTET_LENGTH, radix is 10, IsNullable drives NULLABLE and
        // IS_NULLABLE, and every column is reported as neither autoincrement nor generated.
        for (Object[] r : select("SELECT CatalogName, SchemaName, TableName, ColumnName, DataType, Length, IsNullable, Description, Ordinal FROM sys_tablecolumns"
                + " WHERE CatalogName LIKE ? AND SchemaName LIKE ? AND TableName LIKE ? AND ColumnName LIKE ? ORDER BY CatalogName, SchemaName, TableName, Ordinal",
                like(catalog), like(schemaPattern), like(tableNamePattern), like(columnNamePattern)))
            rows.add(new Object[] {r[0], r[1], r[2], r[3], r[4], typeName(r[4]), r[5], null, null, 10,
                    isTrue(r[6]) ? columnNullable : columnNoNulls, r[7], null, null, null, r[5], r[8], isTrue(r[6]) ? "YES" : "NO",
                    null, null, null, null, "NO", "NO"});
        // TYPE_NAME is derived from DATA_TYPE with typeName, so a column whose engine DataType is
        // not a JDBC type code makes this call throw.
        return result("TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME DATA_TYPE:int TYPE_NAME COLUMN_SIZE:int BUFFER_LENGTH:int DECIMAL_DIGITS:int"
                + " NUM_PREC_RADIX:int NULLABLE:int REMARKS COLUMN_DEF SQL_DATA_TYPE:int SQL_DATETIME_SUB:int CHAR_OCTET_LENGTH:int ORDINAL_POSITION:int"
                + " IS_NULLABLE SCOPE_CATALOG SCOPE_SCHEMA SCOPE_TABLE SOURCE_DATA_TYPE:int IS_AUTOINCREMENT IS_GENERATEDCOLUMN", rows);
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        // The table name is compared with "=", not LIKE, while catalog and schema still accept
        // patterns.
        for (Object[] r : select("SELECT CatalogName, SchemaName, TableName, ColumnName, IsKey FROM sys_tablecolumns"
                + " WHERE CatalogName LIKE ? AND SchemaName LIKE ? AND TableName = ? ORDER BY ColumnName", like(catalog), like(schema), table))
            if (isTrue(r[4]))
                rows.add(new Object[] {r[0], r[1], r[2], r[3], rows.size() + 1, null});
        return result("TABLE_CAT TABLE_SCHEM TABLE_NAME COLUMN_NAME KEY_SEQ:int PK_NAME", rows);
    }

    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        // Every procedure is reported as returning a result, with the three reserved columns null
        // and its own name repeated as SPECIFIC_NAME.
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
        // Direction is compared as text, so Integer 1 and "1" both mean IN and every other value
        // OUT; Length fills PRECISION, LENGTH and CHAR_OCTET_LENGTH, SCALE stays null, and each
        // row's 20 values follow the 20 columns below.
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

    /**
     * Nulls widen both filters, so every schema of every catalog is returned.
     */
    public ResultSet getSchemas() throws SQLException { return getSchemas(null, null); }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        // The SELECT already yields SchemaName then CatalogName, the order of TABLE_SCHEM and
        // TABLE_CATALOG, so the rows pass through unchanged.
        return result("TABLE_SCHEM TABLE_CATALOG", select("SELECT SchemaName, CatalogName FROM sys_schemas"
                + " WHERE CatalogName LIKE ? AND SchemaName LIKE ? ORDER BY CatalogName, SchemaName", like(catalog), like(schemaPattern)));
    }

    /**
     * Catalogs are not filtered; every catalog the engine lists is returned, sorted by name.
     */
    public ResultSet getCatalogs() throws SQLException { return result("TABLE_CAT", select("SELECT CatalogName FROM sys_catalogs ORDER BY CatalogName")); }
    /**
     * A fixed pair, independent of the TableType values actually present in sys_tables.
     */
    public ResultSet getTableTypes() throws SQLException { return result("TABLE_TYPE", List.of(new Object[] {"TABLE"}, new Object[] {"VIEW"})); }

    /** The SQL types the engine's column types map to. */
    @Override
    public ResultSet getTypeInfo() throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        // Each engine type name is set on a fresh ColumnInfo, whose getDataType and getLength give
        // the JDBC type code and precision reported for it.
        for (String name : new String[] {"string", "int", "long", "double", "decimal", "boolean", "date", "time", "datetime"}) {
            ColumnInfo column = new ColumnInfo();
            column.dataType = name;
            int type = column.getDataType();
            // Only VARCHAR counts as text: it gets a single-quote literal prefix and suffix and is
            // case sensitive; the four numeric types get radix 10, all others null.
            boolean text = type == Types.VARCHAR;
            boolean number = type == Types.INTEGER || type == Types.BIGINT || type == Types.DOUBLE || type == Types.DECIMAL;
            // The 18 values follow the 18 columns below; the engine type name goes into
            // LOCAL_TYPE_NAME, and every type is nullable and searchable, signed, not fixed-scale
            // and not auto-increment.
            rows.add(new Object[] {typeName(type), type, column.getLength(), text ? "'" : null, text ? "'" : null, null, typeNullable,
                    text, typeSearchable, false, false, false, name, 0, 0, null, null, number ? 10 : null});
        }
        // JDBC orders type info by DATA_TYPE; the cast works because element 1 holds the boxed
        // int, and List.sort is stable, so engine names mapping to the same code keep the order of
        // the array above.
        rows.sort(Comparator.comparingInt(r -> (Integer) r[1]));
        return result("TYPE_NAME DATA_TYPE:int PRECISION:int LITERAL_PREFIX LITERAL_SUFFIX CREATE_PARAMS NULLABLE:int CASE_SENSITIVE:boolean"
                + " SEARCHABLE:int UNSIGNED_ATTRIBUTE:boolean FIXED_PREC_SCALE:boolean AUTO_INCREMENT:boolean LOCAL_TYPE_NAME MINIMUM_SCALE:int"
                + " MAXIMUM_SCALE:int SQL_DATA_TYPE:int SQL_DATETIME_SUB:int NUM_PREC_RADIX:int", rows);
    }

    /**
     * ErrorUtils decides how an unsupported target class is reported.
     */
    public <T> T unwrap(Class<T> type) throws SQLException { return ErrorUtils.unwrap(this, type); }
    public boolean allProceduresAreCallable() { return true; }
    public boolean allTablesAreSelectable() { return true; }
    public boolean autoCommitFailureClosesAllResultSets() { return false; }
    public boolean dataDefinitionCausesTransactionCommit() { return false; }
    public boolean dataDefinitionIgnoredInTransactions() { return false; }
    public boolean deletesAreDetected(int type) { return false; }
    public boolean doesMaxRowSizeIncludeBlobs() { return false; }
    public boolean generatedKeyAlwaysReturned() { return false; }
    public String getCatalogSeparator() { return "."; }
    public String getCatalogTerm() { return "catalog"; }
    public Connection getConnection() { return connection; }
    public int getDatabaseMajorVersion() { return 23; }
    public int getDatabaseMinorVersion() { return 0; }
    public String getDatabaseProductName() { return "JSON"; }
    public String getDatabaseProductVersion() { return "23.0.8770.0"; }
    /**
     * Matches supportsTransactions returning false and supportsTransactionIsolationLevel accepting
     * only TRANSACTION_NONE.
     */
    public int getDefaultTransactionIsolation() { return Connection.TRANSACTION_NONE; }
    public int getDriverMajorVersion() { return 23; }
    public int getDriverMinorVersion() { return 0; }
    public String getDriverName() { return "Acme JDBC Driver for JSON 2023"; }
    public String getDriverVersion() { return "23.0.8770.0"; }
    public String getExtraNameCharacters() { return ""; }
    /**
     * Names containing spaces or reserved words must be wrapped in double quotes in SQL sent to
     * this driver.
     */
    public String getIdentifierQuoteString() { return "\""; }
    public int getJDBCMajorVersion() { return 4; }
    public int getJDBCMinorVersion() { return 2; }
    /**
     * In JDBC a maximum of 0 means no limit or unknown; every limit below is reported that way.
     */
    public int getMaxBinaryLiteralLength() { return 0; }
    public int getMaxCatalogNameLength() { return 0; }
    public int getMaxCharLiteralLength() { return 0; }
    public int getMaxColumnNameLength() { return 0; }
    public int getMaxColumnsInGroupBy() { return 0; }
    public int getMaxColumnsInIndex() { return 0; }
    public int getMaxColumnsInOrderBy() { return 0; }
    public int getMaxColumnsInSelect() { return 0; }
    public int getMaxColumnsInTable() { return 0; }
    public int getMaxConnections() { return 0; }
    public int getMaxCursorNameLength() { return 0; }
    public int getMaxIndexLength() { return 0; }
    public int getMaxProcedureNameLength() { return 0; }
    public int getMaxRowSize() { return 0; }
    public int getMaxSchemaNameLength() { return 0; }
    public int getMaxStatementLength() { return 0; }
    public int getMaxStatements() { return 0; }
    public int getMaxTableNameLength() { return 0; }
    public int getMaxTablesInSelect() { return 0; }
    public int getMaxUserNameLength() { return 0; }
    public String getNumericFunctions() { return ""; }
    public String getProcedureTerm() { return "procedure"; }
    /**
     * Agrees with supportsResultSetHoldability, which accepts only this value.
     */
    public int getResultSetHoldability() { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
    public RowIdLifetime getRowIdLifetime() { return RowIdLifetime.ROWID_UNSUPPORTED; }
    public String getSQLKeywords() { return ""; }
    public int getSQLStateType() { return sqlStateSQL; }
    public String getSchemaTerm() { return "schema"; }
    /**
     * With no escape string, "%" and "_" in the name patterns above always act as wildcards when
     * they reach LIKE.
     */
    public String getSearchStringEscape() { return ""; }
    public String getStringFunctions() { return ""; }
    public String getSystemFunctions() { return ""; }
    public String getTimeDateFunctions() { return ""; }
    /**
     * The URL is the one the connection keeps, not rebuilt here.
     */
    public String getURL() throws SQLException { return connection.getUrl(); }
    /**
     * Reads the engine's "User" property, the same key JSONConnectionPoolDataSource sets from its
     * user argument.
     */
    public String getUserName() throws SQLException { return connection.getEngine().getProperty("User"); }
    public boolean insertsAreDetected(int type) { return false; }
    public boolean isCatalogAtStart() { return true; }
    /**
     * Paired with the missing update, delete and insert visibility below, all reported false.
     */
    public boolean isReadOnly() { return true; }
    public boolean isWrapperFor(Class<?> type) throws SQLException { return type.isInstance(this); }
    public boolean locatorsUpdateCopy() { return false; }
    public boolean nullPlusNonNullIsNull() { return true; }
    public boolean nullsAreSortedAtEnd() { return false; }
    public boolean nullsAreSortedAtStart() { return false; }
    public boolean nullsAreSortedHigh() { return false; }
    /**
     * Only "sorted low" is true, the four null-ordering answers being mutually exclusive in JDBC.
     */
    public boolean nullsAreSortedLow() { return true; }
    public boolean othersDeletesAreVisible(int type) { return false; }
    public boolean othersInsertsAreVisible(int type) { return false; }
    public boolean othersUpdatesAreVisible(int type) { return false; }
    public boolean ownDeletesAreVisible(int type) { return false; }
    public boolean ownInsertsAreVisible(int type) { return false; }
    public boolean ownUpdatesAreVisible(int type) { return false; }
    public boolean storesLowerCaseIdentifiers() { return false; }
    public boolean storesLowerCaseQuotedIdentifiers() { return false; }
    /**
     * Unquoted names keep their case, while supportsMixedCaseIdentifiers below reports them as
     * compared case-insensitively.
     */
    public boolean storesMixedCaseIdentifiers() { return true; }
    public boolean storesMixedCaseQuotedIdentifiers() { return false; }
    public boolean storesUpperCaseIdentifiers() { return false; }
    public boolean storesUpperCaseQuotedIdentifiers() { return false; }
    public boolean supportsANSI92EntryLevelSQL() { return false; }
    public boolean supportsANSI92FullSQL() { return false; }
    public boolean supportsANSI92IntermediateSQL() { return false; }
    public boolean supportsAlterTableWithAddColumn() { return false; }
    public boolean supportsAlterTableWithDropColumn() { return false; }
    public boolean supportsBatchUpdates() { return false; }
    public boolean supportsCatalogsInDataManipulation() { return true; }
    public boolean supportsCatalogsInIndexDefinitions() { return false; }
    public boolean supportsCatalogsInPrivilegeDefinitions() { return false; }
    public boolean supportsCatalogsInProcedureCalls() { return true; }
    public boolean supportsCatalogsInTableDefinitions() { return true; }
    public boolean supportsColumnAliasing() { return true; }
    public boolean supportsConvert() { return true; }
    public boolean supportsConvert(int fromType, int toType) { return true; }
    public boolean supportsCoreSQLGrammar() { return false; }
    public boolean supportsCorrelatedSubqueries() { return false; }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() { return false; }
    public boolean supportsDataManipulationTransactionsOnly() { return false; }
    public boolean supportsDifferentTableCorrelationNames() { return true; }
    public boolean supportsExpressionsInOrderBy() { return true; }
    public boolean supportsExtendedSQLGrammar() { return false; }
    public boolean supportsFullOuterJoins() { return false; }
    public boolean supportsGetGeneratedKeys() { return false; }
    public boolean supportsGroupBy() { return true; }
    public boolean supportsGroupByBeyondSelect() { return true; }
    public boolean supportsGroupByUnrelated() { return true; }
    public boolean supportsIntegrityEnhancementFacility() { return false; }
    public boolean supportsLikeEscapeClause() { return true; }
    public boolean supportsLimitedOuterJoins() { return true; }
    public boolean supportsMinimumSQLGrammar() { return true; }
    public boolean supportsMixedCaseIdentifiers() { return false; }
    /**
     * Quoted names, by contrast, are treated as case-sensitive.
     */
    public boolean supportsMixedCaseQuotedIdentifiers() { return true; }
    public boolean supportsMultipleOpenResults() { return false; }
    public boolean supportsMultipleResultSets() { return true; }
    public boolean supportsMultipleTransactions() { return false; }
    /**
     * JSONCallableStatement accepts parameter names on both setters and getters, which this answer
     * advertises.
     */
    public boolean supportsNamedParameters() { return true; }
    public boolean supportsNonNullableColumns() { return true; }
    public boolean supportsOpenCursorsAcrossCommit() { return false; }
    public boolean supportsOpenCursorsAcrossRollback() { return false; }
    public boolean supportsOpenStatementsAcrossCommit() { return false; }
    public boolean supportsOpenStatementsAcrossRollback() { return false; }
    public boolean supportsOrderByUnrelated() { return true; }
    public boolean supportsOuterJoins() { return true; }
    public boolean supportsPositionedDelete() { return false; }
    public boolean supportsPositionedUpdate() { return false; }
    /**
     * Only forward-only, read-only cursors are accepted; any other type or concurrency pair gives
     * false.
     */
    public boolean supportsResultSetConcurrency(int type, int concurrency) { return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY; }
    public boolean supportsResultSetHoldability(int holdability) { return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT; }
    /**
     * Matches supportsResultSetConcurrency, which also accepts only TYPE_FORWARD_ONLY.
     */
    public boolean supportsResultSetType(int type) { return type == ResultSet.TYPE_FORWARD_ONLY; }
    public boolean supportsSavepoints() { return false; }
    public boolean supportsSchemasInDataManipulation() { return true; }
    public boolean supportsSchemasInIndexDefinitions() { return false; }
    public boolean supportsSchemasInPrivilegeDefinitions() { return false; }
    public boolean supportsSchemasInProcedureCalls() { return true; }
    public boolean supportsSchemasInTableDefinitions() { return true; }
    public boolean supportsSelectForUpdate() { return false; }
    public boolean supportsStatementPooling() { return false; }
    public boolean supportsStoredFunctionsUsingCallSyntax() { return false; }
    public boolean supportsStoredProcedures() { return true; }
    public boolean supportsSubqueriesInComparisons() { return true; }
    public boolean supportsSubqueriesInExists() { return true; }
    public boolean supportsSubqueriesInIns() { return true; }
    public boolean supportsSubqueriesInQuantifieds() { return false; }
    public boolean supportsTableCorrelationNames() { return true; }
    /**
     * Every isolation level other than TRANSACTION_NONE is reported unsupported.
     */
    public boolean supportsTransactionIsolationLevel(int level) { return level == Connection.TRANSACTION_NONE; }
    public boolean supportsTransactions() { return false; }
    public boolean supportsUnion() { return true; }
    public boolean supportsUnionAll() { return true; }
    public boolean updatesAreDetected(int type) { return false; }
    public boolean usesLocalFilePerTable() { return false; }
    /**
     * Reports local storage overall while usesLocalFilePerTable stays false.
     */
    public boolean usesLocalFiles() { return true; }

    // No keys between tables, indexes, privileges, user types or functions.
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * These throw SQLFeatureNotSupportedException rather than returning empty result sets, so
     * callers that probe them must catch the exception.
     */
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getClientInfoProperties() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getColumnPrivileges(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Like the others above, this throws whatever the arguments.
     */
    public ResultSet getVersionColumns(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
