/*
 * Exercises the JSON JDBC driver only through java.sql and javax.sql interfaces, over temporary
 * JSON files. It covers connecting through DriverManager, result sets and their metadata, value
 * conversions, prepared and callable statements, writes through a schema script, catalogue
 * metadata, JSONPath table selection and pooled connections. Most tests open a connection with the
 * shared url and close it with try-with-resources.
 */
package cdata.jdbc.json;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.*;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The driver's jobs, run as a JDBC application runs them, over a JSON file made here. */
class JSONDriverTest {
    @TempDir
    static Path dir;
    static String file;
    static String url;

    @BeforeAll
    static void data() throws Exception {
        file = dir.resolve("people.json").toString();
        Files.writeString(Path.of(file), "{\"people\":[{\"name\":\"Ann\",\"age\":31,\"city\":\"Oslo\",\"joined\":\"2020-05-01T10:00:00Z\"},"
                + "{\"name\":\"Bob\",\"age\":25,\"city\":null,\"joined\":\"2021-01-15\"}]}");
        // The URI value is quoted and followed by a space before DataModel=Document. This checks
        // that the connection string parser accepts both.
        url = "jdbc:json:URI='" + file + "'; DataModel=Document";
    }

    /**
     * Reads the result set to its end, so it cannot be used again afterwards. SQL nulls come back
     * as null entries.
     */
    private static List<String> column(ResultSet rs, String name) throws SQLException {
        List<String> values = new ArrayList<>();
        while (rs.next())
            values.add(rs.getString(name));
        return values;
    }

    @Test
    void connect() throws Exception {
        try (Connection c = DriverManager.getConnection(url)) {
            assertInstanceOf(JSONDriver.class, DriverManager.getDriver(url));
            assertTrue(c.isValid(0));
        }
        // A URL of another subprotocol must be refused with SQLException rather than answered by
        // this driver.
        assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:other:x"));
        DriverPropertyInfo uri = DriverManager.getDriver(url).getPropertyInfo(url, null)[0];
        assertEquals("URI", uri.name);
        // The property info reports the URI without the quotes it had in the URL.
        assertEquals(file, uri.value);
    }

    @Test
    void query() throws Exception {
        try (Connection c = DriverManager.getConnection(url)) {
            // ORDER BY age puts Bob, 25, before Ann, 31.
            ResultSet rs = c.createStatement().executeQuery("SELECT name, age, city FROM people ORDER BY age");
            assertInstanceOf(JSONResultSet.class, rs);
            ResultSetMetaData md = rs.getMetaData();
            assertEquals(3, md.getColumnCount());
            assertEquals("age", md.getColumnName(2));
            assertEquals(Types.INTEGER, md.getColumnType(2));
            assertEquals("VARCHAR", md.getColumnTypeName(3));
            // An INTEGER column is expected to report a display size of 10.
            assertEquals(10, md.getColumnDisplaySize(2));
            assertEquals(ResultSetMetaData.columnNullable, md.isNullable(3));
            assertEquals("people", md.getTableName(1));
            assertTrue(rs.next());
            assertEquals("Bob", rs.getString("name"));
            // Column labels match regardless of case, so "AGE" finds age.
            assertEquals(25, rs.getInt("AGE"));
            // Bob's city is JSON null, so getString gives null and wasNull then reports true.
            assertNull(rs.getString(3));
            assertTrue(rs.wasNull());
            assertTrue(rs.next());
            // assertEquals against 31 boxes to Integer, so getObject must return an Integer, not a
            // Long.
            assertEquals(31, rs.getObject(2));
            assertFalse(rs.next());
            // An unknown column label throws rather than returning null.
            assertThrows(SQLException.class, () -> rs.getString("nope"));
            rs.close();
            // Once closed, the result set throws on next.
            assertThrows(SQLException.class, rs::next);
        }
    }

    /** Values convert to what the getter asks for: numbers, dates with or without an offset; a bad one errors. */
    @Test
    void conversions() throws Exception {
        try (Connection c = DriverManager.getConnection(url)) {
            ResultSet rs = c.createStatement().executeQuery("SELECT * FROM people");
            rs.next();
            // An ISO timestamp ending in Z is read as that instant in UTC milliseconds.
            assertEquals(1588327200000L, rs.getTimestamp("joined").getTime());
            assertEquals(31L, rs.getObject("age", Long.class));
            // Scale 2 turns the integer 31 into "31.00".
            assertEquals("31.00", rs.getBigDecimal("age", 2).toString());
            // A non-numeric string such as Oslo must throw on getInt rather than give 0.
            assertThrows(SQLException.class, () -> rs.getInt("city"));
            rs.next();
            // A date-only string in the second row converts to java.sql.Date.
            assertEquals(Date.valueOf("2021-01-15"), rs.getDate("joined"));
        }
    }

    @Test
    void parameterisedQuery() throws Exception {
        try (Connection c = DriverManager.getConnection(url)) {
            // The ? inside quotes is a literal, so only one parameter is counted.
            PreparedStatement ps = c.prepareStatement("SELECT name FROM people WHERE age > ? AND name <> '?'");
            assertInstanceOf(JSONPreparedParameterMetaData.class, ps.getParameterMetaData());
            assertEquals(1, ps.getParameterMetaData().getParameterCount());
            // Running before the parameter is bound fails.
            assertThrows(SQLException.class, ps::executeQuery);
            ps.setInt(1, 30);
            assertEquals(List.of("Ann"), column(ps.executeQuery(), "name"));
            // After setInt the parameter metadata reports INTEGER.
            assertEquals(Types.INTEGER, ps.getParameterMetaData().getParameterType(1));
            // A PreparedStatement must refuse executeQuery with its own SQL text, as JDBC
            // requires.
            assertThrows(SQLException.class, () -> ps.executeQuery("SELECT 1"));
        }
    }

    /** Holdability and the generated-keys option land where the factory puts them. */
    @Test
    void preparedStatementOptions() throws Exception {
        try (Connection c = DriverManager.getConnection(url)) {
            // The holdability requested at prepare time is the one the statement reports.
            PreparedStatement ps = c.prepareStatement("SELECT name FROM people", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
            assertEquals(ResultSet.CLOSE_CURSORS_AT_COMMIT, ps.getResultSetHoldability());
            assertNull(ps.getWarnings());
            // A scroll-insensitive plain statement is expected to carry a warning, while the
            // forward-only prepared statement has none.
            assertNotNull(c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).getWarnings());
        }
    }

    @Test
    void writeStatements() throws Exception {
        try (Connection c = DriverManager.getConnection(url)) {
            // With no schema location, an INSERT fails with a message about custom scripts.
            SQLException e = assertThrows(SQLException.class, () -> c.createStatement().executeUpdate("INSERT INTO people (name) VALUES ('Cy')"));
            assertTrue(e.getMessage().startsWith("Inserts are currently only supported using custom scripts"));
        }
        // The people.rsd script's POST method sets @affectedrows to 2. Every INSERT through this
        // Location therefore reports 2 rows.
        Path location = Files.createDirectories(dir.resolve("schemas"));
        Files.writeString(location.resolve("people.rsd"), "<api:script xmlns:api=\"http://apiscript.com/ns?v1\">"
                + "<api:info title=\"people\"><attr name=\"name\"/></api:info><api:set attr=\"JSONPath\" value=\"$.people\"/>"
                + "<api:script method=\"POST\"><api:set attr=\"@affectedrows\" value=\"2\"/><api:push/></api:script></api:script>");
        try (Connection c = DriverManager.getConnection(url + ";Location=" + location)) {
            Statement st = c.createStatement();
            assertEquals(2, st.executeUpdate("INSERT INTO people (name) VALUES ('Cy')"));
            // Two statements split by ';' give a result set first, so execute returns true.
            // getMoreResults then gives false with the INSERT's update count.
            assertTrue(st.execute("SELECT name FROM people; INSERT INTO people (name) VALUES ('Dy')"));
            assertFalse(st.getMoreResults());
            assertEquals(2, st.getUpdateCount());
            // executeQuery refuses a statement that returns no rows.
            assertThrows(SQLException.class, () -> st.executeQuery("INSERT INTO people (name) VALUES ('Ed')"));
        }
    }

    @Test
    void procedures() throws Exception {
        try (Connection c = DriverManager.getConnection(url)) {
            // Parameters can be bound by name, by index, and as an OUT parameter. WriteToFile is
            // the literal 'false', so the script is returned rather than written.
            CallableStatement cs = c.prepareCall("EXEC CreateSchema TableName = ?, URI = ?, WriteToFile = 'false', Result = ?");
            cs.setString("TableName", "people");
            cs.setString(2, file);
            cs.registerOutParameter(3, Types.VARCHAR);
            ResultSet rs = cs.executeQuery();
            assertInstanceOf(JSONSPResultSet.class, rs);
            assertEquals(List.of("Success"), column(rs, "Result"));
            assertEquals("Success", cs.getString(3));
            // The OUT value can be read by index, by its name and by its @-prefixed name.
            assertEquals("Success", cs.getString("@Result"));
            // FileData holds the generated script as Base64.
            assertTrue(new String(Base64.getDecoder().decode(cs.getString("FileData"))).startsWith("<api:script"));
            ParameterMetaData pm = cs.getParameterMetaData();
            assertInstanceOf(JSONCallableParameterMetaData.class, pm);
            assertEquals(ParameterMetaData.parameterNoNulls, pm.isNullable(1));
            // The last parameter is the OUT Result, and the first one cannot be null.
            assertEquals(ParameterMetaData.parameterModeOut, pm.getParameterMode(pm.getParameterCount()));
            CallableStatement call = c.prepareCall("{call CreateSchema(?, ?)}");
            call.setString(1, "nosuchtable");
            call.setString(2, file);
            // CreateSchema for a table the file does not contain must fail on execute.
            assertThrows(SQLException.class, call::execute);
        }
    }

    @Test
    void catalogue() throws Exception {
        try (Connection c = DriverManager.getConnection(url)) {
            DatabaseMetaData md = c.getMetaData();
            // Table patterns use SQL LIKE, so peo% matches people and x% matches nothing.
            assertEquals(List.of("people"), column(md.getTables(null, null, "peo%", new String[] {"TABLE"}), "TABLE_NAME"));
            assertEquals(List.of(), column(md.getTables(null, null, "x%", null), "TABLE_NAME"));
            // The _ in a_e matches one character, which finds age. The schema is named JSON.
            ResultSet columns = md.getColumns(null, "JSON", "people", "a_e");
            assertTrue(columns.next());
            assertEquals(Types.INTEGER, columns.getInt("DATA_TYPE"));
            assertEquals("INTEGER", columns.getString("TYPE_NAME"));
            assertEquals(List.of("CreateSchema"), column(md.getProcedures(null, null, "Create%"), "PROCEDURE_NAME"));
            ResultSet params = md.getProcedureColumns(null, null, "CreateSchema", "Result");
            assertTrue(params.next());
            assertEquals(DatabaseMetaData.procedureColumnOut, params.getInt("COLUMN_TYPE"));
            assertEquals(List.of("JSON"), column(md.getSchemas(), "TABLE_SCHEM"));
            assertEquals(List.of("JSON"), column(md.getCatalogs(), "TABLE_CAT"));
            assertEquals(List.of("TABLE", "VIEW"), column(md.getTableTypes(), "TABLE_TYPE"));
            assertTrue(column(md.getTypeInfo(), "TYPE_NAME").contains("TIMESTAMP"));
            // A JSON table has no primary key, so the list is empty.
            assertEquals(List.of(), column(md.getPrimaryKeys(null, null, "people"), "COLUMN_NAME"));
        }
    }

    @Test
    void jsonPathListsTheTables() throws Exception {
        Path shop = dir.resolve("shop.json");
        Files.writeString(shop, "{\"orders\":[{\"id\":1,\"customer\":{\"name\":\"Ann\"},\"items\":[{\"sku\":\"A1\",\"qty\":2},{\"sku\":\"B2\",\"qty\":1}]},"
                + "{\"id\":2,\"customer\":{\"name\":\"Bob\"},\"items\":[{\"sku\":\"C3\",\"qty\":5}]}],\"products\":[{\"sku\":\"A1\",\"price\":9.5}]}");
        // JSONPath $.orders.items flattens the items of both orders into one items table of three
        // rows.
        try (Connection c = DriverManager.getConnection("jdbc:json:URI='" + shop + "';JSONPath=$.orders.items")) {
            assertEquals(List.of("items"), column(c.createStatement().executeQuery("SELECT * FROM sys_tables"), "TableName"));
            ResultSet rs = c.createStatement().executeQuery("SELECT sku, qty FROM items");
            List<String> rows = new ArrayList<>();
            while (rs.next())
                rows.add(rs.getString(1) + " " + rs.getInt(2));
            assertEquals(List.of("A1 2", "B2 1", "C3 5"), rows);
        }
        // In the Relational model, two quoted paths split by ';' give two tables. Orders get _id 1
        // and 2. Each item's orders_id points back to its order: A1 and B2 to 1, C3 to 2.
        try (Connection c = DriverManager.getConnection("jdbc:json:URI='" + shop + "';DataModel=Relational;JSONPath='$.orders;$.orders.items'")) {
            assertEquals(List.of("orders", "items"), column(c.createStatement().executeQuery("SELECT * FROM sys_tables"), "TableName"));
            assertEquals(List.of("1", "2"), column(c.createStatement().executeQuery("SELECT _id FROM orders"), "_id"));
            assertEquals(List.of("1", "1", "2"), column(c.createStatement().executeQuery("SELECT orders_id FROM items"), "orders_id"));
        }
    }

    @Test
    void pooledConnections() throws Exception {
        JSONConnectionPoolDataSource ds = new JSONConnectionPoolDataSource();
        ds.setURL(url);
        PooledConnection pc = ds.getPooledConnection();
        List<String> events = new ArrayList<>();
        ConnectionEventListener listener = new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent event) { events.add("closed"); }
            public void connectionErrorOccurred(ConnectionEvent event) { events.add(event.getSQLException().getMessage()); }
        };
        pc.addConnectionEventListener(listener);
        Connection c = pc.getConnection();
        assertEquals(List.of("Ann", "Bob"), column(c.createStatement().executeQuery("SELECT name FROM people"), "name"));
        // Closing the logical connection fires one closed event.
        c.close();
        assertEquals(List.of("closed"), events);
        // After that close, the pooled connection hands back the same Connection object, and it
        // can still run queries.
        assertSame(c, pc.getConnection());
        assertEquals(2, column(c.createStatement().executeQuery("SELECT name FROM people"), "name").size());
        pc.close();
        pc.addConnectionEventListener(listener);
        Connection dead = pc.getConnection();
        // After pc.close the listener sees one more closed event, then an error event with this
        // message. The connection it returns refuses to make statements.
        assertEquals(List.of("closed", "closed", "Invalid physical connection."), events);
        assertThrows(SQLException.class, dead::createStatement);
        // Statement event listeners are not supported.
        assertThrows(UnsupportedOperationException.class, () -> pc.addStatementEventListener(null));
    }
}
