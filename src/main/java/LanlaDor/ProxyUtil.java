package LanlaDor;

import java.net.URI;

/**
 * The host's proxy settings (the https_proxy and all_proxy environment variables) and proxy
 * exception lists.
 */
final class ProxyUtil {

    private ProxyUtil() {}

    /** True when the host has no proxy configured. */
    static boolean isDirect(String host, int port, Object context) {
        // host, port and context do not change the answer. Only the proxy environment variables
        // decide.
        return !hasSystemProxy(false);
    }

    /**
     * True when host matches an entry of the ';' or ',' separated list; '*' stands for any
     * characters, as in "*.example.com" or "10.0.*".
     */
    static boolean isExcluded(String list, String host, int port, Object context) {
        for (String entry : list.split("[;,]")) {
            // Dots are escaped before '*' becomes ".*", so "*.example.com" gives .*\.example\.com.
            // matches requires the whole host to fit.
            String pattern = entry.trim().toLowerCase().replace(".", "\\.").replace("*", ".*");
            if (!pattern.isEmpty() && host.toLowerCase().matches(pattern)) return true;
        }
        return false;
    }

    static boolean hasSystemProxy(boolean raiseErrors) {
        return !getSystemProxy(raiseErrors).isEmpty();
    }

    /** "https=host:port;socks=host:port", each part only when its variable is set. */
    static String getSystemProxy(boolean raiseErrors) {
        String proxies = "";
        for (String[] entry : new String[][] {{"https", "https_proxy"}, {"socks", "all_proxy"}}) {
            // The lower-case variable is used first, and the upper-case one only when the lower is
            // unset.
            String url = System.getenv(entry[1]) != null ? System.getenv(entry[1]) : System.getenv(entry[1].toUpperCase());
            if (StringUtil.isEmpty(url)) continue;
            try {
                // A bare host:port gets a scheme so URI can find the host and port.
                URI uri = URI.create(url.contains("://") ? url : "http://" + url);
                // A URL without a port gives -1, as in "https=proxy:-1;".
                proxies += entry[0] + "=" + uri.getHost() + ":" + uri.getPort() + ";";
            } catch (IllegalArgumentException e) {
                // Malformed values are skipped unless raiseErrors is set, in which case they throw
                // with code 118.
                if (raiseErrors) throw new ApiException(e, 118, "Invalid proxy setting " + entry[1] + ": " + url);
            }
        }
        return proxies;
    }
}
