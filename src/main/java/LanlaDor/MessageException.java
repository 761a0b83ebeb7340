package LanlaDor;

/**
 * An error of the message components.
 */
public class MessageException extends ApiException {

    /**
     * code goes to ApiException with the text, e.g. 202 for an unsupported property.
     */
    public MessageException(int code, String message) {
        super(code, message);
    }
}
