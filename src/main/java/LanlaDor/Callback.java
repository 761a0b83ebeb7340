/*
 * Declares fourteen event methods under single-letter names, so an implementation must supply
 * every one, and overloads are told apart only by their parameter lists. Some pairs have the same
 * parameter types under different names: a(int, String) and b(int, String), and a(String, String)
 * and b(String, String). For these pairs the caller must choose by name as well as by arguments.
 */
package LanlaDor;

/**
 * Receives the events a ServiceConfigWrapper forwards; a(String) carries the log messages.
 */
public interface Callback {
    void a(int status, String description);

    void b(int status, String description);

    void a(int channelid);

    void c(int channelid, String typename);

    void a(String name, String value);

    void b(String name, String value);

    void a(String itemName, String from, String to, String message);

    void a(String messageId, String itemId, String itemType, String from, String to, boolean session);

    void a(String messageId, String eventCode, String from, byte[] data);

    void a(byte[] data, String messageId, String itemId, String from, boolean[] inbound);

    void a(String message);

    void b(int base);

    void a(String messageId, String[] destinationInfo, String eventCode, boolean[] inbound);

    void a(int sessionId, long contextId, int connectionId, byte[] data);
}
