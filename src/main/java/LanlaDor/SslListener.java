package LanlaDor;

/**
 * A TLS event listener that the socket only hands on to its TLS settings.
 */
public interface SslListener {
}
