package LanlaDor;

/**
 * One attachment of a message.
 */
public class Attachment {

    private final String fileName;

    public Attachment(String fileName) {
        // Kept as given, with no check for null or empty.
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
