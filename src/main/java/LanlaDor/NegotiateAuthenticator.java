/*
 * Builds proxy authentication tokens for two schemes through createMessage. For NTLM each call
 * stands alone: an empty challenge gives the 32-byte negotiate message, a non-empty one gives the
 * authenticate message that authenticate derives from the challenge's flags, server challenge and
 * target info. For Negotiate the first call logs in through Krb5LoginModule, creates a GSS context
 * for HTTP@host and returns its first token. That context is kept, and later createMessage,
 * processChallenge and processBytes calls continue, unwrap or wrap through it, so they depend on
 * that first call.
 */
package LanlaDor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * Proxy authentication tokens: NTLM (MS-NLMP negotiate and authenticate messages, NTLMv1 or v2)
 * and Negotiate (SPNEGO with Kerberos through the JDK's GSS-API). The proxy connection is plain
 * TCP, so there are no TLS channel bindings, and no system SSPI off Windows.
 */
public class NegotiateAuthenticator {

    /**
     * Every NTLM message starts with these 8 bytes: the ASCII text NTLMSSP and a zero byte.
     */
    private static final byte[] SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);
    // Unicode, OEM, request target, NTLM, always sign.
    private static final int FLAGS = 0x8207;
    /**
     * Grows across calls and is not cleared here; getLog returns all of it.
     */
    private final StringBuilder log = new StringBuilder();
    private boolean useNtlmV2;
    private boolean noLmResponse;
    private boolean autoSetProps;
    private String moduleOptions = "";
    private String realm = "";
    private String kdc = "";
    /**
     * Set by the first Negotiate createMessage with an empty challenge and used by each later
     * Negotiate step.
     */
    private GSSContext context;

    public NegotiateAuthenticator(boolean reserved, boolean useSystemSspi, boolean extendedProtection) {
    }

    public void setUseNtlmV2(boolean useNtlmV2) {
        this.useNtlmV2 = useNtlmV2;
    }

    /** The peer certificate would give TLS channel bindings; the proxy connection has none. */
    public void setCertificate(Certificate certificate) {
    }

    /** Krb5LoginModule options, "name=value" separated by ';'. */
    public void setModuleOptions(String moduleOptions) {
        this.moduleOptions = moduleOptions;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public void setKdc(String kdc) {
        this.kdc = kdc;
    }

    /** Whether realm and KDC go to the java.security.krb5 system properties. */
    public void setAutoSetProps(boolean autoSetProps) {
        this.autoSetProps = autoSetProps;
    }

    public void setNoLmResponse(boolean noLmResponse) {
        this.noLmResponse = noLmResponse;
    }

    public String getLog() {
        return log.toString();
    }

    /**
     * NTLM: the negotiate message for an empty challenge, else the authenticate message answering
     * it. Negotiate: the first SPNEGO token for HTTP@host, else the answer to the proxy's token.
     */
    public byte[] createMessage(String scheme, String user, String domain, String password, String host, byte[] challenge, Object channelBindings) throws Exception {
        if (scheme.equalsIgnoreCase("NTLM")) {
            log.append("NTLM message ").append(challenge.length == 0 ? 1 : 3).append(" for ").append(domain).append('\\').append(user).append("\r\n");
            // 8 signature bytes, 4 for type 1 and 4 flags fill 16 of the 32 bytes; the remaining
            // 16 stay zero, giving empty domain and workstation fields.
            return challenge.length == 0 ? ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN).put(SIGNATURE).putInt(1).putInt(FLAGS).array()
                    : authenticate(user, domain, password, challenge);
        }
        // A non-empty challenge on the Negotiate path continues the context made by the earlier
        // first call.
        if (challenge.length > 0) return context.initSecContext(challenge, 0, challenge.length);
        // The krb5 system properties are set only when asked and when both realm and KDC are
        // non-empty; they are JVM-wide, so they reach every Kerberos use in the process.
        if (autoSetProps && !realm.isEmpty() && !kdc.isEmpty()) {
            System.setProperty("java.security.krb5.realm", realm);
            System.setProperty("java.security.krb5.kdc", kdc);
        }
        Map<String, String> options = new HashMap<>();
        // Parts without '=' are skipped, only the first '=' splits and both sides are trimmed, so
        // "a = b=c" gives a -> "b=c"; a later duplicate name replaces the earlier one.
        for (String option : moduleOptions.split(";")) {
            if (option.contains("=")) options.put(option.substring(0, option.indexOf('=')).trim(), option.substring(option.indexOf('=') + 1).trim());
        }
        // The handler answers the module's name and password prompts with the caller's user and
        // password; the Configuration below ignores the empty entry name and always returns its
        // single Krb5LoginModule entry.
        LoginContext login = new LoginContext("", new Subject(), callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) ((NameCallback) callback).setName(user);
                if (callback instanceof PasswordCallback) ((PasswordCallback) callback).setPassword(password.toCharArray());
            }
        }, new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        });
        // A rejected login throws here, before context is replaced.
        login.login();
        log.append("Kerberos login as ").append(user).append(", service HTTP@").append(host).append("\r\n");
        // Running as the logged-in Subject lets GSS find the Kerberos ticket that login obtained.
        return Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<byte[]>) () -> {
            GSSManager manager = GSSManager.getInstance();
            // The mechanism OID is SPNEGO's, and the target is a host-based service name,
            // HTTP@host.
            context = manager.createContext(manager.createName("HTTP@" + host, GSSName.NT_HOSTBASED_SERVICE), new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
            // An empty input token starts the handshake and yields the first token to send.
            return context.initSecContext(new byte[0], 0, 0);
        });
    }

    /** A further Negotiate token, or once the context is up, the unwrapped server message. */
    public byte[] processChallenge(byte[] token, int status, boolean[] retry) throws GSSException {
        // Before the context is established the token continues the handshake; after that it is
        // treated as a wrapped message and unwrapped.
        return context.isEstablished() ? context.unwrap(token, 0, token.length, new MessageProp(false)) : context.initSecContext(token, 0, token.length);
    }

    public byte[] processBytes(byte[] data, int status, boolean last) throws GSSException {
        // MessageProp(false) asks for integrity protection without confidentiality.
        return context.wrap(data, 0, data.length, new MessageProp(false));
    }

    /** The authenticate (type 3) message for a challenge (type 2) message. */
    private byte[] authenticate(String user, String domain, String password, byte[] challengeMessage) throws GeneralSecurityException {
        ByteBuffer in = ByteBuffer.wrap(challengeMessage).order(ByteOrder.LITTLE_ENDIAN);
        // Bit 0 of the challenge flags at offset 20 selects UTF-16LE strings, else ASCII.
        boolean unicode = (in.getInt(20) & 1) != 0;
        // The 8-byte server challenge occupies offsets 24 to 31.
        byte[] challenge = Arrays.copyOfRange(challengeMessage, 24, 32);
        // The NT hash, MD4 of the UTF-16LE password, keys both NTLM versions.
        byte[] ntHash = md4(utf16(password));
        byte[] lm;
        byte[] nt;
        if (useNtlmV2) {
            // Target info is read only from messages of at least 48 bytes, with its length at
            // offset 40 and its offset at 44; shorter messages give empty info.
            byte[] info = challengeMessage.length < 48 ? new byte[0] : Arrays.copyOfRange(challengeMessage, in.getInt(44), in.getInt(44) + (in.getShort(40) & 0xffff));
            byte[] client = new byte[8];
            new SecureRandom().nextBytes(client);
            // Blob: signature 0x101, 4 reserved bytes, the 8-byte timestamp in 100-nanosecond
            // units (milliseconds times 10000), the 8-byte client challenge, 4 reserved, then the
            // info; 32 + info.length leaves 4 trailing zero bytes.
            byte[] blob = ByteBuffer.allocate(32 + info.length).order(ByteOrder.LITTLE_ENDIAN).putInt(0x101).putInt(0)
                    .putLong((System.currentTimeMillis() + 11644473600000L) * 10000).put(client).putInt(0).put(info).array();
            // The NTLMv2 key is HMAC-MD5 under the NT hash of the upper-cased user followed by the
            // domain as given, both UTF-16LE.
            byte[] key = hmac(ntHash, utf16(user.toUpperCase() + domain));
            // NT response: the 16-byte HMAC of server challenge plus blob, followed by the blob
            // itself.
            nt = concat(hmac(key, concat(challenge, blob)), blob);
            // LM response: the HMAC of server and client challenges, followed by the client
            // challenge, 24 bytes in all.
            lm = concat(hmac(key, concat(challenge, client)), client);
        } else {
            nt = desl(ntHash, challenge);
            // With noLmResponse the NT response fills the LM slot too, and no LM hash of the
            // password is computed.
            lm = noLmResponse ? nt : desl(lmHash(password), challenge);
        }
        // Field order matches the descriptors written below: LM, NT, domain, user, then empty
        // workstation and session key.
        byte[][] fields = {lm, nt, unicode ? utf16(domain) : domain.getBytes(StandardCharsets.US_ASCII),
                unicode ? utf16(user) : user.getBytes(StandardCharsets.US_ASCII), {}, {}};
        // The 64-byte header holds 8 signature bytes, 4 for the type, six 8-byte descriptors and 4
        // flags; the empty fields add no payload.
        ByteBuffer out = ByteBuffer.allocate(64 + lm.length + nt.length + fields[2].length + fields[3].length).order(ByteOrder.LITTLE_ENDIAN);
        out.put(SIGNATURE).putInt(3);
        int offset = 64;
        for (byte[] field : fields) {
            // Each descriptor gives length, maximum length and payload offset; with 24-byte LM and
            // NT responses the domain starts at 64 + 48 = 112.
            out.putShort((short) field.length).putShort((short) field.length).putInt(offset);
            offset += field.length;
        }
        // Clears the OEM bit (2) when Unicode is used and the Unicode bit (1) otherwise, so
        // exactly one encoding is announced.
        out.putInt(FLAGS & ~(unicode ? 2 : 1));
        // Payloads follow in descriptor order, so the offsets computed above line up.
        for (byte[] field : fields) out.put(field);
        return out.array();
    }

    private static byte[] utf16(String text) {
        return text.getBytes(StandardCharsets.UTF_16LE);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    private static byte[] md4(byte[] data) {
        MD4Digest digest = new MD4Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[16];
        digest.doFinal(out, 0);
        return out;
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        return mac.doFinal(data);
    }

    private static byte[] lmHash(String password) throws GeneralSecurityException {
        // The upper-cased ASCII password is cut or zero-padded to 14 bytes; each 7-byte half keys
        // one DES encryption of the fixed constant, giving 16 bytes.
        byte[] key = Arrays.copyOf(password.toUpperCase().getBytes(StandardCharsets.US_ASCII), 14);
        byte[] magic = "KGS!@#$%".getBytes(StandardCharsets.US_ASCII);
        return concat(des(Arrays.copyOf(key, 7), magic), des(Arrays.copyOfRange(key, 7, 14), magic));
    }

    /** Three DES encryptions of data under the 16-byte key padded to 21 bytes. */
    private static byte[] desl(byte[] key, byte[] data) throws GeneralSecurityException {
        // Zero-padding the 16-byte hash to 21 bytes gives three 7-byte keys, and three 8-byte
        // encryptions make the 24-byte response.
        byte[] padded = Arrays.copyOf(key, 21);
        byte[] out = new byte[0];
        for (int i = 0; i < 21; i += 7) out = concat(out, des(Arrays.copyOfRange(padded, i, i + 7), data));
        return out;
    }

    /** DES with a 7-byte key spread over 8 bytes, seven bits each. */
    private static byte[] des(byte[] key7, byte[] data) throws GeneralSecurityException {
        long bits = 0;
        // Packs the 7 bytes into the low 56 bits of a long, first byte highest.
        for (byte b : key7) bits = bits << 8 | b & 0xff;
        byte[] key = new byte[8];
        // Byte i takes the 7 bits starting 49 - 7i above bit 0, shifted left once so the low
        // parity bit is 0; i = 0 takes the top 7 key bits.
        for (int i = 0; i < 8; i++) key[i] = (byte) (bits >>> 49 - 7 * i << 1);
        // ECB without padding needs exactly 8 bytes of input, which the server challenge and the
        // constant both are.
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        return cipher.doFinal(data);
    }
}
