/*
 * Builds a Swing form with one row per property that the driver registered for "jdbc:json:"
 * reports, rebuilds a read-only connection string from the filled fields on every edit, and tests
 * that string on a background thread. launch reads the property list on the calling thread, then
 * builds the window on the event dispatch thread and waits until it is built. update and test run
 * on the event thread from listeners, and test hands its result back to that thread with
 * invokeLater. show fills the fields map and update reads it in insertion order.
 */
package LanlaDor;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A window to enter the driver's connection properties: it shows the connection string they make and
 * tests it through the JDBC driver (the engine's sys_connect check).
 */
public class GuiLauncher {
    private final Locale locale;
    /**
     * Keyed by property name in the driver's order, so the connection string lists the properties
     * in that same order; for a combo box the stored field is its editor's text field.
     */
    private final Map<String, JTextField> fields = new LinkedHashMap<>();
    private final JTextField url = new JTextField("jdbc:json:", 40);
    private final JLabel status = new JLabel(" ");

    public GuiLauncher(String language) {
        this.locale = Locale.forLanguageTag(language);
    }

    public void launch() throws Exception {
        // Checked first because Swing cannot open a frame when there is no display.
        if (GraphicsEnvironment.isHeadless())
            throw new Exception("No display for the window: set DISPLAY, or see -help for the console");
        // DriverManager.getDriver throws SQLException when no registered driver accepts the
        // "jdbc:json:" prefix, so no window opens in that case.
        DriverPropertyInfo[] properties = DriverManager.getDriver("jdbc:json:").getPropertyInfo("jdbc:json:", null);
        SwingUtilities.invokeAndWait(() -> show(properties));
    }

    private void show(DriverPropertyInfo[] properties) {
        JFrame frame = new JFrame("Acme JDBC Driver for JSON 2023");
        frame.setLocale(locale);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        DocumentListener changed = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { update(); }
            public void removeUpdate(DocumentEvent e) { update(); }
            public void changedUpdate(DocumentEvent e) { update(); }
        };
        JPanel form = new JPanel(new GridLayout(0, 2, 4, 4));
        for (DriverPropertyInfo property : properties) {
            // A property with choices becomes a combo box whose first item is blank, so that
            // property can be left out of the connection string.
            JComponent input = property.choices == null ? new JTextField(20) : new JComboBox<>(withBlank(property.choices));
            // Both kinds of input come down to one JTextField, so the same document listener and
            // the same map entry serve text fields and combo boxes alike.
            JTextField text = input instanceof JTextField ? (JTextField) input : (JTextField) ((JComboBox<?>) input).getEditor().getEditorComponent();
            if (input instanceof JComboBox)
                ((JComboBox<?>) input).setEditable(true);
            text.setName(property.name);
            text.getDocument().addDocumentListener(changed);
            fields.put(property.name, text);
            form.add(new JLabel(property.name));
            form.add(input);
        }
        url.setEditable(false);
        url.setName("url");
        JButton test = new JButton("Test Connection");
        test.setName("test");
        test.addActionListener(e -> test());
        status.setName("status");
        JPanel bottom = new JPanel(new BorderLayout(4, 4));
        bottom.add(url, BorderLayout.NORTH);
        bottom.add(test, BorderLayout.WEST);
        bottom.add(status, BorderLayout.CENTER);
        frame.add(form, BorderLayout.CENTER);
        frame.add(bottom, BorderLayout.SOUTH);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    private static String[] withBlank(String[] choices) {
        String[] items = new String[choices.length + 1];
        items[0] = "";
        System.arraycopy(choices, 0, items, 1, choices.length);
        return items;
    }

    /** The connection string of the filled fields; a value holding ';' or a quote is quoted. */
    private void update() {
        StringBuilder text = new StringBuilder("jdbc:json:");
        fields.forEach((name, field) -> {
            String value = field.getText().trim();
            // A value holding a double quote is wrapped in single quotes, and any other value that
            // needs quoting in double quotes: a;b gives name="a;b"; and say "x" gives name='say
            // "x"';.
            char quote = value.contains("\"") ? '\'' : '"';
            // Empty or all-blank fields are left out, so an empty form shows just "jdbc:json:".
            if (!value.isEmpty())
                text.append(name).append('=').append(value.matches(".*[;'\"].*") ? quote + value + quote : value).append(';');
        });
        url.setText(text.toString());
    }

    /** Opens the connection and runs sys_connect off the window's thread; shows "Success" or the error. */
    private void test() {
        String connectionString = url.getText();
        status.setText("Testing...");
        // The connection string is read before the thread starts. Connecting off the event thread
        // keeps the window responsive while it runs.
        new Thread(() -> {
            String result = "Success";
            try (Connection connection = DriverManager.getConnection(connectionString)) {
                // Any failure, whether opening the connection or running the query, lands in the
                // catch. Try-with-resources closes the connection in both cases.
                connection.createStatement().executeQuery("SELECT * FROM sys_connect").close();
            } catch (Exception e) {
                result = "Error: " + e.getMessage();
            }
            String shown = result;
            // The label is set back on the event thread. The final copy shown exists because
            // result is reassigned in the catch and so cannot be captured by the lambda.
            SwingUtilities.invokeLater(() -> status.setText(shown));
        }).start();
    }
}
