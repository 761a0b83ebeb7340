/*
 * Drives DeflateBlockWriter with literals and matches while mirroring the expected output in a 16
 * MiB array, writes blocks through a BitWriter into a byte stream, and inflates the result with a
 * raw Inflater to compare. A block is written and the writer reset whenever addLiteral or addMatch
 * returns true, at points the tests pick, and once more as the final block.
 */
package LanlaDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.zip.Inflater;
import org.junit.jupiter.api.Test;

class DeflateBlockWriterTest {

    private final DeflateBlockWriter writer = new DeflateBlockWriter();
    private final ByteArrayOutputStream packed = new ByteArrayOutputStream();
    private final BitWriter bits = new BitWriter(packed);
    private final byte[] expected = new byte[1 << 24];
    private int size;

    private void block(boolean last) {
        writer.writeBlock(bits, last);
        // Resetting after every block lets the next block start empty.
        writer.reset();
    }

    private void literal(int b) {
        expected[size++] = (byte) b;
        if (writer.addLiteral(b)) block(false);
    }

    private void match(int length, int distance) {
        // Copying byte by byte reproduces overlapping matches: distance 1, length 5 repeats the
        // previous byte five times, as inflate does.
        for (int i = 0; i < length; i++, size++) expected[size] = expected[size - distance];
        if (writer.addMatch(length, distance)) block(false);
    }

    private void assertInflates() throws Exception {
        block(true);
        bits.flush();
        Inflater inflater = new Inflater(true);
        inflater.setInput(packed.toByteArray());
        // One spare byte makes any surplus output show up as a length mismatch.
        byte[] out = new byte[size + 1];
        int n = 0;
        while (!inflater.finished() && n < out.length) n += inflater.inflate(out, n, out.length - n);
        assertTrue(inflater.finished());
        assertArrayEquals(java.util.Arrays.copyOf(expected, size), java.util.Arrays.copyOf(out, n));
    }

    @Test
    void literalsAndMatchesInflateAcrossBlocks() throws Exception {
        Random random = new Random(3);
        for (int i = 0; i < 40000; i++) {
            if (size > 0 && random.nextInt(3) == 0) {
                // Lengths run from 3 up to 258 (3 + 255) and distances from 1 up to the smaller of
                // the output so far and 32768.
                match(3 + random.nextInt(random.nextBoolean() ? 8 : 256), 1 + random.nextInt(Math.min(size, 32768)));
            } else {
                literal(random.nextInt(random.nextBoolean() ? 4 : 256));
            }
            if (i == 20000) block(false);
        }
        // The largest length and distance deflate allows.
        match(258, 32768);
        assertInflates();
    }

    @Test
    void edgeCaseBlocksInflate() throws Exception {
        // A block with no symbols at all must still inflate.
        block(false);
        // Fibonacci frequencies would give codes deeper than 15 bits.
        for (int s = 0, a = 1, b = 1; s < 20; s++, b = a + (a = b)) for (int i = 0; i < a; i++) literal(s);
        block(false);
        // 255 distinct literals, no match: the header's code-length codes are only 16, 0 and 8.
        for (int b = 0; b < 255; b++) literal(b);
        assertInflates();
    }
}
