/*
 * Runs small scripts through ScriptExample and checks the client work they queue on the Resultant:
 * opened URLs, alerts, hidden and shown fields, set values, a form reload and share tasks. Each
 * test builds script text, runs it, and reads the queued entries back from the result's client
 * holder or share list. One test also builds a ShareTask by hand from constant expressions, so it
 * can compare that path's refusal of a numeric target with the script's refusal.
 */
package local.scriptengine.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.workengine.message.FieldDetails;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.Resultant;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.logger.DebugLogger;
import com.zoho.deluge.statements.ClientTaskConstructor;
import com.zoho.deluge.statements.ShareTask;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Client tasks a script queues for its host, read after the run. */
class ScriptClientTasksTest {

    @Test
    void openUrlIsQueuedOnTheClientHolder() throws Exception {
        // The URL is built by concatenation, so the queued entry holds the evaluated value and not
        // the literal text.
        Resultant resultant = ScriptExample.run("u = \"https://example.com/\" + \"orders\";\nopenUrl(u, \"new window\", \"height=300\");\n");
        assertNull(resultant.getExecException());
        // Each openUrl call becomes one map keyed by urlString, windowType and
        // windowSpecificArgument.
        List<Map<String, String>> openUrl = resultant.getClientHolder().getOpenUrl();
        assertEquals(1, openUrl.size());
        assertEquals("https://example.com/orders", openUrl.get(0).get("urlString"));
        assertEquals("new window", openUrl.get(0).get("windowType"));
        assertEquals("height=300", openUrl.get(0).get("windowSpecificArgument"));
    }

    @Test
    void formActionQueuesAlertHideShowReloadAndInput() throws Exception {
        // The two extra arguments give the run a form context whose input holds Name ann and Age
        // 30.
        Resultant resultant = ScriptExample.run("alert \"Welcome \" + input.Name;\ninput.Name = input.Name.proper();\nhide Age;\nshow Name;\nreload;\n",
                3, Map.of("Name", "ann", "Age", 30L));
        assertNull(resultant.getExecException());
        // The alert arrives among the debug loggers, and it is the first one here. Its message
        // shows that input.Name was still ann when the alert ran, before the next line changed it.
        DebugLogger alert = resultant.getDebugLoggers().get(0);
        assertEquals(4, alert.getType());
        assertEquals("Welcome ann", alert.getMessage());
        ClientTaskConstructor holder = resultant.getClientHolder();
        assertEquals(Set.of(new FieldDetails("Guest", "Age")), holder.getHideComponent());
        assertEquals(Set.of(new FieldDetails("Guest", "Name")), holder.getShowComponent());
        // proper() turns ann into Ann, and the assignment to input.Name is queued as a set value
        // for the field.
        assertEquals(Map.of(new FieldDetails("Guest", "Name"), "Ann"), holder.getSetValue());
        assertEquals("Guest", holder.getReloadFormName());
    }

    /** A share whose target is neither text nor a list fails the run instead of being skipped. */
    @Test
    void shareIsRecordedAndATargetThatIsNotTextOrAListIsAnError() throws Exception {
        Resultant resultant = ScriptExample.run("share application(\"ann@example.com,bob@example.com\");\n");
        assertNull(resultant.getExecException());
        assertEquals("ann@example.com,bob@example.com", resultant.getsharetask().get(0).get("shareTo"));
        // The info line after the share never runs, because run throws instead of returning a
        // Resultant that carries the exception.
        ExecutionException refused = assertThrows(ExecutionException.class, () -> ScriptExample.run("share application(5);\ninfo \"after\";\n"));
        assertEquals(107, refused.getErrorCode());
        // the same through the statement built from expressions
        ExecutionReferencer referencer = ScriptExample.referencer();
        // The statement is built directly with a constant share target, which skips parsing. The
        // referencer from ScriptExample supplies the Resultant that records the task.
        new ShareTask(null, 1, new ShareTask.ShareTaskInfo("application", null, constant("ann@example.com")), true).executeUsingExpr(referencer);
        assertEquals("ann@example.com", referencer.getResultant().getsharetask().get(0).get("shareTo"));
        ShareTask number = new ShareTask(null, 1, new ShareTask.ShareTaskInfo("application", null, constant(5L)), true);
        assertEquals(107, assertThrows(ExecutionException.class, () -> number.executeUsingExpr(referencer)).getErrorCode());
    }

    private static DelugeExpression constant(Object value) {
        return new DelugeExpression() {
            public Object evaluate(ExecutionContext context) {
                return value;
            }

            public int getLine() {
                return 1;
            }
        };
    }
}
