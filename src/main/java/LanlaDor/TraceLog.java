package LanlaDor;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Writes engine messages to java.util.logging; levels above 2 are details. */
public class TraceLog {
    public void log(int level, String category, String message) {
        // Every message goes to the logger named "LanlaDor"; with the default logging setup, FINE
        // detail messages are not shown.
        Logger.getLogger("LanlaDor").log(level > 2 ? Level.FINE : Level.INFO, category + " " + message);
    }
}
