/*
 * Tests ServiceConfigWrapper: default property values read back by name, and how its event methods
 * forward to a Callback. A dynamic proxy stands in for the Callback and records each call as the
 * method name followed by its arguments.
 */
package LanlaDor;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class ServiceConfigWrapperTest {

    @Test
    void defaultsReadBackByName() {
        ServiceConfigWrapper w = new ServiceConfigWrapper();
        assertEquals("AES128GCM", w.getProperty("EncryptionAlgorithm"));
        assertEquals("http://docs.oasis-open.org/ebxml-msg/as4/200902/service", w.getProperty("Service"));
        assertEquals("http://docs.oasis-open.org/ebxml-msg/as4/200902/action", w.getProperty("action"));
        assertEquals("sha-256", w.getProperty("SignatureDigestAlgorithm"));
        assertEquals("60", w.getProperty("Timeout"));
        assertEquals("", w.getProperty("TextI"));
        assertEquals("0", w.getProperty("NumberQ"));
        // An unknown property name raises RuntimeWrapper instead of returning a default.
        assertThrows(RuntimeWrapper.class, () -> w.getProperty("NoSuchSetting"));
    }

    @Test
    void eventsAreForwardedAsMapped() {
        List<String> seen = new ArrayList<>();
        // Arrays.deepToString renders the byte[] argument as [1] in the record.
        Callback cb = (Callback) Proxy.newProxyInstance(Callback.class.getClassLoader(), new Class<?>[] {Callback.class},
                (proxy, m, args) -> seen.add(m.getName() + Arrays.deepToString(args)));
        ServiceConfigWrapper w = new ServiceConfigWrapper(cb);
        w.b("name", "value");
        w.a("name2", "value2");
        w.n("log line");
        w.a(7, 8L, 9, new byte[] {1});
        // The forwarding is not name-for-name: b reaches a, the two-string a reaches b, n reaches
        // a, and the four-argument a reaches a.
        assertEquals(List.of("a[name, value]", "b[name2, value2]", "a[log line]", "a[7, 8, 9, [1]]"), seen);
    }
}
