/*
 * Runs scripts end to end through ScriptExample and compares, in order, the messages they log. The
 * scripts cover greeting names, bracketed arithmetic inside text, the median over a fetched
 * subset, and subtraction past the long range. The JSON test instead wires a validator and a
 * generator to one referencer's symbol table and validation settings, and feeds them the same
 * parsed tree.
 */
package local.scriptengine.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.Resultant;
import com.zoho.deluge.generator.WorkflowGenerator;
import com.zoho.deluge.generator.WorkflowGeneratorAsJSON;
import com.zoho.deluge.util.ParserUtil;
import com.zoho.deluge.validate.WorkflowValidator;

import java.util.List;
import java.util.stream.Collectors;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class ScriptExampleTest {

    @Test
    void scriptGreetsEachNameStoresItAndFetchesTheGuestsSorted() throws Exception {
        // The expected output lists each name capitalised in the order given, then a count, then
        // the guests fetched back sorted by name.
        Resultant two = ScriptExample.run(ScriptExample.script("bob", "ann"));
        assertFalse(two.isFailure());
        assertEquals(List.of("Bob", "Ann", "2 names", "guest Ann", "guest Bob"), infoLines(two));

        // Spaces around the name are trimmed before capitalising, and this name produces the
        // long-name line that the two short names did not.
        Resultant one = ScriptExample.run(ScriptExample.script("  carl "));
        assertFalse(one.isFailure());
        assertEquals(List.of("Carl has a long name", "1 names", "guest Carl"), infoLines(one));
    }

    /** The stored text keeps the brackets around a number added to or taken from a string. */
    @Test
    void storedScriptKeepsBracketsThatChangeTheMeaning() throws Exception {
        // Without the brackets, "a" + 2 + 3 would join left to right as text. The expected a5 and
        // left 5 show that the grouping was kept.
        Resultant run = ScriptExample.run("total = 9;\nqty = 4;\ninfo \"a\" + (2 + 3);\ninfo \"left \" + (total - qty);");
        assertFalse(run.isFailure());
        assertEquals(List.of("a5", "left 5"), infoLines(run));
    }

    /** A call of an application function has no visual builder task, so its JSON is a scriptExpression block. */
    @Test
    void applicationFunctionCallsJsonIsAScriptExpression() throws Exception {
        ExecutionReferencer referencer = ScriptExample.referencer();
        ScriptHost.Validation validation = new ScriptHost.Validation(referencer.getSystemProperties());
        // The validator and the generator share the referencer's symbol table and validation. The
        // cast assumes the example host's restrictions are a ScriptHost.NoRestrictions.
        WorkflowValidator validator = new WorkflowValidator(referencer.getSymbolTable(), null, validation, null, null, null, null,
                null, (ScriptHost.NoRestrictions) referencer.getExecutionRestrictions(), null, null);
        WorkflowGenerator generator = new WorkflowGenerator(referencer.getSymbolTable(), validation, null, null, null, null,
                referencer.getInvokeActionInterface());
        CommonTree tree = ParserUtil.parseWorkflow("welcome(\"Dune\");\n");
        // The result of validate(tree) is the generator's last argument, so validation runs on the
        // same tree before generation.
        JSONArray json = new WorkflowGeneratorAsJSON(referencer.getSymbolTable(), validation, generator).generate(tree, null, validator.validate(tree));
        // query takes JSON Pointer paths: the first block's task name, and the nested value
        // holding the call's text without its semicolon.
        assertEquals("scriptExpression", json.query("/0/vbTaskName"));
        assertEquals("welcome(\"Dune\")", json.query("/0/visualJSON/value/value"));
    }

    private static List<String> infoLines(Resultant resultant) {
        // String.valueOf turns a null message into the text null instead of failing.
        return resultant.getDebugLoggers().stream().map(line -> String.valueOf(line.getMessage())).collect(Collectors.toList());
    }

    /** The median of a fetched variable is taken over its own records only, not the whole form. */
    @Test
    void medianOfAFetchedVariableCountsOnlyItsRecords() throws Exception {
        StringBuilder script = new StringBuilder();
        // With ages 31, 17, 40 and 50, the fetch Age > 20 keeps 31, 40 and 50, whose median is 40.
        // Over all four records the median would be 35.5.
        for (int age : new int[] {31, 17, 40, 50}) {
            script.append("insert into Guest\n[\n    Name = \"g\"\n    Age = ").append(age).append("\n];\n");
        }
        Resultant run = ScriptExample.run(script + "r = Guest[Age > 20];\ninfo r.median(Age);\n");
        assertFalse(run.isFailure());
        assertEquals(List.of("40"), infoLines(run));
    }

    /** Whole numbers whose difference leaves the long range give the exact difference. */
    @Test
    void subtractionPastTheLongRangeGivesTheExactDifference() throws Exception {
        // 0 - a is -9223372036854775807, which still fits in a long. Taking 5 more goes 4 below
        // Long.MIN_VALUE, where wrapping long arithmetic would give 9223372036854775804 instead of
        // the exact value expected here.
        Resultant run = ScriptExample.run("a = 9223372036854775807;\ninfo 0 - a - 5;\n");
        assertFalse(run.isFailure());
        assertEquals(List.of("-9223372036854775812"), infoLines(run));
    }
}
