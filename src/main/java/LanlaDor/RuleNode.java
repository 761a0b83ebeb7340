package LanlaDor;

import java.util.Vector;

/** An element of a parsed script with the RuleElement built for it. */
public class RuleNode {
    /** The attributes. */
    public Vector<XmlAttribute> b = new Vector<>();
    /** The source line. */
    public int j;
    /** The RuleElement built for the node, null for a tag with no behaviour. */
    public Object k;
    private final String name;
    private final Vector<RuleNode> children = new Vector<>();
    final StringBuilder text = new StringBuilder();

    public RuleNode(String name, int line) {
        this.name = name;
        this.j = line;
    }

    public String getName() {
        return name;
    }

    public Vector<RuleNode> h() {
        return children;
    }

    public void d(RuleNode child) {
        children.remove(child);
    }

    /** Parses a script (XML, namespace-unaware) and builds the elements. */
    public static RuleNode parse(String script) throws JsonException {
        throw new UnsupportedOperationException("engine-base");
    }
}
