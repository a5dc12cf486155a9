package local.scriptengine.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zoho.deluge.execute.Resultant;
import com.zoho.deluge.logger.DebugLogger;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ScriptExampleTest {

    @Test
    void scriptGreetsEachNameAndLogsItThroughTheParsedWorkflow() throws Exception {
        Resultant two = ScriptExample.run(ScriptExample.script("bob", "ann"));
        assertNull(two.getExecException());
        assertEquals("Hello Bob Ann", two.getResult().getReturnValue());
        assertEquals(List.of("Bob", "Ann", "2 names"), infoLines(two));

        Resultant one = ScriptExample.run(ScriptExample.script("  carl "));
        assertNull(one.getExecException());
        assertEquals("Hello Carl", one.getResult().getReturnValue());
        assertEquals(List.of("Carl has a long name", "1 names"), infoLines(one));
    }

    private static List<String> infoLines(Resultant resultant) {
        return resultant.getDebugLoggers().stream().map(line -> String.valueOf(line.getMessage())).collect(Collectors.toList());
    }
}
