package LanlaDor;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Message authentication codes through javax.crypto.
 */
public final class MacUtil {

    private MacUtil() {}

    /** The MAC of data under key; algorithm names such as "hmacsha1" are matched ignoring case. */
    public static byte[] compute(String algorithm, byte[] key, byte[] data) throws CryptoException {
        try {
            Mac mac = Mac.getInstance(algorithm);
            // The key spec takes the same name as the MAC.
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }
}
