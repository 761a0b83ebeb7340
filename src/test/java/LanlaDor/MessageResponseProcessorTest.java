/*
 * Checks MessageResponseProcessor's string-based config, where "Name" reads a property and
 * "Name=value" sets it and returns an empty string. The tests also cover body and header
 * accumulation and status notification to a StatusListener. Property names match in any case, and
 * unknown names or values raise MessageException.
 */
package LanlaDor;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class MessageResponseProcessorTest {

    @Test
    void propertiesRoundTripAndStatusReachesTheListener() throws Exception {
        List<String> seen = new ArrayList<>();
        MessageResponseProcessor p = new MessageResponseProcessor((StatusListener) (pct, text) -> seen.add(pct + " " + text), null);

        assertEquals("", p.config("HTTPStatusCode=404"));
        assertEquals("404", p.config("httpstatuscode"));
        p.setTransactionId("T-1");
        assertEquals("T-1", p.config("TransactionId"));
        p.config("TransactionId=T-2");
        assertEquals("T-2", p.config("TransactionId"));
        p.setRequireEncryption(true);
        assertEquals("true", p.config("RequireEncryption"));
        p.setSignatureRequired(true);
        assertEquals("true", p.config("RequireSignature"));
        p.setPrologueAndDtd(true);
        assertEquals("true", p.config("IncludePrologueAndDTD"));
        // The default is sha1, and the value is stored lower-case whatever case is set.
        assertEquals("sha1", p.config("SignatureAlgorithm"));
        p.config("SignatureAlgorithm=SHA256");
        assertEquals("sha256", p.config("SignatureAlgorithm"));
        // The value is kept exactly as written after '=', including its leading space.
        p.config("responseToFile= out.xml");
        assertEquals(" out.xml", p.config("responseToFile"));
        assertEquals("", p.config("MessageDigest"));

        p.appendBody("ab".getBytes(StandardCharsets.US_ASCII));
        p.appendBody("c".getBytes(StandardCharsets.US_ASCII));
        // Body chunks are joined and reported base64-encoded: "abc" becomes YWJj.
        assertEquals("YWJj", p.config("TransferredData"));
        // Lines split on CRLF or LF. An indented line is joined to the previous header, a line
        // with no colon is dropped, and each header is rewritten as "Name: value" ending in CRLF.
        p.addHeaderValues("A: 1\r\nB: two\r\n  lines\nnot a header");
        p.addHeaderValues("C:3");
        assertEquals("A: 1\r\nB: two  lines\r\nC: 3\r\n", p.config("TransferredHeaders"));

        Field f = MessageResponseProcessor.class.getDeclaredField("messageConfig");
        f.setAccessible(true);
        ((MessageConfig) f.get(p)).getAttachments().put("part1", new Attachment("order.xml"));
        // Indexed names look attachments up by key in the private messageConfig, and a missing key
        // yields an empty string.
        assertEquals("order.xml", p.config("AttachmentFilename[part1]"));
        assertEquals("", p.config("AttachmentFilename[none]"));

        p.notifyListener(50, "half");
        assertEquals(List.of("50 half"), seen);
    }

    @Test
    void unknownNamesAndValuesRaise() {
        MessageResponseProcessor p = new MessageResponseProcessor(null, null);
        // An unknown property name raises code 201.
        assertEquals(201, assertThrows(MessageException.class, () -> p.config("NoSuchProperty")).getCode());
        assertThrows(MessageException.class, () -> p.config("SignatureAlgorithm=rot13"));
        // With no listener, notifyListener must not throw.
        p.notifyListener(1, "nobody listens");
    }
}
