package LanlaDor;

/** An attribute of a script element, by its qualified name (e.g. "xs:type"). */
public class XmlAttribute {
    /**
     * The qualified name as written, prefix included.
     */
    private final String name;
    private final String value;

    public XmlAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
