/*
 * Tests settings handling. SettingsReader reads typed values from a JsonConnection's connection
 * settings and falls back to defaults on values it cannot parse. HeaderSettings builds separate
 * read and write LocaleUtils from a header table.
 */
package LanlaDor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class SettingsTest {
    /**
     * Arguments are name/value pairs; an odd count makes properties[i + 1] go out of bounds.
     */
    static SettingsReader reader(String... properties) {
        Properties p = new Properties();
        for (int i = 0; i < properties.length; i += 2)
            p.setProperty(properties[i], properties[i + 1]);
        return new SettingsReader(new JsonConnection(p).getConnectionSettings());
    }

    @Test
    void readsTheConnectionSettings() throws Exception {
        // yes counts as true for QueryPassthrough, and de-DE maps to Locale.GERMANY.
        SettingsReader r = reader("Verbosity", "3", "QueryPassthrough", "yes", "UpperCaseIdentifiers", "true", "Culture", "de-DE");
        assertEquals(3, r.getVerbosity());
        assertTrue(r.isQueryPassthrough());
        assertTrue(r.isUpperCaseIdentifiers());
        assertEquals(Locale.GERMANY, r.getLocale());
        // Unparsable values fall back: verbosity 1, passthrough false; CultureName Current yields
        // the JVM default locale.
        SettingsReader defaults = reader("Verbosity", "x", "QueryPassthrough", "maybe", "CultureName", "Current");
        assertEquals(1, defaults.getVerbosity());
        assertFalse(defaults.isQueryPassthrough());
        assertEquals(Locale.getDefault(), defaults.getLocale());
        // An unknown culture is an error, not a fallback to the default locale.
        assertThrows(JsonException.class, () -> reader("Culture", "xx-QQ").getLocale());
    }

    @Test
    void buildsReadAndWriteSettingsFromHeaders() {
        Hashtable<String, String> headers = new Hashtable<>();
        headers.put("datestringformat", "dd.MM.yyyy");
        headers.put("defaulttimestampscale", "x");
        HeaderSettings settings = new HeaderSettings(headers, null);
        // The key was stored in lowercase but is found under the mixed-case name.
        assertEquals("dd.MM.yyyy", settings.getHeader("DateStringFormat"));
        LocaleUtils read = settings.getReadSettings();
        assertEquals("dd.MM.yyyy", read.dateFormat);
        // Settings not given in the headers keep their defaults, here the time format and the
        // Client side.
        assertEquals("HH:mm:ss.fff", read.timeFormat);
        assertEquals(LocaleUtils.Side.Client, read.side);
        LocaleUtils write = settings.getWriteSettings();
        // The write side keeps yyyy-MM-dd even though the header set a different date format.
        assertEquals("yyyy-MM-dd", write.dateFormat);
        // The unparsable scale x gives 3.
        assertEquals(3, write.timestampScale);
        assertTrue(write.convertDateTimeToGmt);
    }
}
