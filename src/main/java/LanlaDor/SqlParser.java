/*
 * Turns SQL text into a list of SqlStatement objects in two passes. The constructor tokenizes the
 * whole text into Token records ending in an 'e' sentinel, and parse then walks them by recursive
 * descent through the cursor next. In conditions OR binds loosest, then AND, then NOT, with
 * comparisons and parenthesised groups at the bottom; operand handles every value form. Each ? is
 * bound at parse time, in order, from the parameters array, and becomes a literal. Errors report
 * the 1-based character position of the offending token.
 */
package LanlaDor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recursive-descent parser of the engine's SQL: SELECT (one table, WHERE, ORDER BY), INSERT, UPDATE, DELETE, EXEC and
 * {call ...}, separated by ';'. Each ? takes the next parameter value.
 */
class SqlParser {
    /**
     * Words in this set are never names or function names; they are compared upper-cased, so
     * keywords match in any case.
     */
    private static final Set<String> KEYWORDS = Set.of("SELECT", "FROM", "WHERE", "ORDER", "BY", "ASC", "DESC", "AND", "OR", "NOT",
            "IN", "IS", "NULL", "LIKE", "AS", "CAST", "TRUE", "FALSE", "INSERT", "INTO", "VALUES", "UPDATE", "SET", "DELETE", "EXEC", "EXECUTE");
    /**
     * Matches 12, .5, 1.5, 3e10 and 2.5E-3; in "1." the dot is not part of the number and becomes
     * a separate '.' symbol.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d*\\.?\\d+(?:[eE][-+]?\\d+)?");
    /**
     * Order matters: each index selects the entry of COMPARISONS at the same index, so both "<>"
     * and "!=" map to NOT_EQUAL.
     */
    private static final List<String> OPERATORS = List.of("=", "<>", "!=", "<", "<=", ">", ">=");
    private static final CompareOp[] COMPARISONS = {CompareOp.EQUAL, CompareOp.NOT_EQUAL, CompareOp.NOT_EQUAL, CompareOp.SMALLER,
            CompareOp.SMALLER_EQUAL, CompareOp.BIGGER, CompareOp.BIGGER_EQUAL};

    /** kind: 'w' word, 'q' quoted name, 's' string, 'n' number, '?' parameter, 'o' symbol, 'e' end. */
    private record Token(char kind, String text, int position) {}

    private final QueryContext context;
    private final Object[] parameters;
    private final List<Token> tokens = new ArrayList<>();
    /**
     * next indexes the current token; parameter counts the ? markers already bound.
     */
    private int next;
    private int parameter;
    /**
     * Set by each table() call and read when building SourceInfo for NOT; within a SELECT it is
     * the FROM table.
     */
    private TableReference table;

    SqlParser(QueryContext context, String sql, Object[] parameters) throws JsonException {
        this.context = context;
        // A null array counts as no parameters, so any ? in the text then fails to bind.
        this.parameters = parameters == null ? new Object[0] : parameters;
        for (int i = 0, n = sql.length(); i < n; ) {
            char c = sql.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (sql.startsWith("--", i)) {
                // A line comment ends at the newline, which the whitespace branch then skips, or
                // at the end of the text.
                i = sql.indexOf('\n', i) < 0 ? n : sql.indexOf('\n', i);
            } else if (sql.startsWith("/*", i)) {
                i = sql.indexOf("*/", i);
                if (i < 0)
                    throw error(start, "Unterminated comment");
                i += 2;
            } else if (Character.isLetter(c) || c == '_' || c == '@') {
                // After the first character, digits, '_', '@', '$' and '#' also continue a word,
                // so @p1 and a$b#c are single tokens.
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || "_@$#".indexOf(sql.charAt(i)) >= 0))
                    i++;
                tokens.add(new Token('w', sql.substring(start, i), start));
            } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1))) {
                Matcher number = NUMBER.matcher(sql).region(i, n);
                number.lookingAt();
                i = number.end();
                tokens.add(new Token('n', number.group(), start));
            } else if ("'\"[`".indexOf(c) >= 0) {
                // a string or a quoted name; a doubled closing quote stands for itself
                char close = c == '[' ? ']' : c;
                StringBuilder text = new StringBuilder();
                // Doubled quotes are read as one quote: for 'it''s' the first close is followed by
                // another quote, so one quote is appended and scanning goes on, which gives it's.
                for (int from = i + 1; ; from = i + 1) {
                    int end = sql.indexOf(close, from);
                    if (end < 0)
                        throw error(start, c == '\'' ? "Unterminated string" : "Unterminated name");
                    text.append(sql, from, end);
                    i = end + 1;
                    if (i >= n || sql.charAt(i) != close)
                        break;
                    text.append(close);
                }
                // Single quotes give a string; double quotes, brackets and backticks give a quoted
                // name.
                tokens.add(new Token(c == '\'' ? 's' : 'q', text.toString(), start));
            } else {
                // Two-character operators are tried first, so "<=" is not split into '<' and '='.
                String two = sql.substring(i, Math.min(i + 2, n));
                String symbol = OPERATORS.contains(two) ? two : String.valueOf(c);
                if (symbol.length() == 1 && "=<>(),;*{}?.-".indexOf(c) < 0)
                    throw error(start, "Unexpected character '" + c + "'");
                i += symbol.length();
                tokens.add(new Token(c == '?' ? '?' : 'o', symbol, start));
            }
        }
        // The end sentinel lets peek() look one token past the text without a bounds check; its
        // position is the length of the text.
        tokens.add(new Token('e', "", sql.length()));
    }

    List<SqlStatement> parse() throws JsonException {
        List<SqlStatement> statements = new ArrayList<>();
        // Empty statements between semicolons are skipped; after a statement, only ';' or the end
        // may follow.
        while (peek().kind != 'e') {
            if (accept(";"))
                continue;
            statements.add(statement());
            if (peek().kind != 'e')
                expect(";");
        }
        // Text that holds only whitespace, comments or semicolons is a syntax error.
        if (statements.isEmpty())
            throw error("a statement");
        return statements;
    }

    private SqlStatement statement() throws JsonException {
        if (accept("SELECT"))
            return select();
        if (accept("INSERT")) {
            expect("INTO");
            // The target table is wrapped as SELECT *; column names and values are paired by index
            // in names and values.
            SqlStatement s = statement(StatementType.INSERT, false);
            expect("(");
            do
                s.names.add(name("a column"));
            while (accept(","));
            expect(")");
            expect("VALUES");
            expect("(");
            do
                s.values.add(operand());
            while (accept(","));
            // INSERT INTO t (a, b) VALUES (1) fails here, because there are two names and one
            // value.
            if (s.names.size() != s.values.size())
                throw error("as many values as columns");
            expect(")");
            return s;
        }
        if (accept("UPDATE")) {
            SqlStatement s = statement(StatementType.UPDATE, false);
            expect("SET");
            do {
                s.names.add(name("a column"));
                expect("=");
                s.values.add(operand());
            } while (accept(","));
            where(s.getQuery());
            return s;
        }
        if (accept("DELETE")) {
            expect("FROM");
            SqlStatement s = statement(StatementType.DELETE, false);
            where(s.getQuery());
            return s;
        }
        if (accept("EXEC") || accept("EXECUTE")) {
            // EXEC and {call} both produce a SELECT-typed statement flagged as a procedure call.
            SqlStatement s = statement(StatementType.SELECT, true);
            // EXEC takes its arguments without parentheses, and they end at ';' or at the end of
            // the text.
            if (peek().kind != 'e' && !is(";"))
                do
                    parameter(s);
                while (accept(","));
            return s;
        }
        if (accept("{")) {
            // "call" is not a keyword; it matches as a word, case-insensitively.
            expect("call");
            SqlStatement s = statement(StatementType.SELECT, true);
            // An immediate ")" means an empty argument list; with no '(' at all, the call has no
            // parameters.
            if (accept("(") && !accept(")")) {
                do
                    parameter(s);
                while (accept(","));
                expect(")");
            }
            expect("}");
            return s;
        }
        throw error("SELECT, INSERT, UPDATE, DELETE, EXEC or {call ...}");
    }

    /** A statement on the table (or procedure) named next. */
    private SqlStatement statement(StatementType type, boolean procedure) throws JsonException {
        // Each statement other than SELECT wraps a SelectStatement of '*' on the named table;
        // where() fills in its WHERE later.
        return new SqlStatement(context, type, new SelectStatement(table(), new ColumnRef[] {new IdentifierNode("*", null)}), procedure);
    }

    /** [[catalog.]schema.]name */
    private TableReference table() throws JsonException {
        List<String> parts = dotted("a table name");
        int n = parts.size();
        // Parts bind from the right: a.b.c gives catalog a, schema b, name c, and a.b gives schema
        // a, name b; with four or more parts, only the last three are kept.
        table = new TableReference(n > 2 ? parts.get(n - 3) : null, n > 1 ? parts.get(n - 2) : null, parts.get(n - 1));
        return table;
    }

    /** A procedure parameter: [@]name = value, or a value alone. */
    private void parameter(SqlStatement s) throws JsonException {
        Token t = peek(), after = tokens.get(next + 1);
        String name = null;
        // A name followed by '=' is a named parameter whose leading '@' is dropped, so @id = 5 and
        // id = 5 both name id.
        if ((t.kind == 'w' || t.kind == 'q') && after.kind == 'o' && after.text.equals("=")) {
            name = t.text.startsWith("@") ? t.text.substring(1) : t.text;
            next += 2;
        }
        // names and values stay the same length, with null marking a positional parameter.
        s.names.add(name);
        s.values.add(operand());
    }

    private SqlStatement select() throws JsonException {
        List<ColumnRef> items = new ArrayList<>();
        do
            items.add(selectItem());
        while (accept(","));
        expect("FROM");
        SelectStatement query = new SelectStatement(table(), items.toArray(new ColumnRef[0]));
        // A table alias is read and discarded.
        if (accept("AS") || isName())
            name("an alias");
        where(query);
        if (accept("ORDER")) {
            expect("BY");
            do {
                Expression key = operand();
                // a select item's alias stands for that item
                for (ColumnRef item : items)
                    if (key instanceof IdentifierNode && ((IdentifierNode) key).getName().equalsIgnoreCase(item.getAlias()))
                        key = item;
                query.orderBy.add(key);
                // Only DESC is recorded, since ASC is the default; descending stays parallel to
                // orderBy.
                boolean descending = accept("DESC");
                if (!descending)
                    accept("ASC");
                query.descending.add(descending);
            } while (accept(","));
        }
        return new SqlStatement(context, StatementType.SELECT, query, false);
    }

    private ColumnRef selectItem() throws JsonException {
        if (accept("*"))
            return new IdentifierNode("*", null);
        // On rejection, next goes back to start so the error points at the item's first token.
        int start = next;
        Expression item = operand();
        // Literals and other non-column expressions parse but are not accepted as select items.
        if (!(item instanceof ColumnRef)) {
            next = start;
            throw error("a column or function");
        }
        // Any following non-keyword word is taken as an alias, so SELECT a b FROM t gives a the
        // alias b.
        if (accept("AS") || isName())
            ((ColumnRef) item).alias = name("an alias");
        return (ColumnRef) item;
    }

    private void where(SelectStatement query) throws JsonException {
        if (accept("WHERE"))
            query.where = condition();
    }

    private Condition condition() throws JsonException {
        Condition left = conjunction();
        // Left-associative: a OR b OR c becomes ((a OR b) OR c), and AND binds tighter, so a OR b
        // AND c is a OR (b AND c).
        while (accept("OR"))
            left = new CompoundPredicate(left, LogicOp.Or, conjunction());
        return left;
    }

    private Condition conjunction() throws JsonException {
        Condition left = negation();
        while (accept("AND"))
            left = new CompoundPredicate(left, LogicOp.And, negation());
        return left;
    }

    private Condition negation() throws JsonException {
        if (accept("NOT"))
            return new UnaryCondition(negation(), new SourceInfo(table));
        // A '(' at the start of a condition always opens a grouped condition.
        if (accept("(")) {
            Condition inner = condition();
            expect(")");
            return inner;
        }
        Expression left = operand();
        // IS NULL becomes an IS_NULL comparison, which is wrapped in a negation for IS NOT NULL.
        if (accept("IS")) {
            boolean not = accept("NOT");
            expect("NULL");
            return negated(not, new Comparison(left, CompareOp.IS_NULL, 0, null, null));
        }
        // A NOT after the operand may precede only IN or LIKE; before a comparison operator it is
        // an error.
        boolean not = accept("NOT");
        if (accept("IN")) {
            expect("(");
            List<Expression> items = new ArrayList<>();
            do
                items.add(operand());
            while (accept(","));
            expect(")");
            return negated(not, new Comparison(left, CompareOp.IN, 0, new ListLiteral(items.toArray(new Expression[0])), null));
        }
        if (accept("LIKE"))
            return negated(not, new Comparison(left, CompareOp.LIKE, 0, operand(), null));
        // The operator's index picks the CompareOp, so "!=" (index 2) gives NOT_EQUAL; the kind
        // check keeps a string token '=' from matching.
        int operator = OPERATORS.indexOf(peek().text);
        if (not || peek().kind != 'o' || operator < 0)
            throw error(not ? "IN or LIKE" : "a comparison");
        next++;
        return new Comparison(left, COMPARISONS[operator], 0, operand(), null);
    }

    private Condition negated(boolean not, Condition condition) {
        return not ? new UnaryCondition(condition, new SourceInfo(table)) : condition;
    }

    /** A value, a parameter, a column, a function call, {fn ...} or CAST. */
    private Expression operand() throws JsonException {
        // The token is consumed first; branches that do not apply step back with next-- before
        // trying a name.
        Token t = tokens.get(next++);
        String word = t.text.toUpperCase();
        if (t.kind == '?') {
            // The cursor is moved back so that an unbound ? is reported at its own position,
            // together with its 1-based number.
            if (parameter < parameters.length)
                return value(parameters[parameter++]);
            next--;
            throw error("a value for parameter " + (parameter + 1));
        }
        if (t.kind == 's' || t.kind == 'n')
            return new Literal(t.kind == 's' ? DataType.STRING : DataType.NUMBER, t.text);
        // A minus directly before a number folds into a negative literal.
        if (t.kind == 'o' && t.text.equals("-") && peek().kind == 'n')
            return new Literal(DataType.NUMBER, "-" + tokens.get(next++).text);
        // {fn name(args)} becomes a call named "fn name"; "fn" matches as any word does.
        if (t.kind == 'o' && t.text.equals("{")) {
            expect("fn");
            String name = name("a function");
            FunctionCall call = new FunctionCall("fn " + name, null, arguments(), 0);
            expect("}");
            return call;
        }
        // NULL gives a null literal; TRUE and FALSE give boolean literals with lower-case text.
        if (t.kind == 'w' && (word.equals("NULL") || word.equals("TRUE") || word.equals("FALSE")))
            return new Literal(word.equals("NULL") ? DataType.NULL : DataType.BOOLEAN, word.equals("NULL") ? null : word.toLowerCase());
        if (t.kind == 'w' && word.equals("CAST")) {
            // CAST(value AS type[(size[, scale])]): the type goes on as a second argument
            expect("(");
            ExprList<Expression> args = new ExprList<>();
            args.add(operand());
            expect("AS");
            StringBuilder type = new StringBuilder(name("a type"));
            if (accept("(")) {
                do
                    type.append(type.indexOf("(") < 0 ? "(" : ",").append(number());
                while (accept(","));
                expect(")");
                type.append(')');
            }
            expect(")");
            args.add(new Literal(DataType.STRING, type.toString()));
            return new FunctionCall("CAST", args);
        }
        // A non-keyword word followed by '(' is a function call; a keyword such as IN before '('
        // falls through.
        if (t.kind == 'w' && !KEYWORDS.contains(word) && is("("))
            return new FunctionCall(t.text, null, arguments(), 0);
        if (t.kind == 'w' && word.startsWith("SQL_TSI_"))
            return new IdentifierLiteral(t.text);
        next--;
        // A dotted name such as t.col becomes one column identifier, rejoined with dots.
        if (isName())
            return new IdentifierNode(String.join(".", dotted("a column")), null);
        throw error("a value, column or function");
    }

    private ExprList<Expression> arguments() throws JsonException {
        expect("(");
        ExprList<Expression> args = new ExprList<>();
        if (!accept(")")) {
            do
                args.add(operand());
            while (accept(","));
            expect(")");
        }
        return args;
    }

    private String number() throws JsonException {
        if (peek().kind != 'n')
            throw error("a number");
        return tokens.get(next++).text;
    }

    private static Literal value(Object value) {
        if (value == null)
            return new Literal(DataType.NULL, null);
        // A bound value is typed by its Java class: a Number gives NUMBER, a Boolean gives
        // BOOLEAN, and any other value gives STRING through toString.
        return new Literal(value instanceof Number ? DataType.NUMBER : value instanceof Boolean ? DataType.BOOLEAN : DataType.STRING, value.toString());
    }

    private List<String> dotted(String what) throws JsonException {
        List<String> parts = new ArrayList<>();
        do
            parts.add(name(what));
        while (accept("."));
        return parts;
    }

    /** A word that is no keyword, or a quoted name. */
    private String name(String what) throws JsonException {
        if (!isName())
            throw error(what);
        return tokens.get(next++).text;
    }

    private boolean isName() {
        Token t = peek();
        // && binds tighter than ||, so a quoted name always counts as a name, and a word counts
        // only if it is not a keyword.
        return t.kind == 'q' || t.kind == 'w' && !KEYWORDS.contains(t.text.toUpperCase());
    }

    private Token peek() {
        return tokens.get(next);
    }

    private boolean is(String text) {
        Token t = peek();
        // Only word and symbol tokens can match, so the string 'SELECT' never matches the keyword.
        return (t.kind == 'w' || t.kind == 'o') && t.text.equalsIgnoreCase(text);
    }

    private boolean accept(String text) {
        if (!is(text))
            return false;
        next++;
        return true;
    }

    private void expect(String text) throws JsonException {
        if (!accept(text))
            throw error(text);
    }

    private JsonException error(String expected) {
        Token t = peek();
        // For "SELECT a FORM t" the message reads: Syntax error near 'FORM': expected FROM
        // (position 10).
        return error(t.position, (t.kind == 'e' ? "Syntax error at the end" : "Syntax error near '" + t.text + "'") + ": expected " + expected);
    }

    private static JsonException error(int position, String message) {
        return new JsonException("SQL", message + " (position " + (position + 1) + ").");
    }
}
