/*
 * Checks a provider connection by asking for tables in its catalog and schema, then for views when
 * no tables come back, and reads the columns of the first result. When neither yields anything and
 * the uri parameter is empty, it fails. Any exception in the check, including that one, is
 * rethrown as a ParseException. Only on success is success set to true on the output and flushed.
 */
package LanlaDor;

public class TestConnectionTask extends BaseStep implements ResultHandler {

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public void execute(ExecutionContext ctx) throws JsonException {
        // init(ctx) runs before prepare, and both run before params, output and provider are used.
        init(ctx);
        prepare(output, params);

        String uri = params.getValue("uri", 0);
        try {
            // Tables, or else views, are read to check the connection
            TableMetadata[] t = provider.getTables(provider.getCatalog(), provider.getSchema(), null);
            if (t == null || t.length == 0)
                t = provider.getViews(provider.getCatalog(), provider.getSchema(), null);
            if (t != null && t.length > 0)
                provider.getColumns(t[0].getCatalog(), t[0].getSchema(), t[0].getName());
            else if (StringUtil.isEmpty(uri))
                    throw new JsonException("TestConnection",
                            "URI or DataSource must be set if schemas are not available in " + provider.getName());
        }
        catch (Exception ex) {
            throw new ParseException(ex);
        }

        output.setAttribute("success", "true");
        output.flush();
    }

}
