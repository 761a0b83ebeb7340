package LanlaDor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.Paths;

/**
 * Base of the components: the owner, named properties through config(), the lock, API timeout,
 * idle limit and last error of the connection components, and for archives the source, the
 * progress events and the writing of one entry.
 */
public abstract class ComponentBase extends CoreBase {

    /**
     * The same array as EMPTY, not a copy.
     */
    protected static final byte[] DEFAULT_BYTES = EMPTY;
    static final byte[] CRLF = {'\r', '\n'};
    /** HTTP lines end at LF; a CR before it stays in the line. */
    static final byte[] HTTP_EOL = {'\n'};

    protected Object owner;
    protected ProgressListener progressListener;
    protected InputStream inputStream;
    protected String archiveFile = "";
    protected boolean closeInputStream = true;
    protected long bytesProcessed;
    protected long totalBytes;
    /** 0 idle, 1 ready, 2 busy, 3 extracting. */
    protected int state;
    protected volatile boolean aborted;
    protected int bufferSize = 16384;
    protected TextEncoding encoding = new TextEncoding("");
    protected String entryFilter = "";
    protected String pathSeparator = File.separator;
    protected StreamCopier streamCopier = new StreamCopier();
    private boolean writeToProgressEvent;
    /** The monitor of all connection state; every wait is a wait on it. */
    protected final Object lock = new Object();
    /** The thread events are moved to (FireFromMasterThread), or null for the calling thread. */
    protected Thread mainThread;
    protected ApiException lastError;
    protected int flags;
    /** Seconds a timed operation may take (property Timeout); 0 waits without limit. */
    protected int apiTimeout;
    /** Start of the running timed operation in ms, 0 when none runs. */
    protected long apiTimeoutStart;
    protected boolean restoreApiTimeout;
    protected boolean idleCheckPending;
    protected boolean usePlatformSecurityApi = true;
    protected boolean providerDisabled;
    protected boolean disposed;
    protected long lastActivity;
    protected int idleLimit;
    /** Milliseconds a unit of apiTimeout and idleLimit. */
    protected int timeUnit = 1000;
    private boolean internalThisInstance;

    protected ComponentBase(Object owner) {
        this.owner = owner;
    }

    /** Gets ("Name") or sets ("Name=value") a named property; a get returns the value as text. */
    public String config(String spec) {
        // PropertyRequest parses the spec; an unknown name throws ApiException 201.
        return applyProperty(new PropertyRequest(spec));
    }

    /** The property hook the socket components override; the same as processProperty. */
    protected String applyProperty(PropertyRequest pr) throws ApiException {
        return processProperty(pr);
    }

    /** The base's own properties; subclasses handle theirs first. */
    protected String processProperty(PropertyRequest pr) throws ApiException {
        // Each get returns the current value at once; a set falls through and returns "".
        if (pr.is("Timeout")) {
            if (pr.isGet()) return "" + apiTimeout;
            apiTimeout = pr.getInt();
        } else if (pr.is("BufferSize")) {
            if (pr.isGet()) return "" + bufferSize;
            bufferSize = pr.getInt();
        } else if (pr.is("Encoding")) {
            if (pr.isGet()) return encoding.getCharset();
            // A new TextEncoding replaces the old one.
            encoding = new TextEncoding(pr.getString());
        } else if (pr.is("EntryFilter")) {
            if (pr.isGet()) return entryFilter;
            entryFilter = pr.getString();
        } else if (pr.is("CloseInputStream")) {
            if (pr.isGet()) return "" + closeInputStream;
            closeInputStream = pr.getBoolean();
        } else {
            throw new ApiException(201, "Unknown property: " + pr.getName() + ".");
        }
        return "";
    }

    public void setOwner(Object owner) {
        this.owner = owner;
    }

    public void dispose(boolean gracefully) {
        // Marks the component disposed, then frees resources; shutdown frees them without marking.
        disposed = true;
        releaseResources();
    }

    void releaseResources() {
        release();
    }

    protected void release() {
    }

    public void shutdown() throws ApiException {
        releaseResources();
    }

    public void log(String line) {
    }

    public void onError(int code, String description) {
    }

    public void setIdleTimeout(int idleTimeout) {
        // The limit counts in units of timeUnit milliseconds.
        idleLimit = idleTimeout;
    }

    int getTimeout() {
        return apiTimeout;
    }

    /** Starts the API timer. */
    void beginCloseTimeout() {
        // A non-zero start means a timer runs; waitForEvents measures the remaining time from
        // here.
        apiTimeoutStart = System.currentTimeMillis();
    }

    /** Starts the API timer for an open or send; subclasses reset their handshake state too. */
    void resetHandshake() {
        beginCloseTimeout();
    }

    /** Runs a flagged idle check; the base has none of its own. */
    void checkIdle() {
        idleCheckPending = false;
    }

    /** One wait on lock of at most remainingMs; none left is a timeout. */
    void processTimeout(int remainingMs) throws ApiException {
        // Each wait is capped at 50 ms, so callers recheck state and errors at least that often.
        // Nothing left throws 301.
        if (remainingMs <= 0) throw new ApiException(301, "Timeout.");
        PlatformUtil.waitOn(lock, Math.min(remainingMs, 50));
    }

    /** One wait step of a blocking call, bounded by the running API timer; a recorded error surfaces here. */
    void waitForEvents() throws ApiException {
        // With no timer running, every step waits 50 ms, without limit. The long product avoids
        // int overflow: a 30 s timeout started 29950 ms ago leaves 50 ms, and the next step
        // throws.
        processTimeout(apiTimeoutStart == 0 ? Integer.MAX_VALUE : (int) (apiTimeoutStart + (long) apiTimeout * timeUnit - System.currentTimeMillis()));
        // The error is not cleared here, so every later wait throws it again until clearLastError.
        if (lastError != null) throw lastError;
    }

    /** Timers and queued tasks: the base keeps none. */
    void stopTimers() {
    }

    void runPendingTasks() {
    }

    void markActivity() {
        lastActivity = System.currentTimeMillis();
    }

    boolean useInternalSecurityApi() {
        // The internal API is used when this instance forces it or when the platform API is turned
        // off.
        return internalThisInstance || !usePlatformSecurityApi;
    }

    void setInternalThisInstance(boolean internal) {
        internalThisInstance = internal;
    }

    boolean isFireFromMasterThread() {
        return mainThread != null;
    }

    /** On: events are raised on the thread that turns this on, while it waits in a call. */
    void setFireFromMasterThread(boolean on) {
        // The thread that calls this with on = true is recorded.
        mainThread = on ? Thread.currentThread() : null;
    }

    ApiException getLastError() {
        return lastError;
    }

    /** Null clears it; other exceptions are wrapped. */
    void setLastError(Exception e) {
        // A null needs no wrapping and clears the error.
        lastError = e == null || e instanceof ApiException ? (ApiException) e : new ApiException(e);
    }

    void clearLastError() {
        lastError = null;
    }

    protected void raise(int code, String message) throws ApiException {
        throw new ApiException(code, message);
    }

    protected void handleError(Exception e) throws ApiException {
        throw e instanceof ApiException ? (ApiException) e : new ApiException(e);
    }

    public boolean isBusy() {
        // States 2 (busy) and 3 (extracting).
        return state >= 2;
    }

    public void setArchiveFile(String name) throws ApiException {
        // The archive cannot change while busy (125); the name is trimmed.
        if (isBusy()) raise(125, "Component is busy.");
        archiveFile = cleanPath(name);
    }

    /** A caller's stream as the source; it wins over the archive file. */
    public void setInputStream(InputStream in) {
        inputStream = in;
    }

    public boolean isWriteToProgressEvent() {
        return writeToProgressEvent;
    }

    public void setWriteToProgressEvent(boolean value) {
        writeToProgressEvent = value;
    }

    protected String cleanPath(String path) {
        return StringUtil.trimToEmpty(path);
    }

    protected String cleanName(String name) {
        return StringUtil.trimToEmpty(name);
    }

    protected String extractFileName(String path) {
        // Either separator counts; a path with neither is returned whole.
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    protected void fireEntryStart(int index, boolean[] processed) {
        if (progressListener != null) progressListener.entryStart(index, processed);
    }

    protected void fireEntryDone(int index) {
        if (progressListener != null) progressListener.entryDone(index);
    }

    protected void fireProgress(int code) {
        if (progressListener != null) {
            // With an unknown total of 0 the percent is 0. The long product does not overflow: 512
            // of 2048 gives 25.
            progressListener.progress(code, bytesProcessed, totalBytes, totalBytes > 0 ? (int) (bytesProcessed * 100 / totalBytes) : 0);
        }
    }

    protected void fireData(byte[] data, int length, String source, long position) {
        if (progressListener != null) progressListener.data(data, length, source, position);
    }

    /**
     * Writes src to path, or to dataAvailable when WriteToProgressEvent is set. Returns false,
     * writing nothing, when the reader has no entry left or the name does not match EntryFilter.
     * Attributes, the directory flag and the time are not used for gzip entries.
     */
    protected boolean extractEntry(String path, String entryName, InputStream src, long size, int attributes, boolean isDirectory, Object time) throws IOException {
        // && binds tighter than ||: the entry is skipped when the reader has none, or when a
        // filter is set and the name does not match. In a glob, '*' does not cross '/'.
        if (src instanceof ArchiveReader && !((ArchiveReader) src).hasEntry() || !entryFilter.isEmpty()
                && !FileSystems.getDefault().getPathMatcher("glob:" + entryFilter).matches(Paths.get(entryName))) {
            return false;
        }
        // In progress-event mode no file is opened, and writes go to a discarding stream.
        // Otherwise the file is created or truncated; try-with-resources closes it on abort or
        // exception.
        try (OutputStream out = writeToProgressEvent ? OutputStream.nullOutputStream() : new FileOutputStream(path)) {
            // A BufferSize of 0 gives an empty buffer; read then returns 0 and the entry stays
            // empty.
            byte[] buf = new byte[bufferSize];
            // aborted is checked before each read, so an abort takes effect after the current
            // chunk and leaves a partial file. A read of 0 also ends the loop.
            for (int n; !aborted && (n = src.read(buf, 0, buf.length)) > 0; ) {
                // WriteToProgressEvent needs this component to be a DataListener, or this cast
                // throws ClassCastException.
                if (writeToProgressEvent) ((DataListener) this).dataAvailable(buf, 0, n);
                out.write(buf, 0, n);
                // For an ArchiveReader, progress is the reader's position, not the bytes written.
                if (src instanceof ArchiveReader) bytesProcessed = ((ArchiveReader) src).getPosition();
                fireProgress(0);
            }
        }
        // Returns true even when aborted part way.
        return true;
    }
}
