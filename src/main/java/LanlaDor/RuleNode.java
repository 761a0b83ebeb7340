package LanlaDor;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Vector;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An element of a parsed script with the RuleElement built for it. Tags are matched by their name
 * with or without the prefixes api:, rsb: and arc: (script, info, set, setc, check, if, else,
 * continue, throw, call, push); other tags (attr, input...) have no behaviour of their own. At run
 * time info gives absent inputs their default and refuses a missing required one.
 */
public class RuleNode {
    /** The attributes. */
    public Vector<XmlAttribute> attributes = new Vector<>();
    /** The source line. */
    public int line;
    /** The RuleElement built for the node, null for a tag with no behaviour. */
    public Object ruleElement;
    private final String name;
    private final Vector<RuleNode> children = new Vector<>();
    private final StringBuilder text = new StringBuilder();

    public RuleNode(String name, int line) {
        this.name = name;
        this.line = line;
    }

    public String getName() {
        return name;
    }

    /** The tag name without an api:, rsb: or arc: prefix. */
    public String getTag() {
        // Only one leading prefix is removed: "api:rsb:x" leaves "rsb:x", which gets no behaviour.
        return name.replaceFirst("^(api|rsb|arc):", "");
    }

    public Vector<RuleNode> getChildren() {
        return children;
    }

    public void removeChild(RuleNode child) {
        children.remove(child);
    }

    /** The value of an attribute (name in any case), or null. */
    public String attr(String attribute) {
        // The first attribute matching in any case wins.
        for (XmlAttribute a : attributes)
            if (a.getName().equalsIgnoreCase(attribute))
                return a.getValue();
        return null;
    }

    /** Parses a script (XML, namespace-unaware) and builds the elements. */
    public static RuleNode parse(String script) throws JsonException {
        Deque<RuleNode> open = new ArrayDeque<>();
        // An array, so the anonymous handler can set the root.
        RuleNode[] root = new RuleNode[1];
        try {
            // The default factory is not namespace aware, so qName keeps its prefix.
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(script)), new DefaultHandler() {
                private Locator locator;

                @Override
                public void setDocumentLocator(Locator locator) {
                    this.locator = locator;
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    // The line is where the parser reports the start tag, or 0 when it gives no
                    // locator.
                    RuleNode node = new RuleNode(qName, locator == null ? 0 : locator.getLineNumber());
                    for (int i = 0; i < attributes.getLength(); i++)
                        node.attributes.add(new XmlAttribute(attributes.getQName(i), attributes.getValue(i)));
                    if (open.isEmpty())
                        root[0] = node;
                    else
                        open.peek().children.add(node);
                    // The stack of open elements: the top is the parent of the next start tag.
                    open.push(node);
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    open.pop();
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    // Text can arrive in several pieces and is appended. Whitespace between child
                    // tags is collected too, so setc sees it.
                    open.peek().text.append(ch, start, length);
                }
            });
        } catch (Exception e) {
            // Every parse failure becomes a JsonException with the parser's message.
            throw new JsonException("Script", "Invalid script: " + StringUtil.getMessage(e), e);
        }
        // Built only after the whole document is parsed.
        root[0].build();
        return root[0];
    }

    private void build() throws JsonException {
        // Children are built first, so their elements exist before the parent's create and
        // setChild.
        for (RuleNode child : children)
            child.build();
        ruleElement = create();
        if (ruleElement instanceof Validatable)
            for (RuleNode child : new ArrayList<>(children))
                ((Validatable) ruleElement).setChild(child);
    }

    private String value(RuleContext context, String attribute) throws JsonException {
        // Evaluated on every run; null when the attribute is absent.
        return attr(attribute) == null ? null : new RuleValue(attr(attribute), this).evaluate(context);
    }

    private RuleElement create() throws JsonException {
        // A tag still holding a colon after the prefix is stripped gets no behaviour.
        if (getTag().indexOf(':') >= 0)
            return null;
        switch (getTag()) {
            case "if": return new ConditionElement(this);
            case "else": return new RuleChild(this);
            case "continue": return new ContinueElement(this);
            case "script": return c -> {
                // A script without a method runs for every method; the match ignores case.
                if (attr("method") == null || attr("method").equalsIgnoreCase(c.getMethod()))
                    c.runChildren(this);
            };
            case "info": return c -> {
                for (RuleNode input : children)
                    if (input.getTag().equals("input") && !"*".equals(input.attr("name")) && StringUtil.isEmpty(c.lookup("_input." + input.attr("name"))))
                        if (input.attr("default") != null) {
                            // The default goes into both "_input" and the default item.
                            c.setValue("_input." + input.attr("name"), input.attr("default"));
                            c.setValue(input.attr("name"), input.attr("default"));
                        } else if (StringUtil.toBoolean(input.attr("required"), false))
                            throw new RuleException(name, "The input '" + input.attr("name") + "' is required.", input);
            };
            // The attribute name is evaluated too, so it can be computed at run time.
            case "set": return c -> c.setValue(value(c, "attr"), value(c, "value"));
            case "setc": return c -> c.setValue(value(c, "attr"), text.toString());
            case "check": return c -> {
                if (!StringUtil.isEmpty(c.lookup(value(c, "attr"))))
                    c.runChildren(this);
            };
            case "throw": return c -> {
                throw new JsonException(value(c, "code"), value(c, "desc"));
            };
            // op is evaluated, but out and input are used as written.
            case "call": return c -> c.call(this, value(c, "op"), attr("out"), attr("input"));
            // item is used as written; only op is evaluated.
            case "push": return c -> c.push(this, attr("item"), value(c, "op"));
            default: return null;
        }
    }
}
