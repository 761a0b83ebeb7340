package LanlaDor;

/** Lists a data source's tables and their columns. */
public interface MetadataProvider {
    /**
     * Tables matching tablePattern within the given catalog and schema.
     */
    TableMetadata[] getTables(String catalog, String schema, String tablePattern) throws JsonException;
    ColumnInfo[] getColumns(String catalog, String schema, String table) throws JsonException;
}
