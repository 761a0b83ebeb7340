/*
 * Builds an HTTP Digest Authorization header. parseChallenge collects the server's parameters,
 * setCredentials stores user and password, computeResponse hashes them together with the request
 * into the header text, and getAuthorization returns that text. reset clears the challenge and the
 * header but keeps the credentials.
 */
package LanlaDor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP Digest access authentication (RFC 7616): MD5 or SHA-256, with or without -sess, qop auth
 * or auth-int.
 */
public class DigestAuthenticator {

    /**
     * A name, '=', then a quoted value (group 2) or a bare token (group 3); realm="a b", qop=auth
     * gives realm as "a b" and qop as auth.
     */
    private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))");
    private final Map<String, String> challenge = new HashMap<>();
    private String user = "";
    private String password = "";
    private String authorization = "";

    public void reset() {
        challenge.clear();
        authorization = "";
    }

    /** Reads the parameters of a "Digest realm=..., nonce=..., ..." challenge. */
    public void parseChallenge(String header) {
        Matcher m = PARAM.matcher(header);
        while (m.find()) challenge.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
    }

    public void setCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void computeResponse(String method, String uri, byte[] body) {
        String algorithm = challenge.getOrDefault("algorithm", "MD5");
        String realm = challenge.getOrDefault("realm", "");
        String nonce = challenge.getOrDefault("nonce", "");
        // "auth,auth-int" gives auth, because the word auth must not be followed by '-';
        // "auth-int" alone, or any other qop value, gives auth-int. Without qop the older response
        // form is used.
        String qop = challenge.containsKey("qop") ? (challenge.get("qop").matches("(?i).*\\bauth\\b(?!-).*") ? "auth" : "auth-int") : null;
        // Each call draws a new client nonce, while the nonce count is always 00000001.
        String cnonce = Long.toHexString(new SecureRandom().nextLong());
        String ha1 = hash(algorithm, user + ":" + realm + ":" + password);
        // In -sess mode HA1 becomes H(H(user:realm:password):nonce:cnonce).
        if (algorithm.toLowerCase().endsWith("-sess")) ha1 = hash(algorithm, ha1 + ":" + nonce + ":" + cnonce);
        // auth-int adds the hash of the body text to HA2.
        String ha2 = hash(algorithm, method + ":" + uri + ("auth-int".equals(qop) ? ":" + hash(algorithm, StringUtil.bytesToString(body)) : ""));
        String response = hash(algorithm, ha1 + ":" + nonce + (qop == null ? "" : ":00000001:" + cnonce + ":" + qop) + ":" + ha2);
        authorization = "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri
                + "\", response=\"" + response + "\"" + (qop == null ? "" : ", qop=" + qop + ", nc=00000001, cnonce=\"" + cnonce + "\"")
                + (challenge.containsKey("opaque") ? ", opaque=\"" + challenge.get("opaque") + "\"" : "") + ", algorithm=" + algorithm;
    }

    public String getAuthorization() {
        return authorization;
    }

    private static String hash(String algorithm, String text) {
        try {
            // Any name starting with SHA-256 (SHA-256-sess too) selects SHA-256; every other name
            // selects MD5. The text is hashed as ISO-8859-1 bytes and returned as lower-case hex.
            String name = algorithm.toUpperCase().startsWith("SHA-256") ? "SHA-256" : "MD5";
            return StringUtil.toHex(MessageDigest.getInstance(name).digest(text.getBytes(StandardCharsets.ISO_8859_1))).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            throw new ApiException(e);
        }
    }
}
