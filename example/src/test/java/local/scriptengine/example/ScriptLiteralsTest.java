/*
 * Runs two one-line scripts to check that a method call on a text literal and a single-quoted
 * colon are both handled as text. Each result is read as the first logged message.
 */
package local.scriptengine.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zoho.deluge.execute.Resultant;

import org.junit.jupiter.api.Test;

class ScriptLiteralsTest {

    @Test
    void aTextLiteralIsConvertedWithSubString() throws Exception {
        Resultant resultant = ScriptExample.run("info \"hello\".subString(0,1);\n");
        assertFalse(resultant.isFailure());
        assertEquals("h", String.valueOf(resultant.getDebugLoggers().get(0).getMessage()));
    }

    @Test
    void aSingleQuotedColonStaysText() throws Exception {
        Resultant resultant = ScriptExample.run("x = ':';\ninfo x;\n");
        assertFalse(resultant.isFailure());
        assertEquals(":", String.valueOf(resultant.getDebugLoggers().get(0).getMessage()));
    }
}
