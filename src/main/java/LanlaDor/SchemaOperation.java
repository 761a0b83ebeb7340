/*
 * Contract for an operation that builds a schema within an ExecutionContext and describes itself.
 */
package LanlaDor;

public interface SchemaOperation {
    void generateSchema(ExecutionContext context) throws JsonException;
    String getDescription();
}
