package local.scriptengine.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zoho.deluge.execute.Resultant;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The application's variables, read from a variables script, as a script run through
 * ScriptExample (validated, generated and run) reads them.
 */
class ScriptVariablesTest {

    @Test
    void scriptReadsTheApplicationsVariables() throws Exception {
        ScriptVariables variables = new ScriptVariables("thisapp.variables.taxRate = 12;\nthisapp.variables.label = \"VAT\";\n", "dd-MMM-yyyy");
        Resultant resultant = ScriptExample.run("x = thisapp.variables.taxRate * 2;\ninfo thisapp.variables.label + \" \" + x;\n", variables);
        assertNull(resultant.getExecException());
        assertEquals(List.of("VAT 24"), resultant.getDebugLoggers().stream().map(line -> String.valueOf(line.getMessage())).toList());
    }

    @Test
    void dateVariableHoldsADate() throws Exception {
        ScriptVariables variables = new ScriptVariables("thisapp.variables.launch = '01-Jan-2025';\n", "dd-MMM-yyyy");
        Resultant resultant = ScriptExample.run("info thisapp.variables.launch.addDay(1);\n", variables);
        assertEquals(List.of("02-Jan-2025"), resultant.getDebugLoggers().stream().map(line -> String.valueOf(line.getMessage())).toList());
    }

    @Test
    void dateVariableComparesWithDateText() throws Exception {
        Resultant resultant = ScriptExample.run("d = '01-Jan-2025';\nif (d != \"01-Jan-2025\") { info \"differs\"; } else { info \"same\"; }\n"
                + "if (d < \"05-Jan-2025\") { info \"before\"; } else { info \"not before\"; }\n");
        assertEquals(List.of("same", "before"), resultant.getDebugLoggers().stream().map(line -> String.valueOf(line.getMessage())).toList());
    }

    @Test
    void notEqualCastsTheRightValueLikeEqual() throws Exception {
        Resultant resultant = ScriptExample.run("m = {\"member\":true};\nif (m.get(\"member\") != \"true\") { info \"differs\"; } else { info \"same\"; }\n");
        assertEquals(List.of("same"), resultant.getDebugLoggers().stream().map(line -> String.valueOf(line.getMessage())).toList());
    }
}
