package LanlaDor;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Runs SQL given on the command line through the JDBC driver: "-connect <connection string>" and/or one
 * option a connection property ("-URI people.json"), then "-query <sql>", which may repeat.
 */
public class ConsoleRunner {
    /** A connection string as a "jdbc:json:" URL. */
    static String url(String connectionString) {
        // The prefix is matched ignoring case. An empty string becomes "jdbc:json:", so options
        // alone can describe the connection.
        return connectionString.regionMatches(true, 0, "jdbc:json:", 0, 10) ? connectionString : "jdbc:json:" + connectionString;
    }

    /** A value on one line: \ tab and line breaks escaped, SQL NULL as \N. */
    static String escape(String value) {
        // Backslashes are escaped first so the ones added for tabs and line breaks are not
        // doubled. A tab prints as \t, a literal backslash-t as \\t.
        return value == null ? "\\N" : value.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    /** Runs SQL and prints each result: a header line and tab-separated rows, then "(n rows)"; or "n rows affected". */
    static void execute(Statement statement, String sql, PrintStream out) throws SQLException {
        boolean rows = statement.execute(sql);
        // As in JDBC, results end when there is no result set and the update count is -1.
        // getMoreResults also closes the previous ResultSet.
        for (int count = statement.getUpdateCount(); rows || count >= 0; rows = statement.getMoreResults(), count = statement.getUpdateCount()) {
            if (!rows) {
                out.println(count + " rows affected");
                continue;
            }
            ResultSet rs = statement.getResultSet();
            ResultSetMetaData md = rs.getMetaData();
            List<String> line = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++)
                line.add(md.getColumnLabel(i));
            out.println(String.join("\t", line));
            int n = 0;
            // n counts the printed rows for the "(n rows)" line.
            for (; rs.next(); n++) {
                line.clear();
                for (int i = 1; i <= md.getColumnCount(); i++)
                    line.add(escape(rs.getString(i)));
                out.println(String.join("\t", line));
            }
            out.println("(" + n + " rows)");
        }
    }

    public void run(CommandLineArgs args) throws Exception {
        Properties info = new Properties();
        // Only options that name a property the driver lists become connection properties.
        for (DriverPropertyInfo property : DriverManager.getDriver("jdbc:json:").getPropertyInfo("jdbc:json:", null))
            if (args.has(property.name))
                info.setProperty(property.name, args.get(property.name));
        // Any other option except connect and query is rejected. Its name is compared ignoring
        // case with the properties already taken.
        for (String name : args.names())
            if (!name.equals("connect") && !name.equals("query") && info.stringPropertyNames().stream().noneMatch(name::equalsIgnoreCase))
                throw new Exception("Unknown option: -" + name);
        if (!args.positional().isEmpty())
            throw new Exception("Unknown argument: " + args.positional().get(0));
        if (args.get("query") == null)
            throw new Exception("Missing option: -query <sql>");
        String connect = args.get("connect");
        // The statement and the connection are closed even when a query fails. A failed query
        // stops the ones after it.
        try (Connection connection = DriverManager.getConnection(url(connect == null ? "" : connect), info);
             Statement statement = connection.createStatement()) {
            // Queries run in the order given, all on one statement.
            for (String sql : args.getAll("query"))
                execute(statement, sql, System.out);
        }
    }
}
