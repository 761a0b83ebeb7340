package LanlaDor;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The packet protection keys of one QUIC packet number space (RFC 9001 §5): AES-GCM for the
 * payload and AES-ECB for the header. key is the AEAD IV that the packet number is XORed into to
 * form the nonce; counter is the largest packet number processed, -1 before the first.
 */
class CipherState {
    public byte[] key;

    public long counter = -1L;

    private final SecretKeySpec aeadKey;

    private final SecretKeySpec hpKey;

    CipherState(byte[] aeadKey, byte[] iv, byte[] hpKey) {
        this.aeadKey = new SecretKeySpec(aeadKey, "AES");
        this.key = iv;
        this.hpKey = new SecretKeySpec(hpKey, "AES");
    }

    /** The header protection mask for a 16-byte sample. */
    public byte[] keyStream(byte[] sample) throws Exception {
        // With NoPadding, ECB takes only multiples of 16 bytes, so a 16-byte sample gives a
        // 16-byte mask.
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, hpKey);
        return c.doFinal(sample);
    }

    /** The ciphertext followed by the 16-byte tag. */
    public byte[] encrypt(byte[] plain, byte[] aad, byte[] nonce) throws Exception {
        return gcm(Cipher.ENCRYPT_MODE, aad, nonce).doFinal(plain);
    }

    /** Throws when the tag does not match. */
    public byte[] decrypt(byte[] ct, byte[] aad, byte[] nonce, byte[] tag) throws Exception {
        // JCE GCM decryption expects the tag after the ciphertext, so the two are joined first; a
        // wrong tag throws AEADBadTagException.
        return gcm(Cipher.DECRYPT_MODE, aad, nonce).doFinal(new ByteBuilder().append(ct).append(tag).toByteArray());
    }

    private Cipher gcm(int mode, byte[] aad, byte[] nonce) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length makes the tag 16 bytes: encrypt appends that many, and decrypt
        // expects exactly that many.
        c.init(mode, aeadKey, new GCMParameterSpec(128, nonce));
        // The AAD has to reach the cipher before doFinal processes any data, so it is fed in here,
        // before the Cipher is returned.
        c.updateAAD(aad);
        return c;
    }
}
