/*
 * Lists column metadata for the tables of the query's sources, one row per column in the order
 * each handle returns them, and wraps the rows in a ListResult with the configured columns. If
 * listing the tables or the columns of one table fails, the error goes to the error handler when
 * one is set and the listing carries on, so one bad table does not stop the rest.
 */
package LanlaDor;

import java.util.ArrayList;
import java.util.List;

final class ColumnsMetadataTable extends MetadataTable {
    public ColumnsMetadataTable(QueryContext c, ColumnInfo[] cols) {
        super(c, cols);
    }

    @Override
    public Result execute() throws Exception {
        List results = new ArrayList();

        List tbs = new ArrayList();
        for (TableRef t : getSource().tables) {
            // A set tableName narrows every source to that one table; otherwise all tables of the
            // source's handle are listed.
            if ((this.tableName != null) && (this.tableName.length() > 0)) {
                tbs.add(this.tableName);
            } else {
                // Stays empty if getTables throws, so that source contributes no tables.
                TableMetadata[] tables = new TableMetadata[0];
                try {
                    tables = t.handle.getTables(null, null, null);
                } catch (Exception ex) {
                    if (this.errorHandler != null) {
                        this.errorHandler.onError(0, this.name, StringUtil.getMessage(ex));
                    }
                }

                for (TableMetadata table : tables) {
                    tbs.add(table.getName());
                }
            }
            for (String s : (List<String>) tbs) {
                ColumnInfo[] tableColumns = new ColumnInfo[0];
                try {
                    tableColumns = t.handle.getColumns(null, null, s);
                } catch (Exception ex) {
                    if (this.errorHandler != null) {
                        this.errorHandler.onError(0, this.name, StringUtil.getMessage(ex));
                    }
                }

                // Ordinal positions restart at 1 for each table, so columns a, b, c give 1, 2, 3.
                int pos = 1;
                for (ColumnInfo col : tableColumns) {
                    Row row = buildColumnRow(t,col, pos++);
                    results.add(row);
                }

            }

            // tbs is shared across sources, so it is cleared to keep one source's table names from
            // being queried again on the next handle.
            tbs.clear();
        }

        return new ListResult(this.context, results, this.columns);
    }

    private Row buildColumnRow(TableRef tableRef, ColumnInfo col, int ordinal) throws JsonException {
        Row row = RowFactory.newRow();

        row.put("TABLE_CATALOG", "def");
        row.put("TABLE_SCHEMA", tableRef.schema);
        row.put("TABLE_NAME", col.getTableName());
        row.put("COLUMN_NAME", col.getColumnName());
        row.put("ORDINAL_POSITION", "" + ordinal);

        if (col.isNullable()) {
            row.put("IS_NULLABLE", "YES");
        } else {
            row.put("IS_NULLABLE", "NO");
        }

        int sqlType = col.getDataType();
        // mapType fills size with precision and scale; -1 in either slot leaves that key out of
        // the row.
        int[] size = new int[2];
        String type = TypeMapper.mapType(sqlType, size);
        row.put("DATA_TYPE", type);

        int maxlen = col.getLength();
        // The same length fills both the character and the octet length.
        row.put("CHARACTER_MAXIMUM_LENGTH", "" + maxlen);
        row.put("CHARACTER_OCTET_LENGTH", "" + maxlen);

        if (size[0] != -1) {
            row.put("NUMERIC_PRECISION", "" + size[0]);
        }
        if (size[1] != -1) {
            row.put("NUMERIC_SCALE", "" + size[1]);
        }

        row.put("CHARACTER_SET_NAME", "utf8");
        row.put("COLLATION_NAME", "utf8_general_ci");

        // COLUMN_TYPE is built from the SQL type and the length, while DATA_TYPE above comes from
        // the type alone.
        String rawType = TypeMapper.mapColumnType(sqlType, maxlen, false);
        row.put("COLUMN_TYPE", rawType);

        if (col.isPrimaryKey()) {
            row.put("COLUMN_KEY", "PRI");
        } else {
            row.put("COLUMN_KEY", "");
        }

        row.put("EXTRA", "");

        row.put("PRIVILEGES", "");
        row.put("COLUMN_COMMENT", "");

        return row;
    }
}
