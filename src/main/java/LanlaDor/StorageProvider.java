package LanlaDor;

/**
 * The storage that owns a remote entry.
 */
public interface StorageProvider {
}
