/*
 * Tests a small XML script interpreter by running script bodies against a JsonConnection and
 * reading attributes of the rows the script pushes. Each test wraps its body in a root script
 * element, parses it into a RuleNode tree, and executes it in a fresh RuleContext. The tests cover
 * set, if/else with operators or expressions, value formatters, call bodies run once per row,
 * check guards, and the errors raised for bad scripts.
 */
package LanlaDor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptEngineTest {
    @TempDir
    Path dir;

    /**
     * The body is wrapped in the namespaced root element before parsing, so callers pass only the
     * inner elements; the result is every row the script pushed, in order.
     */
    static List<Row> run(JsonConnection connection, String body, Row input) throws JsonException {
        return new RuleContext(connection, "GET", input, null).run(RuleNode.parse("<api:script xmlns:api=\"http://apiscript.com/ns?v1\">" + body + "</api:script>"));
    }

    /**
     * The connection has empty Properties and the input row is empty; get(0) needs the body to
     * push at least one row, so bodies without a push throw here.
     */
    static String one(String body, String attribute) throws JsonException {
        return run(new JsonConnection(new Properties()), body, new Row()).get(0).get(attribute);
    }

    @Test
    void runsSetIfElseAndPush() throws Exception {
        // With x=5 and the test 5 greaterthan 3 true, y becomes big; the lines below swap the
        // condition by string replacement on this same script.
        String script = "<api:set attr=\"x\" value=\"5\"/><api:if attr=\"x\" value=\"3\" operator=\"greaterthan\"><api:set attr=\"y\" value=\"big\"/>"
                + "<api:else><api:set attr=\"y\" value=\"small\"/></api:else></api:if><api:push/>";
        assertEquals("big", one(script, "y"));
        // [x] * 2 > 10 is 10 > 10, false, and not true is false, so the else branch sets small.
        assertEquals("small", one(script.replace("attr=\"x\" value=\"3\" operator=\"greaterthan\"", "exp=\"[x] * 2 > 10 or not true\""), "y"));
        // The &amp;&amp; is the escaped XML form of &&; '5' == '5' holds and (1 + 1) % 2 = 0
        // holds, so y is big.
        assertEquals("big", one(script.replace("attr=\"x\" value=\"3\" operator=\"greaterthan\"", "exp=\"'[x]' == '5' &amp;&amp; (1 + 1) % 2 = 0\""), "y"));
        // 5 lessthan 3 is false, so the else value [x]0 is used: the substituted 5 is joined to
        // the literal 0, giving 50.
        assertEquals("50", one(script.replace("operator=\"greaterthan\"", "operator=\"lessthan\"").replace("value=\"small\"", "value=\"[x]0\""), "y"));
        // log10 of 100 gives 2.0 and "a b" gives N from isalphanumeric; c keeps its backslash and
        // is not expanded again when read through [c].
        assertEquals("2.0|N|false|\\[x]", one("<api:set attr=\"n\" value=\"100\"/><api:set attr=\"s\" value=\"a b\"/>"
                + "<api:setc attr=\"c\">\\[x]</api:setc><api:set attr=\"r\" value=\"[n | log10()]|[s | isalphanumeric('Y', 'N')]|[s | islowercase]|[c]\"/><api:push/>", "r"));
    }

    @Test
    void runsCallBodiesPerRowWithContinueAndBreak() throws Exception {
        // Three top-level arrays, each holding one empty object, give three rows to iterate.
        Files.writeString(dir.resolve("d.json"), "{\"a\":[{}],\"b\":[{}],\"c\":[{}]}");
        Properties p = new Properties();
        p.setProperty("URI", dir.resolve("d.json").toString());
        JsonConnection c = new JsonConnection(p);
        // The call body runs once per row under the name t; the if compares the row's
        // repeatelement with /json/b and applies ACTION when they match.
        String call = "<api:call op=\"jsonproviderSysTables\" out=\"t\"><api:if attr=\"t.repeatelement\" value=\"/json/b\" operator=\"equals\" action=\"ACTION\"/>"
                + "<api:push item=\"t\"/></api:call>";
        // continue skips only the b row, so a and c are pushed in order.
        assertEquals(List.of("/json/a", "/json/c"), run(c, call.replace("ACTION", "continue"), new Row()).stream().map(r -> r.get("repeatelement")).collect(Collectors.toList()));
        // break stops at b, so only the a row was pushed.
        assertEquals(1, run(c, call.replace("ACTION", "break"), new Row()).size());
        // A nested continue element inside the if acts like action="continue": two rows.
        assertEquals(2, run(c, call.replace(" action=\"ACTION\"/>", "><api:continue/></api:if>"), new Row()).size());
        // This push, in the rsb prefix with op coreListIndexes, yields no rows on this connection.
        assertEquals(List.of(), run(c, "<rsb:push op=\"coreListIndexes\"/>", new Row()));
    }

    @Test
    void checksInputsAndItems() throws Exception {
        Row input = new Row();
        input.set("Scope", "all");
        // check runs its body only when the attribute is present: _input.Scope is set so s gets
        // all, while _input.Other is absent so o is never set.
        String script = "<api:check attr=\"_input.Scope\"><api:set attr=\"s\" value=\"[_input.Scope]\"/></api:check>"
                + "<api:check attr=\"_input.Other\"><api:set attr=\"o\" value=\"x\"/></api:check><api:push/>";
        Row row = run(new JsonConnection(new Properties()), script, input).get(0);
        assertEquals("all", row.get("s"));
        // A count of 0 means o is missing from the row altogether, not set to an empty value.
        assertEquals(0, row.getCount("o"));
    }

    @Test
    void reportsScriptErrors() throws Exception {
        JsonException thrown = assertThrows(JsonException.class, () -> one("<api:throw code=\"404\" desc=\"gone\"/>", "x"));
        assertEquals("404", thrown.getCode());
        assertEquals("gone", thrown.getMessage());
        // An unknown attribute on a known element is rejected when the script runs.
        assertThrows(RuleException.class, () -> one("<api:if attr=\"x\" colour=\"red\"/>", "x"));
        assertThrows(RuleException.class, () -> one("<api:if value=\"1\"/>", "x"));
        assertThrows(RuleException.class, () -> one("<api:continue value=\"1\"/>", "x"));
        assertTrue(assertThrows(RuleException.class, () -> one("<api:if exp=\"1 +\"/>", "x")).getMessage().contains("Cannot parse expression"));
        // Comparing an attribute that was never set fails with an error instead of evaluating to
        // false.
        assertTrue(assertThrows(RuleException.class, () -> one("<api:if attr=\"missing\" value=\"1\" operator=\"equals\"/>", "x")).getMessage().contains("does not exist"));
        assertThrows(JsonException.class, () -> one("<api:set attr=\"n\" value=\"[x | log10()]\"/>", "x"));
        assertThrows(JsonException.class, () -> one("<api:call op=\"nosuch\"/>", "x"));
        // log10 called with no arguments is rejected before any math is done.
        assertEquals("You must set one parameter.", assertThrows(JsonException.class, () -> new Log10Function().evaluate(new String[0])).getMessage());
    }
}
