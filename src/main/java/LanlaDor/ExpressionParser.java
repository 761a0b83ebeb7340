/*
 * Parses an already substituted expression by recursive descent, once, in the constructor, into a
 * tree of closures that evaluate can run again and again. Precedence runs from or (lowest) through
 * and, then not with at most one comparison, then sum and term, down to unary values. Every level
 * moves the shared position pos, so the methods only work in this nested order. Values stay
 * Objects (Double, Boolean or String) and each operator converts them as it needs.
 */
package LanlaDor;

/**
 * The expressions of exp="..." (values already substituted): numbers, 'strings', bare words (as
 * text), true/false, ( ), + - * / %, = == != <> < <= > >=, and/or/not, && || !.
 */
public class ExpressionParser {
    private interface Node {
        Object eval() throws ExpressionException;
    }

    /**
     * Two-character operators are listed first because eat matches symbols as a plain prefix, so
     * "<=" is never taken as "<" followed by "=".
     */
    private static final String[] COMPARISONS = {"==", "!=", "<>", "<=", ">=", "=", "<", ">"};
    private final String text;
    private int pos;
    private final Node root;

    private ExpressionParser(String text) throws ExpressionException {
        this.text = text;
        root = or();
        // Text left over after the top-level or() is an error: "1 2" parses 1, then fails on '2'.
        if (skip() < text.length())
            throw new ExpressionException("Unexpected '" + text.substring(pos) + "' in " + text);
    }

    /**
     * flags is not read; every call parses the text anew.
     */
    public static ExpressionParser parse(String text, int flags) throws ExpressionException {
        return new ExpressionParser(text);
    }

    /** The value, "true"/"false" for a condition; values are substituted before parsing, so there are no variables. */
    public String evaluate(Object variables) throws ExpressionException {
        Object v = root.eval();
        // A whole double prints without a fraction: 6/2 gives "3", while 7/2 stays "3.5" and
        // infinities keep their own text.
        if (v instanceof Double && (Double) v == Math.rint((Double) v) && !((Double) v).isInfinite())
            return String.valueOf(((Double) v).longValue());
        return String.valueOf(v);
    }

    private int skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
        return pos;
    }

    private boolean eat(String token) {
        skip();
        // Word tokens match in any case, and only when no letter or digit follows them, so the
        // start of "order" is not read as "or".
        boolean word = Character.isLetter(token.charAt(0));
        if (!text.regionMatches(word, pos, token, 0, token.length()) || word && pos + token.length() < text.length()
                && Character.isLetterOrDigit(text.charAt(pos + token.length())))
            return false;
        pos += token.length();
        return true;
    }

    private Node or() throws ExpressionException {
        Node left = and();
        while (eat("||") || eat("or")) {
            Node l = left, r = and();
            // The right side runs only when the left one is false, just as with Java's ||.
            left = () -> bool(l.eval()) || bool(r.eval());
        }
        return left;
    }

    private Node and() throws ExpressionException {
        Node left = not();
        while (eat("&&") || eat("and")) {
            Node l = left, r = not();
            left = () -> bool(l.eval()) && bool(r.eval());
        }
        return left;
    }

    private Node not() throws ExpressionException {
        // A lone "!" negates but "!=" is left to the comparison; otherwise the word not is tried.
        // Negation recurses, so "not not x" works.
        if (skip() < text.length() && text.startsWith("!", pos) && !text.startsWith("!=", pos) ? eat("!") : eat("not")) {
            Node n = not();
            return () -> !bool(n.eval());
        }
        Node left = sum();
        // Only one comparison is taken, so "1 < 2 < 3" stops after "1 < 2" and then fails on the
        // leftover text.
        for (String op : COMPARISONS)
            if (eat(op)) {
                Node r = sum();
                return () -> compare(op, left.eval(), r.eval());
            }
        return left;
    }

    private Node sum() throws ExpressionException {
        Node left = term();
        // The loop makes the operators left-associative: "5-2-1" builds (5-2)-1 and gives 2.
        for (char op; skip() < text.length() && ((op = text.charAt(pos)) == '+' || op == '-'); ) {
            pos++;
            Node l = left, r = term();
            char o = op;
            left = () -> {
                Object a = l.eval(), b = r.eval();
                // + concatenates unless both sides are numbers: 'a'+1 gives "a1.0" because the 1
                // is already a Double, while '2'+'3' adds up to 5. Minus needs two numbers.
                return o == '+' && !(number(a) && number(b)) ? "" + a + b : o == '+' ? num(a) + num(b) : num(a) - num(b);
            };
        }
        return left;
    }

    private Node term() throws ExpressionException {
        Node left = unary();
        for (char op; skip() < text.length() && "*/%".indexOf(op = text.charAt(pos)) >= 0; ) {
            pos++;
            Node l = left, r = unary();
            char o = op;
            // Division and remainder work on doubles: 1/0 gives Infinity, and -7 % 3 gives -1.
            left = () -> o == '*' ? num(l.eval()) * num(r.eval()) : o == '/' ? num(l.eval()) / num(r.eval()) : num(l.eval()) % num(r.eval());
        }
        return left;
    }

    private Node unary() throws ExpressionException {
        if (eat("-")) {
            Node n = unary();
            return () -> -num(n.eval());
        }
        if (eat("(")) {
            Node n = or();
            if (!eat(")"))
                throw new ExpressionException("Missing ')' in " + text);
            return n;
        }
        int start = skip();
        // A string runs to the next quote of the same kind. It has no escapes, so that quote
        // cannot appear inside it.
        if (pos < text.length() && (text.charAt(pos) == '\'' || text.charAt(pos) == '"')) {
            int end = text.indexOf(text.charAt(pos), pos + 1);
            if (end < 0)
                throw new ExpressionException("Unclosed string in " + text);
            pos = end + 1;
            String s = text.substring(start + 1, end);
            return () -> s;
        }
        // A bare word takes letters, digits, '.', ':' and '_'; "10:30" stays text because it does
        // not parse as a number.
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || ".:_".indexOf(text.charAt(pos)) >= 0))
            pos++;
        if (start == pos)
            throw new ExpressionException("Expected a value at " + pos + " in " + text);
        String word = text.substring(start, pos);
        // true and false in any case become Booleans, anything that parseDouble accepts (such as
        // "1e3") becomes a Double, and the rest stays text.
        Object value = word.equalsIgnoreCase("true") || word.equalsIgnoreCase("false") ? (Object) Boolean.valueOf(word)
                : number(word) ? (Object) Double.valueOf(word) : word;
        return () -> value;
    }

    private static boolean number(Object v) {
        if (v instanceof Double)
            return true;
        try {
            Double.parseDouble(String.valueOf(v));
            return !(v instanceof Boolean);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static double num(Object v) throws ExpressionException {
        if (!number(v))
            throw new ExpressionException("Not a number: " + v);
        return v instanceof Double ? (Double) v : Double.parseDouble(String.valueOf(v));
    }

    private static boolean bool(Object v) throws ExpressionException {
        // Accepts only Booleans or the words true and false in any case; a number such as 1 raises
        // an error.
        if (v instanceof Boolean || "true".equalsIgnoreCase(String.valueOf(v)) || "false".equalsIgnoreCase(String.valueOf(v)))
            return Boolean.parseBoolean(String.valueOf(v));
        throw new ExpressionException("Not a boolean: " + v);
    }

    private static boolean compare(String op, Object a, Object b) throws ExpressionException {
        // Two numbers compare by value and anything else by case-sensitive text: 10 = 10.0 is
        // true. The default case covers both "=" and "==".
        int c = number(a) && number(b) ? Double.compare(num(a), num(b)) : String.valueOf(a).compareTo(String.valueOf(b));
        switch (op) {
            case "<": return c < 0;
            case "<=": return c <= 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            case "!=": case "<>": return c != 0;
            default: return c == 0;
        }
    }
}
