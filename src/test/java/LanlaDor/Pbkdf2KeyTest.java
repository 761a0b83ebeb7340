/*
 * Checks Pbkdf2Key against fixed known-answer vectors, varying the iteration count (1, 2, 4096),
 * the key length (16, 20, 25 bytes) and the input lengths. derive turns password and salt into
 * bytes with StringUtil.getBytes and returns the derived key as hex.
 */
package LanlaDor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class Pbkdf2KeyTest {

    private static String derive(String password, String salt, int iterations, int length) throws Exception {
        return StringUtil.toHex(new Pbkdf2Key(StringUtil.getBytes(password), StringUtil.getBytes(salt), iterations).deriveKey(length));
    }

    @Test
    void matchesRfc6070Vectors() throws Exception {
        assertEquals("0C8F3569888F28555F1932429C21D7EF468CC74C", derive("password", "salt", 1, 20));
        assertEquals("EA2AE9D11CA3B1BD03FC1E171440BBAFDAC4A33C", derive("password", "salt", 2, 20));
        assertEquals("4B1C0F64B4E1AC208BD70B3CC21A0C3054156920", derive("password", "salt", 4096, 20));
        assertEquals("3D2EEC4FE41C849B80C8D83662C0E44A8B291A964CF2F07038",
                derive("passwordPASSWORDpassword", "saltSALTsaltSALTsaltSALTsaltSALTsalt", 4096, 25));
        // The NUL bytes must be kept in both password and salt, so any conversion that stopped at
        // NUL would produce a different key.
        assertEquals("56FA6AA75548099DCC37D7F03425E0C3", derive("pass\0word", "sa\0lt", 4096, 16));
    }
}
