package LanlaDor;

/**
 * Marker of a component's event interface.
 */
public interface ComponentCallback {
}
