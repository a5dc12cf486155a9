package local.scriptengine.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.Executor;
import com.zoho.deluge.execute.Resultant;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** An async call of an application function through the example's host. */
class ScriptAsyncTest {

    /** The stored script calls welcome(name) by its id; the host runs it at once with its argument. */
    @Test
    void anAsyncCallRunsTheApplicationsFunctionWithItsArgument() throws Exception {
        Resultant run = ScriptExample.run("async\n[\n    function: welcome(\"ann\")\n    tag: \"guests\"\n];\ninfo \"saved\";");
        assertNull(run.getExecException());
        assertEquals(List.of("Welcome ann", "saved"),
                run.getDebugLoggers().stream().map(line -> String.valueOf(line.getMessage())).collect(Collectors.toList()));
    }

    /** A stored async call of a function id the application no longer has is reported as a call error. */
    @Test
    void anAsyncCallOfAMissingFunctionIsReportedAsACallError() throws Exception {
        ExecutionException error = assertThrows(ExecutionException.class, () -> Executor.getInstance(ScriptExample.referencer())
                .executeWorkflow("async\n[\n\tfunction:-|-9-|-(\"ann\")\n];\n"));
        assertEquals("Error in function 9", error.getMessage());
    }
}
