/*
 * Runs HTTP/3 over a QuicConnection on behalf of an HttpTransport, which supplies settings and
 * logging and receives the response events. The constructor builds the QUIC connection with ALPN
 * h3. openConnection then opens the local control stream with SETTINGS plus the QPACK encoder and
 * decoder streams. A request goes through openRequestStream, buildRequestHeaders, sendHeaders and
 * sendBody in that order. Incoming bytes arrive in onData, are buffered per stream, and are either
 * routed to the QpackCodec or parsed into frames that receiveFrame turns into numbered response
 * events on the transport. resetState clears the stream ids, the per-stream tables and the codec
 * together each time a connection is opened.
 */
package LanlaDor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class Http3Connection implements QuicConnectionListener
{
    /**
     * Supplies timeouts, hosts, logging and event delivery. Once detach has cleared it, every
     * method that touches it throws NullPointerException.
     */
    private HttpTransport context;

    private QuicConnection quicConnection;

    /**
     * QPACK state shared by sending and receiving. Each resetState replaces it, so table entries
     * never survive a reopen.
     */
    private QpackCodec headerCodec;

    /**
     * Each stream id holds -1 until the stream is opened locally or identified from the peer's
     * first byte; describeStream and onData compare against these ids.
     */
    private long controlStreamId;

    private long peerControlStreamId;

    private long encoderStreamId;

    private long peerEncoderStreamId;

    private long decoderStreamId;

    private long peerDecoderStreamId;

    /**
     * Maps a peer push stream id to its push id.
     */
    private Hashtable pushStreams;

    /**
     * 0x7fffffff is 2147483647. openConnection advertises it only while it is greater than zero.
     */
    private long maxHeaderListSize;

    /**
     * 0x100000 offers the peer 1048576 bytes of QPACK dynamic table.
     */
    private long tableCapacity;

    private long blockedStreams;

    private long peerMaxHeaderListSize;

    /**
     * Receives the decoded headers of the most recent PUSH_PROMISE and is cleared before each one.
     */
    private Vector pendingData;

    /**
     * Holds, per stream id, the received bytes in a FrameBuffer. The entry is created on the
     * stream's first chunk and dropped in onStreamClose.
     */
    private Hashtable receiveBuffers;

    /**
     * Used as a set, with key and value both the stream id. Membership decides whether onData
     * parses frames on that stream.
     */
    private Hashtable requestStreams;

    /**
     * -1 means no content-length has been seen; shouldCloseStream uses the value only when it is
     * positive.
     */
    private long expectedContentLength;

    private boolean keepAlive;

    public Http3Connection(HttpTransport wrapper)
    {
        context = null;
        quicConnection = null;
        headerCodec = null;
        controlStreamId = -1L;
        peerControlStreamId = -1L;
        encoderStreamId = -1L;
        peerEncoderStreamId = -1L;
        decoderStreamId = -1L;
        peerDecoderStreamId = -1L;
        pushStreams = new Hashtable();
        maxHeaderListSize = 0x7fffffffL;
        tableCapacity = 0x100000L;
        blockedStreams = 10L;
        peerMaxHeaderListSize = -1L;
        pendingData = new Vector();
        receiveBuffers = new Hashtable();
        requestStreams = new Hashtable();
        expectedContentLength = -1L;
        keepAlive = false;
        // context must be set before initStreams, which reads the QUIC options from it.
        context = wrapper;
        initStreams();
    }

    public long getMaxHeaderListSize()
    {
        return maxHeaderListSize;
    }

    public boolean getKeepAlive()
    {
        return keepAlive;
    }

    public void setKeepAlive(boolean flag)
    {
        keepAlive = flag;
    }

    public String getConnectionName()
    {
        return quicConnection.getName();
    }

    public boolean isConnected()
    {
        return quicConnection.isConnected();
    }

    public void setOpen(boolean flag)
    {
        if(flag)
            openConnection();
        else
            closeConnection();
    }

    public void openConnection()
    {
        // Gives a fresh codec and forgets stream ids left from an earlier connection before any
        // new stream is created.
        resetState();
        String s = (new StringBuilder()).append("ConnectionTimeout=").append(context.getTimeout()).toString();
        quicConnection.config(s);
        quicConnection.transportSettings = context.getTransportSettings();
        quicConnection.setLocalEndpoint(context.getLocalHost(), context.getLocalPort());
        // The control stream is opened first; sendFrames below writes stream type 0 in front of
        // its SETTINGS frames.
        controlStreamId = quicConnection.createUnidirectionalStream();
        Vector vector = new Vector();
        SettingsFrame setting = new SettingsFrame();
        setting.setMaxTableCapacity(tableCapacity);
        setting.setBlockedStreams(blockedStreams);
        vector.add(setting);
        // With the default 2147483647 this frame is added; a value of zero or less would leave it
        // out.
        if(getMaxHeaderListSize() > 0L)
        {
            MaxHeaderListSizeFrame headerListSetting = new MaxHeaderListSizeFrame();
            headerListSetting.setValue(getMaxHeaderListSize());
            vector.add(headerListSetting);
        }
        sendFrames(controlStreamId, vector, 0, false);
        encoderStreamId = quicConnection.createUnidirectionalStream();
        // The encoder and decoder streams announce themselves with a one-byte stream type, 2 and
        // 3, written directly rather than through sendFrames.
        byte encoderStreamType[] = {
            2
        };
        quicConnection.writeStream(encoderStreamId, encoderStreamType, 0, 1);
        decoderStreamId = quicConnection.createUnidirectionalStream();
        byte decoderStreamType[] = {
            3
        };
        quicConnection.writeStream(decoderStreamId, decoderStreamType, 0, 1);
        logAt(3, (new StringBuilder()).append("Open Our Encoder Stream(id=").append(encoderStreamId).append(")").toString(), "Info");
        logAt(3, (new StringBuilder()).append("Open Our Decoder Stream(id=").append(decoderStreamId).append(")").toString(), "Info");
        // true marks these as our own settings; the peer's settings arrive in receiveFrame's
        // SETTINGS case with false.
        headerCodec.applySettings(true, tableCapacity, blockedStreams);
    }

    public void closeConnection()
    {
        quicConnection.disconnect();
    }

    public void flushConnection()
    {
        quicConnection.flush();
    }

    public String sendRequest(PropertyRequest req)
        throws ApiException
    {
        return quicConnection.request(req);
    }

    public Vector buildRequestHeaders(String scheme, String method, String path)
    {
        // A flat list of alternating name and value entries, with the pseudo-headers first.
        Vector headers = new Vector();
        headers.add(":method");
        headers.add(method.toUpperCase());
        headers.add(":scheme");
        headers.add(scheme);
        headers.add(":path");
        headers.add(path);
        headers.add(":authority");
        // :authority joins host and port, so host h and port 443 give h:443.
        headers.add((new StringBuilder()).append(context.getRemoteHost()).append(":").append(context.getRemotePort()).toString());
        String request = context.buildHeaders(method, false);
        String headerLines[] = StringUtil.splitAll(request, "\r\n");
        for(int i = 0; i < headerLines.length; i++)
        {
            String header = headerLines[i];
            // Splits at the first colon only, so "Accept: a:b" gives name Accept and value a:b.
            // Lines without a colon are skipped.
            int pos = header.indexOf(":");
            if(pos >= 0)
            {
                String name = header.substring(0, pos).trim();
                String value = header.substring(pos + 1).trim();
                // Host is left out because :authority already carries it; Connection is left out
                // as well.
                if(!name.equalsIgnoreCase("Host") && !name.equalsIgnoreCase("Connection")) {
                    headers.add(name);
                    headers.add(value);
                }
            }
        }

        return headers;
    }

    public long openRequestStream()
    {
        long streamId = quicConnection.createBidirectionalStream();
        // Registering the id lets onData parse frames arriving on this stream and lets
        // describeStream name it.
        HashtableUtil.put(requestStreams, Long.valueOf(streamId), Long.valueOf(streamId));
        return streamId;
    }

    public void sendHeaders(long streamId, Vector headers, boolean end)
    {
        ByteBuilder headerBlock = new ByteBuilder();
        ByteBuilder encoderInstrBlock = new ByteBuilder();
        // Encoder instructions go to our encoder stream before the HEADERS frame is sent, so the
        // peer has the table entries that the header block refers to.
        headerCodec.encodeHeaders(headers, encoderInstrBlock, headerBlock);
        if(encoderInstrBlock.size() > 0)
            quicConnection.writeStream(encoderStreamId, encoderInstrBlock.toByteArray(), 0, encoderInstrBlock.size());
        HeadersFrame frame = new HeadersFrame();
        frame.setHeaderBlock(headerBlock.toByteArray());
        logAt(3, (new StringBuilder()).append("==> stream id: ").append(streamId).append(", frame: ").append(frame.toString()).toString(), "Frame");
        FrameBuffer buf = new FrameBuffer();
        frame.writeTo(buf);
        // Passing end as true closes the request stream right after the headers, for requests
        // without a body.
        quicConnection.sendStreamData(streamId, buf.toByteArray(), 0, buf.size(), end);
    }

    public void sendBody(long streamId, InputStream stream, boolean autoClose)
    {
        try
        {
            context.logStatus("Sending Body", "Info");
            // Reads in chunks of 5 MiB (524288 * 10 bytes). The end of the input ends the stream
            // with an empty write, also for an empty body.
            byte buf[] = new byte[524288 * 10];
            do
            {
                int len;
                if((len = stream.read(buf, 0, buf.length)) <= 0)
                {
                    quicConnection.sendStreamData(streamId, buf, 0, 0, true);
                    break;
                }
                if(context.getLogLevel() >= 3)
                    context.logData(StringUtil.formatForLog(StringUtil.encodeBytes(8, buf, 0, len, true)), "RequestBody");
                DataFrame frameData = new DataFrame();
                // A short read is copied so the frame holds exactly len bytes; a full read hands
                // over buf itself.
                frameData.setData(len != buf.length ? StringUtil.copyBytes(buf, 0, len) : buf);
                // -1 writes no stream-type prefix. end stays false because the empty write at end
                // of input closes the stream.
                sendFrame(streamId, frameData, -1, false);
            } while(true);
        }
        catch(Exception ex)
        {
            String errMsg = (new StringBuilder()).append("Failed to send body: ").append(ApiException.describe(ex)).toString();
            // Any failure, including one from the QUIC layer, is rethrown as ApiException code
            // 151. The finally block still closes the input when asked and logs completion.
            throw new ApiException(ex, 151, errMsg);
        }
        finally
        {
            if(autoClose)
                try
                {
                    stream.close();
                }
                catch(IOException ex)
                {
                }
            context.logStatus("Finished sending body", "Info");
        }
    }

    public void resetStream(long streamId)
    {
        // 256 is also the code onError leaves out when recording the last error. After the id is
        // removed, later data on it is only logged as an unknown stream.
        quicConnection.closeStream(streamId, 256L);
        requestStreams.remove(Long.valueOf(streamId));
    }

    public void initStreams()
    {
        // This object is passed as the listener, so all QUIC callbacks below arrive on it.
        quicConnection = new QuicConnection(this, context.getQuicOptions());
        quicConnection.config("KeepAlive=true");
        quicConnection.setAlpn("h3");
        quicConnection.config("MaxCloseDelay=0");
        // resetState runs here too. keepAlive is still false at construction, so QUIC logging
        // starts at level 0.
        resetState();
    }

    public void detach()
    {
        context = null;
    }

    private void resetState()
    {
        headerCodec = new QpackCodec(this);
        // QUIC logging follows the transport's level only while keepAlive is true; otherwise it is
        // set to 0.
        quicConnection.setLogLevel(keepAlive ? context.getLogLevel() : 0);
        controlStreamId = -1L;
        peerControlStreamId = -1L;
        encoderStreamId = -1L;
        peerEncoderStreamId = -1L;
        decoderStreamId = -1L;
        peerDecoderStreamId = -1L;
        pushStreams.clear();
        receiveBuffers.clear();
        requestStreams.clear();
        expectedContentLength = -1L;
    }

    private void sendFrames(long streamId, Vector frames, int unidirectionalStreamType, boolean end)
    {
        FrameBuffer buf = new FrameBuffer();
        // A type of 0 or more is written as a varint prefix, which belongs only on the first write
        // of a unidirectional stream; -1 skips it.
        if(unidirectionalStreamType >= 0)
            buf.writeVarInt(unidirectionalStreamType);
        StringBuilder strBuilder = new StringBuilder();
        for(int i = 0; i < frames.size(); i++)
        {
            Http3Frame frame = (Http3Frame)frames.get(i);
            frame.writeTo(buf);
            if(i > 0)
                strBuilder.append("\r\n");
            strBuilder.append((new StringBuilder()).append("Sending (StreamId:").append(streamId).append(", StreamName:").append(describeStream(streamId)).append(")\r\n==> ").append(frame.toString()).toString());
        }

        // All frames go out in a single write, and the combined log line is emitted after sending.
        quicConnection.sendStreamData(streamId, buf.toByteArray(), 0, buf.size(), end);
        logAt(3, strBuilder.toString(), "Info");
    }

    private void sendFrame(long streamId, Http3Frame frame, int unidirectionalStreamType, boolean end)
    {
        FrameBuffer buf = new FrameBuffer();
        if(unidirectionalStreamType >= 0)
            buf.writeVarInt(unidirectionalStreamType);
        frame.writeTo(buf);
        quicConnection.sendStreamData(streamId, buf.toByteArray(), 0, buf.size(), end);
        logAt(3, (new StringBuilder()).append("Sending (StreamId:").append(streamId).append(", StreamName:").append(describeStream(streamId)).append(")").toString(), "Info");
        logAt(3, (new StringBuilder()).append("==> ").append(frame.toString()).toString(), "Frame");
    }

    private void receiveFrame(long streamId, Http3Frame frame)
    {
        logAt(3, (new StringBuilder()).append("Receiving (StreamId:").append(streamId).append(", StreamName:").append(describeStream(streamId)).append(")").toString(), "Info");
        logAt(3, (new StringBuilder()).append("<== ").append(frame.toString()).toString(), "Frame");
        // Frame types follow HTTP/3: 0 is DATA, 1 HEADERS, 4 SETTINGS and 5 PUSH_PROMISE. Any
        // other type has already been logged above and is otherwise ignored.
        switch((int)frame.getType())
        {
            case 4:
            {
                SettingsFrame setting = (SettingsFrame)frame;
                peerMaxHeaderListSize = setting.getMaxHeaderListSize();
                // The peer's limits go to the codec as remote settings, marked by false.
                headerCodec.applySettings(false, setting.getMaxTableCapacity(), setting.getBlockedStreams());
                break;
            }

            case 0:
            {
                DataFrame frameData = (DataFrame)frame;
                // Event 2 carries body bytes; event 3 with an empty string signals that the
                // response is complete.
                context.fireResponseEvent(2, frameData.getData());
                if(shouldCloseStream(streamId))
                    context.fireResponseEvent(3, "");
                break;
            }

            case 1:
            {
                HeadersFrame frameParts = (HeadersFrame)frame;
                Vector headers = new Vector();
                FrameBuffer decoderInstrBlock = new FrameBuffer();
                headerCodec.decodeHeaders(frameParts.getHeaderBlock(), headers, streamId, decoderInstrBlock);
                // Decoder instructions produced while decoding are sent back on our decoder
                // stream.
                if(decoderInstrBlock.size() > 0)
                    quicConnection.postStreamData(decoderStreamId, decoderInstrBlock.toByteArray(), 0, decoderInstrBlock.size(), false);
                moveStatusFirst(headers);
                // One Vector is reused for every pair, so an event 0 listener sees it cleared and
                // refilled on the next pair and must copy anything it keeps.
                Vector onemsg = new Vector();
                int i = 0;
                // Assumes an even count, with names at even indexes and values right after them.
                while(i < headers.size())
                {
                    onemsg.clear();
                    onemsg.add(headers.get(i));
                    onemsg.add(headers.get(i + 1));
                    context.fireResponseEvent(0, onemsg);
                    i += 2;
                }
                recordContentLength(headers);
                // Event 1 marks the end of the header block; it fires after every pair was
                // delivered and the content length was recorded.
                context.fireResponseEvent(1, "");
                if(shouldCloseStream(streamId))
                    context.fireResponseEvent(3, "");
                break;
            }

            case 5:
            {
                PushPromiseFrame frameParts = (PushPromiseFrame)frame;
                pendingData.clear();
                FrameBuffer decoderInstrBlock = new FrameBuffer();
                // Push promise headers are stored only in pendingData, and no event is fired for
                // them.
                headerCodec.decodeHeaders(frameParts.getHeaderBlock(), pendingData, streamId, decoderInstrBlock);
                if(decoderInstrBlock.size() > 0)
                    quicConnection.postStreamData(decoderStreamId, decoderInstrBlock.toByteArray(), 0, decoderInstrBlock.size(), false);
                break;
            }
        }
    }

    private QuicStream findStream(long streamId)
    {
        // Scans the QUIC connection's streams linearly and returns null when the id is not among
        // them.
        Vector streams = quicConnection.getStreams();
        for(int i = 0; i < streams.size(); i++)
        {
            QuicStream stream = (QuicStream)streams.get(i);
            if(stream.getId() == streamId)
                return stream;
        }

        return null;
    }

    private String describeStream(long streamId)
    {
        // The checks run in this order, and the first match wins.
        if(streamId == controlStreamId)
            return "Our Control Stream";
        if(streamId == peerControlStreamId)
            return "Peer Control Stream";
        if(streamId == encoderStreamId)
            return "Our Encoder Stream";
        if(streamId == peerEncoderStreamId)
            return "Peer Encoder Stream";
        if(streamId == decoderStreamId)
            return "Our Decoder Stream";
        if(streamId == peerDecoderStreamId)
            return "Peer Decoder Stream";
        if(requestStreams.containsKey(Long.valueOf(streamId)))
            return "Request/Response Stream";
        if(pushStreams.containsKey(Long.valueOf(streamId)))
            return "Push Stream";
        else
            return "Unknown stream";
    }

    private void moveStatusFirst(Vector headers)
    {
        int idx = headers.indexOf(":status");
        // idx > 0 leaves the list alone when :status is already first (0) or absent (-1). For
        // example, [content-type, text/html, :status, 200] loses 200 and then :status, and both
        // are reinserted at the front to give [:status, 200, content-type, text/html].
        if(idx > 0)
        {
            String value = (String)headers.get(idx + 1);
            headers.removeElementAt(idx + 1);
            headers.removeElementAt(idx);
            headers.insertElementAt(":status", 0);
            headers.insertElementAt(value, 1);
        }
    }

    private void recordContentLength(Vector headers)
    {
        // Every name position is checked, so if several content-length headers appear, the last
        // one wins. The value is held for the whole connection, not per stream.
        for(int i = 0; i < headers.size(); i += 2)
            if(StringUtil.isEqual((String)headers.get(i), "content-length"))
                expectedContentLength = StringUtil.parseLong((String)headers.get(i + 1));

    }

    private boolean shouldCloseStream(long streamId)
    {
        // A stream that the QUIC layer no longer lists counts as finished.
        QuicStream stream = findStream(streamId);
        if(stream == null)
            return true;
        FrameBuffer stream_data = (FrameBuffer)HashtableUtil.get(receiveBuffers, Long.valueOf(streamId));
        // Bytes still held in the stream's receive buffer keep it open, even if the QUIC stream
        // itself has finished.
        if(stream_data != null && stream_data.size() > 0)
            return false;
        if(stream.isFinished())
            return true;
        // Without isFinished, completion needs a positive content length that has been reached:
        // with content-length 1000, 1000 received bytes give true and 999 give false.
        return expectedContentLength > 0L && context.getBytesReceived() >= expectedContentLength;
    }

    public void logAt(int level, String msg, String type)
    {
        context.log(level, msg, type);
    }

    @Override
    public void onStreamStart(long streamId)
    {
    }

    @Override
    public void onData(long streamId, byte data[], int start, int length)
    {
// The labelled block lets each routing branch leave with break handled. Any exception is caught
// below, logged at level 1 and stored as the last error instead of being thrown back to the QUIC
// layer.
handled:
        {
            try
            {
                FrameBuffer buffer = (FrameBuffer)HashtableUtil.get(receiveBuffers, Long.valueOf(streamId));
                // No buffer yet means this is the stream's first chunk, the only time a
                // stream-type byte is read.
                if(buffer == null)
                {
                    QuicStream stream = findStream(streamId);
                    // Type 3 is the kind that the warning below calls a server-initiated
                    // unidirectional stream; its first byte names the HTTP/3 stream type.
                    if(stream.getType() == 3)
                    {
                        byte unidirectionalType = data[start];
                        if(unidirectionalType == 0)
                        {
                            logAt(3, (new StringBuilder()).append("Peer Control Stream opened(id=").append(streamId).append(")").toString(), "Info");
                            peerControlStreamId = streamId;
                        } else
                        if(unidirectionalType == 1)
                        {
                            // After the type byte, a push stream carries its push id as a varint.
                            // For example, bytes 1, 5 give push id 5: position 1 skips the id
                            // here, and start++ below skips the type byte.
                            FrameBuffer typeBuffer = new FrameBuffer(StringUtil.copyBytes(data, start + 1, length - 1));
                            long pushId = typeBuffer.readVarInt();
                            HashtableUtil.put(pushStreams, Long.valueOf(streamId), Long.valueOf(pushId));
                            logAt(3, (new StringBuilder()).append("Peer Push Stream opened(id=").append(streamId).append(", push id=").append(pushId).append(")").toString(), "Info");
                            start += typeBuffer.position();
                            length -= typeBuffer.position();
                        } else
                        if(unidirectionalType == 2)
                        {
                            logAt(3, (new StringBuilder()).append("Peer Encoder Stream opened(id=").append(streamId).append(")").toString(), "Info");
                            peerEncoderStreamId = streamId;
                        } else
                        if(unidirectionalType == 3)
                        {
                            logAt(3, (new StringBuilder()).append("Peer Decoder Stream opened(id=").append(streamId).append(")").toString(), "Info");
                            peerDecoderStreamId = streamId;
                        } else
                        {
                            // An unknown type gets warning 202 and no buffer, so the next chunk on
                            // that stream is examined as a first chunk again.
                            onWarning(202, (new StringBuilder()).append("Unknown Server Initiated Unidirectional Stream: ").append(streamId).append(", ignore the data: ").append(StringUtil.bytesToString(data)).toString());
                            return;
                        }
                        start++;
                        length--;
                    }
                    buffer = new FrameBuffer();
                    HashtableUtil.put(receiveBuffers, Long.valueOf(streamId), buffer);
                }
                // New bytes are appended after anything kept from earlier chunks, and parsing then
                // restarts from the buffer's beginning.
                buffer.setPosition(buffer.size());
                buffer.appendBytes(data, start, length);
                // The buffer is empty when the chunk held only the stream-type prefix.
                if(buffer.size() == 0)
                    break handled;
                buffer.rewind();
                if(streamId == peerEncoderStreamId)
                {
                    FrameBuffer instBlock = new FrameBuffer();
                    // Acknowledgements produced for the peer's encoder instructions are sent on
                    // our own decoder stream.
                    headerCodec.handleEncoderInstructions(buffer, instBlock);
                    if(instBlock.size() > 0)
                        quicConnection.postStreamData(decoderStreamId, instBlock.toByteArray(), 0, instBlock.size(), false);
                    break handled;
                }
                if(streamId == peerDecoderStreamId)
                {
                    headerCodec.handleDecoderInstructions(buffer);
                    break handled;
                }
                if(streamId == peerControlStreamId || pushStreams.containsKey(Long.valueOf(streamId)) || requestStreams.containsKey(Long.valueOf(streamId)))
                {
                    do
                    {
                        if(buffer.remaining() <= 0)
                            break;
                        // Frames are read until the buffer is drained or read returns null.
                        Http3Frame frame = Http3Frame.read(buffer);
                        if(frame == null)
                            break;
                        receiveFrame(streamId, frame);
                    } while(true);
                    break handled;
                }
                // Data on any other stream, including one removed by resetStream, is only logged.
                logAt(3, (new StringBuilder()).append("Unknown stream(id=").append(streamId).append("), ignore the data").toString(), "Info");
            }
            catch(Exception ex)
            {
                logAt(1, (new StringBuilder()).append("Error: ").append(ApiException.describe(ex)).toString(), "Info");
                context.setLastError(ex);
            }
        }
    }

    @Override
    public void onStreamClose(long streamId)
    {
        logAt(3, (new StringBuilder()).append(describeStream(streamId)).append(" is close(id=").append(streamId).append(")").toString(), "Info");
        // Drops the stream's request or push registration and its buffered bytes.
        if(requestStreams.containsKey(Long.valueOf(streamId)))
            requestStreams.remove(Long.valueOf(streamId));
        if(receiveBuffers.containsKey(Long.valueOf(streamId)))
            receiveBuffers.remove(Long.valueOf(streamId));
        if(pushStreams.containsKey(Long.valueOf(streamId)))
            pushStreams.remove(Long.valueOf(streamId));
    }

    @Override
    public void onStreamEnd(long streamId)
    {
    }

    @Override
    public void onMessage(String message)
    {
        context.handleMessage(message);
    }

    @Override
    public void onBytes(byte originalData[], String transID, String kind, String serviceName, boolean flags[])
    {
        context.handleBytes(originalData, transID, kind, serviceName, flags);
    }

    @Override
    public void onInfo(int code, String info)
    {
        context.handleInfo(code, info);
    }

    @Override
    public void onError(int code, String msg)
    {
        // Codes of zero or less, and 256, are passed on but not stored as the last error; 151, for
        // example, is stored and then passed on.
        if(code > 0 && code != 256)
            context.setLastError(new ApiException(code, msg));
        context.handleError(code, msg);
    }

    @Override
    public void onWarning(int code, String msg)
    {
        context.handleWarning(code, msg);
    }

    @Override
    public void onLogEntry(int level, String logClause, String logType)
    {
        // QUIC log lines get a [QUIC] prefix before going to the transport's log.
        context.log(level, (new StringBuilder()).append("[QUIC]").append(logClause).toString(), logType);
    }
}
