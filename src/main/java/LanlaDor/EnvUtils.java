package LanlaDor;

/** Settings of the running process: a JVM system property, else an environment variable. */
public final class EnvUtils {
    private EnvUtils() {}

    public static String getProperty(String name) {
        String value = System.getProperty(name);
        // A system property wins even when it is empty; only a missing property falls back to the
        // environment.
        return value != null ? value : System.getenv(name);
    }
}
