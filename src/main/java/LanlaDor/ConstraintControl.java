package LanlaDor;

/** Runs a load as one transaction of the session: commits held back, then committed or rolled back. */
public final class ConstraintControl {
    private ConstraintControl() {}

    /**
     * Only auto-commit is switched off; all, triggerMode and log do not affect this step.
     */
    public static void suspend(DbSession session, boolean all, int triggerMode, TraceLog log) throws Exception {
        session.setAutoCommit(false);
    }

    public static void resume(DbSession session, boolean all, int triggerMode, TraceLog log) throws Exception {
        session.commit();
    }

    public static void resumeAfterError(DbSession session, boolean all, int triggerMode, TraceLog log) throws Exception {
        session.rollback();
    }

    /**
     * Puts back the auto-commit mode the caller read before suspend.
     */
    public static void restore(DbSession session, boolean autoCommit) throws Exception {
        session.setAutoCommit(autoCommit);
    }
}
