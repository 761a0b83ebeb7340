/*
 * Checks that a virtual-file header survives being written to bytes and parsed again. It covers
 * end-to-end response records at levels 1 to 3, negative responses with a UTF-8 reason at levels 2
 * and 3, a level-3 CMS signature carried in the record, and length limits that raise ApiException.
 * Each test fills a VirtualFileHeader through copyFrom of a VirtualFileRecord and writes it with a
 * RecordWriter. It then parses the bytes into another VirtualFileHeader at the same level and
 * compares fields, or compares the bytes themselves.
 */
package LanlaDor;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class VirtualFileHeaderTest {

    /**
     * Twenty ASCII bytes passed as the record's last argument. The tests expect it back as user
     * data only at level 3 and as an empty array at level 2.
     */
    private static final byte[] HASH = "0123456789abcdefghij".getBytes(StandardCharsets.US_ASCII);

    /**
     * Level 1 uses a six-digit date and a six-digit time. Levels 2 and 3 use an eight-digit date
     * and a ten-digit time. Originator and destination are fixed so readers can assert on them.
     */
    private static VirtualFileHeader header(String date, String time) {
        VirtualFileHeader h = new VirtualFileHeader();
        h.copyFrom(new VirtualFileRecord("INVOICE.DAT", date, time, "", "ODETTEDEST", "ODETTEORIG", HASH));
        return h;
    }

    /**
     * Returns the whole written record, so callers can check its length, its first byte or its
     * exact bytes. The null argument is passed as it stands.
     */
    private static byte[] entry(VirtualFileHeader h, int level, RecordProperties props, boolean exclude) {
        RecordWriter w = new RecordWriter(false);
        h.writeEntry(w, level, props, null, exclude);
        return w.toByteArray();
    }

    @Test
    void endToEndResponseRoundTripsAtEachLevel() {
        VirtualFileHeader read = new VirtualFileHeader();
        // Level 1 takes the short date and time forms and still formats them to a full year and
        // seconds.
        read.readHeader(entry(header("240131", "235958"), 1, null, false), 0, 1);
        assertEquals("INVOICE.DAT", read.getVirtualName());
        assertEquals("2024-01-31 23:59:58", read.getFormatted("yyyy-MM-dd HH:mm:ss"));

        // At level 2, "2359590001" formats as 23:59:59 under this pattern, so the digits after the
        // seconds do not show.
        byte[] two = entry(header("20240131", "2359590001"), 2, null, false);
        // Level 2 is 106 bytes, and the same header at level 3 with exclude false is 110 bytes, so
        // level 3 adds 4 bytes.
        assertEquals(106, two.length);
        assertEquals('E', two[0]);
        read.readHeader(two, 0, 2);
        assertEquals("ODETTEDEST", read.getDestination());
        assertEquals("ODETTEORIG", read.getOriginator());
        assertEquals("2024-01-31 23:59:59", read.getFormatted("yyyy-MM-dd HH:mm:ss"));
        assertEquals(0, read.getUserData().length);

        assertEquals(110, entry(header("20240131", "2359590001"), 3, null, false).length);
        byte[] three = entry(header("20240131", "2359590001"), 3, null, true);
        read.readHeader(three, 0, 3);
        assertArrayEquals(HASH, read.getUserData());
        // Writing the parsed header again must give exactly the bytes it was read from, so no
        // field is lost or reformatted.
        assertArrayEquals(three, entry(read, 3, null, true));
        assertEquals("0123456789abcdefghij", read.getUserDataText());
    }

    @Test
    void negativeResponseCarriesAUtf8Reason() {
        // The exclude flag is true only at level 3, which is the only level expected to return
        // HASH as user data.
        for (int level = 2; level <= 3; level++) {
            VirtualFileHeader h = header("20240131", "1200000002");
            h.setReasonCode(3);
            // The umlaut, en dash and sharp s are multi-byte in UTF-8, so a byte-for-character
            // mix-up would change the text read back.
            h.setReasonText("Prüfsumme falsch – ß");
            RecordWriter w = new RecordWriter(false);
            h.writeReason(w, level, null, null, level == 3);
            byte[] b = w.toByteArray();
            assertEquals('N', b[0]);
            VirtualFileHeader read = new VirtualFileHeader();
            read.readReasonHeader(b, 0, level);
            assertEquals("Prüfsumme falsch – ß", read.getReasonText());
            assertEquals(3, read.getReasonCode());
            // The creator read from a negative response is expected to equal the originator
            // argument of the record.
            assertEquals("ODETTEORIG", read.getCreator());
            assertEquals("ODETTEDEST", read.getDestination());
            assertEquals("2024-01-31 12:00:00", read.getFormatted("yyyy-MM-dd HH:mm:ss"));
            assertArrayEquals(level == 3 ? HASH : new byte[0], read.getUserData());
        }
    }

    @Test
    void levelThreeSignatureVerifiesOverTheSignedFields() throws Exception {
        // A self-signed RSA certificate valid for 86,400,000 ms, one day, with subject and issuer
        // both CN=ODETTEORIG.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=ODETTEORIG");
        Date now = new Date();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, now, new Date(now.getTime() + 86_400_000L), name, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
        RecordProperties props = new RecordProperties(cert, kp.getPrivate(), "SHA256withRSA");

        VirtualFileHeader h = header("20240131", "2359590001");
        h.setReasonCode(5);
        RecordWriter nerp = new RecordWriter(false);
        h.writeReason(nerp, 3, props, null, false);
        VirtualFileHeader read = new VirtualFileHeader();
        read.readReasonHeader(nerp.toByteArray(), 0, 3);
        // After parsing, getInternalBytes holds the CMS signature, which must verify as detached
        // data over the sender's toBytesV(3).
        assertTrue(verifies(read.getInternalBytes(), h.toBytesV(3), cert));

        VirtualFileHeader e = header("20240131", "2359590001");
        read.readHeader(entry(e, 3, props, false), 0, 3);
        assertArrayEquals(HASH, read.getUserData());
        assertTrue(verifies(read.getInternalBytes(), e.toBytesV(3), cert));
        // The entry's signature must not verify over h's bytes. This shows the signed content
        // differs between the two headers.
        assertFalse(verifies(read.getInternalBytes(), h.toBytesV(3), cert));
    }

    /**
     * Builds a detached CMS object from the signature plus separately supplied content and checks
     * only the first signer. A digest mismatch counts as false, but any other failure propagates
     * and fails the test.
     */
    private static boolean verifies(byte[] signature, byte[] content, X509Certificate cert) throws Exception {
        SignerInformation signer = new CMSSignedData(new CMSProcessableByteArray(content), signature)
                .getSignerInfos().getSigners().iterator().next();
        try {
            return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
        } catch (org.bouncycastle.cms.CMSSignerDigestMismatchException mismatch) {
            return false;
        }
    }

    @Test
    void overlongFieldsRaise() {
        VirtualFileHeader h = header("20240131", "2359590001");
        h.setReasonCode(3);
        // A thousand characters is expected to exceed the level-2 limit for the reason text.
        h.setReasonText("x".repeat(1000));
        assertThrows(ApiException.class, () -> h.writeReason(new RecordWriter(false), 2, null, null, false));
        RecordWriter w = new RecordWriter(false);
        // 27 characters against a limit of 26 must fail, and the message must name the field so
        // the caller can tell which one overflowed.
        ApiException e = assertThrows(ApiException.class, () -> w.writeField("A".repeat(27), 26, "Virtual File Name"));
        assertTrue(e.getMessage().contains("Virtual File Name"));
    }
}
