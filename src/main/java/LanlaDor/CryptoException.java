package LanlaDor;

/**
 * A failed cryptographic operation.
 */
public class CryptoException extends Exception {

    public CryptoException(Throwable cause) {
        // The message comes from the cause, so a null cause throws NullPointerException.
        super(cause.getMessage(), cause);
    }
}
