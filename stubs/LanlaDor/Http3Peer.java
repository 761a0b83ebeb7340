/*
 * Appends each arrival to a per-stream buffer and reads that buffer from its start; the first call
 * also opens the peer's own streams. An id with bit 2 set is treated as unidirectional and typed
 * once by its leading varint. A request stream is answered only when its FIN arrives, and any
 * QPACK acknowledgments produced while decoding go out on the decoder stream before the response.
 */
package LanlaDor;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in: the server end of QuicConnection's in-memory pair, a small HTTP/3 server built from the
 * project's own frame and QPACK classes. On first contact it opens its control stream (SETTINGS)
 * and its QPACK encoder and decoder streams; it applies the client's SETTINGS and QPACK streams, and
 * answers each request when its stream ends: status 200 and a text body that echoes the request's
 * fields, one "name: value" line each, then its body.
 */
class Http3Peer {
    private final QuicConnection quic;

    private final QpackCodec codec = new QpackCodec(null);

    private final Hashtable<Long, FrameBuffer> buffers = new Hashtable<>();

    private final Hashtable<Long, Long> streamTypes = new Hashtable<>();

    private long decoderStream = -1;

    Http3Peer(QuicConnection quic) {
        this.quic = quic;
    }

    void receive(long id, byte[] data, boolean fin) {
        if (decoderStream < 0)
            open();
        FrameBuffer buf = buffers.computeIfAbsent(id, k -> new FrameBuffer());
        buf.setPosition(buf.size());
        buf.appendBytes(data, 0, data.length);
        buf.rewind();
        if ((id & 2) != 0)
            readUnidirectional(id, buf);
        else if (fin)
            answer(id, buf);
    }

    private void open() {
        SettingsFrame settings = new SettingsFrame();
        settings.setMaxTableCapacity(4096);
        settings.setBlockedStreams(16);
        codec.applySettings(true, 4096, 16);
        FrameBuffer control = new FrameBuffer();
        control.writeVarInt(0);
        settings.writeTo(control);
        quic.queue(quic.openPeerStream(), control.toByteArray(), false);
        quic.queue(quic.openPeerStream(), new byte[] { 2 }, false);
        decoderStream = quic.openPeerStream();
        quic.queue(decoderStream, new byte[] { 3 }, false);
    }

    private void readUnidirectional(long id, FrameBuffer buf) {
        if (!streamTypes.containsKey(id)) {
            streamTypes.put(id, buf.readVarInt());
            buf.compact();
        }
        long type = streamTypes.get(id);
        if (type == 0) {
            for (Http3Frame f; (f = Http3Frame.read(buf)) != null;)
                if (f instanceof SettingsFrame s)
                    codec.applySettings(false, s.getMaxTableCapacity(), s.getBlockedStreams());
        } else if (type == 2) {
            FrameBuffer out = new FrameBuffer();
            codec.handleEncoderInstructions(buf, out);
            if (out.size() > 0)
                quic.queue(decoderStream, out.toByteArray(), false);
        } else if (type == 3)
            codec.handleDecoderInstructions(buf);
    }

    private void answer(long id, FrameBuffer buf) {
        Vector fields = new Vector();
        FrameBuffer acknowledgments = new FrameBuffer();
        ByteBuilder text = new ByteBuilder(), body = new ByteBuilder();
        for (Http3Frame f; (f = Http3Frame.read(buf)) != null;)
            if (f instanceof HeadersFrame h)
                codec.decodeHeaders(h.getHeaderBlock(), fields, id, acknowledgments);
            else if (f instanceof DataFrame d)
                body.append(d.getData());
        if (acknowledgments.size() > 0)
            quic.queue(decoderStream, acknowledgments.toByteArray(), false);
        for (int i = 0; i < fields.size(); i += 2)
            text.appendString(fields.get(i) + ": " + fields.get(i + 1) + "\n");
        text.append(body.toByteArray());
        Vector response = new Vector(Arrays.asList(":status", "200", "content-type", "text/plain", "content-length", "" + text.size()));
        ByteBuilder block = new ByteBuilder();
        codec.encodeHeaders(response, new ByteBuilder(), block);
        HeadersFrame headers = new HeadersFrame();
        headers.setHeaderBlock(block.toByteArray());
        DataFrame data = new DataFrame();
        data.setData(text.toByteArray());
        FrameBuffer out = new FrameBuffer();
        headers.writeTo(out);
        data.writeTo(out);
        quic.queue(id, out.toByteArray(), true);
    }
}
