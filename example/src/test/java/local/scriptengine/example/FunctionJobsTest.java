/*
 * Exercises TransactionHandler's entry points on script trees built with the ScriptTrees helpers:
 * running a function with bound arguments, running a bare statement block as a snippet, validating
 * a function, and running an optimised copy. Expected FunctionExceptions are built by
 * functionError with only a type and compared through equals with the thrown one. Most tests get
 * an EngineSet from validate or engines and hand it to the handler, so validation and execution
 * share one set. The later tests cover failures, where ExecutionDetails records a FAILURE status
 * or keeps the thrown exception.
 */
package local.scriptengine.example;

import static local.scriptengine.example.ScriptTrees.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.ExecutionStatus;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.engine.expression.ExpressionEngineImpl;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionEngineManager;
import com.zoho.deluge.v2.core.engine.expression.http.ApacheHttpEngine;
import com.zoho.deluge.v2.core.exception.FunctionException;
import com.zoho.deluge.v2.core.exception.VariableException;
import com.zoho.deluge.v2.core.expression.ConstantExpression;
import com.zoho.deluge.v2.core.logger.ExecutionLogger;
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.util.DelugeObject;
import com.zoho.deluge.v2.core.statement.AssignmentStatement;
import com.zoho.deluge.v2.core.statement.DebuggerStatement;
import com.zoho.deluge.v2.core.statement.DelugeStatement;
import com.zoho.deluge.v2.core.statement.ForEachStatement;
import com.zoho.deluge.v2.core.statement.Function;
import com.zoho.deluge.v2.core.statement.IfStatement;
import com.zoho.deluge.v2.core.statement.Parameter;
import com.zoho.deluge.v2.core.statement.StatementBlock;
import com.zoho.deluge.v2.core.statement.ThrowsStatement;
import com.zoho.deluge.v2.core.transaction.TransactionHandler;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Jobs 1-4: run a function, run a snippet, validate, optimise. */
class FunctionJobsTest {

    /**
     * Pairs up alternating names and types, so ("a","int","b","int") gives two parameters; an odd
     * trailing name is dropped by the integer division.
     */
    private static Parameter[] params(String... nameTypePairs) {
        Parameter[] parameters = new Parameter[nameTypePairs.length / 2];
        for (int i = 0; i < parameters.length; i++) {
            parameters[i] = new Parameter(nameTypePairs[2 * i], nameTypePairs[2 * i + 1]);
        }
        return parameters;
    }

    private static FunctionException functionError(FunctionException.Type type) {
        return new FunctionException(type);
    }

    @Test
    void executeFunctionBindsArgumentsAndReturnsTheValue() {
        // int add(int a, int b) { return a + b; }
        Function add = function(DelugeNumber.class, params("a", "int", "b", "int"), ret(op("+", var("a"), var("b"))));
        ExecutionDetails details = new ExecutionDetails();
        // The text "3" is bound to an int parameter next to the long 2, and the sum comes back as
        // 5.
        DelugeObject sum = run(add, details, 2L, "3");
        assertEquals("5", sum.getTextValue());
        // The details record the function's name and a SUCCESS status, and keep the very object
        // that was returned.
        assertEquals("test", details.getFunctionName());
        assertEquals(ExecutionStatus.SUCCESS, details.getStatus());
        assertSame(sum, details.getReturnValue());
    }

    @Test
    void wrongArgumentsAndWrongReturnTypeGiveTheirFunctionException() {
        // int asNumber(string s) { return s; }
        Function asNumber = function(DelugeNumber.class, params("s", "string"), ret(var("s")));
        // One validated engine set is reused for the three direct executeFunction calls below.
        EngineSet engineSet = validate(asNumber);
        // Two arguments for a one-parameter function.
        FunctionException count = assertThrows(FunctionException.class,
                () -> TransactionHandler.executeFunction(asNumber, new Object[] {"1", "2"}, new ExecutionDetails(), engineSet));
        assertEquals(functionError(FunctionException.Type.ARGUMENT_VALUES_COUNT_MISMATCH), count);
        // Text that cannot be read as an int fails the parameter's type check.
        FunctionException argument = assertThrows(FunctionException.class,
                () -> run(function(DelugeNumber.class, params("n", "int"), ret(var("n"))), "abc"));
        assertEquals(functionError(FunctionException.Type.PARAMETER_DATATYPE_MISMATCH), argument);
        // Here the argument passes, since the parameter is a string, but returning "abc" from a
        // number function fails.
        FunctionException type = assertThrows(FunctionException.class,
                () -> TransactionHandler.executeFunction(asNumber, new Object[] {"abc"}, new ExecutionDetails(), engineSet));
        assertEquals(functionError(FunctionException.Type.RETURN_TYPE_MISMATCH), type);
        // Text that reads as a number, "12", comes back converted to a DelugeNumber.
        assertEquals(DelugeNumber.class,
                TransactionHandler.executeFunction(asNumber, new Object[] {"12"}, new ExecutionDetails(), engineSet).getClass());
    }

    @Test
    void executeSnippetRunsABlockWithoutAFunction() {
        // total = 0; for each n in "1,2,3".toList() { total = total + n.toNumber(); } info total;
        EngineSet engineSet = engines();
        // total ends at 0 + 1 + 2 + 3 = 6, logged once by the debugger statement.
        DelugeStatement[] statements = {
            set("total", lit("0")),
            new ForEachStatement("n", call("toList", lit("\"1,2,3\"")),
                    block(set("total", op("+", var("total"), call("toNumber", var("n"))))), at()),
            new DebuggerStatement(var("total"), at())};
        StatementBlock snippet = new StatementBlock(statements, true, at());
        // The snippet is validated against the engine set before either run.
        snippet.validateExpression(() -> engineSet, new ValidationDetails());
        ExecutionDetails details = new ExecutionDetails();
        // Both runs share details, so the loggers collect one entry from the plain run and one
        // from the optimised copy, giving two "6" values.
        TransactionHandler.executeSnippet(snippet, details, engineSet);
        TransactionHandler.executeSnippet(engineSet.getDelugeAnalyzer().optimizeSnippet(snippet, engineSet), details, engineSet);
        assertEquals(List.of("6", "6"), details.getLoggers().stream().map(ExecutionLogger::getTextValue).collect(Collectors.toList()));
    }

    @Test
    void validateReportsDuplicateParameterMissingReturnAndUnknownVariable() {
        // Parameter a declared twice, with different types.
        Function duplicate = function(DelugeNumber.class, params("a", "int", "a", "string"), ret(var("a")));
        assertEquals(functionError(FunctionException.Type.DUPLICATE_PARAM_NAME),
                assertThrows(FunctionException.class, () -> validate(duplicate)));

        // The body only assigns, so no statement returns.
        Function noReturn = function(DelugeNumber.class, params("a", "int"), set("b", var("a")));
        assertEquals(functionError(FunctionException.Type.MISSING_RETURN),
                assertThrows(FunctionException.class, () -> validate(noReturn)));

        // c is neither a parameter nor assigned; VariableException exposes its type through the
        // field t.
        VariableException unknown = assertThrows(VariableException.class,
                () -> validate(function(DelugeNumber.class, params("a", "int"), ret(var("c")))));
        assertEquals(VariableException.Type.VARIABLE_DOES_NOT_EXIST, unknown.t);
    }

    @Test
    void aPathOnAnUndeclaredVariableIsAnUnknownVariable() {
        // Only the root c of the path c.size is undeclared, and that alone is the reported error.
        VariableException unknownRoot = assertThrows(VariableException.class,
                () -> validate(function(DelugeNumber.class, params("a", "int"), ret(var("c", "size")))));
        assertEquals(VariableException.Type.VARIABLE_DOES_NOT_EXIST, unknownRoot.t);
    }

    @Test
    void anEngineBuiltWithoutAClientReadsSystemValuesFromItsDefaultClient() {
        // string today() { return "" + zoho.date; }
        EngineSet engineSet = new EngineSet(new ExpressionEngineImpl(new FunctionEngineManager(), null, null, null), new ApacheHttpEngine());
        Function today = function(DelugeText.class, params(), ret(op("+", lit("\"\""), var("zoho", "date"))));
        // Validated directly through Function.validate and executed with no optimise step.
        today.validate(() -> engineSet, new ValidationDetails());
        String date = TransactionHandler.executeFunction(today, new Object[0], new ExecutionDetails(), engineSet).getTextValue();
        // Only the shape is checked: two digits, two digits and four digits separated by hyphens.
        assertTrue(date.matches("\\d\\d-\\d\\d-\\d{4}"), date);
    }

    @Test
    void returnIsFoundOnlyWhenEveryBranchReturns() {
        // if (a > 1) { return a; } else { return 0; }
        Function both = function(DelugeNumber.class, params("a", "int"),
                new IfStatement(op(">", var("a"), lit("1")), block(ret(var("a"))),
                        new StatementBlock(block(ret(lit("0"))), false, at()), at()));
        // With a = 1, 1 > 1 is false, so the else branch returns 0.
        assertEquals("0", run(both, 1L).getTextValue());
        // if (a > 1) { return a; }
        Function thenOnly = function(DelugeNumber.class, params("a", "int"),
                new IfStatement(op(">", var("a"), lit("1")), block(ret(var("a"))), null, at()));
        assertEquals(functionError(FunctionException.Type.MISSING_RETURN),
                assertThrows(FunctionException.class, () -> validate(thenOnly)));
    }

    @Test
    void optimisedFunctionReturnsWhatTheOriginalReturns() {
        // string greet(string name) { unused = 1; x = 2 * 3; y = x + 1; greeting = "Hi " + name; return greeting + y; }
        Function greet = function(DelugeText.class, params("name", "string"),
                set("unused", lit("1")),
                set("x", op("*", lit("2"), lit("3"))),
                set("y", op("+", var("x"), lit("1"))),
                set("greeting", op("+", lit("\"Hi \""), var("name"))),
                ret(op("+", var("greeting"), var("y"))));
        // Two separate validate calls give two engine sets, so the plain and optimised runs keep
        // separate variable stores, compared at the end.
        EngineSet plain = validate(greet);
        // x = 6 and y = 7, greeting is "Hi Ann", and joining text with the number gives "Hi Ann7".
        assertEquals("Hi Ann7", TransactionHandler.executeFunction(greet, new Object[] {"Ann"}, new ExecutionDetails(), plain).getTextValue());
        EngineSet engineSet = validate(greet);
        Function optimised = engineSet.getDelugeAnalyzer().optimize(greet, engineSet);
        assertEquals("Hi Ann7", TransactionHandler.executeFunction(optimised, new Object[] {"Ann"}, new ExecutionDetails(), engineSet).getTextValue());
        // The unused store is gone and 2 * 3 is folded into one constant.
        DelugeStatement[] statements = optimised.getStatements().getStatements();
        // Five statements less the unused store leaves four, and the first now assigns x its
        // folded value.
        assertEquals(4, statements.length);
        assertEquals("6", ((ConstantExpression) ((AssignmentStatement) statements[0]).getExpression()).getScriptConstantString());
        // Last-usage cleanup: x and name are dropped after the statements that last read them.
        assertEquals(Set.of("unused", "name", "x", "y", "greeting"), plain.getExpressionEngine().getVariableStore().keySet());
        assertEquals(Set.of("y", "greeting"), engineSet.getExpressionEngine().getVariableStore().keySet());
    }

    // Exceptions

    @Test
    void aJavaErrorInsideAFunctionFailsTheRunAsAFunctionError() {
        // int f(int n) { return n.power(0.5); } with n = -8: the NaN result fails in Java, not in the engine.
        Function root = function(DelugeNumber.class, params("n", "int"), ret(call("power", var("n"), lit("0.5"))));
        ExecutionDetails details = new ExecutionDetails();
        // n = -8 is passed as a long; the details handed in must end in FAILURE.
        FunctionException error = assertThrows(FunctionException.class, () -> run(root, details, -8L));
        assertEquals(functionError(FunctionException.Type.FUNCTION_EXECUTION_ERROR), error);
        assertEquals(ExecutionStatus.FAILURE, details.getStatus());
    }

    // Transactions

    @Test
    void executeSnippetMarksTheExecutionFinished() {
        EngineSet engineSet = engines();
        ExecutionDetails done = new ExecutionDetails();
        // A one-assignment block finishes with SUCCESS and no stored exception.
        TransactionHandler.executeSnippet(new StatementBlock(block(set("x", lit("1"))), true, at()), done, engineSet);
        assertEquals(ExecutionStatus.SUCCESS, done.getStatus());
        assertNull(done.getException());
        ExecutionDetails failed = new ExecutionDetails();
        // A script throw surfaces as a RuntimeException, and the same object is kept in the failed
        // run's details.
        RuntimeException thrown = assertThrows(RuntimeException.class, () -> TransactionHandler.executeSnippet(
                new StatementBlock(block(new ThrowsStatement(lit("\"boom\""), at())), true, at()), failed, engineSet));
        assertSame(thrown, failed.getException());
    }
}
