/*
 * Runs Example on a text of guest names and checks the greeting it returns and the names it logs.
 */
package local.scriptengine.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.logger.ExecutionLogger;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ExampleTest {

    @Test
    void welcomeGreetsTheStoredGuestsInNameOrder() {
        ExecutionDetails details = new ExecutionDetails();
        // The names are given in lower case and out of order; the greeting capitalises them and
        // puts them in name order.
        assertEquals("Welcome Ann Bob", Example.run("bob, ann", details).getTextValue());
        List<String> infoLines = details.getLoggers().stream().map(ExecutionLogger::getTextValue).collect(Collectors.toList());
        assertEquals(List.of("Ann", "Bob"), infoLines);

        // A second run with new details greets only Carl, so guests from the earlier run are not
        // part of it.
        assertEquals("Welcome Carl", Example.run("carl", new ExecutionDetails()).getTextValue());
    }
}
