/*
 * Checks QpackCodec against header blocks and encoder-stream instructions from RFC 9204 Appendix
 * B, a Huffman-coded string, and its own encoder output fed back into its decoder. JUnit makes a
 * new instance, and so a new codec, for each test, so dynamic table state carries across calls
 * only within one test, where the order of decode and instructions calls follows the examples.
 */
package LanlaDor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class QpackCodecTest {
    private final QpackCodec codec = new QpackCodec(null);

    /**
     * Names and values land in out as alternating entries; any decoder-stream output for the
     * section is appended to decoderOut.
     */
    private Vector decode(String hex, long streamId, FrameBuffer decoderOut) {
        Vector out = new Vector();
        codec.decodeHeaders(StringUtil.fromHex(hex), out, streamId, decoderOut);
        return out;
    }

    private String instructions(String... parts) {
        FrameBuffer in = new FrameBuffer(), out = new FrameBuffer();
        for (String part : parts) {
            // Each part is appended after any bytes the previous call left unconsumed, then read
            // from the start, so an instruction split across parts is completed by the next one.
            in.setPosition(in.size());
            in.appendBytes(StringUtil.fromHex(part), 0, part.length() / 2);
            in.rewind();
            codec.handleEncoderInstructions(in, out);
        }
        // All input must be consumed once the last part is in.
        assertEquals(0, in.size());
        return StringUtil.toHex(out.toByteArray());
    }

    @Test
    void decodesRfc9204AppendixB() {
        codec.applySettings(true, 220, 0);
        FrameBuffer acks = new FrameBuffer();
        assertEquals(List.of(":path", "/index.html"), decode("0000510b2f696e6465782e68746d6c", 0, acks));
        // B.2, split inside the second instruction as it may arrive.
        assertEquals("0101", instructions("3fbd01c00f7777772e6578616d706c652e636f6dc10c2f73", "617467f40b97bd9542e1"));
        assertEquals(List.of(":authority", "www.example.com", ":path", "/sample/path"), decode("03811011", 4, acks));
        // Only the stream 4 section wrote to acks; the stream 0 one added nothing.
        assertEquals("84", StringUtil.toHex(acks.toByteArray()));
        assertEquals("01", instructions("4a637573746f6d2d6b65790c637573746f6d2d76616c7565"));
        assertEquals("01", instructions("02"));
        assertEquals(List.of(":authority", "www.example.com", ":path", "/", "custom-key", "custom-value"), decode("050080c181", 8, acks));
        // B.5 evicts entry 0; entry 4 is the new one.
        assertEquals("01", instructions("810d637573746f6d2d76616c756532"));
        assertEquals(List.of("custom-key", "custom-value2"), decode("060080", 12, acks));
        // Differs from the stream 12 section only in its last byte, and points at an entry that is
        // gone after the eviction.
        ApiException e = assertThrows(ApiException.class, () -> decode("060084", 16, acks));
        assertTrue(e.getMessage().contains("no dynamic table entry 0"));
    }

    @Test
    void decodesHuffmanStringsRfc7541C41() {
        assertEquals(List.of(":authority", "www.example.com"), decode("0000508cf1e3c2e5f23a6ba0ab90f4ff", 0, new FrameBuffer()));
        // Only the final byte differs from the valid string above, and that is enough for the
        // decoder to reject it.
        assertThrows(ApiException.class, () -> decode("0000508cf1e3c2e5f23a6ba0ab90f4fe", 0, new FrameBuffer()));
    }

    @Test
    void sectionAheadOfItsInsertsIsRejected() {
        codec.applySettings(true, 220, 0);
        // The same section decoded earlier, but without the encoder instructions before it, fails
        // with this code.
        ApiException e = assertThrows(ApiException.class, () -> decode("03811011", 4, new FrameBuffer()));
        assertEquals(0x200, e.getCode());
    }

    @Test
    void encodesLowerCaseNamesWithStaticReferences() {
        ByteBuilder block = new ByteBuilder();
        codec.encodeHeaders(new Vector(List.of(":method", "GET", "Content-Type", "text/x", "X-Y", "z")), new ByteBuilder(), block);
        // toLowerCase makes the comparison independent of the case toHex uses.
        assertEquals("0000d15f1d06746578742f7823782d79017a", StringUtil.toHex(block.toByteArray()).toLowerCase());
        // Decoding the encoder's own block gives the names back in lower case and the values
        // unchanged.
        assertEquals(List.of(":method", "GET", "content-type", "text/x", "x-y", "z"), decode(StringUtil.toHex(block.toByteArray()), 0, new FrameBuffer()));
    }
}
