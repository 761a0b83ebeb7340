/*
 * Scans a JSON source to find the paths that can serve as tables, then emits one row per path with
 * the path in the repeatelement column. init reads the settings, sets up a JsonStreamReader with
 * this object as its listener and opens the uri. onElement collects new paths into repeatElements
 * during that read, and the rows are emitted only after it ends.
 */
package LanlaDor;

import java.util.ArrayList;
import java.util.Hashtable;

public class JsonStreamTablesParser extends BaseParser implements ResultHandler, ParserListener {
    /**
     * Taken from RowScanDepth; onElement stops the read after this many elements, and 0 or less
     * means no limit.
     */
    int maxDepth = 0;
    /**
     * Holds 0, 1 or 2 for DOCUMENT, FLATTENEDDOCUMENTS and RELATIONAL; only 0 folds nested paths
     * into their parents.
     */
    int dataModel = 0;
    ArrayList<String> repeatElements = new ArrayList();

    int rowCount = 0;

    @Override
    public String getSourceName() {
        return "";
    }

    @Override
    public void init(ExecutionContext context) throws JsonException {
        this.maxDepth = StringUtil.toInt(context.getProperty("RowScanDepth"), 100);
        // The name is upper-cased, so any letter case matches.
        String dm = StringUtil.orDefault(context.getProperty("DataModel"), "DOCUMENT").toUpperCase();
        if (dm.equals("DOCUMENT")) {
            this.dataModel = 0;
        } else if (dm.equals("FLATTENEDDOCUMENTS")) {
            this.dataModel = 1;
        } else if (dm.equals("RELATIONAL")) {
            this.dataModel = 2;
        } else {
            throw new JsonException("JSONStreamTablesParser", "Invalid DataModel specified: " + dm);
        }
        this.reader = new JsonStreamReader(context);
        this.reader.setListener(this);
        ((JsonStreamReader) this.reader).setTableIdentificationOptions(StringUtil.orDefault(context.getProperty("tableidentificationoptions"), ""));
        this.reader.setJsonFormat(StringUtil.orDefault(context.getProperty("jsonformat"), "JSON"));

        Hashtable colList = new java.util.Hashtable();
        if (!StringUtil.isBlank(context.getProperty("resultcodexpath"))) {
            colList.put(context.getProperty("resultcodexpath"), "resultcodexpath");
        }
        if (!StringUtil.isBlank(context.getProperty("resultsuccesscode"))) {
            colList.put(context.getProperty("resultsuccesscode"), "resultsuccesscode");
        }
        if (!StringUtil.isBlank(context.getProperty("errormsgxpath"))) {
            colList.put(context.getProperty("errormsgxpath"), "errormsgxpath");
        }
        this.reader.setRootPath("");

        openUri(context, context.getPropertyOr("uri", 0));

        // An error kept during the read is thrown before any row is emitted.
        if (this.error != null) {
            throw this.error;
        }

        // When no path is found, /json is used as the single table.
        if (repeatElements.size() == 0) repeatElements.add("/json");

        for (int i = 0; i < repeatElements.size(); i++) {
            // The same context row is filled and emitted once for each path.
            Row currentRow = context.getRow();
            currentRow.setPattern("*");
            currentRow.put("repeatelement", repeatElements.get(i));
            context.emitRow();
        }

    }

    @Override
    public void onElement(ExecutionContext context)
            throws JsonException {
        this.rowCount += 1;
        // rowCount counts element callbacks over the whole read, not nesting depth.
        if ((this.maxDepth > 0) && (this.rowCount > this.maxDepth)) {
            stop();
            return;
        }

        // Paths already listed are ignored.
        if (!repeatElements.contains(context.getRow().get("repeatelement"))) {
            if (this.dataModel == 0) {
                // In the document model, an element is added only if no existing element is a
                // parent path of it, so nested paths are folded into their parent.
                if (repeatElements.size() != 0) {
                    // Example: with /json/items listed, /json/items/tags is skipped but
                    // /json/itemsX is added, because a match needs the slash after the prefix; a
                    // parent seen after its child is still added.
                    boolean foundParent = false;
                    for (String el : repeatElements.toArray(new String[0])) {
                        if (context.getRow().get("repeatelement").startsWith(el + "/")) {
                            foundParent = true;
                            break;
                        }
                    }
                    if (!foundParent) {
                        repeatElements.add(context.getRow().get("repeatelement"));
                    }

                } else {
                    repeatElements.add(context.getRow().get("repeatelement"));
                }
            } else {
                repeatElements.add(context.getRow().get("repeatelement"));
            }

            // Past 100000 paths the read stops and an error is thrown.
            if (repeatElements.size() > 100000) {
                stop();
                throw new JsonException("JsonTables", "Too many tables have been identified.  Please ensure your path and DataModel are set correctly based on the file structure.");
            }
        }
    }
}
