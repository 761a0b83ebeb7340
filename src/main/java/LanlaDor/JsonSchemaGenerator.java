/*
 * Builds an XML API script schema describing the columns found in a JSON source, then saves it to
 * a file, to an environment stream or to the FileData output. generateSchema checks permissions,
 * zeroes the per-attribute widths and picks the legacy or the parent-aware path. Both paths run
 * ColumnDiscovery with this object as handler, so each column arrives through addColumn, which
 * records it and raises the widest escaped value for each attribute. The header, settings and
 * operation scripts are appended to one in-memory buffer, and the output is opened and written
 * only after that. The stream is closed when generateSchema returns or throws.
 */
package LanlaDor;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class JsonSchemaGenerator extends ProviderOperationBase implements SchemaOperation, ColumnHandler {
    /**
     * These are the keys of columnWidths. buildAttribute unboxes columnWidths.get(name), so every
     * name it is called with must appear here, or the lookup yields null and fails.
     */
    private static final String[] COLUMN_ATTRIBUTES = {"ColumnName", "DataTypeName", "References",
            "other:xPath", "other:valueFormat", "other:pushElementName"};

    /**
     * Discovered columns in arrival order; each one becomes one attr line in api:info.
     */
    private Vector<ColumnInfo> columns;
    /**
     * Longest escaped value seen for each attribute in COLUMN_ATTRIBUTES. Zero means no column had
     * that attribute, and the attribute is then left out entirely.
     */
    private HashMap<String, Integer> columnWidths;
    /**
     * The whole schema text, built before any output is opened.
     */
    private StringBuilder output;
    /**
     * Set by openOutput. It stays null when not writing to a file and the environment supplies no
     * stream; finish then returns the text as FileData.
     */
    private OutputStream stream;
    /**
     * Written as the op of every api:call in writeOperations. Because it is protected and
     * non-final, a subclass can replace it.
     */
    protected String operationName = "jsonproviderGet";

    public JsonSchemaGenerator() {
        this.columns = new Vector<>();
        this.columnWidths = new HashMap<>();
        this.output = new StringBuilder();
    }

    @Override
    public void generateSchema(ExecutionContext context) throws JsonException {
        // Runs before anything below reads the inherited connection, parameters and environment
        // fields.
        initialize(context);
        connection.checkPermission("createschema", "CreateSchema");
        // Widths start at zero before discovery, so addColumn can only raise them.
        for (String attribute : COLUMN_ATTRIBUTES) {
            columnWidths.put(attribute, 0);
        }
        try {
            // An absent flag counts as false, which selects the parent-aware schema.
            if (StringUtil.toBoolean(parameters.get("BackwardsCompatibilityMode"), false)) {
                generateLegacySchema(context);
                return;
            }
            generateSchemaWithParents(context);
        } finally {
            // Errors on close are swallowed so they never hide an exception from the generation
            // itself.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public void generateLegacySchema(ExecutionContext context) throws JsonException {
        // Legacy mode requires both uri and jsonpath.
        validateConnection(parameters, false);
        // Defaults to GET and is uppercased, so "post" becomes POST.
        String method = StringUtil.defaultIfEmpty(parameters.get("Method"), "GET").toUpperCase();
        String body = parameters.get("Data");
        String contentType = parameters.get("ContentType");
        String tableName = parameters.get("TableName");
        // Defaults to true. When false, no Location or diskio permission is needed.
        boolean writeToFile = StringUtil.toBoolean(parameters.get("WriteToFile"), true);
        String fileName = connection.getLocation();
        checkDiskIo(writeToFile, fileName);
        // Copies TableName into the table parameter before discovery runs on the same parameters.
        parameters.set("table", tableName);
        context.execute(new ColumnDiscovery(), parameters, this);
        // Fails before any text is written or any output is opened.
        if (columns.size() == 0) {
            throw new JsonException("JSONCreateSchema",
                    "No columns were able to be identified when generating the schema."
                            + "  Please ensure the URI maps to a valid JSON document and that the JSONPath is correct.");
        }
        // Legacy columns keep their raw names and carry no key attribute. They show valueFormat
        // instead of References and pushElementName.
        writeHeader(tableName, false);
        output.append("  <api:set attr=\"BackwardsCompatibilityMode\" value=\"")
                .append(escapeJsonPath(parameters.get("BackwardsCompatibilityMode"))).append("\" />\n");
        output.append("  <api:set attr=\"uri\" value=\"").append(formatUris(parameters.get("URI"))).append("\" />\n\n");
        output.append("  <!-- Column XPaths are relative to a RepeatElement that splits the JSON into rows. -->\n");
        output.append("  <api:set attr=\"RepeatElement\" value=\"")
                .append(escapeJsonPath(parameters.get("JSONPath"))).append("\" />\n\n");
        writeOperations(method, body, contentType);
        output.append("</api:script>");
        // The output opens only after the text is complete, so a failure while building leaves
        // nothing opened.
        openOutput(tableName, writeToFile, fileName);
        finish(context, tableName);
    }

    public void generateSchemaWithParents(ExecutionContext context) throws JsonException {
        // Only the URI is required here, because JSONPath may come from table metadata instead.
        validateConnection(parameters, true);
        String method = StringUtil.defaultIfEmpty(parameters.get("Method"), "GET").toUpperCase();
        String body = parameters.get("Data");
        String contentType = parameters.get("ContentType");
        String tableName = parameters.get("TableName");
        boolean writeToFile = StringUtil.toBoolean(parameters.get("WriteToFile"), true);
        String fileName = connection.getLocation();
        checkDiskIo(writeToFile, fileName);
        parameters.set("table", tableName);
        context.execute(new ColumnDiscovery(), parameters, this);
        if (columns.size() == 0) {
            throw new JsonException("JSONCreateSchema",
                    "No columns were able to be identified when generating the schema."
                            + "  Please ensure the URI maps to a valid JSON document and that the JSONPath is correct.");
        }
        String createdJsonPath = null;
        String parentName = null;
        String parentPath = null;
        // Metadata lookup failures are ignored. The three values then stay null, and the JSONPath
        // parameter is used below.
        try {
            TableMetadata tableMetadata = JsonSupport.getTableMetadata(context, tableName, false);
            createdJsonPath = tableMetadata.get("jsonpath");
            parentName = tableMetadata.get("parenttablename");
            parentPath = tableMetadata.get("parenttablepath");
        } catch (Exception ignored) {
        }
        ArrayList<String> generateOptions = new ArrayList<>();
        // Options are uppercased and split on commas, so "omituri" matches OMITURI below.
        String[] generateOptionList = StringUtil.split(
                StringUtil.defaultIfEmpty(parameters.get("generateschemaoptions"), "").toUpperCase(), ",");
        for (int i = 0; i < generateOptionList.length; i++) {
            generateOptions.add(generateOptionList[i]);
        }
        writeHeader(tableName, true);
        boolean isJsonRows = false;
        // JSONFormat defaults to JSON and is written only when it differs. For example, "jsonrows"
        // writes the setting and suppresses the DataModel line.
        if (!StringUtil.defaultIfEmpty(parameters.get("JSONFormat"), "JSON").toUpperCase().equals("JSON")) {
            output.append("  <api:set attr=\"JSONFormat\" value=\"").append(parameters.get("JSONFormat")).append("\" />\n");
            isJsonRows = parameters.get("JSONFormat").toUpperCase().equals("JSONROWS");
        }
        if (!isJsonRows) {
            output.append("  <api:set attr=\"DataModel\" value=\"").append(parameters.get("DataModel")).append("\" />\n");
        }
        if (!generateOptions.contains("OMITURI")) {
            output.append("  <api:set attr=\"URI\" value=\"").append(formatUris(parameters.get("URI"))).append("\" />\n");
        }
        output.append("\n");
        // A JSONPath from table metadata wins over the parameter. With neither, an empty value is
        // written.
        if (StringUtil.isEmpty(createdJsonPath)) {
            createdJsonPath = StringUtil.defaultIfEmpty(parameters.get("JSONPath"), "");
        }
        output.append("  <api:set attr=\"JSONPath\" value=\"")
                .append(escapeJsonPath(createdJsonPath)).append("\" />\n");
        // Parent settings appear only when the metadata supplied them.
        if (!StringUtil.isEmpty(parentName)) {
            output.append("  <api:set attr=\"ParentTableName\" value=\"")
                    .append(escapeJsonPath(parentName)).append("\" />\n");
        }
        if (!StringUtil.isEmpty(parentPath)) {
            output.append("  <api:set attr=\"ParentTablePath\" value=\"")
                    .append(escapeJsonPath(parentPath)).append("\" />\n");
        }
        output.append("\n");
        writeOperations(method, body, contentType);
        output.append("</api:script>");
        openOutput(tableName, writeToFile, fileName);
        finish(context, tableName);
    }

    private void writeHeader(String tableName, boolean isMapped) {
        output.append("<api:script xmlns:api=\"http://apiscript.com/ns?v1\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n\n");
        output.append("  <!-- See Column Definitions to specify column behavior and use XPaths to extract column values from JSON. -->\n");
        // The title goes through escapeTitle, so it is XML-encoded twice.
        output.append("  <api:info title=\"").append(escapeTitle(tableName))
                .append("\" desc=\"Generated schema file.\" xmlns:other=\"http://apiscript.com/ns?v1\">\n");
        output.append("    <!-- You can modify the name, type, and column size here. -->\n");
        // Columns are written in the order discovery reported them.
        for (ColumnInfo column : columns) {
            writeColumn(column, isMapped);
        }
        output.append("  </api:info>\n\n");
    }

    private void writeColumn(ColumnInfo column, boolean isMapped) {
        // The parent-aware form sanitizes names; the legacy form writes them as reported.
        String columnName = isMapped ? StringUtil.sanitizeName(column.name, false, true) : column.name;
        output.append("    <attr").append(buildAttribute("ColumnName", columnName, "name"));
        output.append(buildAttribute("DataTypeName", column.dataType, "xs:type"));
        // Both readonly forms are 18 characters wide, since the shorter true value is padded with
        // two spaces, so the later attributes line up.
        if (column.readOnly) {
            output.append(" readonly=\"true\"  ");
        } else {
            output.append(" readonly=\"false\" ");
        }
        // key="true" with its surrounding spaces and the blank alternative are both 12 characters,
        // which keeps alignment. The legacy form writes neither.
        if (isMapped) {
            if (column.key) {
                output.append(" key=\"true\" ");
            } else {
                output.append("            ");
            }
        }
        output.append(attributeFor("other:xPath", column.xPath));
        if (isMapped) {
            output.append(buildAttribute("References", column.references, "references"));
            output.append(attributeFor("other:pushElementName", column.pushElementName));
        } else {
            output.append(attributeFor("other:valueFormat", column.valueFormat));
        }
        output.append(" />\n");
    }

    private void writeOperations(String method, String body, String contentType) {
        output.append("  <!-- The GET method corresponds to SELECT. Here you can override the default processing of the SELECT statement. The results of processing are pushed to the schema's output. See SELECT Execution for more information. -->\n");
        output.append("  <api:script method=\"GET\">\n");
        // method is the uppercased Method parameter, which defaults to GET.
        output.append("    <api:set attr=\"method\" value=\"").append(escapeJsonPath(method)).append("\"/>\n");
        // The content type and request body are emitted only when a body exists. A content type
        // without a body is dropped.
        if (!StringUtil.isEmpty(body)) {
            if (!StringUtil.isEmpty(contentType)) {
                output.append("    <api:set attr=\"contenttype\" value=\"")
                        .append(escapeJsonPath(contentType)).append("\"/>\n");
            }
            // The body is XML-encoded as element text rather than escaped as an attribute value.
            output.append("    <api:setc attr=\"data\">")
                    .append(StringUtil.xmlEncode(body)).append("</api:setc>\n");
        }
        output.append("    <api:call op=\"").append(operationName).append("\">\n");
        output.append("      <api:push/>\n");
        output.append("    </api:call>\n");
        output.append("  </api:script>\n\n");
        output.append("  <!-- To add support for INSERTS please see the INSERT Execution page within the help for further information and examples. -->\n");
        // The POST, MERGE and DELETE scripts each throw code 500 before pushing, so these
        // operations fail when run. The MERGE script sends PUT.
        output.append("  <api:script method=\"POST\">\n");
        output.append("    <api:set attr=\"method\" value=\"POST\"/>\n");
        output.append("    <api:call op=\"").append(operationName).append("\">\n");
        output.append("      <api:throw code=\"500\" desc=\"Inserts are not currently supported.\"/>\n");
        output.append("      <api:push/>\n");
        output.append("    </api:call>\n");
        output.append("  </api:script>\n\n");
        output.append("  <!-- To add support for UPDATES please see the UPDATE Execution page within the help for further information and examples. -->\n");
        output.append("  <api:script method=\"MERGE\">\n");
        output.append("    <api:set attr=\"method\" value=\"PUT\"/>\n");
        output.append("    <api:call op=\"").append(operationName).append("\">\n");
        output.append("      <api:throw code=\"500\" desc=\"Updates are not currently supported.\"/>\n");
        output.append("      <api:push/>\n");
        output.append("    </api:call>\n");
        output.append("  </api:script>\n\n");
        output.append("  <!-- To add support for DELETES please see the DELETE Execution page within the help for further information and examples. -->\n");
        output.append("  <api:script method=\"DELETE\">\n");
        output.append("    <api:set attr=\"method\" value=\"DELETE\"/>\n");
        output.append("    <api:call op=\"").append(operationName).append("\">\n");
        output.append("      <api:throw code=\"500\" desc=\"Deletes are not currently supported.\"/>\n");
        output.append("      <api:push/>\n");
        output.append("    </api:call>\n");
        output.append("  </api:script>\n\n");
    }

    private void finish(ExecutionContext context, String tableName) throws JsonException {
        // With no stream, the schema is handed back through the FileData output instead of being
        // written.
        if (stream == null) {
            context.setOutput("FileData", StringUtil.toFileData(output.toString()));
        } else {
            // Written as UTF-8; generateSchema closes the stream afterwards.
            FileUtil.write(stream, output.toString(), "utf-8");
        }
        context.setOutput("result", "Success");
        context.addMessage("Schema: " + tableName + ".rsd", "The schema was created.");
    }

    private String escapeTitle(String value) {
        // Null or empty values pass through unchanged. Otherwise the value is XML-encoded twice,
        // so the result of the first pass is itself encoded.
        return StringUtil.isEmpty(value) ? value : StringUtil.xmlEncode(StringUtil.xmlEncode(value));
    }

    private String escapeJsonPath(String value) {
        // Backslashes are doubled before brackets gain a backslash, so the added escapes are not
        // doubled themselves; for example, a[0] becomes a\[0\].
        return StringUtil.isEmpty(value) ? value : StringUtil.xmlEncode(value).replace("\\", "\\\\").replace("[", "\\[").replace("]", "\\]");
    }

    private String attributeFor(String name, String value) {
        // Uses the column attribute name as the output attribute name, as the other: attributes
        // do.
        return buildAttribute(name, value, name);
    }

    // Builds an attribute padded to the widest value seen for that column attribute.
    private String buildAttribute(String columnName, String value, String attributeName) {
        int width = columnWidths.get(columnName);
        // No discovered column had this attribute, so it is omitted with no padding.
        if (width == 0) {
            return "";
        }
        StringBuilder attribute = new StringBuilder(" ");
        String escapedValue = escapeTitle(value);
        int currentLength;
        if (!StringUtil.isEmpty(escapedValue)) {
            if (columnName.length() > 0) {
                attribute.append(attributeName).append("=\"").append(escapedValue).append("\"");
            }
            currentLength = escapedValue.length();
        } else {
            currentLength = 0;
            // With no value, the width of the name, the equals sign and the two quotes is added as
            // padding, so blank cells stay as wide as filled ones.
            width += attributeName.length() + 3;
        }
        // Worked example: for xs:type with width 8, value string gives xs:type="string" plus 2
        // spaces, which is 18 characters after the leading space. An empty value gives 8 + 7 + 3 =
        // 18 spaces.
        for (int i = currentLength; i < width; i++) {
            attribute.append(" ");
        }
        return attribute.toString();
    }

    private String formatUris(String rawUris) {
        // Entries are split on the inherited uriSeparator and rejoined with commas.
        String[] uris = StringUtil.split(rawUris, uriSeparator);
        StringBuilder formattedUri = new StringBuilder();
        for (int i = 0; i < uris.length; i++) {
            if (i > 0) {
                formattedUri.append(",");
            }
            // Local paths keep their text but switch to forward slashes, so C:\data\a.json becomes
            // C:/data/a.json.
            if (UriHelper.isLocalPath(uris[i])) {
                formattedUri.append(uris[i].replace("\\", "/"));
            } else if (uris[i].startsWith("file://")) {
                formattedUri.append("file://").append(StringUtil.escapeUri(uris[i].substring(7)));
            } else {
                formattedUri.append(StringUtil.escapeUri(uris[i]));
            }
        }
        // The joined list also gets the JSONPath escaping, for use inside an attribute value.
        return escapeJsonPath(formattedUri.toString());
    }

    private void openOutput(String tableName, boolean writeToFile, String defaultFileName) throws JsonException {
        // The FileName parameter wins over the sanitized table name plus .rsd, and the result is
        // combined with the Location path.
        String fileName = StringUtil.combinePath(defaultFileName, StringUtil.defaultIfEmpty(parameters.get("FileName"),
                StringUtil.sanitizeName(tableName, false, true) + ".rsd"));
        if (writeToFile) {
            stream = FileUtil.openOutput(environment, fileName, 2, false);
            return;
        }
        // Without file output, the stream comes from the environment. When this yields null,
        // finish returns FileData instead.
        stream = (OutputStream) environment.getObject("stream:FileStream");
    }

    private void checkDiskIo(boolean writeToFile, String defaultFileName) throws JsonException {
        // There is nothing to check when not writing to disk.
        if (!writeToFile) {
            return;
        }
        // Writing needs the Location connection property as the base path.
        if (StringUtil.isEmpty(defaultFileName)) {
            throw ErrorFactory.create("JSON", StringUtil.format("The connection property '{0}' must be specified.", "Location"),
                    new Object[0]);
        }
        connection.checkPermission("diskio", "CreateSchema");
    }

    @Override
    public String getDescription() {
        return "";
    }

    private void validateConnection(Row connectionValues, boolean useParentTables) throws JsonException {
        // A URI is required in both modes.
        if (StringUtil.isEmpty(connectionValues.get("uri"))) {
            throw new JsonException("JSONConnection",
                    "A URI must be specified using the connection property or procedure parameter.");
        }
        // JSONPath is required only in legacy mode, where it becomes RepeatElement.
        if (!useParentTables && StringUtil.isEmpty(connectionValues.get("jsonpath"))) {
            throw new JsonException("JSONConnection",
                    "When BackwardsCompatibilityMode=true, JSONPath must be specified using the connection property or procedure parameter.");
        }
    }

    @Override
    public void addColumn(Row values) throws JsonException {
        ColumnInfo column = new ColumnInfo();
        column.name = values.get("ColumnName");
        column.dataType = values.get("DataTypeName");
        // Both flags default to false when missing.
        column.readOnly = StringUtil.toBoolean(values.get("IsReadOnly"), false);
        column.key = StringUtil.toBoolean(values.get("IsKey"), false);
        column.xPath = values.get("other:xPath");
        column.valueFormat = values.get("other:valueFormat");
        column.references = values.get("References");
        column.pushElementName = values.get("other:pushElementName");
        // For each attribute present, its escaped length can raise that attribute's width. For
        // example, names id and customer_id leave the ColumnName width at 11.
        for (String attribute : COLUMN_ATTRIBUTES) {
            String value = values.get(attribute);
            if (value != null) {
                int length = escapeTitle(value).length();
                if (length > columnWidths.get(attribute)) {
                    columnWidths.put(attribute, length);
                }
            }
        }
        columns.add(column);
    }
}
