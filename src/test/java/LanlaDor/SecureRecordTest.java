/*
 * Tests parsing and building of protected packets in SecureRecord, checked against a published
 * client Initial vector. initialKeys gives a fresh ParseContext whose first CipherState holds the
 * fixed keys. The vector is decoded from hex, checked by peekType, then parsed into records. The
 * other tests build a CompactRecord, encrypt it after a fixed header, and parse it back with the
 * same keys, including a tampered copy and several packet numbers.
 */
package LanlaDor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SecureRecordTest {
    // RFC 9001 Appendix A.2: the client Initial, protected with the client's Initial keys (A.1).
    private static final String CLIENT_INITIAL = """
            c000000001088394c8f03e5157080000 449e7b9aec34d1b1c98dd7689fb8ec11
            d242b123dc9bd8bab936b47d92ec356c 0bab7df5976d27cd449f63300099f399
            1c260ec4c60d17b31f8429157bb35a12 82a643a8d2262cad67500cadb8e7378c
            8eb7539ec4d4905fed1bee1fc8aafba1 7c750e2c7ace01e6005f80fcb7df6212
            30c83711b39343fa028cea7f7fb5ff89 eac2308249a02252155e2347b63d58c5
            457afd84d05dfffdb20392844ae81215 4682e9cf012f9021a6f0be17ddd0c208
            4dce25ff9b06cde535d0f920a2db1bf3 62c23e596d11a4f5a6cf3948838a3aec
            4e15daf8500a6ef69ec4e3feb6b1d98e 610ac8b7ec3faf6ad760b7bad1db4ba3
            485e8a94dc250ae3fdb41ed15fb6a8e5 eba0fc3dd60bc8e30c5c4287e53805db
            059ae0648db2f64264ed5e39be2e20d8 2df566da8dd5998ccabdae053060ae6c
            7b4378e846d29f37ed7b4ea9ec5d82e7 961b7f25a9323851f681d582363aa5f8
            9937f5a67258bf63ad6f1a0b1d96dbd4 faddfcefc5266ba6611722395c906556
            be52afe3f565636ad1b17d508b73d874 3eeb524be22b3dcbc2c7468d54119c74
            68449a13d8e3b95811a198f3491de3e7 fe942b330407abf82a4ed7c1b311663a
            c69890f4157015853d91e923037c227a 33cdd5ec281ca3f79c44546b9d90ca00
            f064c99e3dd97911d39fe9c5d0b23a22 9a234cb36186c4819e8b9c5927726632
            291d6a418211cc2962e20fe47feb3edf 330f2c603a9d48c0fcb5699dbfe58964
            25c5bac4aee82e57a85aaf4e2513e4f0 5796b07ba2ee47d80506f8d2c25e50fd
            14de71e6c418559302f939b0e1abd576 f279c4b2e0feb85c1f28ff18f58891ff
            ef132eef2fa09346aee33c28eb130ff2 8f5b766953334113211996d20011a198
            e3fc433f9f2541010ae17c1bf202580f 6047472fb36857fe843b19f5984009dd
            c324044e847a4f4a0ab34f719595de37 252d6235365e9b84392b061085349d73
            203a4a13e96f5432ec0fd4a1ee65accd d5e3904df54c1da510b0ff20dcc0c77f
            cb2c0e0eb605cb0504db87632cf3d8b4 dae6e705769d1de354270123cb11450e
            fc60ac47683d7b8d0f811365565fd98c 4c8eb936bcab8d069fc33bd801b03ade
            a2e1fbc5aa463d08ca19896d2bf59a07 1b851e6c239052172f296bfb5e724047
            90a2181014f3b94a4e97d117b4381303 68cc39dbb2d198065ae3986547926cd2
            162f40a29f0c3c8745c0f50fba3852e5 66d44575c29d39a03f0cda721984b6f4
            40591f355e12d439ff150aab7613499d bd49adabc8676eef023b15b65bfc5ca0
            6948109f23f350db82123535eb8a7433 bdabcb909271a6ecbcb58b936a88cd4e
            8f2e6ff5800175f113253d8fa9ca8885 c2f552e657dc603f252e1a8e308f76f0
            be79e2fb8f5d5fbbe2e30ecadd220723 c8c0aea8078cdfcb3868263ff8f09400
            54da48781893a7e49ad5aff4af300cd8 04a6b6279ab3ff3afb64491c85194aab
            760d58a606654f9f4400e8b38591356f bf6425aca26dc85244259ff2b19c41b9
            f96f3ca9ec1dde434da7d2d392b905dd f3d1f9af93d1af5950bd493f5aa731b4
            056df31bd267b6b90a079831aaf579be 0a39013137aac6d404f518cfd4684064
            7e78bfe706ca4cf5e9c5453e9f7cfd2b 8b4c8d169a44e55c88d4a9a7f9474241
            e221af44860018ab0856972e194cd934
            """;

    /**
     * The three hex values go to CipherState in constructor order. Each call returns a new
     * context, so a counter changed in one test case never leaks into another.
     */
    private static ParseContext initialKeys() {
        ParseContext ctx = new ParseContext();
        ctx.keys[0] = new CipherState(StringUtil.fromHex("1f369613dd76d5467730efcbe3b1a22d"),
                StringUtil.fromHex("fa044b2f42a3fd3b46fb255c"), StringUtil.fromHex("9f50449e04a0e810283a1e9933adedd2"));
        return ctx;
    }

    @Test
    void decryptsRfc9001ClientInitial() {
        // Spaces and line breaks in the text block are stripped before hex decoding.
        VarIntBuffer buf = new VarIntBuffer(StringUtil.fromHex(CLIENT_INITIAL.replaceAll("\\s", "")));
        // 192 is 0xc0, the first byte as sent; after parsing, getFlags reports 0xc3 instead.
        assertEquals(192, SecureRecord.peekType(buf));
        SecureRecord packet = SecureRecord.parseRecord(buf, initialKeys());
        assertTrue(packet instanceof CompactRecord);
        // Parsing must consume the whole packet, padding included.
        assertEquals(0, buf.remaining());
        assertEquals(2, packet.getValue());
        assertEquals(0xc3, packet.getFlags());
        // One CRYPTO frame with the 241-byte ClientHello, then 917 PADDING frames.
        assertEquals(918, packet.getRecordCount());
        Record crypto = (Record) packet.getRecords().get(0);
        // The CRYPTO record's data keeps the frame's own leading bytes, so it is 4 bytes longer
        // than the 241-byte ClientHello.
        assertEquals(245, crypto.data.length);
        assertTrue(StringUtil.toHex(crypto.data).startsWith("060040F1010000ED0303EBF8FA56F129"));
        // For this packet both checks are true.
        assertTrue(packet.hasCustomRecord() && packet.hasFlaggedRecord());
    }

    @Test
    void packetItBuildsDecryptsBackAndTamperingIsCaught() {
        // Flags 0xc0 and value 5, with one type-6 Record and one FlagRecord as the payload.
        SecureRecord sent = new CompactRecord();
        sent.flags = 0xc0;
        sent.value = 5;
        sent.addRecord(new Record(6, StringUtil.fromHex("06000461626364")));
        sent.addRecord(new FlagRecord(1, new byte[] { 1 }));
        VarIntBuffer buf = new VarIntBuffer();
        // The header bytes are written into the buffer first; encryptPayload then protects the
        // payload after them, with the header starting at offset 0.
        buf.writeBytes(StringUtil.fromHex("c000000001088394c8f03e5157080000"));
        sent.encryptPayload(buf, 0, initialKeys().keys[0]);
        byte[] packet = buf.toByteArray();

        // A fresh key context is used for parsing, so no state from the encrypt step is shared.
        SecureRecord received = SecureRecord.parseRecord(new VarIntBuffer(packet), initialKeys());
        assertEquals(5, received.getValue());
        assertEquals(2, received.getRecordCount());
        assertEquals("06000461626364", StringUtil.toHex(((Record) received.getRecords().get(0)).data));

        // Flipping the lowest bit of the last byte makes the payload fail to open, which surfaces
        // as an ApiException and not as wrong data.
        packet[packet.length - 1] ^= 1;
        ApiException e = assertThrows(ApiException.class, () -> SecureRecord.parseRecord(new VarIntBuffer(packet), initialKeys()));
        assertTrue(e.getMessage().startsWith("Failed to parse payload"));
    }

    @Test
    void packetNumbersOpenBackWhateverTheirWidth() {
        // Number and last counter: 254 and 255 first go in 2 bytes, 300 after 290 in 1. Twice the
        // distance must fit (RFC 9000 A.2): 200, 40000 and 10^7 ahead take 2, 3 and 4 bytes.
        for (long[] n : new long[][] { { 254, -1 }, { 255, -1 }, { 300, 290 }, { 1200, 1000 }, { 140000, 100000 },
                { 30000000, 20000000 } }) {
            ParseContext keys = initialKeys();
            // The same keys object serves both the encrypt and the parse, so both sides start from
            // last counter n[1]; -1 is used where nothing has been counted yet.
            keys.keys[0].counter = n[1];
            SecureRecord sent = new CompactRecord();
            sent.flags = 0xc0;
            sent.value = n[0];
            sent.addRecord(new Record(6, StringUtil.fromHex("06000461626364")));
            VarIntBuffer buf = new VarIntBuffer();
            buf.writeBytes(StringUtil.fromHex("c000000001088394c8f03e5157080000"));
            sent.encryptPayload(buf, 0, keys.keys[0]);
            SecureRecord received = SecureRecord.parseRecord(new VarIntBuffer(buf.toByteArray()), keys);
            // Whatever width was chosen, the full number must come back exactly, along with the
            // payload.
            assertEquals(n[0], received.getValue());
            assertEquals("06000461626364", StringUtil.toHex(((Record) received.getRecords().get(0)).data));
        }
    }
}
