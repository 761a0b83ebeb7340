/*
 * Evaluates against an evaluation context, giving a ResultDescriptor.
 */
package LanlaDor;

public interface CompiledExpression {
    ResultDescriptor evaluate(EvaluationContext context) throws Exception;
}
