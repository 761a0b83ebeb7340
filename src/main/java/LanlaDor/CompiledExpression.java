package LanlaDor;

public interface CompiledExpression {
}
