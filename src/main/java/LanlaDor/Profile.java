package LanlaDor;

/**
 * The session profile a MessageSink is told about; only its type is used.
 */
public class Profile {
}
