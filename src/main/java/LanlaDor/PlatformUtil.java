package LanlaDor;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;

/**
 * Thread, wait and address helpers.
 */
final class PlatformUtil {

    private PlatformUtil() {}

    static String remoteHostOf(Socket socket) {
        // getInetAddress is null on an unconnected socket, which gives "".
        return socket.getInetAddress() == null ? "" : socket.getInetAddress().getHostAddress();
    }

    static int remotePortOf(Socket socket) {
        // getPort returns 0 when the socket is not connected.
        return socket.getPort();
    }

    static Thread currentThread() {
        return Thread.currentThread();
    }

    static Object getValue(Hashtable table, String key) {
        return table.get(key);
    }

    static void notifyWaiters(Object lock) {
        // notifyAll needs the monitor held, hence the synchronized block.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /** Waits on lock for at most ms milliseconds; an interrupt only ends the wait. */
    static void waitOn(Object lock, int ms) {
        synchronized (lock) {
            try {
                // wait(0) waits until notified, with no timeout. A negative ms throws
                // IllegalArgumentException.
                lock.wait(ms);
            } catch (InterruptedException e) {
                // Ignore.
            }
        }
    }

    /** The first address of host of the family asked for, as text. */
    static String resolveHost(String host, boolean ipv6) throws UnknownHostException {
        for (InetAddress address : InetAddress.getAllByName(host)) {
            // Compares booleans: when ipv6 is true the first Inet6Address wins, otherwise the
            // first address that is not IPv6.
            if (address instanceof Inet6Address == ipv6) return address.getHostAddress();
        }
        // Reached only when host resolves but has no address of the family asked for. A failed
        // lookup already throws from getAllByName.
        throw new UnknownHostException("No " + (ipv6 ? "IPv6" : "IPv4") + " address for " + host + ".");
    }
}
