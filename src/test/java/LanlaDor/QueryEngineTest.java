/*
 * Runs SQL through QueryEngine over a JsonConnection whose people array has three rows: Ann aged
 * 31, born today, with two cars; Bob aged 20 with an empty cars array; and Cid with neither age
 * nor cars. Each query builds a fresh engine over a freshly written file, and first reads the
 * first column of each row as text, so expected lists compare plain strings. The tests cover
 * filtering with nulls, ordering and projection functions, date handling, metadata tables,
 * multiple statements, procedures and error messages.
 */
package LanlaDor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryEngineTest {
    @TempDir
    Path dir;

    QueryEngine engine(String... properties) throws Exception {
        // The file is rewritten by every engine call, with Ann born on the current date so TODAY()
        // matches her.
        Path file = dir.resolve("people.json");
        Files.writeString(file, "{\"people\":[{\"name\":\"Ann\",\"age\":31,\"at\":\"10:00:00\",\"born\":\"" + LocalDate.now() + "\",\"cars\":[{\"make\":\"VW\",\"price\":5},"
                + "{\"make\":\"Fiat\",\"price\":7}]},{\"name\":\"Bob\",\"age\":20,\"born\":\"2001-02-03\",\"cars\":[]},{\"name\":\"Cid\",\"born\":\"1990-01-01\"}]}");
        Properties p = new Properties();
        p.setProperty("URI", file.toString());
        // CreateSchema writes its schema files into this directory, such as people2.rsd below.
        p.setProperty("Location", dir.toString());
        // Extra properties come as name, value pairs.
        for (int i = 0; i < properties.length; i += 2)
            p.setProperty(properties[i], properties[i + 1]);
        return new QueryEngine(new JsonConnection(p));
    }

    /** The first column of every row, as text. */
    static List<String> first(Cursor cursor) throws Exception {
        List<String> values = new ArrayList<>();
        while (cursor.next())
            values.add(String.valueOf(cursor.getValue(0)));
        return values;
    }

    List<String> query(String sql, Object... parameters) throws Exception {
        return first(engine().execute(sql, parameters));
    }

    @Test
    void filtersWithThreeValuedLogic() throws Exception {
        assertEquals(List.of("Ann"), query("SELECT name FROM people WHERE age > 25"));
        // Cid has no age, so age > 25 is unknown for him and so is its negation; he appears in
        // neither result.
        assertEquals(List.of("Bob"), query("SELECT name FROM people WHERE NOT (age > 25)"));
        // AND binds before OR, and the parameters fill the markers in order: 20 completes the IN
        // list and 99 the equality, so Ann and Bob match through IN.
        assertEquals(List.of("Ann", "Bob"), query("select name from people where age in (31, ?) or age = ? and name <> 'x'", 20, 99));
        assertEquals(List.of("Cid"), query("SELECT name FROM people WHERE age IS NULL"));
        assertEquals(List.of("Ann", "Bob"), query("SELECT name FROM people WHERE NOT age IS NULL AND name NOT LIKE 'C%'"));
        // "_o%" matches any name with o second, here Bob, and the cast compares age as text.
        assertEquals(List.of("Bob"), query("SELECT name FROM people WHERE name LIKE ? AND CAST(age AS VARCHAR) = '20'", "_o%"));
        Expression operand = new Expression() { };
        // A NotExpression built from anonymous expressions reports that it is not a leaf.
        assertFalse(new NotExpression(operand, operand, null, false).isLeaf());
    }

    @Test
    void ordersAndProjects() throws Exception {
        Cursor cursor = engine().execute("SELECT name AS who, {fn UCASE(name)} up, JSON_COUNT(cars) n, JSON_SUM(cars, '$[*].price') FROM people p "
                + "ORDER BY age DESC, p.name", null);
        assertEquals("who", cursor.getColumns()[0].getColumnName());
        assertEquals("people", cursor.getColumns()[0].getTableName());
        List<String> rows = new ArrayList<>();
        while (cursor.next())
            rows.add(cursor.getValue(0) + " " + cursor.getValue(1) + " " + cursor.getValue(2) + " " + cursor.getValue(3));
        // Ann's cars cost 5 and 7, giving a count of 2 and a sum of 12; Bob's empty array counts 0
        // with a null sum, and Cid, with no cars key, gets null for both. Descending age puts
        // Cid's null age last.
        assertEquals(List.of("Ann ANN 2 12", "Bob BOB 0 null", "Cid CID null null"), rows);
        // Ascending, the null age sorts first.
        assertEquals(List.of("Cid", "Bob", "Ann"), query("SELECT name FROM people ORDER BY age"));
        assertEquals(List.of("VW"), query("SELECT JSON_EXTRACT(cars, '$[0].make') FROM people WHERE name = 'Ann'"));
    }

    @Test
    void dateLiteralComparisonFilters() throws Exception {
        assertEquals(List.of("Ann"), query("SELECT name FROM people WHERE born = TODAY()"));
        // Only the two past birth dates compare less than THIS_YEAR(); Ann's current date does
        // not.
        assertEquals(List.of("Bob", "Cid"), query("SELECT name FROM people WHERE born < THIS_YEAR()"));
        // With this property a time-only value cast to a timestamp carries the date 1899-12-30, so
        // Ann's 10:00:00 equals the literal.
        Cursor cursor = engine("EnablePowerBICriteriaModifier", "true").execute("SELECT name FROM people WHERE CAST(at AS TIMESTAMP) = '1899-12-30 10:00:00'", null);
        assertEquals(List.of("Ann"), first(cursor));
        // One day added to Bob's 2001-02-03 gives midnight on 2001-02-04, in Timestamp's text form
        // ending in .0.
        assertEquals(List.of("2001-02-04 00:00:00.0"), query("SELECT {fn TIMESTAMPADD(SQL_TSI_DAY, 1, born)} FROM people WHERE name = 'Bob'"));
    }

    @Test
    void metadataTables() throws Exception {
        Cursor cursor = engine().execute("SELECT * FROM INFORMATION_SCHEMA.COLUMNS", null);
        List<String> columns = new ArrayList<>();
        while (cursor.next())
            columns.add(cursor.getValue(2) + "." + cursor.getValue(3) + " " + cursor.getValue(4));
        assertTrue(columns.containsAll(List.of("people.name 1", "people.age 2")), columns.toString());
        assertEquals(List.of("people"), query("SELECT TableName FROM sys_tables WHERE TableName LIKE ?", "peo%"));
        // Of the people columns only age has DataType 4.
        assertEquals(List.of("age"), query("SELECT ColumnName FROM sys_tablecolumns WHERE TableName = 'people' AND DataType = 4"));
        assertTrue(query("SELECT ProcedureName FROM sys_procedures").contains("CreateSchema"));
        assertEquals(List.of("true"), query("SELECT * FROM sys_connect"));
    }

    @Test
    void runsSeveralStatementsAndProcedures() throws Exception {
        Cursor cursor = engine().execute("SELECT name FROM people WHERE age = 20; SELECT age FROM people WHERE name = 'Ann';", null);
        assertEquals(List.of("Bob"), first(cursor));
        // nextResult moves the same cursor on to the second statement's rows, and gives false once
        // none are left.
        assertTrue(cursor.nextResult());
        assertEquals(List.of("31"), first(cursor));
        assertFalse(cursor.nextResult());
        List<Integer> ran = new ArrayList<>();
        BaseStatement[] two = new BaseStatement[2];
        for (int i = 0; i < 2; i++) {
            int n = i;
            two[i] = new BaseStatement() {
                @Override
                public Cursor execute(ExecutionContext context) {
                    ran.add(n);
                    return null;
                }
            };
        }
        SequenceStatement sequence = new SequenceStatement(null, two);
        // moveNext steps through the statements in order and execute runs the current one, as the
        // recorded indexes 0 then 1 show.
        while (sequence.moveNext())
            sequence.execute(null);
        assertEquals(List.of(0, 1), ran);
        // Named parameters in EXEC form; the call escape below passes them by position with nulls
        // for the last two, and writes people2.rsd into Location.
        assertEquals(List.of("Success"), query("EXEC CreateSchema @TableName = 'people', WriteToFile = 'false'"));
        assertEquals(List.of("Success"), query("{call CreateSchema(?, ?, ?)}", "people2", null, null));
        assertTrue(Files.exists(dir.resolve("people2.rsd")));
    }

    @Test
    void errors() throws Exception {
        QueryEngine engine = engine();
        Exception e = assertThrows(JsonException.class, () -> engine.execute("SELECT name FORM people", null));
        // The position is 1-based: 'people' starts at index 17 of the statement, so it is reported
        // as 18.
        assertEquals("Syntax error near 'people': expected FROM (position 18).", e.getMessage());
        assertThrows(JsonException.class, () -> engine.execute("SELECT name FROM nosuch", null));
        e = assertThrows(JsonException.class, () -> engine.execute("SELECT name FROM people WHERE nosuch = 1", null));
        assertEquals("Unknown column: nosuch", e.getMessage());
        // The unknown column is still found when nested in a function inside IN under NOT.
        e = assertThrows(JsonException.class, () -> engine.execute("SELECT name FROM people WHERE NOT (UPPER(nosuch2) IN ('A'))", null));
        assertEquals("Unknown column: nosuch2", e.getMessage());
        e = assertThrows(JsonException.class, () -> engine.execute("INSERT INTO people (name) VALUES ('Dan')", null));
        assertTrue(e.getMessage().startsWith("Inserts are currently only supported using custom scripts"), e.getMessage());
        // A parameter marker with no parameters supplied fails.
        assertThrows(JsonException.class, () -> engine.execute("SELECT name FROM people WHERE name = ?", null));
    }
}
