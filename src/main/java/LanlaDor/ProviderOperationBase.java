package LanlaDor;

/** Base of the provider's operations: the connection, input parameters and context of the run. */
public abstract class ProviderOperationBase {
    protected JsonConnection connection;
    protected Row parameters;
    protected ExecutionContext environment;
    /**
     * Separator between URIs. It stays "," unless a subclass changes it.
     */
    protected String uriSeparator = ",";

    /**
     * Must run before the fields are used, since connection and parameters come from context.
     */
    public void initialize(ExecutionContext context) {
        environment = context;
        connection = context.getConnection();
        parameters = context.getInput();
    }
}
