/*
 * Checks three things: values set in a variables script given to ScriptVariables can be read by a
 * script run through ScriptExample.run, date values compare with date text, and
 * SpecialVariableParser lists which stored lists a new variables script changes. Each run is
 * judged by the messages of its info lines, in the order they were logged.
 */
package local.scriptengine.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zoho.deluge.execute.Resultant;
import com.zoho.deluge.livedata.SpecialVariableParser;
import com.zoho.deluge.livedata.SpecialVariableUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/**
 * The application's variables, read from a variables script, as a script run through
 * ScriptExample (validated, generated and run) reads them.
 */
class ScriptVariablesTest {

    @Test
    void scriptReadsTheApplicationsVariables() throws Exception {
        // The second argument is the date pattern the variables script is read with. Here taxRate
        // holds 12 and label holds "VAT".
        ScriptVariables variables = new ScriptVariables("thisapp.variables.taxRate = 12;\nthisapp.variables.label = \"VAT\";\n", "dd-MMM-yyyy");
        // 12 * 2 gives 24, so the one info line is "VAT" + " " + 24, which is "VAT 24".
        Resultant resultant = ScriptExample.run("x = thisapp.variables.taxRate * 2;\ninfo thisapp.variables.label + \" \" + x;\n", variables);
        assertNull(resultant.getExecException());
        assertEquals(List.of("VAT 24"), resultant.getDebugLoggers().stream().map(line -> String.valueOf(line.getMessage())).toList());
    }

    @Test
    void dateVariableHoldsADate() throws Exception {
        ScriptVariables variables = new ScriptVariables("thisapp.variables.launch = '01-Jan-2025';\n", "dd-MMM-yyyy");
        // '01-Jan-2025' is a date, so addDay applies: one day later prints as "02-Jan-2025".
        Resultant resultant = ScriptExample.run("info thisapp.variables.launch.addDay(1);\n", variables);
        assertEquals(List.of("02-Jan-2025"), resultant.getDebugLoggers().stream().map(line -> String.valueOf(line.getMessage())).toList());
    }

    @Test
    void dateVariableComparesWithDateText() throws Exception {
        // The text on the right of != and < is compared as a date. Equal text gives "same", and a
        // later date gives "before".
        Resultant resultant = ScriptExample.run("d = '01-Jan-2025';\nif (d != \"01-Jan-2025\") { info \"differs\"; } else { info \"same\"; }\n"
                + "if (d < \"05-Jan-2025\") { info \"before\"; } else { info \"not before\"; }\n");
        assertEquals(List.of("same", "before"), resultant.getDebugLoggers().stream().map(line -> String.valueOf(line.getMessage())).toList());
    }

    @Test
    void notEqualCastsTheRightValueLikeEqual() throws Exception {
        // The map holds the boolean true. != casts the text "true" as == does, so the two count as
        // equal.
        Resultant resultant = ScriptExample.run("m = {\"member\":true};\nif (m.get(\"member\") != \"true\") { info \"differs\"; } else { info \"same\"; }\n");
        assertEquals(List.of("same"), resultant.getDebugLoggers().stream().map(line -> String.valueOf(line.getMessage())).toList());
    }

    /** A variables script read again against the stored variables reports each changed list as updated. */
    @Test
    void listOfTheSameSizeWithOtherOrderOrElementsIsUpdated() throws Exception {
        ScriptVariables variables = new ScriptVariables("thisapp.variables.tags = {\"a\", \"b\"};\nthisapp.variables.codes = {\"x\", \"x\", \"y\"};\n"
                + "thisapp.variables.same = {\"p\", \"q\"};\n", "dd-MMM-yyyy");
        // Each list keeps its size: tags only changes order, codes swaps one x for a y, and same
        // is unchanged. parse() returns the changed lists under variables.updated, each with its
        // name in "key".
        JSONArray updated = new SpecialVariableParser("thisapp.variables.tags = {\"b\", \"a\"};\nthisapp.variables.codes = {\"x\", \"y\", \"y\"};\n"
                + "thisapp.variables.same = {\"p\", \"q\"};\n", "dd-MMM-yyyy", variables, SpecialVariableUtil.getInstance(Map.of(), "THISAPP.VARIABLES"), false, false)
                .parse().getJSONObject("variables").getJSONArray("updated");
        assertEquals(List.of("tags", "codes"), updated.toList().stream().map(each -> ((Map<?, ?>) each).get("key")).toList());
    }
}
