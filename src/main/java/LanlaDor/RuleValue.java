/*
 * Expands the bracketed references in a script attribute value against a RuleContext, and passes
 * each looked-up value through any chain of formatters written after '|'. evaluate scans the text
 * once: it copies plain characters, unescapes backslash pairs and replaces each bracketed
 * reference with its lookup. format resolves one formatter by name from the static table and calls
 * it as either a numeric or a string function. The element appears only in the RuleExceptions
 * raised for malformed text.
 */
package LanlaDor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A script attribute value: "[x]" and "[item.x]" stand for attribute values (empty when absent),
 * "[x | fn(a, b)]" applies formatters (log10, isalphanumeric, islowercase); "\[", "\]" and "\\"
 * are the literal characters.
 */
public class RuleValue {
    /**
     * Keys are lower-case and format lower-cases the called name, so "Log10()" finds the same
     * formatter as "log10()".
     */
    private static final Map<String, FunctionBase> FORMATTERS = new HashMap<>();

    static {
        FORMATTERS.put("log10", new Log10Function());
        FORMATTERS.put("isalphanumeric", new AlphanumericCheckFunction());
        FORMATTERS.put("islowercase", new LowercaseBooleanResolver());
    }

    private final String text;
    private final RuleNode element;

    public RuleValue(String text, RuleNode element) {
        this.text = text;
        this.element = element;
    }

    public String evaluate(RuleContext context) throws JsonException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Only '[', ']' and '\' can be escaped; any other backslash, or a backslash that ends
            // the text, is copied as it stands.
            if (ch == '\\' && i + 1 < text.length() && "[]\\".indexOf(text.charAt(i + 1)) >= 0)
                sb.append(text.charAt(++i));
            else if (ch == '[') {
                // The first ']' after the '[' ends the reference, and i jumps to it; for "a[x]b",
                // i=1 and end=3, so scanning resumes at 'b' (index 4).
                int end = text.indexOf(']', i);
                if (end < 0)
                    throw new RuleException(element.getName(), "Missing ']' in " + text, element);
                // split takes a regex, hence the escaped pipe; "x | log10()" yields the name "x "
                // and the call " log10()", and both are trimmed before use.
                String[] parts = text.substring(i + 1, end).split("\\|");
                String value = context.lookup(parts[0].trim());
                for (int p = 1; p < parts.length; p++)
                    value = format(parts[p].trim(), value);
                sb.append(StringUtil.ifNull(value, ""));
                i = end;
            } else
                sb.append(ch);
        }
        return sb.toString();
    }

    private String format(String call, String value) throws JsonException {
        int open = call.indexOf('(');
        // With no '(' the whole call is the name, so "log10" and "log10()" resolve alike and pass
        // no arguments.
        FunctionBase function = FORMATTERS.get((open < 0 ? call : call.substring(0, open)).trim().toLowerCase());
        if (function == null)
            throw new RuleException(element.getName(), "Unknown formatter " + call, element);
        List<String> args = new ArrayList<>();
        // Each argument loses one pair of matching enclosing quotes, so 'a' and "a" both become a,
        // while 'a" is kept as written.
        if (open >= 0)
            for (String arg : StringUtil.split(call.substring(open + 1, call.lastIndexOf(')')), true, ","))
                args.add(arg.replaceAll("^(['\"])(.*)\\1$", "$2"));
        // A numeric function receives the current value as its first argument; a string function
        // receives it apart from the other arguments.
        if (function instanceof NumericFunction) {
            args.add(0, value);
            return ((NumericFunction) function).evaluate(args.toArray(new String[0]));
        }
        return ((StringFunction) function).evaluate(value, args.toArray(new String[0]));
    }

    @Override
    public String toString() {
        return text;
    }
}
