package local.scriptengine.example;

import static local.scriptengine.example.ScriptTrees.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.statement.BreakStatement;
import com.zoho.deluge.v2.core.statement.DoWhileStatement;
import com.zoho.deluge.v2.core.statement.ForEachStatement;
import com.zoho.deluge.v2.core.statement.Function;
import com.zoho.deluge.v2.core.statement.IfStatement;
import com.zoho.deluge.v2.core.statement.Parameter;
import com.zoho.deluge.v2.core.statement.StatementBlock;
import com.zoho.deluge.v2.core.statement.ThrowsStatement;
import com.zoho.deluge.v2.core.statement.TryCatchStatement;
import com.zoho.deluge.v2.core.transaction.TransactionHandler;

import org.junit.jupiter.api.Test;

/** The optimised function returns what the function as written returns. */
class OptimizerTest {

    private static String optimised(Function function, Object... arguments) {
        EngineSet engineSet = validate(function);
        return TransactionHandler.executeFunction(engineSet.getDelugeAnalyzer().optimize(function, engineSet), arguments,
                new ExecutionDetails(), engineSet).getTextValue();
    }

    @Test
    void parametersCopiesAcrossBlocksAndStoresACatchReadsKeepTheirValues() {
        // string f(string s) { t = s; s = "big"; return t + s; }
        Function reassigned = function(DelugeText.class, new Parameter[] {new Parameter("s", "string")},
                set("t", var("s")), set("s", lit("\"big\"")), ret(op("+", var("t"), var("s"))));
        assertEquals("smallbig", optimised(reassigned, "small"));

        // for each n in "a,b,c".toList() { s = n; if (n == "a") { c = s; } } return c;
        Function copy = function(DelugeText.class, new Parameter[0],
                new ForEachStatement("n", call("toList", lit("\"a,b,c\"")), block(set("s", var("n")),
                        new IfStatement(op("==", var("n"), lit("\"a\"")), block(set("c", var("s"))), null, at())), at()),
                ret(var("c")));
        assertEquals("a", optimised(copy));

        // try { x = "a"; throws "boom"; x = "b"; } catch { return x; } return x;
        Function caught = function(DelugeText.class, new Parameter[0],
                new TryCatchStatement(block(set("x", lit("\"a\"")), new ThrowsStatement(lit("\"boom\""), at()), set("x", lit("\"b\""))),
                        new StatementBlock(block(ret(var("x"))), false, at()), at()),
                ret(var("x")));
        assertEquals("a", optimised(caught));
    }

    @Test
    void aBreakInADoWhileFalseStillLeavesOnlyThatLoop() {
        // out = ""; for each c in "a,b".toList() { do { out = out + c; break; } while (false); out = out + "-"; } return out;
        Function loops = function(DelugeText.class, new Parameter[0], set("out", lit("\"\"")),
                new ForEachStatement("c", call("toList", lit("\"a,b\"")), block(
                        new DoWhileStatement(lit("false"), block(set("out", op("+", var("out"), var("c"))), new BreakStatement(at())), at()),
                        set("out", op("+", var("out"), lit("\"-\"")))), at()),
                ret(var("out")));
        assertEquals("a-b-", optimised(loops));
    }
}
