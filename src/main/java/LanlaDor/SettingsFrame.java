package LanlaDor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The HTTP/3 SETTINGS frame (type 4): pairs of setting id and value. Ids read here are 0x01
 * QPACK_MAX_TABLE_CAPACITY, 0x06 MAX_FIELD_SECTION_SIZE and 0x07 QPACK_BLOCKED_STREAMS; others
 * are kept and ignored.
 */
class SettingsFrame extends Http3Frame {
    /**
     * Insertion order is kept, so payload() writes ids in the order they were first set or read. A
     * repeated id keeps its first position with its last value.
     */
    protected final Map<Long, Long> settings = new LinkedHashMap<>();

    SettingsFrame() {
        super(4, "SETTINGS");
    }

    public void setMaxTableCapacity(long v) {
        settings.put(1L, v);
    }

    public void setBlockedStreams(long v) {
        settings.put(7L, v);
    }

    public long getMaxTableCapacity() {
        // An absent setting reads as 0 here and in getBlockedStreams.
        return settings.getOrDefault(1L, 0L);
    }

    public long getBlockedStreams() {
        return settings.getOrDefault(7L, 0L);
    }

    /** -1 when absent: no limit. */
    public long getMaxHeaderListSize() {
        return settings.getOrDefault(6L, -1L);
    }

    @Override
    protected void setPayload(byte[] p) {
        FrameBuffer b = new FrameBuffer(p);
        while (b.remaining() > 0)
            settings.put(b.readVarInt(), b.readVarInt());
    }

    @Override
    protected byte[] payload() {
        FrameBuffer b = new FrameBuffer();
        settings.forEach((id, v) -> {
            b.writeVarInt(id);
            b.writeVarInt(v);
        });
        return b.toByteArray();
    }
}
