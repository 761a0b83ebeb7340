package LanlaDor;

/**
 * A component's entry, progress and data events.
 */
public interface ProgressListener {
    void entryStart(int index, boolean[] processed);

    void entryDone(int index);

    void progress(int code, long done, long total, int percent);

    void data(byte[] data, int length, String source, long position);
}
