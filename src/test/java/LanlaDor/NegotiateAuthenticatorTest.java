/*
 * Checks that NegotiateAuthenticator builds an NTLM authenticate message whose response, user and
 * domain fields equal fixed expected values for a hand-built challenge. field reads one security
 * buffer, taking a 2-byte little-endian length at the given offset and a 4-byte data offset four
 * bytes later, and returns those bytes as hex.
 */
package LanlaDor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

class NegotiateAuthenticatorTest {

    /** The NTLMv1 and LM responses of MS-NLMP 4.2.2 (User, Domain, Password, challenge 0123456789abcdef). */
    @Test
    void ntlmV1ResponsesMatchTheSpecification() throws Exception {
        // 8 signature bytes, type 2, an 8-byte empty buffer and 4 flag bytes put the server
        // challenge at offset 24 of the 48 bytes.
        byte[] challenge = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN).put("NTLMSSP\0".getBytes()).putInt(2).putLong(0).putInt(0x8201)
                .put(StringUtil.fromHex("0123456789ABCDEF")).array();
        NegotiateAuthenticator ntlm = new NegotiateAuthenticator(false, false, false);
        // Turning the LM response on means both response fields are filled, not just one.
        ntlm.setNoLmResponse(false);
        ByteBuffer message = ByteBuffer.wrap(ntlm.createMessage("NTLM", "User", "Domain", "Password", "h", challenge, null)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("98DEF7B87F88AA5DAFE2DF779688A172DEF11C7D5CCDEF13", field(message, 12));
        assertEquals("67C43011F30298A2AD35ECE64F16331C44BDBED927841F94", field(message, 20));
        assertEquals("550073006500720044006F006D00610069006E00", field(message, 36) + field(message, 28));
    }

    static String field(ByteBuffer message, int at) {
        byte[] value = new byte[message.getShort(at)];
        message.get(message.getInt(at + 4), value);
        return StringUtil.toHex(value);
    }
}
