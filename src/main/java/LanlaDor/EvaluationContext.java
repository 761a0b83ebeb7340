package LanlaDor;

public class EvaluationContext {
}
