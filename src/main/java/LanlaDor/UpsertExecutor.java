/*
 * Batch executor that loads rows from a cursor into a table through an upsert statement prepared
 * by the session. executeUpsert holds the session lock for the whole load. It suspends
 * constraints, brackets the load with beginUpdate and endUpdate, then resumes constraints and
 * restores the commit state. Each row is bound by the session and added to the statement's batch.
 */
package LanlaDor;

import java.sql.PreparedStatement;

class UpsertExecutor extends BatchExecutor  
{   
    public UpsertExecutor(DbSession session, TraceLog logger, int mode)
    {
        super(session, logger, mode);
    }
    
    @Override
    public LoadResult executeUpsert(Cursor rs, TableReference t, ColumnInfo[] cols, Integer[] keys, LoadOptions options) throws Exception
    {
        PreparedStatement ps = null;
        LoadResult result = null;

        try
        {
            // The session lock covers every step from preparing the statement to restoring the
            // commit state, so loads on one session run one at a time.
            synchronized(session.getLock())
            {
                // build the statement.
                ps = prepareStatement(t, cols, keys, options);

                // Make a copy of the options for the load.
                LoadOptions loadOptions = options.copy();

                // Ensure a suitable batch size.
                if (loadOptions.batchSize < 0)
                    loadOptions.batchSize = 0;

                // Remember the session state to restore it afterwards.
                boolean autoCommit = session.isAutoCommit();
                try
                {
                    try
                    {
                        // Constraints stay suspended only while the load runs. On success resume
                        // is called; on any exception resumeAfterError is called and the exception
                        // is rethrown.
                        ConstraintControl.suspend(session, false, options.triggerMode, logger);

                        // Do the load.
                        try
                        {
                            // Start an update.
                            session.beginUpdate(t);

                            // load receives the copied options, where a negative batch size is
                            // clamped to 0, while the constraint calls use the caller's
                            // triggerMode.
                            result = load(
                                        ps,
                                        rs,
                                        cols,
                                        keys,
                                        loadOptions);
                        }
                        finally{
                            // Stop the update.
                            session.endUpdate(t);
                        }

                        ConstraintControl.resume(session, false, options.triggerMode, logger);
                    }
                    catch (Exception e){
                        ConstraintControl.resumeAfterError(session, true, options.triggerMode, logger);
                        throw e;
                    }
                }
                finally
                {
                    // Runs whether or not the load failed, and restores the auto-commit flag read
                    // before constraints were suspended.
                    ConstraintControl.restore(session, autoCommit);
                }
            } // synchronized
        }
        finally{
            // The statement is closed after the lock is released, even when loading throws; ps is
            // still null if prepareStatement threw.
            if (ps != null){
                ps.close();
            }
        }

        // A null result from load becomes an empty LoadResult, so this method never returns null.
        if (result == null)
            result = new LoadResult();

        return result;
    }   
    
    @Override
    protected String buildSql(TableReference t, ColumnInfo[] cols, Integer[] keys, LoadOptions options) throws Exception
    {
        return null; // the session prepares the statement itself.
    }
    
    @Override
    protected PreparedStatement prepareStatement(TableReference t, ColumnInfo[] cols, Integer[] keys, LoadOptions options) throws Exception
    {
        if (logger != null){
            logger.log(4, LogCategory.SQL.tag(session.getName()), "Preparing upsert statement.");
        }
        
        return session.prepareUpsert(
                    t,
                    cols,
                    keys);
    }
    
    @Override
    protected void addToBatch(PreparedStatement ps, Object[] values, int[] types) throws Exception
    {
        // Binding is left to the session, and each row becomes one batch entry.
        session.bindValues(ps, values);
        ps.addBatch();
    }
}
