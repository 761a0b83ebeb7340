package LanlaDor;

/**
 * Base of components whose settings are read and written as named properties.
 */
public abstract class PropertyComponent {

    protected static final byte[] DEFAULT_DIGEST = ByteUtils.EMPTY;

    /**
     * owner is not kept.
     */
    protected PropertyComponent(Object owner) {
    }

    /** Gets ("Name" or "Name[key]") or sets ("Name=value") one property; a set returns "". */
    public String config(String spec) {
        // Exceptions from property, such as an unknown name, pass through to the caller.
        return property(new PropertyRequest(spec));
    }

    /** Names no subclass handles end here. */
    protected String property(PropertyRequest request) throws MessageException {
        // Unknown names end here with code 201.
        throw new MessageException(201, "Unknown property: " + request.getName());
    }

    public void notifyListener(int completion, String text) {
    }
}
