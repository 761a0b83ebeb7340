package LanlaDor;

import java.io.BufferedReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Locale;

/**
 * Serves requests read one a line until the input ends or QUIT, answering on standard output:
 * "CONNECT <connection string>" opens a connection through the JDBC driver ("OK"); "CLOSE" closes it
 * ("OK"); any other line is SQL, answered as the console runner prints it. A failure answers
 * "ERROR <message>" and the server reads on. Blank lines are skipped.
 */
public class StdioServer {
    private BufferedReader input;

    public void setInput(Reader input) {
        this.input = new BufferedReader(input);
    }

    public void run() throws Exception {
        Connection connection = null;
        try {
            for (String line; (line = input.readLine()) != null; System.out.flush()) {
                line = line.trim();
                String command = line.split("\\s+", 2)[0].toUpperCase(Locale.ROOT);
                if (line.isEmpty())
                    continue;
                if (command.equals("QUIT"))
                    break;
                try {
                    if (command.equals("CONNECT") || command.equals("CLOSE")) {
                        if (connection != null)
                            connection.close();
                        connection = null;
                        if (command.equals("CONNECT"))
                            connection = DriverManager.getConnection(ConsoleRunner.url(line.substring(7).trim()));
                        System.out.println("OK");
                    } else if (connection == null) {
                        System.out.println("ERROR Not connected: send CONNECT <connection string> first");
                    } else {
                        try (Statement statement = connection.createStatement()) {
                            ConsoleRunner.execute(statement, line, System.out);
                        }
                    }
                } catch (Exception e) {
                    System.out.println("ERROR " + ConsoleRunner.escape(String.valueOf(e.getMessage())));
                }
            }
        } finally {
            if (connection != null)
                connection.close();
        }
    }
}
