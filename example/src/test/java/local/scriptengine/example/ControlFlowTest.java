/*
 * Runs functions built from the engine's control statements and checks the value each returns for
 * a given n. Other cases check that a return, break or continue inside a try passes through the
 * catch, and that the catch variable holds the error message even after the analyzer optimises the
 * function. The remaining cases check where each failure is caught: an uncaught throws or a
 * non-boolean condition ends the run, while a break outside a loop or a throws of a variable is
 * refused at validation.
 */
package local.scriptengine.example;

import static local.scriptengine.example.ScriptTrees.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.exception.DelugeException;
import com.zoho.deluge.v2.core.exception.ExpressionException;
import com.zoho.deluge.v2.core.exception.ThrowsException;
import com.zoho.deluge.v2.core.expression.AndExpression;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.IdentifierExpression;
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.statement.BreakStatement;
import com.zoho.deluge.v2.core.statement.ContinueStatement;
import com.zoho.deluge.v2.core.statement.DelugeStatement;
import com.zoho.deluge.v2.core.statement.DoWhileStatement;
import com.zoho.deluge.v2.core.statement.ForEachStatement;
import com.zoho.deluge.v2.core.statement.Function;
import com.zoho.deluge.v2.core.statement.IfStatement;
import com.zoho.deluge.v2.core.statement.Parameter;
import com.zoho.deluge.v2.core.statement.StatementBlock;
import com.zoho.deluge.v2.core.statement.ThrowsStatement;
import com.zoho.deluge.v2.core.statement.TryCatchStatement;
import com.zoho.deluge.v2.core.statement.WhileStatement;
import com.zoho.deluge.v2.core.transaction.TransactionHandler;

import org.junit.jupiter.api.Test;

/** Job 5: if/else, while, do-while, for-each, break, continue, try/catch, throws. */
class ControlFlowTest {

    /**
     * The single whole-number parameter n; the tests pass a long, such as 10L, for it.
     */
    private static final Parameter[] N = {new Parameter("n", "int")};

    /**
     * Builds an if with a then block and an optional else: passing another ifThen as orElse gives
     * an else-if, and null leaves no else.
     */
    private static IfStatement ifThen(DelugeExpression condition,
            DelugeStatement[] then, StatementBlock orElse) {
        return new IfStatement(condition, then, orElse, at());
    }

    /**
     * A plain block, used both as an else branch and as a catch block.
     */
    private static StatementBlock orElse(DelugeStatement... statements) {
        return new StatementBlock(statements, false, at());
    }

    /**
     * Appends value to the text out; a number such as i joins as its digits, so "1" + 3 gives
     * "13".
     */
    private static DelugeStatement addToOut(DelugeExpression value) {
        return set("out", op("+", var("out"), value));
    }

    @Test
    void everyControlStatementRunsInAFunction() {
        // out = ""; i = 0;
        // while (i < n && i < 100) { i = i + 1; if (i == 2) { continue; } else if (i > 4) { break; } out = out + i; }
        // do { out = out + "d"; i = i - 1; } while (i > 3);
        // for each c in "a,b,c".toList() { if (c == "c") { break; } out = out + c; }
        // try { throws "boom"; out = out + "x"; } catch { out = out + "!"; }
        // return out;
        Function flow = function(DelugeText.class, N,
                set("out", lit("\"\"")),
                set("i", lit("0")),
                new WhileStatement(new AndExpression("&&", op("<", var("i"), var("n")), op("<", var("i"), lit("100")), at()), block(
                        set("i", op("+", var("i"), lit("1"))),
                        ifThen(op("==", var("i"), lit("2")), block(new ContinueStatement(at())),
                                ifThen(op(">", var("i"), lit("4")), block(new BreakStatement(at())), null)),
                        addToOut(var("i"))), at()),
                new DoWhileStatement(op(">", var("i"), lit("3")), block(
                        addToOut(lit("\"d\"")),
                        set("i", op("-", var("i"), lit("1")))), at()),
                new ForEachStatement("c", call("toList", lit("\"a,b,c\"")), block(
                        ifThen(op("==", var("c"), lit("\"c\"")), block(new BreakStatement(at())), null),
                        addToOut(var("c"))), at()),
                new TryCatchStatement(block(new ThrowsStatement(lit("\"boom\""), at()), addToOut(lit("\"x\""))),
                        orElse(addToOut(lit("\"!\""))), at()),
                ret(var("out")));
        // Trace for n = 10: the while appends 1, skips 2, appends 3 and 4, and breaks at i = 5.
        // The do-while appends d at i = 5 and at i = 4, then stops at i = 3. The for-each appends
        // a and b and breaks at c. The throws skips x and the catch adds !, giving 134ddab!.
        assertEquals("134ddab!", run(flow, 10L).getTextValue());
        // For n = 1 the while stops after i = 1; the do-while body still runs once, at i = 1,
        // before its condition fails, so only one d appears.
        assertEquals("1dab!", run(flow, 1L).getTextValue());
        EngineSet engineSet = validate(flow);
        // The optimised function must return the same text as the plain one, so optimising has to
        // keep the order of steps and every jump.
        Function optimised = engineSet.getDelugeAnalyzer().optimize(flow, engineSet);
        assertEquals("134ddab!", TransactionHandler.executeFunction(optimised, new Object[] {10L}, new ExecutionDetails(), engineSet).getTextValue());
    }

    @Test
    void returnBreakAndContinueInsideTryAreNotCaught() {
        // for each c in "a,b,c".toList() { try { if (c == "a") { continue; } return c; } catch { return "caught"; } } return "none";
        Function firstAfterA = function(DelugeText.class, N,
                new ForEachStatement("c", call("toList", lit("\"a,b,c\"")), block(
                        new TryCatchStatement(block(
                                ifThen(op("==", var("c"), lit("\"a\"")), block(new ContinueStatement(at())), null),
                                ret(var("c"))), orElse(ret(lit("\"caught\""))), at())), at()),
                ret(lit("\"none\"")));
        // For a, the continue moves to the next item instead of entering the catch; for b, the
        // return leaves the function with b.
        assertEquals("b", run(firstAfterA, 0L).getTextValue());
        // while (true) { try { break; } catch { return -1; } } return n;
        Function breakOut = function(DelugeNumber.class, N,
                new WhileStatement(lit("true"), block(new TryCatchStatement(block(new BreakStatement(at())),
                        orElse(ret(lit("-1"))), at())), at()),
                ret(var("n")));
        // The break ends the endless loop without running the catch, so the function returns n,
        // not -1.
        assertEquals("7", run(breakOut, 7L).getTextValue());
    }

    @Test
    void catchVariableHoldsTheMessageAlsoAfterOptimisation() {
        // try { x = n / (1 - 1); return x; } catch (e) { return e.message; } return "";
        // Folding 1 - 1 makes the optimiser rebuild the try/catch.
        Function divide = function(DelugeText.class, N,
                new TryCatchStatement(block(set("x", op("/", var("n"), op("-", lit("1"), lit("1")))), ret(var("x"))),
                        orElse(ret(var("e", "message"))), "e", at()),
                ret(lit("\"\"")));
        EngineSet engineSet = validate(divide);
        Function optimised = engineSet.getDelugeAnalyzer().optimize(divide, engineSet);
        String message = TransactionHandler.executeFunction(optimised, new Object[] {4L}, new ExecutionDetails(), engineSet).getTextValue();
        // The catch variable e holds the division error, and its message begins with the engine's
        // "Division by zero" text.
        assertTrue(message.startsWith("Division by zero"), message);
    }

    @Test
    void uncaughtThrowsAndBadConditionsEndTheRun() {
        Function fails = function(DelugeText.class, N, new ThrowsStatement(lit("\"boom\""), at()), ret(lit("\"\"")));
        ThrowsException thrown = assertThrows(ThrowsException.class, () -> run(fails, 1L));
        // A throws that no try catches ends the run with a ThrowsException whose message quotes
        // the thrown text.
        assertTrue(thrown.getMessage().startsWith("Custom exception - 'boom'"), thrown.getMessage());

        // while (n) { n = 0; }: the error points at the condition.
        IdentifierExpression condition = var("n");
        Function notBoolean = function(DelugeText.class, N,
                new WhileStatement(condition, block(set("n", lit("0"))), at()), ret(lit("\"\"")));
        // n is a number, so the first check of the condition fails with EXPECTING_BOOLEAN_VALUE
        // naming DelugeNumber. The error carries the range of that exact condition expression,
        // which is why the expression is kept in its own variable.
        assertEquals(new ExpressionException(ExpressionException.Type.EXPECTING_BOOLEAN_VALUE, new Object[] {"DelugeNumber"}, condition.getRange()),
                assertThrows(ExpressionException.class, () -> run(notBoolean, 1L)));
    }

    @Test
    void validationRejectsBreakOutsideALoopAndAThrowsOfAVariable() {
        Function stray = function(DelugeText.class, N, new BreakStatement(at()), ret(lit("\"\"")));
        // A break at the top level of a function body is refused at validation.
        assertTrue(assertThrows(DelugeException.class, () -> validate(stray)).getMessage()
                .startsWith("'break' statement is not allowed outside of a loop"));
        Function thrownVariable = function(DelugeText.class, N, new ThrowsStatement(var("n"), at()), ret(lit("\"\"")));
        // throws is given a literal text elsewhere; with a variable it is refused with
        // THROWS_EXPRESSION.
        assertEquals(ThrowsException.Type.THROWS_EXPRESSION, assertThrows(ThrowsException.class, () -> validate(thrownVariable)).t);
    }

    @Test
    void doWhileConditionMayReadAVariableTheBodySets() {
        // k = 0; do { k = k + 1; last = k; } while (last < 3); return last;
        Function count = function(DelugeNumber.class, N, set("k", lit("0")),
                new DoWhileStatement(op("<", var("last"), lit("3")), block(set("k", op("+", var("k"), lit("1"))), set("last", var("k"))), at()),
                ret(var("last")));
        // last is first set inside the body, which runs before the condition is checked. k and
        // last go 1, 2, 3, and the loop stops when last < 3 fails.
        assertEquals("3", run(count, 0L).getTextValue());
    }
}
