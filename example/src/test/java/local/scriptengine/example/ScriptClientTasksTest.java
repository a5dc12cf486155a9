package local.scriptengine.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.workengine.message.FieldDetails;
import com.zoho.deluge.execute.Resultant;
import com.zoho.deluge.logger.DebugLogger;
import com.zoho.deluge.statements.ClientTaskConstructor;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Client tasks a script queues for its host, read after the run. */
class ScriptClientTasksTest {

    @Test
    void openUrlIsQueuedOnTheClientHolder() throws Exception {
        Resultant resultant = ScriptExample.run("u = \"https://example.com/\" + \"orders\";\nopenUrl(u, \"new window\", \"height=300\");\n");
        assertNull(resultant.getExecException());
        List<Map<String, String>> openUrl = resultant.getClientHolder().getOpenUrl();
        assertEquals(1, openUrl.size());
        assertEquals("https://example.com/orders", openUrl.get(0).get("urlString"));
        assertEquals("new window", openUrl.get(0).get("windowType"));
        assertEquals("height=300", openUrl.get(0).get("windowSpecificArgument"));
    }

    @Test
    void formActionQueuesAlertHideShowReloadAndInput() throws Exception {
        Resultant resultant = ScriptExample.run("alert \"Welcome \" + input.Name;\ninput.Name = input.Name.proper();\nhide Age;\nshow Name;\nreload;\n",
                3, Map.of("Name", "ann", "Age", 30L));
        assertNull(resultant.getExecException());
        DebugLogger alert = resultant.getDebugLoggers().get(0);
        assertEquals(4, alert.getType());
        assertEquals("Welcome ann", alert.getMessage());
        ClientTaskConstructor holder = resultant.getClientHolder();
        assertEquals(Set.of(new FieldDetails("Guest", "Age")), holder.getHideComponent());
        assertEquals(Set.of(new FieldDetails("Guest", "Name")), holder.getShowComponent());
        assertEquals(Map.of(new FieldDetails("Guest", "Name"), "Ann"), holder.getSetValue());
        assertEquals("Guest", holder.getReloadFormName());
    }
}
