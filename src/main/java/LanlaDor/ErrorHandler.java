/*
 * Callback that receives an error's numeric code, its source and its message.
 */
package LanlaDor;

public interface ErrorHandler {
    void onError(int code, String source, String message);
}
