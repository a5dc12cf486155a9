package local.scriptengine.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zoho.deluge.execute.Resultant;

import java.util.List;
import java.util.Map;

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
}
