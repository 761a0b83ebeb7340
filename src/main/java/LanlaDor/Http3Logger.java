/*
 * Declares logging and notice callbacks: info, debug and leveled messages, errors, warnings, and
 * connect and disconnect events.
 */
package LanlaDor;

public abstract interface Http3Logger
{
    public abstract void logInfo(String s);

    public abstract void logDebug(String s);

    public abstract void logAt(int i, String s);

    public abstract void onError(String s);

    public abstract void onWarning(String s);

    public abstract void onConnect();

    public abstract void onDisconnect();
}
