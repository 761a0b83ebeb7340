/*
 * Callback contract made of overloaded one- and two-letter methods that are told apart only by
 * their parameter lists. None of them has a default, so an implementer must supply all sixteen.
 * The boolean array parameters are passed by reference, so writing to one lets the implementer
 * hand an answer back to the caller.
 */
package LanlaDor;

/**
 * Events of a service configuration's messaging engine.
 */
public interface ServiceListener {
    void a(int status, String description);

    void b(int status, String description);

    void a(int channelid);

    void c(int channelid, String typename);

    void b(String name, String value);

    void a(String name, String value);

    void a(String itemName, String from, String to, String message);

    void a(String messageId, String itemId, String itemType, String from, String to, boolean session);

    void a(String messageId, String eventCode, String from, byte[] data);

    void a(byte[] data, String messageId, String itemId, String from, boolean[] inbound);

    void n(String message);

    void b(int base);

    void a(String messageId, String[] destinationInfo, String eventCode, boolean[] inbound);

    void a(int sessionId, long contextId, int connectionId, byte[] data);
}
