/*
 * Maps the provider's operation names to Executable actions and holds their bodies: listing a
 * table's columns, listing local files by glob mask, and the two OAuth 2.0 client steps. The
 * operations read their inputs with context.getProperty and report through context.setOutput;
 * those that return rows call emitRow once per row. The metadata lookups pass straight through to
 * the connection, and getIteratorId hands out numbers from a process-wide counter.
 */
package LanlaDor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** Lookups and the operations (api:call op=...) of the JSON provider. */
public final class JsonSupport {
    /**
     * Shared by every caller; incrementAndGet keeps ids distinct across threads.
     */
    private static final AtomicLong iterators = new AtomicLong();

    private JsonSupport() {}

    /** A key that no other read of this process uses, for the state store. */
    public static String getIteratorId(ExecutionContext context, Row props) {
        // The arguments are not consulted; ids run 1, 2, 3 and on for the life of the process.
        return Long.toString(iterators.incrementAndGet());
    }

    public static ColumnInfo[] getColumns(JsonConnection connection, String catalog, String schema, String table) throws JsonException {
        return connection.getColumns(catalog, schema, table);
    }

    /** The table's metadata; throws when the connection has no such table. */
    public static TableMetadata getTableMetadata(ExecutionContext context, String table, boolean useCache) throws JsonException {
        return context.getConnection().getTable(table);
    }

    /** The operation of that name. */
    public static Executable operation(String name) throws JsonException {
        // Matching ignores case, and a null name is looked up as an empty one and so reported
        // unknown. Each call returns a fresh action.
        switch (StringUtil.ifNull(name, "").toLowerCase()) {
            case "jsonproviderget": return new JsonGetStep();
            case "jsonprovidersystables": return c -> new JsonStreamTablesParser().init(c);
            case "jsonprovidersystablecolumns": return JsonSupport::tableColumns;
            case "jsonprovidercreateschema": return c -> new JsonSchemaGenerator().generateSchema(c);
            case "jsonprovidertestconnection": return new TestConnectionTask();
            case "jsonproviderdisconnect": return c -> c.getConnection().close();
            // Listing indexes succeeds and outputs no row.
            case "corelistindexes": return c -> { };
            case "coreclearmetadatacache": return c -> c.getConnection().clearMetadataCache();
            case "utiladolistfiles": return JsonSupport::listFiles;
            case "utiladocloudoauth": return JsonSupport::oauth;
            case "coreinstalllicense": return c -> {
                throw new JsonException("License", "Licenses cannot be installed or activated through this driver.");
            };
            default: throw new JsonException("Script", "Unknown operation: " + name);
        }
    }

    /** The columns of the input TableName, one row each. */
    private static void tableColumns(ExecutionContext context) throws JsonException {
        // Columns come from the connection for TableName alone, with catalog and schema left null;
        // key and read-only flags are written as "true" or "false".
        for (ColumnInfo c : context.getConnection().getColumns(null, null, context.getProperty("TableName"))) {
            context.setOutput("ColumnName", c.name);
            context.setOutput("IsKey", String.valueOf(c.key));
            context.setOutput("SystemDataType", c.dataType);
            context.setOutput("IsReadOnly", String.valueOf(c.readOnly));
            context.setOutput("Description", c.description);
            context.emitRow();
        }
    }

    /** The files of the URI's folder (the URI itself when it is a folder) that match Mask. */
    private static void listFiles(ExecutionContext context) throws JsonException {
        String uri = context.getProperty("URI");
        // Only local paths or file: URIs are accepted; an HTTP URI is refused here.
        if (StringUtil.isEmpty(uri) || !UriHelper.isLocalPath(uri) && !uri.regionMatches(true, 0, "file:", 0, 5))
            throw new JsonException("ListFiles", "ListFiles needs a URI on the local file system.");
        File folder = uri.regionMatches(true, 0, "file:", 0, 5) ? new File(URI.create(uri)) : new File(uri);
        // A URI naming a file lists the files beside it in its folder.
        if (!folder.isDirectory())
            folder = folder.getAbsoluteFile().getParentFile();
        // The glob is matched against the file name only; with no Mask every file matches, and
        // subfolders are left out by the isFile check.
        PathMatcher mask = FileSystems.getDefault().getPathMatcher("glob:" + StringUtil.orDefault(context.getProperty("Mask"), "*"));
        File[] files = folder.listFiles(f -> f.isFile() && mask.matches(f.toPath().getFileName()));
        // listFiles gives null when the folder cannot be read, which yields no rows rather than an
        // error.
        for (File f : files == null ? new File[0] : files) {
            try {
                BasicFileAttributes attributes = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
                context.setOutput("FileName", f.getName());
                // Times are whole seconds since the epoch, with the milliseconds dropped.
                context.setOutput("LastModified", String.valueOf(attributes.lastModifiedTime().toMillis() / 1000));
                context.setOutput("CreatedAt", String.valueOf(attributes.creationTime().toMillis() / 1000));
                context.setOutput("URI", f.getAbsolutePath());
                context.emitRow();
            } catch (IOException e) {
                // One unreadable file ends the listing with an error; rows emitted before it stay
                // emitted.
                throw new JsonException("ListFiles", StringUtil.getMessage(e), e);
            }
        }
    }

    /**
     * OAuth 2.0 client steps: GetOAuthAuthorizationURL builds the sign-in URL from
     * OAuthAuthorizationURL; GetOAuthAccessToken posts the grant to the token endpoint
     * OAuthAccessTokenURL and returns OAuthAccessToken, OAuthRefreshToken and ExpiresIn.
     */
    private static void oauth(ExecutionContext context) throws JsonException {
        StringBuilder form = new StringBuilder();
        // Inputs named "OAuthParam:x" (prefix matched without case) add x to the form ahead of the
        // standard fields, the 11 prefix characters removed.
        for (String name : context.getInput().getNames())
            if (name.regionMatches(true, 0, "OAuthParam:", 0, 11))
                addParam(form, name.substring(11), context.getProperty(name));
        addParam(form, "client_id", context.getProperty("OAuthClientId"));
        addParam(form, "redirect_uri", context.getProperty("CallbackURL"));
        if (StringUtil.isEqual(context.getProperty("Operation"), "GetOAuthAuthorizationURL")) {
            // The response type defaults to "code" and is always sent in lower case.
            addParam(form, "response_type", StringUtil.orDefault(context.getProperty("response_type"), "CODE").toLowerCase());
            addParam(form, "state", context.getProperty("State"));
            String url = context.getProperty("OAuthAuthorizationURL");
            if (StringUtil.isEmpty(url))
                throw new JsonException("OAuth", "The connection property 'OAuthAuthorizationURL' must be specified.");
            // The form becomes the query string: joined with "&" when the URL already has a query,
            // "?" otherwise.
            context.setOutput("URL", url + (url.contains("?") ? "&" : "?") + form);
            return;
        }
        // GrantType wins over grant_type, with CODE as default; the value is upper-cased, then
        // REFRESH, CLIENT and PASSWORD choose their grants and anything else becomes
        // authorization_code.
        String grant = StringUtil.orDefault(context.getProperty("GrantType"), StringUtil.orDefault(context.getProperty("grant_type"), "CODE")).toUpperCase();
        addParam(form, "grant_type", grant.equals("REFRESH") ? "refresh_token" : grant.equals("CLIENT") ? "client_credentials"
                : grant.equals("PASSWORD") ? "password" : "authorization_code");
        addParam(form, "client_secret", context.getProperty("OAuthClientSecret"));
        // A refresh grant sends the refresh token; every other grant sends the Verifier as code,
        // which addParam skips like any empty value.
        addParam(form, grant.equals("REFRESH") ? "refresh_token" : "code", grant.equals("REFRESH") ? context.getProperty("OAuthRefreshToken") : context.getProperty("Verifier"));
        if (grant.equals("PASSWORD")) {
            addParam(form, "username", context.getProperty("User"));
            addParam(form, "password", context.getProperty("Password"));
        }
        String url = context.getProperty("OAuthAccessTokenURL");
        if (StringUtil.isEmpty(url))
            throw new JsonException("OAuth", "The connection property 'OAuthAccessTokenURL' must be specified.");
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
            // The body is parsed as plain JSON; a body that is not an object counts as holding no
            // token.
            Object body = new JsonStreamReader(context).read(new ByteArrayInputStream(response.body().getBytes(StandardCharsets.UTF_8)));
            Map<?, ?> token = body instanceof Map ? (Map<?, ?>) body : Map.of();
            // A refused grant keeps the HTTP status as the error code, and the message uses the
            // response's "error" field, or the raw body when that field is absent.
            if (response.statusCode() >= 400 || token.get("access_token") == null)
                throw new JsonException(String.valueOf(response.statusCode()), "The token endpoint refused the grant: "
                        + StringUtil.ifNull(JsonStreamReader.text(token.get("error")), response.body()));
            context.setOutput("OAuthAccessToken", JsonStreamReader.text(token.get("access_token")));
            context.setOutput("OAuthRefreshToken", JsonStreamReader.text(token.get("refresh_token")));
            context.setOutput("ExpiresIn", JsonStreamReader.text(token.get("expires_in")));
        } catch (IOException | InterruptedException | IllegalArgumentException e) {
            throw new JsonException("OAuth", StringUtil.getMessage(e), e);
        }
    }

    private static void addParam(StringBuilder form, String name, String value) {
        // Values that StringUtil.isEmpty accepts are skipped; only the value is URL-encoded as
        // UTF-8, and the name is used as given.
        if (!StringUtil.isEmpty(value))
            form.append(form.length() > 0 ? "&" : "").append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }
}
