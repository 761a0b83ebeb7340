package LanlaDor;

/**
 * Carries an ApiException out of a method that declares none.
 */
public class RuntimeWrapper extends RuntimeException {

    public RuntimeWrapper(ApiException cause) {
        // The ApiException keeps its message and becomes the cause, so catchers can unwrap it with
        // getCause().
        super(cause.getMessage(), cause);
    }
}
