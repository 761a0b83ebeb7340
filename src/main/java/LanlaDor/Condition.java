package LanlaDor;

public class Condition extends Expression {
}
