package LanlaDor;

public class CompoundPredicate extends Predicate {
    public CompoundPredicate(Predicate left, LogicOp operator, Predicate right) {
        throw new UnsupportedOperationException("engine-base");
    }
}
