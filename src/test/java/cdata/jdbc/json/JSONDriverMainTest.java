/*
 * Drives JSONDriverMain.main in the same JVM with System.out and System.in swapped for buffers. It
 * compares the exact text printed for version, help info, node id, a line-based stdio session, the
 * console query runner and the Swing window. The unknown-option case runs in a child JVM so its
 * exit status can be read. All queries read one temporary JSON file holding two people, one of
 * them with a null city.
 */
package cdata.jdbc.json;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import LanlaDor.HostUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command line's modes, run through main over a JSON file made here. */
class JSONDriverMainTest {
    /**
     * Expected output ends with the platform separator, while some messages embed a literal \r\n
     * that stays the same on every platform.
     */
    static final String NL = System.lineSeparator();
    @TempDir
    static Path dir;
    static String file;

    @BeforeAll
    static void data() throws Exception {
        file = dir.resolve("people.json").toString();
        Files.writeString(Path.of(file), "{\"people\":[{\"name\":\"Ann\",\"age\":31,\"city\":\"Oslo\"},{\"name\":\"Bob\",\"age\":25,\"city\":null}]}");
    }

    /**
     * Restores the real streams in finally even when main throws. Because System.out and System.in
     * are global, these tests must not run in parallel with other output. The replacement
     * PrintStream autoflushes, so nothing is left unwritten when the buffer is read.
     */
    private static String main(String input, String... args) {
        PrintStream out = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        try {
            JSONDriverMain.main(args);
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        return buffer.toString();
    }

    @Test
    void version() {
        assertEquals("\r\nAcme JDBC Driver for JSON 2023 (Build: 23.0.8770.0)\r\nCopyright (c) 2024 Acme Corp. - All rights reserved." + NL, main("", "--version"));
    }

    @Test
    void helpInfo() {
        // With the SKU property unset, the line prints the word null. The property is cleared
        // afterwards so other tests see it unset again.
        assertEquals("8770\r\nSKU: null\r\nHelp URL: null" + NL, main("", "-helpinfo"));
        System.setProperty("SKU", "TEST");
        try {
            assertEquals("8770\r\nSKU: TEST\r\nHelp URL: null" + NL, main("", "--HelpInfo"));
        } finally {
            System.clearProperty("SKU");
        }
    }

    @Test
    void nodeId() throws Exception {
        String host = InetAddress.getLocalHost().getHostName();
        // The node id is expected to be eight uppercase hex digits, and main must print the same
        // id for this host.
        assertTrue(HostUtils.getNodeId(host).matches("[0-9A-F]{8}"));
        assertEquals("Hostname: " + host + "\tNodeId: " + HostUtils.getNodeId(host) + NL, main("", "--nodeid"));
    }

    @Test
    void stdioServer() {
        // The first query is sent before CONNECT and must be refused. The blank line after the
        // syntax error produces no output, and the query after QUIT is never answered.
        String session = "SELECT name FROM people\nCONNECT URI=" + file + "\nSELECT name, city FROM people ORDER BY name\n"
                + "SELEC x\n\nSELECT age FROM people WHERE age > 30\nQUIT\nSELECT 1\n";
        // A null cell prints as \N, and each result ends with a row count line.
        assertEquals(String.join(NL, "ERROR Not connected: send CONNECT <connection string> first", "OK", "name\tcity", "Ann\tOslo", "Bob\t\\N", "(2 rows)",
                "ERROR Syntax error near 'SELEC': expected SELECT, INSERT, UPDATE, DELETE, EXEC or {call ...} (position 1).", "age", "31", "(1 rows)", ""),
                main(session, "--stdio"));
    }

    @Test
    void consoleRunner() {
        // -connect takes a whole connection string, while -URI sets that one property. Both print
        // the banner line before the results.
        assertEquals(String.join(NL, "Acme JDBC Driver For JSON 2023", "name", "Ann", "Bob", "(2 rows)", ""),
                main("", "-connect", "URI=" + file, "-query", "SELECT name FROM people ORDER BY name"));
        assertEquals(String.join(NL, "Acme JDBC Driver For JSON 2023", "age", "25", "(1 rows)", ""),
                main("", "-URI", file, "-query", "SELECT age FROM people WHERE name = 'Bob'"));
    }

    @Test
    void unknownOption() throws Exception {
        // Starts a fresh java from java.home with the same class path and merges stderr into
        // stdout. This lets both the error text and exit status 255 be checked.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                JSONDriverMain.class.getName(), "-bogus").redirectErrorStream(true).start();
        assertEquals(String.join(NL, "Acme JDBC Driver For JSON 2023", "Error: Unknown option: -bogus", ""), new String(p.getInputStream().readAllBytes()));
        assertEquals(255, p.waitFor());
    }

    /**
     * Depth-first search by component name. It returns the first match, or null when no component
     * in the tree has that name.
     */
    private static Component find(Container container, String name) {
        for (Component c : container.getComponents()) {
            Component found = name.equals(c.getName()) ? c : c instanceof Container ? find((Container) c, name) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Sets the URI and clicks on the event thread, then polls while the status still reads
     * "Testing...". The poll allows at most 200 × 50 ms, which is 10 s.
     */
    private static String test(Frame frame, String uri) throws Exception {
        JLabel status = (JLabel) find(frame, "status");
        SwingUtilities.invokeAndWait(() -> {
            ((JTextComponent) find(frame, "URI")).setText(uri);
            ((AbstractButton) find(frame, "test")).doClick();
        });
        for (int i = 0; i < 200 && status.getText().equals("Testing..."); i++)
            Thread.sleep(50);
        return status.getText();
    }

    @Test
    void gui() throws Exception {
        // Skipped on headless machines, where no window can be opened.
        assumeFalse(GraphicsEnvironment.isHeadless());
        // With no arguments, main prints nothing and leaves a visible frame behind. That frame is
        // picked up next.
        assertEquals("", main(""));
        Frame frame = Arrays.stream(Frame.getFrames()).filter(Frame::isVisible).findFirst().orElseThrow();
        try {
            assertEquals("Success", test(frame, file));
            assertEquals("jdbc:json:URI=" + file + ";", ((JTextComponent) find(frame, "url")).getText());
            String missing = dir.resolve("missing.json").toString();
            // A missing file must give a status starting with "Error: " that names the file.
            assertTrue(test(frame, missing).matches("Error: .*missing\\.json.*"));
        } finally {
            frame.dispose();
        }
    }
}
