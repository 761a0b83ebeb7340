/*
 * Tests the stream filters. The tests cover dot stuffing, quoted-printable encoding checked by a
 * local decoder plus line-shape rules, and PatternFileInputStream, which reads numbered files
 * matching a ? pattern as one stream. readAll drains and closes each stream so every test reads
 * the full output.
 */
package LanlaDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamFilterTest {

    private static byte[] readAll(InputStream in) throws Exception {
        try (in) {
            return in.readAllBytes();
        }
    }

    @Test
    void dotStuffingDoublesLeadingDots() throws Exception {
        // Only dots at the start of a line are doubled; the dot ending c. stays single.
        byte[] out = readAll(new DotStuffingInputStream(new ByteArrayInputStream(".a\r\n..b\r\nc.".getBytes())));
        assertEquals("..a\r\n...b\r\nc.", new String(out));
    }

    /** RFC 2045 decoding: =XX escapes, "=" CRLF soft breaks, CRLF hard breaks kept. */
    private static byte[] decodeQuotedPrintable(byte[] qp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Assumes well-formed input: = followed by CR skips three bytes, counting the loop's own
        // step. For =41 at i=0, i becomes 2 and the two digits are read from index 1, giving 'A'.
        for (int i = 0; i < qp.length; i++) {
            if (qp[i] != '=') out.write(qp[i]);
            else if (qp[i + 1] == '\r') i += 2;
            else out.write(Integer.parseInt(new String(qp, (i += 2) - 1, 2, StandardCharsets.ISO_8859_1), 16));
        }
        return out.toByteArray();
    }

    private static void assertQuotedPrintable(byte[] input) throws Exception {
        byte[] qp = readAll(new QuotedPrintableInputStream(new ByteArrayInputStream(input)));
        String text = new String(qp, StandardCharsets.ISO_8859_1);
        // Line breaks in the output must be CRLF pairs only; a lone CR or LF fails.
        assertFalse(text.replace("\r\n", "").contains("\n") || text.replace("\r\n", "").contains("\r"), "bare CR or LF");
        // Each encoded line must fit in 76 characters, soft-break = included.
        for (String line : text.split("\r\n")) assertTrue(line.length() <= 76, line.length() + ": " + line);
        // Decoding must give back the input byte for byte.
        assertArrayEquals(input, decodeQuotedPrintable(qp));
    }

    @Test
    void quotedPrintableRoundTripsWithShortLines() throws Exception {
        // The fixed seed 7 makes the random input the same on every run; 40000 random bytes reach
        // every byte value.
        Random random = new Random(7);
        byte[] noise = new byte[40000];
        random.nextBytes(noise);
        assertQuotedPrintable(noise);
        StringBuilder text = new StringBuilder();
        // Roughly one piece in nine is CRLF and, of the rest, one in five a space; the other
        // pieces mix = and tab with plain text.
        for (int i = 0; i < 3000; i++) text.append(random.nextInt(9) == 0 ? "\r\n" : random.nextInt(5) == 0 ? " " : "a=\t.");
        assertQuotedPrintable(text.toString().getBytes());
        // An escape at column 76, and hard lines of 75 and 76 bytes ending in a blank.
        assertQuotedPrintable(("a".repeat(76) + "\u00ff").getBytes(StandardCharsets.ISO_8859_1));
        assertQuotedPrintable(("a".repeat(75) + " \r\n" + "b".repeat(74) + "\t\r\nc").getBytes());
    }

    @Test
    void quotedPrintableEscapesBlankThatEndsInput() throws Exception {
        // A space or tab at the very end of input must be escaped, as =20 or =09.
        for (String[] c : new String[][] { { "abc ", "abc=20" }, { "x\t", "x=09" } }) {
            assertEquals(c[1], new String(readAll(new QuotedPrintableInputStream(new ByteArrayInputStream(c[0].getBytes())))));
            assertQuotedPrintable(c[0].getBytes());
        }
    }

    @Test
    void patternFilesReadAsOneStream(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("log000.txt"), "AAA");
        Files.writeString(dir.resolve("log001.txt"), "");
        Files.writeString(dir.resolve("log002.txt"), "CC");
        Files.writeString(dir.resolve("log004.txt"), "never");
        // log000 to log002 are joined in order and the empty log001 adds nothing; log003 is
        // missing, so reading stops there and log004 is never read.
        assertEquals("AAACC", new String(readAll(new PatternFileInputStream(dir.resolve("log???.txt").toString()))));
        ApiException e = assertThrows(ApiException.class, () -> new PatternFileInputStream(dir.resolve("none.txt").toString()));
        // A pattern matching no file fails at construction with code 4.
        assertEquals(4, e.getCode());
    }

    @Test
    void patternFilesPassTwoEmptyFilesInARow(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("log000.txt"), "1");
        Files.writeString(dir.resolve("log001.txt"), "");
        Files.writeString(dir.resolve("log002.txt"), "");
        Files.writeString(dir.resolve("log003.txt"), "4");
        // Buffer sizes 1 to 3 check that two empty files in a row neither end the stream early nor
        // make read return 0.
        for (int size = 1; size <= 3; size++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = new PatternFileInputStream(dir.resolve("log???.txt").toString())) {
                byte[] b = new byte[size];
                for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
            }
            assertEquals("14", out.toString(), "read size " + size);
        }
    }
}
