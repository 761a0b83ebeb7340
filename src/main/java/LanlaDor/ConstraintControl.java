package LanlaDor;

public final class ConstraintControl {
    private ConstraintControl() {}

    public static void suspend(DbSession session, boolean all, int triggerMode, TraceLog log) throws Exception {
        throw new UnsupportedOperationException("engine-base");
    }

    public static void resume(DbSession session, boolean all, int triggerMode, TraceLog log) throws Exception {
        throw new UnsupportedOperationException("engine-base");
    }

    public static void resumeAfterError(DbSession session, boolean all, int triggerMode, TraceLog log) throws Exception {
        throw new UnsupportedOperationException("engine-base");
    }

    public static void restore(DbSession session, boolean autoCommit) throws Exception {
        throw new UnsupportedOperationException("engine-base");
    }
}
