package local.scriptengine.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zoho.deluge.execute.Resultant;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ScriptExampleTest {

    @Test
    void scriptGreetsEachNameStoresItAndFetchesTheGuestsSorted() throws Exception {
        Resultant two = ScriptExample.run(ScriptExample.script("bob", "ann"));
        assertFalse(two.isFailure());
        assertEquals(List.of("Bob", "Ann", "2 names", "guest Ann", "guest Bob"), infoLines(two));

        Resultant one = ScriptExample.run(ScriptExample.script("  carl "));
        assertFalse(one.isFailure());
        assertEquals(List.of("Carl has a long name", "1 names", "guest Carl"), infoLines(one));
    }

    private static List<String> infoLines(Resultant resultant) {
        return resultant.getDebugLoggers().stream().map(line -> String.valueOf(line.getMessage())).collect(Collectors.toList());
    }
}
