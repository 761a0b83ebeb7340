package LanlaDor;

public class TraceLog {
    public void log(int level, String category, String message) {
        throw new UnsupportedOperationException("engine-base");
    }
}
