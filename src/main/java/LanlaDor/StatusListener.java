package LanlaDor;

/**
 * Receives a component's progress: percent complete and a status text.
 */
public interface StatusListener {
    void onStatus(int completion, String text);
}
