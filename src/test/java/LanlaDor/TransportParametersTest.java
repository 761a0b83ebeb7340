/*
 * Tests TransportParameters encode and decode. The tests check a round trip of several fields, the
 * decoded default of maxAckDelay, and decoding of raw peer bytes, including unknown ids and a
 * malformed entry.
 */
package LanlaDor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TransportParametersTest {

    @Test
    void encodeThenDecodeKeepsTheFields() {
        TransportParameters sent = new TransportParameters();
        sent.originalDestinationConnectionId = new byte[] { 9, 9 };
        sent.statelessResetToken = new byte[16];
        sent.maxIdleTimeout = 1 << 20;
        sent.initialMaxData = 1 << 30;
        sent.ackDelayExponent = 8;
        sent.disableActiveMigration = true;
        sent.initialSourceConnectionId = new byte[] { 1, 2, 3, 4 };
        TransportParameters received = new TransportParameters();
        received.decode(sent.encode());
        // The two objects are compared through toString, so each field set above must show up in
        // it unchanged.
        assertEquals(sent.toString(), received.toString());
    }

    @Test
    void absentMaxAckDelayDecodesAs25() {
        TransportParameters sent = new TransportParameters();
        sent.maxAckDelay = 25;
        TransportParameters received = new TransportParameters();
        received.decode(sent.encode());
        // Whether or not encode writes a value of 25, decoding must yield 25.
        assertEquals(25, received.maxAckDelay);
    }

    @Test
    void decodesPeerBytesSkippingUnknownIds() {
        TransportParameters p = new TransportParameters();
        // max_idle_timeout 30000, max_udp_payload_size 1472, initial_max_data 1048576,
        // active_connection_id_limit 8, reserved id 0x1b, disable_active_migration.
        p.decode(StringUtil.fromHex("010480007530030245c00404801000000e01081b02abcd0c00"));
        assertEquals(30000, p.maxIdleTimeout);
        assertEquals(1472, p.maxUdpPayloadSize);
        assertEquals(1048576, p.initialMaxData);
        assertEquals(8, p.activeConnectionIdLimit);
        // A parameter missing from the input stays at 0.
        assertEquals(0, p.initialMaxStreamsBidi);
        assertTrue(p.disableActiveMigration);
        // Decoding the same object again with a disable_active_migration entry that carries a
        // value fails with this message.
        ApiException e = assertThrows(ApiException.class, () -> p.decode(StringUtil.fromHex("0c0100")));
        assertEquals("wrong length for disable_active_migration", e.getMessage());
    }
}
