package LanlaDor;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.CRC32;

/** This machine's host name and the node id derived from it. */
public final class HostUtils {
    private HostUtils() {}

    public static String getHostname() throws UnknownHostException {
        // Throws UnknownHostException when the local host name cannot be resolved to an address.
        return InetAddress.getLocalHost().getHostName();
    }

    /** The CRC-32 of the upper-case host name, as 8 hex digits: the same host always gives the same id. */
    public static String getNodeId(String hostname) {
        CRC32 crc = new CRC32();
        // Locale.ROOT keeps the upper-casing independent of the default locale, so ids match
        // across machines.
        crc.update(hostname.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
        // %08X pads with zeros, so a small CRC still gives 8 digits.
        return String.format("%08X", crc.getValue());
    }
}
