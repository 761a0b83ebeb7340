/*
 * Derives a key of any requested length from a password, salt and iteration count by joining
 * 20-byte blocks. The fields are set by the three-argument constructor. salt must be non-null
 * before deriveKey runs, because computeBlock reads its length.
 */
package LanlaDor;

// PBKDF2 key derivation using HMAC-SHA1 as the pseudo-random function.
public class Pbkdf2Key {
    byte[] password = null;
    byte[] salt = null;
    int iterations = 0;

    public Pbkdf2Key() {
    }

    public Pbkdf2Key(byte[] password, byte[] salt, int iterations) {
        this.password = password;
        this.salt = salt;
        this.iterations = iterations;
    }

    private byte[] hmacSha1(byte[] password, byte[] text) throws CryptoException {
        return MacUtil.compute("hmacsha1", password, text);
    }

    private byte[] computeBlock(byte[] password, byte[] salt, int blockNumber) throws CryptoException {
        // The salt is followed by four bytes for the block index. Only the last byte is written,
        // so index 1 ends in 00 00 00 01.
        byte[] saltBlock = new byte[salt.length + 4];
        System.arraycopy(salt, 0, saltBlock, 0, salt.length);
        saltBlock[saltBlock.length - 1] = (byte) blockNumber;
        byte[] uj = saltBlock;
        byte[] block = new byte[20];
        int i;
        int j;
        // Each round feeds the previous output back through HMAC and XORs it into the 20-byte
        // block, which matches the SHA-1 output size.
        for (i = 1; i <= iterations; i++) {
            uj = hmacSha1(password, uj);
            for (j = 0; j < uj.length; j++) {
                block[j] = (byte) (block[j] ^ uj[j]);
            }
        }
        return block;
    }

    public byte[] deriveKey(int numberBytesLong) throws CryptoException {
        int operatingKeyLen = 20;
        // For example, 32 bytes needs 1 + 31/20 = 2 blocks, and the last block contributes 20 -
        // (40 - 32) = 12 bytes.
        int howManyBlocks = 1 + (numberBytesLong - 1) / operatingKeyLen;
        int lengthOfLastBlock = operatingKeyLen - (operatingKeyLen * howManyBlocks - numberBytesLong);
        byte[] derivedKey = new byte[numberBytesLong];
        byte[] block = new byte[operatingKeyLen];
        for (int i = 0; i < howManyBlocks; i++) {
            block = computeBlock(password, salt, i + 1);
            int sourceLen = operatingKeyLen;
            if ((i + 1) == howManyBlocks) sourceLen = lengthOfLastBlock;
            System.arraycopy(block, 0, derivedKey, operatingKeyLen * i, sourceLen);
        }
        return derivedKey;
    }
}
