package LanlaDor;

import java.io.File;

public final class UriHelper {
    private UriHelper() {}

    /** True for a local folder: its tables are the files in it. */
    public static boolean needsResolution(String uri) {
        // The folder must exist now; a missing path gives false.
        return !StringUtil.isEmpty(uri) && isLocalPath(uri) && new File(uri).isDirectory();
    }

    /** The document of a table in the URI folder: <folder>/<table>.json. */
    public static String resolveUri(ExecutionContext context, String table) {
        // The folder comes from the context's "uri" property, not from an argument.
        return new File(context.getProperty("uri"), table + ".json").getPath();
    }

    /** True unless the text starts with a URI scheme (http:, file:...); "C:\..." counts as local. */
    public static boolean isLocalPath(String uri) {
        // A scheme needs two or more characters before ':', so a drive letter such as "C:" stays
        // local.
        return !uri.matches("(?s)[A-Za-z][A-Za-z0-9+.\\-]+:.*");
    }
}
