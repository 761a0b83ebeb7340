/*
 * Tests JsonConnection, which presents a JSON document as tables, against a document written to a
 * temporary folder or served over HTTP. connect writes the content to people.json, points URI at
 * it and Location at a schemas subfolder, then applies extra name/value property pairs. select
 * runs a GET on a table with the minimal SELECT statement that statement builds. The tests cover
 * table discovery per DataModel, column typing, row reading, other input formats, the built-in
 * scripts and procedures, schema creation and OAuth token exchange with a local sign-in stub.
 */
package LanlaDor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonProviderTest {
    /**
     * Two top-level arrays, people and people2. Each person nests a cars array, and only Ann has
     * an addr object and a born string, so tests can see nested arrays, nested objects, a missing
     * field and date detection.
     */
    static final String PEOPLE = "{\"people\":[{\"name\":\"Ann\",\"age\":31,\"born\":\"1993-04-01\",\"cars\":[{\"make\":\"VW\"},{\"make\":\"Fiat\"}],"
            + "\"addr\":{\"city\":\"Oslo\"}},{\"name\":\"Bob\",\"age\":20,\"cars\":[{\"make\":\"BMW\"}]}],\"people2\":[{\"k\":1}]}";

    @TempDir
    Path dir;

    /**
     * Every call overwrites the same people.json, so a later connect replaces the file that
     * earlier connections point at.
     */
    JsonConnection connect(String content, String... properties) throws Exception {
        Path file = dir.resolve("people.json");
        Files.writeString(file, content);
        Properties p = new Properties();
        p.setProperty("URI", file.toString());
        p.setProperty("Location", dir.resolve("schemas").toString());
        // properties is read as name, value pairs, so an odd count fails on properties[i + 1].
        for (int i = 0; i < properties.length; i += 2)
            p.setProperty(properties[i], properties[i + 1]);
        return new JsonConnection(p);
    }

    static BaseStatement statement(StatementType type, String table) {
        // Only getType and getQuery are used by the code under test. execute throws, so any path
        // that tries to run the statement itself fails the test.
        return new BaseStatement() {
            @Override
            public Cursor execute(ExecutionContext context) {
                throw new UnsupportedOperationException();
            }

            @Override
            public StatementType getType() {
                return type;
            }

            @Override
            public boolean isProcedureCall() {
                return false;
            }

            @Override
            public SelectStatement getQuery() {
                // Names just the table, with no schema, catalog or columns.
                return new SelectStatement(new TableReference(null, null, table), new ColumnRef[0]);
            }

            @Override
            public Object getParsed() {
                return getQuery();
            }
        };
    }

    static List<String> names(TableMetadata[] tables) {
        return Arrays.stream(tables).map(TableMetadata::getName).collect(Collectors.toList());
    }

    static List<String> column(List<Row> rows, String name) {
        return rows.stream().map(r -> r.get(name)).collect(Collectors.toList());
    }

    List<Row> select(JsonConnection c, String table) throws JsonException {
        return c.runTable(table, "GET", new Row(), statement(StatementType.SELECT, table));
    }

    @Test
    void listsOneTablePerRepeatedElementByDataModel() throws Exception {
        // By default each top-level array becomes one table.
        assertEquals(List.of("people", "people2"), names(connect(PEOPLE).getTables(null, null, null)));
        JsonConnection relational = connect(PEOPLE, "DataModel", "RELATIONAL");
        // RELATIONAL adds the nested cars array as a child table with its own jsonpath and parent
        // table, and the table lookup ignores case ("CARS").
        assertEquals(List.of("people", "cars", "people2"), names(relational.getTables(null, null, null)));
        assertEquals("$.people.cars", relational.getTable("cars").getProperty("jsonpath"));
        assertEquals("people", relational.getTable("CARS").getProperty("parenttablename"));
        assertEquals(List.of("people"), names(connect(PEOPLE, "RowScanDepth", "1").getTables(null, null, null)));
        // A document with no array still yields one table named json, and the last argument
        // filters table names by the pattern j%.
        assertEquals(List.of("json"), names(connect("{\"a\":1}").getTables(null, null, "j%")));
        JsonException e = assertThrows(JsonException.class, () -> connect(PEOPLE, "DataModel", "TREE").getTables(null, null, null));
        assertEquals("Invalid DataModel specified: TREE", e.getMessage());
    }

    @Test
    void describesColumnsFoundInTheDocument() throws Exception {
        ColumnInfo[] columns = connect(PEOPLE).getColumns(null, null, "people");
        // Nested object fields are flattened into dotted names (addr.city), while the cars array
        // stays one column typed string. age is inferred as int and born as date.
        assertEquals("name,age,born,cars,addr.city", Arrays.stream(columns).map(ColumnInfo::getColumnName).collect(Collectors.joining(",")));
        assertEquals("string,int,date,string,string", Arrays.stream(columns).map(c -> c.dataType).collect(Collectors.joining(",")));
        assertEquals("people", columns[0].getTableName());
        ColumnInfo[] relational = connect(PEOPLE, "DataModel", "RELATIONAL").getColumns(null, null, "cars");
        // In RELATIONAL mode the child table starts with a generated _id primary key and a
        // people_id column referencing people._id, ahead of its own fields.
        assertEquals("_id,people_id,make", Arrays.stream(relational).map(c -> c.name).collect(Collectors.joining(",")));
        assertTrue(relational[0].isPrimaryKey());
        assertEquals("people._id", relational[1].references);
    }

    @Test
    void readsOneRowPerElement() throws Exception {
        List<Row> rows = select(connect(PEOPLE), "people");
        assertEquals(List.of("Ann", "Bob"), column(rows, "name"));
        // Bob has no addr, so his addr.city is null. Arrays.asList is used because List.of rejects
        // null.
        assertEquals(Arrays.asList("Oslo", null), column(rows, "addr.city"));
        // The unflattened array column holds the array's compact JSON text.
        assertEquals("[{\"make\":\"VW\"},{\"make\":\"Fiat\"}]", rows.get(0).get("cars"));
        // A null statement still reads the table.
        assertEquals(List.of("Ann", "Bob"), column(connect(PEOPLE).runTable("people", "GET", new Row(), null), "name"));
        List<Row> cars = select(connect(PEOPLE, "DataModel", "RELATIONAL"), "cars");
        assertEquals(List.of("VW", "Fiat", "BMW"), column(cars, "make"));
        // people_id is the parent's 1-based position: Ann's two cars get 1 and Bob's one car gets
        // 2. _id counts child rows 1, 2, 3 across all parents.
        assertEquals(List.of("1", "1", "2"), column(cars, "people_id"));
        assertEquals(List.of("1", "2", "3"), column(cars, "_id"));
        // FLATTENEDDOCUMENTS repeats parent fields on each child row under a "people." prefix, so
        // Ann appears once per car.
        assertEquals(List.of("Ann", "Ann", "Bob"), column(select(connect(PEOPLE, "DataModel", "FLATTENEDDOCUMENTS"), "cars"), "people.name"));
    }

    @Test
    void readsFileAndHttpUris() throws Exception {
        // Writes people.json so the file: URI built from its path reads the same rows as a plain
        // path.
        connect(PEOPLE);
        Properties p = new Properties();
        p.setProperty("URI", dir.resolve("people.json").toUri().toString());
        assertEquals(List.of("Ann", "Bob"), column(select(new JsonConnection(p), "people"), "name"));
        // Port 0 lets the system pick a free loopback port. Sending length 0 gives a body of
        // unknown length, which the handler ends by closing the exchange.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/people.json", x -> {
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write(PEOPLE.getBytes(StandardCharsets.UTF_8));
            x.close();
        });
        server.start();
        try {
            p.setProperty("URI", "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/people.json");
            assertEquals(List.of("Ann", "Bob"), column(select(new JsonConnection(p), "people"), "name"));
            p.setProperty("URI", p.getProperty("URI").replace("people.json", "none.json"));
            // A path with no context gets 404, and the connection reports that status as the
            // exception's code.
            assertEquals("404", assertThrows(JsonException.class, () -> new JsonConnection(p).getTables(null, null, null)).getCode());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void readsLdjsonAndJsonRows() throws Exception {
        // LDJSON reads one JSON object per line, and each line becomes a row of the default json
        // table.
        assertEquals(List.of("1", "2"), column(select(connect("{\"a\":1}\n{\"a\":2}\n", "JSONFormat", "LDJSON"), "json"), "a"));
        // JSONPath holds semicolon-separated role:path pairs. Row arrays are matched to column
        // names by position, so [1,"x"] gives id 1 and v x.
        JsonConnection c = connect("{\"columns\":[{\"name\":\"id\"},{\"name\":\"v\"}],\"rows\":[[1,\"x\"],[2,\"y\"]]}",
                "JSONFormat", "JSONRows", "JSONPath", "column:$.columns;columnname:$.columns.name;row:$.rows");
        assertEquals("id,v", Arrays.stream(c.getColumns(null, null, "json")).map(x -> x.name).collect(Collectors.joining(",")));
        assertEquals(List.of("x", "y"), column(select(c, "json"), "v"));
    }

    @Test
    void modifyingMethodsAnswerTheScriptsErrors() throws Exception {
        // Without a custom script, an INSERT sent as POST fails with code 500.
        JsonException e = assertThrows(JsonException.class, () -> connect(PEOPLE).runTable("people", "POST", new Row(), statement(StatementType.INSERT, "people")));
        assertEquals("500", e.getCode());
        assertTrue(e.getMessage().startsWith("Inserts are currently only supported using custom scripts."));
    }

    @Test
    void legacyModeReadsEveryRepeatElement() throws Exception {
        // In this mode JsonGetStep reads the indexed repeatelement entries, and one entry may hold
        // several paths split by ';'. Rows come out in entry order and then path order, giving x
        // values 1 to 4.
        JsonConnection c = connect("{\"a\":[{\"x\":1}],\"b\":[{\"x\":2}],\"c\":[{\"x\":3},{\"x\":4}]}", "BackwardsCompatibilityMode", "true");
        Row props = new Row();
        props.set("uri", c.getProperty("URI"));
        props.set("BackwardsCompatibilityMode", "true");
        props.set("repeatelement", "$.a", 0);
        props.set("repeatelement", "$.b;$.c", 1);
        List<Row> rows = new ArrayList<>();
        // The ResultHandler receives each row the step produces.
        new JsonGetStep().execute(new ExecutionContext(c, props, statement(StatementType.SELECT, "a"), new ResultHandler() {
            @Override
            public void handleRow(Row row) {
                rows.add(row);
            }
        }));
        assertEquals(List.of("1", "2", "3", "4"), column(rows, "x"));
    }

    @Test
    void testsTheConnection() throws Exception {
        // The connect script answers one row whose success value is "true", and its name matches
        // in any case.
        assertEquals("true", connect(PEOPLE).runScript("SYS_CONNECT.RSD", "GET", new Row(), null).get(0).get("success"));
        Properties none = new Properties();
        none.setProperty("URI", dir.resolve("missing.json").toString());
        // ParseException is assigned to a JsonException variable below, so it is a subtype. Both a
        // missing file and an empty property set raise it.
        assertThrows(ParseException.class, () -> new JsonConnection(none).runScript("sys_connect.rsd", "GET", new Row(), null));
        JsonException e = assertThrows(ParseException.class, () -> new JsonConnection(new Properties()).runScript("SYS_CONNECT.RSD", "GET", new Row(), null));
        assertTrue(e.getMessage().startsWith("URI or DataSource must be set if schemas are not available"));
    }

    @Test
    void createsASchemaThatServesTheTable() throws Exception {
        JsonConnection c = connect(PEOPLE);
        Row input = new Row();
        input.set("TableName", "people");
        input.set("WriteToFile", "false");
        // With WriteToFile false the schema comes back base64-encoded in FileData, holding typed
        // attr elements and the table's JSONPath.
        Row out = c.runScript("CreateSchema", "GET", input, null).get(0);
        assertEquals("Success", out.get("result"));
        String schema = new String(Base64.getDecoder().decode(out.get("FileData")), StandardCharsets.UTF_8);
        assertTrue(schema.contains("<attr name=\"age\"") && schema.contains("xs:type=\"int\"") && schema.contains("<api:set attr=\"JSONPath\" value=\"$.people\" />"), schema);
        // Without TableName the script fails.
        assertThrows(JsonException.class, () -> c.runScript("CREATESCHEMA.RSB", "GET", new Row(), null));
        input.set("WriteToFile", "true");
        // The data changes before the schema is written, so the saved file must equal the earlier
        // schema with Bob replaced, which shows it is built from the current file.
        Files.writeString(dir.resolve("people.json"), PEOPLE.replace("Bob", "Bo"));
        c.runScript("CREATESCHEMA.RSB", "GET", input, null);
        assertEquals(schema.replace("Bob", "Bo"), Files.readString(dir.resolve("schemas/people.rsd")));
        // After the schema file exists, columns and rows are still served with age as int and the
        // new name.
        assertEquals("int", c.getColumns(null, null, "people")[1].dataType);
        assertEquals(List.of("Ann", "Bo"), column(select(c, "people"), "name"));
    }

    @Test
    void runsTheOtherProcedures() throws Exception {
        JsonConnection c = connect(PEOPLE);
        Row mask = new Row();
        mask.set("Mask", "*.json");
        // ListFiles filters the folder's files by Mask.
        assertEquals(List.of("people.json"), column(c.runScript("ListFiles", "GET", mask, null), "FileName"));
        assertEquals(List.of(), c.runScript("SYS_INDEXES.RSD", "GET", new Row(), null));
        assertThrows(JsonException.class, () -> c.runScript("SYS_ACTIVATELICENSE", "GET", new Row(), null));
        assertEquals(List.of("people", "people2"), names(c.getTables(null, null, null)));
        // Listed tables do not change until SYS_CLEARMETADATACACHE runs, so table metadata is
        // cached per connection.
        Files.writeString(dir.resolve("people.json"), "{\"pets\":[{\"n\":1}]}");
        assertEquals(List.of("people", "people2"), names(c.getTables(null, null, null)));
        c.runScript("SYS_CLEARMETADATACACHE", "GET", new Row(), null);
        assertEquals(List.of("pets"), names(c.getTables(null, null, null)));
        // Sorted because the order getProcedures returns is not checked.
        assertEquals(List.of("CreateSchema", "GetOAuthAccessToken", "GetOAuthAuthorizationURL", "ListFiles", "RefreshOAuthAccessToken"),
                names(c.getProcedures(null, null, null)).stream().sorted().collect(Collectors.toList()));
        // Procedure parameters are described as columns, and the lower-case name still finds
        // CreateSchema.
        ResultSetMetadata parameters = c.getColumnMetadata(null, null, "createschema");
        assertEquals("TableName", parameters.getColumnName(0));
        assertEquals(1, parameters.getColumnType(0));
        assertEquals(6, parameters.getColumnType(parameters.getColumnCount() - 1));
    }

    @Test
    void getsAndRefreshesOAuthTokens() throws Exception {
        // try-with-resources closes the sign-in server even when an assertion fails.
        try (SignInServer signIn = new SignInServer("app", "secret")) {
            JsonConnection c = connect(PEOPLE, "OAuthClientId", "app", "OAuthClientSecret", "secret", "OAuthAccessTokenURL", signIn.getTokenUrl(),
                    "OAuthAuthorizationURL", "https://signin.example/auth");
            Row input = new Row();
            input.set("Scope", "read");
            // matches takes a regex, hence the escaped dots and '?'. The query must list scope,
            // then client_id, then response_type.
            assertTrue(c.runScript("GetOAuthAuthorizationURL", "GET", input, null).get(0).get("URL")
                    .matches("https://signin\\.example/auth\\?scope=read&client_id=app&response_type=code"));
            input.set("GrantType", "CODE");
            // The issued code is exchanged once here, and reusing it below is expected to fail
            // with 400.
            input.set("Verifier", signIn.issueCode());
            Row token = c.runScript("GetOAuthAccessToken", "GET", input, null).get(0);
            assertEquals("3600", token.get("ExpiresIn"));
            Row refresh = new Row();
            refresh.set("OAuthRefreshToken", token.get("OAuthRefreshToken"));
            Row renewed = c.runScript("RefreshOAuthAccessToken", "GET", refresh, null).get(0);
            // A refresh must return a different access token.
            assertTrue(!renewed.get("OAuthAccessToken").equals(token.get("OAuthAccessToken")));
            JsonException e = assertThrows(JsonException.class, () -> c.runScript("GetOAuthAccessToken", "GET", input, null));
            assertEquals("400", e.getCode());
        }
    }
}
