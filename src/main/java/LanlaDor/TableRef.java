package LanlaDor;

/** A data source bound to a schema name. */
public class TableRef {
    public MetadataProvider handle;
    public String schema;
}
