/*
 * Exercises Http3Connection and Http3Client end to end against whatever peer the client reaches
 * with the given QUIC options, checking status, headers, body, log lines and recorded errors.
 * RecordingClient lets a test read back every message passed to log and every exception passed to
 * setLastError. Some tests drive the connection directly, calling openConnection before opening
 * peer or request streams. The push-stream test reaches the private quicConnection field by
 * reflection so it can open a peer stream and feed bytes into it.
 */
package LanlaDor;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class Http3ConnectionTest {

    /** An Http3Client that also keeps the log lines and errors the connection reports. */
    static class RecordingClient extends Http3Client {
        /**
         * Keeps only the message text and drops level and type, so assertions match exact message
         * strings.
         */
        final List<String> log = new ArrayList<>();
        final List<Exception> errors = new ArrayList<>();

        RecordingClient(String quicOptions) {
            super("example.org", 443, quicOptions);
        }

        @Override
        public void log(int level, String msg, String type) {
            log.add(msg);
        }

        @Override
        public synchronized void setLastError(Exception ex) {
            // Records the exception first, then forwards it, so the base client's own handling
            // still runs.
            errors.add(ex);
            super.setLastError(ex);
        }
    }

    @Test
    void requestGetsThePeersAnswerWholeOrByteByByte() throws Exception {
        // The expected body has the request's pseudo-headers and default headers one per line,
        // then the raw body "abc". Its length is also the expected content-length value.
        String echo = ":method: POST\n:scheme: https\n:path: /hello\n:authority: example.org:443\nuser-agent: Http3Client\naccept: */*\nabc";
        // Runs once with default options and once with ChunkSize=1, so the same answer must come
        // out whether data arrives whole or one byte at a time.
        for (String options : new String[] { "", "ChunkSize=1" }) {
            RecordingClient client = new RecordingClient(options);
            assertEquals(200, client.request("post", "/hello", "abc".getBytes()));
            assertEquals(List.of(":status", "200", "content-type", "text/plain", "content-length", "" + echo.length()), client.getHeaders());
            assertEquals(echo, new String(client.getBody()));
            // containsAll ignores order and extra lines, so only the three peer stream openings
            // with ids 3, 7 and 11 must appear.
            assertTrue(client.log.containsAll(List.of("Peer Control Stream opened(id=3)", "Peer Encoder Stream opened(id=7)",
                    "Peer Decoder Stream opened(id=11)")), options);
            assertTrue(client.errors.isEmpty());
        }
    }

    @Test
    void emptyBodyEndsTheRequest() throws Exception {
        Http3Client client = new Http3Client("example.org", 443, "");
        assertEquals(200, client.request("get", "/empty", new byte[0]));
        // With an empty body the echoed text ends right after the last header line.
        assertTrue(new String(client.getBody()).endsWith("accept: */*\n"));
    }

    @Test
    void pushStreamReadsItsPushIdWhereItsBytesStart() throws Exception {
        RecordingClient client = new RecordingClient("");
        Http3Connection connection = new Http3Connection(client);
        connection.openConnection();
        Field quic = Http3Connection.class.getDeclaredField("quicConnection");
        quic.setAccessible(true);
        long id = ((QuicConnection) quic.get(connection)).openPeerStream();
        // Another stream's 3 bytes, then type 1 (push), push id 5 and DATA "hi".
        connection.onData(id, StringUtil.fromHex("7f7f7f010500026869"), 3, 6);
        // The log line and body only match if onData began reading at offset 3 and stopped after
        // the 6 bytes given.
        assertTrue(client.log.contains("Peer Push Stream opened(id=15, push id=5)"));
        assertEquals("hi", new String(client.getBody()));
    }

    @Test
    void cancelledStreamGetsNoResponseAndConnectionStatePassesThrough() {
        RecordingClient client = new RecordingClient("");
        Http3Connection connection = new Http3Connection(client);
        connection.openConnection();
        long id = connection.openRequestStream();
        // The stream is reset before its headers are sent, so after flushing no response headers
        // may reach the client.
        connection.resetStream(id);
        connection.sendHeaders(id, connection.buildRequestHeaders("https", "get", "/"), true);
        connection.flushConnection();
        assertTrue(client.getHeaders().isEmpty());
        // A bare name reads a setting, while "name=value" sets it and returns the new value, here
        // "4".
        assertEquals("h3", connection.sendRequest(new PropertyRequest("ALPN")));
        assertEquals("4", connection.sendRequest(new PropertyRequest("ChunkSize=4")));
        assertTrue(connection.isConnected());
        connection.closeConnection();
        assertFalse(connection.isConnected());
        assertTrue(client.errors.isEmpty());
    }

    @Test
    void quicErrorsBecomeTheLastErrorExceptNoError() {
        RecordingClient client = new RecordingClient("");
        Http3Connection connection = new Http3Connection(client);
        // Neither 256 nor 0 may reach setLastError. Only code 5 does, wrapped as an ApiException
        // with the same code, and it is logged as "code: message".
        connection.onError(256, "closed");
        connection.onError(0, "none");
        assertTrue(client.errors.isEmpty());
        connection.onError(5, "boom");
        assertEquals(5, ((ApiException) client.errors.get(0)).getCode());
        assertTrue(client.log.contains("5: boom"));
    }

    @Test
    void requestHeadersDropHostAndConnection() {
        // Replaces buildHeaders with a fixed HTTP/1.1 request head so the conversion can be
        // checked on its own.
        Http3Client client = new Http3Client("h", 8443, "") {
            @Override
            public String buildHeaders(String method, boolean flag) {
                return "GET /x HTTP/1.1\r\nHost: h\r\nConnection: keep-alive\r\nAccept: */*\r\n";
            }
        };
        Vector headers = new Http3Connection(client).buildRequestHeaders("https", "get", "/x");
        // The result is a flat name, value list in which host and port form :authority ("h:8443").
        // Host and Connection are dropped, and other headers keep their case.
        assertEquals(List.of(":method", "GET", ":scheme", "https", ":path", "/x", ":authority", "h:8443", "Accept", "*/*"), headers);
    }
}
