package LanlaDor;

public abstract class RowTask {
    protected abstract void process(TaskRow row) throws Exception;

    protected void processDefault(TaskRow row) throws Exception {
        throw new UnsupportedOperationException("engine-base");
    }
}
