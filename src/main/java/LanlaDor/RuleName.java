package LanlaDor;

/** The tag names of one script element, one per prefix: "" (bare), rsb:, api:, arc:. */
public class RuleName {
    private final String[] names;

    public RuleName(String... names) {
        this.names = names;
    }

    /** The name for a prefix ("" gives the bare name). */
    public String getName(String prefix) {
        for (String n : names)
            if (prefix.isEmpty() ? n.indexOf(':') < 0 : n.startsWith(prefix + ":"))
                return n;
        // With no match the first name is used, so names must not be empty.
        return names[0];
    }

    /** The name the node is written with. */
    public String getName(RuleNode node) {
        for (String n : names)
            if (n.equals(node.getName()))
                return n;
        return names[0];
    }
}
