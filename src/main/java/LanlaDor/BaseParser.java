package LanlaDor;

/** Base of the operations that stream a document through a JsonStreamReader to a listener. */
public abstract class BaseParser {
    protected JsonStreamReader reader;
    /** The first failure of the listener, which stops the read. */
    protected JsonException error;

    public abstract String getSourceName();

    public abstract void init(ExecutionContext context) throws JsonException;

    protected void openUri(ExecutionContext context, String uri) throws JsonException {
        try {
            reader.read(uri);
        } catch (JsonException e) {
            error = e;
        }
    }

    public void stop() {
        reader.stop();
    }
}
