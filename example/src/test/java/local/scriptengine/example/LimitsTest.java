/*
 * Checks that the script engine stops a run once it passes its statement, text length, collection
 * size or duration limit. Each test builds a text function of one int parameter n with the
 * ScriptTrees helpers, usually around an endless while loop, and asserts the exception thrown. The
 * statement-limit test also checks what ExecutionDetails keeps after the stop, and that the count
 * starts again for the next run on the same thread.
 */
package local.scriptengine.example;

import static local.scriptengine.example.ScriptTrees.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.ExecutionStatus;
import com.zoho.deluge.v2.core.exception.ConstantException;
import com.zoho.deluge.v2.core.exception.DelugeException;
import com.zoho.deluge.v2.core.logger.ExecutionLogger;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.statement.DebuggerStatement;
import com.zoho.deluge.v2.core.statement.Function;
import com.zoho.deluge.v2.core.statement.FunctionCallStatement;
import com.zoho.deluge.v2.core.statement.Parameter;
import com.zoho.deluge.v2.core.statement.WhileStatement;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Job 13: execution limits; info lines are kept in ExecutionDetails. */
class LimitsTest {

    /**
     * The one int parameter n of every function here; the long passed last to run is its argument,
     * as the second run shows when info n logs "7".
     */
    private static final Parameter[] N = {new Parameter("n", "int")};

    @Test
    void aLoopPastTheStatementLimitStopsAndKeepsItsInfoLines() {
        // info "start"; while (true) { } return "";
        Function endless = function(DelugeText.class, N,
                new DebuggerStatement(lit("\"start\""), at()),
                new WhileStatement(lit("true"), block(), at()),
                ret(lit("\"\"")));
        ExecutionDetails details = new ExecutionDetails();
        // The loop condition is always true and its body is empty, so only the statement limit
        // ends the run, and it ends it by throwing.
        DelugeException stopped = assertThrows(DelugeException.class, () -> run(endless, details, 0L));
        assertEquals("Maximum Statement limit reached :: 500000", stopped.getMessage());
        // Only "start" is kept, because that info line runs before the loop and the loop logs
        // nothing.
        assertEquals(List.of("start"), details.getLoggers().stream().map(ExecutionLogger::getTextValue).collect(Collectors.toList()));
        assertEquals(ExecutionStatus.FAILURE, details.getStatus());
        // assertSame requires the details to hold the very exception object that was thrown.
        assertSame(stopped, details.getException());

        // The count starts again for the next run on this thread.
        ExecutionDetails next = new ExecutionDetails();
        // If the statement count carried over from the stopped run, even this two-statement run
        // would be stopped.
        assertEquals("", run(function(DelugeText.class, N, new DebuggerStatement(var("n"), at()), ret(lit("\"\""))), next, 7L).getTextValue());
        assertEquals("7", next.getLoggers().get(0).getTextValue());
    }

    @Test
    void textPastTheCharacterLimitStopsTheRun() {
        // s = "aaaaaaaaaa"; while (true) { s = s + s; } return "";
        Function doubling = function(DelugeText.class, N,
                set("s", lit("\"aaaaaaaaaa\"")),
                new WhileStatement(lit("true"), block(set("s", op("+", var("s"), var("s")))), at()),
                ret(lit("\"\"")));
        // s doubles on each pass (10, 20, 40 characters and so on), so only the text length limit
        // ends the loop.
        assertEquals(new ConstantException(ConstantException.Type.STRING_SIZE_EXECEEDED),
                assertThrows(ConstantException.class, () -> run(doubling, 0L)));
    }

    @Test
    void aListPastTheItemLimitStopsTheRunNamingTheLimit() {
        // l = "a".toList(); while (true) { l.addAll(l); } return "";
        Function doubling = function(DelugeText.class, N,
                set("l", call("toList", lit("\"a\""))),
                new WhileStatement(lit("true"), block(new FunctionCallStatement(call("addAll", var("l"), var("l")), at())), at()),
                ret(lit("\"\"")));
        // l.addAll(l) doubles the list from one item (2, 4, 8 and so on), and the first size past
        // 100000 is 131072, after the 17th doubling.
        ConstantException tooMany = assertThrows(ConstantException.class, () -> run(doubling, 0L));
        assertEquals(new ConstantException(ConstantException.Type.LIST_SIZE_EXCEEDED), tooMany);
        // Only the start of the message is fixed; the whole message is passed as the failure text.
        assertTrue(tooMany.getMessage().startsWith("Collection items crossed 100000 limit"), tooMany.getMessage());
    }

    @Test
    void aDurationPartOver999IsRefusedEvenPastTheShortRange() {
        // return "" + '40000h';
        Function hours = function(DelugeText.class, N, ret(op("+", lit("\"\""), lit("'40000h'"))));
        // 40000 is above 999 and also above 32767, the largest short, yet the expected error is
        // still the duration limit.
        assertEquals(new ConstantException(ConstantException.Type.DURATION_VALUE_EXCEEDED),
                assertThrows(ConstantException.class, () -> run(hours, 0L)));
    }
}
