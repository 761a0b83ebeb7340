package LanlaDor;

import java.util.Arrays;
import java.util.Locale;

/**
 * How values are read from (Client) or written to (Server) a source: locale, date/time formats
 * (.NET-style patterns: "fff" fractions, "zzz" offset) and value rules. The SQL layer reads the fields.
 */
public class LocaleUtils {
    /**
     * The shared instance; create makes a fresh one and copies none of its fields.
     */
    public static final LocaleUtils factory = new LocaleUtils();

    public enum Side { Client, Server }

    boolean useGmtForDates, convertDateTimeToGmt, convertDateTimeFromGmt, replaceInvalidDates, replaceInvalidTypes;
    Locale locale = Locale.getDefault();
    String dateTimeFormat, dateFormat, timeFormat, emptyDateValue;
    String[] preferredFormats;
    Side side;
    /**
     * A Boolean rather than a boolean, so unlike the other flags it can be null.
     */
    Boolean booleanAsBit;
    int timestampScale;

    public LocaleUtils create() {
        return new LocaleUtils();
    }

    /** "Current", null or "" give the default locale; otherwise a tag like "de-DE" or "de_DE". */
    public static Locale localeOf(String name) throws JsonException {
        if (StringUtil.isEmpty(name) || name.equalsIgnoreCase("Current"))
            return Locale.getDefault();
        // Language tags use '-', so "de_DE" becomes "de-DE" before the lookup.
        Locale l = Locale.forLanguageTag(name.replace('_', '-'));
        // A well-formed tag the JDK does not list among its available locales is rejected.
        if (!Arrays.asList(Locale.getAvailableLocales()).contains(l))
            throw new JsonException("Culture", "Unknown culture: " + name);
        return l;
    }

    public void setUseGmtForDates(boolean value) { useGmtForDates = value; }
    public void setConvertDateTimeToGmt(boolean value) { convertDateTimeToGmt = value; }
    public void setConvertDateTimeFromGmt(boolean value) { convertDateTimeFromGmt = value; }
    public void setLocale(Locale value) { locale = value; }
    public void setDateTimeFormat(String value) { dateTimeFormat = value; }
    public void setDateFormat(String value) { dateFormat = value; }
    public void setTimeFormat(String value) { timeFormat = value; }
    public void setPreferredFormats(String[] value) { preferredFormats = value; }
    public void setSide(Side value) { side = value; }
    public void setBooleanAsBit(Boolean value) { booleanAsBit = value; }
    public void setReplaceInvalidDates(boolean value) { replaceInvalidDates = value; }
    public void setReplaceInvalidTypes(boolean value) { replaceInvalidTypes = value; }
    public void setTimestampScale(int value) { timestampScale = value; }
    public void setEmptyDateValue(String value) { emptyDateValue = value; }
}
