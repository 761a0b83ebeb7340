/*
 * Holds one proxy's settings as a mutable, cloneable object. Host, user and authorization go
 * through StringUtil.trimToEmpty, and a null password is stored as empty. Switching auto-detect
 * clears the detected mark, and storing a type while auto-detect is on marks that type as
 * detected.
 */
package LanlaDor;

/**
 * A proxy ("firewall"): type (0 none, 1 HTTP CONNECT, 2 SOCKS4, 3 SOCKS5, 4 NTLM, 5 Negotiate,
 * 8 Digest, 10 SOCKS4a), address, credentials and state.
 */
public class FirewallSettings implements Cloneable {

    private int type;
    private String host = "";
    private int port;
    private String user = "";
    private String password = "";
    private String authorization = "";
    private boolean autoDetect;
    private boolean detected;
    private boolean enabled = true;
    private boolean active;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // A field-by-field copy; every field is a primitive or a String, so changing the copy's
        // fields leaves the original as it was.
        return super.clone();
    }

    public int getType() {
        return type;
    }

    /** With AutoDetect on, a type stored here is the detected one. */
    public void setType(int type) {
        this.type = type;
        // Order matters: setAutoDetect(true) and then setType(3) leaves detected true, while
        // setType followed by setAutoDetect ends with detected false.
        detected = autoDetect;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = StringUtil.trimToEmpty(host);
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = StringUtil.trimToEmpty(user);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password == null ? "" : password;
    }

    /** The Basic credentials as set, or else base64 of "user:password" once a user is set. */
    public String getAuthorization() {
        // An authorization set explicitly always wins; with none set and no user, the result is
        // the empty string.
        if (!authorization.isEmpty() || user.isEmpty()) return authorization;
        // Built anew on each call, so later changes to the user or password show up at once: user
        // "u" with password "p" encodes the bytes of "u:p".
        return StringUtil.asciiString(StringUtil.base64Encode(StringUtil.toBytes(user + ":" + password)));
    }

    public void setAuthorization(String authorization) {
        this.authorization = StringUtil.trimToEmpty(authorization);
    }

    public boolean isAutoDetect() {
        return autoDetect;
    }

    public void setAutoDetect(boolean autoDetect) {
        this.autoDetect = autoDetect;
        detected = false;
    }

    public boolean isDetected() {
        return detected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getUserAgent() {
        // Always the empty string.
        return "";
    }
}
