package LanlaDor;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * The ODETTE-FTP description of a virtual file: its name, date and time, user field, destination,
 * originator and hash.
 */
public class VirtualFileRecord {

    private final String virtualName, date, time, futureUse, destination, originator;
    private final byte[] userData;

    public VirtualFileRecord(String virtualName, String date, String time, String futureUse, String destination,
            String originator, byte[] userData) {
        this.virtualName = virtualName;
        this.date = date;
        this.time = time;
        this.futureUse = futureUse;
        this.destination = destination;
        this.originator = originator;
        this.userData = userData;
    }

    public String getVirtualName() {
        return virtualName;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getFutureUse() {
        return futureUse;
    }

    public String getDestination() {
        return destination;
    }

    public String getOriginator() {
        return originator;
    }

    public byte[] getUserData() {
        return userData;
    }

    /**
     * Formats a record's date (YYMMDD or CCYYMMDD) and time (HHMMSS, or HHMMSScccc whose counter is left out)
     * with a SimpleDateFormat pattern; "" when there is no date.
     */
    public static String formatDateTime(String date, String time, String spec) {
        String d = StringUtil.trimToEmpty(date);
        String t = StringUtil.trimToEmpty(time);
        if (d.isEmpty()) return "";
        // The year width follows the date's length: eight characters is read as CCYYMMDD, any
        // other length as YYMMDD. Strict parsing makes an impossible date such as month 13 fail
        // instead of rolling over.
        SimpleDateFormat in = new SimpleDateFormat((d.length() == 8 ? "yyyyMMdd" : "yyMMdd") + "HHmmss");
        in.setLenient(false);
        try {
            // A time shorter than six characters is read as midnight. A longer one keeps only
            // HHMMSS, so "1230450012" becomes "123045". A date or time that does not parse is
            // rethrown as ApiException.
            return new SimpleDateFormat(spec).format(in.parse(d + (t.length() < 6 ? "000000" : t.substring(0, 6))));
        } catch (ParseException e) {
            throw new ApiException(e);
        }
    }
}
