/*
 * Tests UpsertExecutor against an in-memory H2 table whose key is name. Rows go in from a Cursor
 * in batches, existing keys are updated and new ones inserted. A load that fails part way must
 * leave no trace and restore auto-commit.
 */
package LanlaDor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class UpsertExecutorTest {
    @Test
    void insertsThenUpdatesInBatches() throws Exception {
        // The named in-memory database lasts only while this connection is open.
        try (Connection db = DriverManager.getConnection("jdbc:h2:mem:upsert")) {
            db.createStatement().execute("CREATE TABLE people (name VARCHAR(20) PRIMARY KEY, age INT)");
            DbSession session = new DbSession(db, "h2");
            UpsertExecutor upsert = new UpsertExecutor(session, new TraceLog(), 0);
            // age is declared as int; name has no type given.
            ColumnInfo[] columns = QueryContext.columns("people", "name,age:int");
            LoadOptions options = new LoadOptions();
            // With batch size 2, three rows go in two batches, 2 then 1, as checked below.
            options.batchSize = 2;
            List<Object[]> rows = new ArrayList<>(List.of(new Object[] {"Ann", 31}, new Object[] {"Bob", 20}, new Object[] {"Cid", 5}));
            // Key column index 0 means name decides whether a row is updated or inserted.
            LoadResult result = upsert.executeUpsert(new Cursor(columns, rows, -1), new TableReference(null, null, "people"), columns, new Integer[] {0}, options);
            assertEquals(3, result.rows);
            assertEquals(2, result.batches);
            // Ann's age goes from 31 to 32 and Dan is added; Bob and Cid are untouched.
            rows = List.of(new Object[] {"Ann", 32}, new Object[] {"Dan", 7});
            upsert.executeUpsert(new Cursor(columns, rows, -1), new TableReference(null, null, "people"), columns, new Integer[] {0}, options);
            // a failing load is rolled back as a whole
            List<Object[]> bad = List.of(new Object[] {"Eve", 1}, new Object[] {"Fay", "x"});
            assertThrows(Exception.class, () -> upsert.executeUpsert(new Cursor(columns, bad, -1), new TableReference(null, null, "people"), columns,
                    new Integer[] {0}, new LoadOptions()));
            ResultSet rs = db.createStatement().executeQuery("SELECT name, age FROM people ORDER BY name");
            List<String> found = new ArrayList<>();
            while (rs.next())
                found.add(rs.getString(1) + " " + rs.getInt(2));
            assertEquals(List.of("Ann 32", "Bob 20", "Cid 5", "Dan 7"), found);
            // Auto-commit must be on again after the failed load.
            assertTrue(db.getAutoCommit());
        }
    }
}
