package LanlaDor;

public class JoinSpec {
    public AbstractHandle getCondition() {
        throw new UnsupportedOperationException("engine-base");
    }

    public AbstractHandle getTarget() {
        throw new UnsupportedOperationException("engine-base");
    }
}
