package LanlaDor;

/** A SETTINGS frame that carries MAX_FIELD_SECTION_SIZE (0x06) alone. */
class MaxHeaderListSizeFrame extends SettingsFrame {

    public void setValue(long v) {
        // 6 is the setting id; a second call replaces the earlier value.
        settings.put(6L, v);
    }
}
