/*
 * Helpers that build script syntax trees by hand for the tests and then validate and run them.
 * Every node gets its Range from the shared counter LINE through at(), so no two nodes built in
 * one JVM share a line number. function wraps statements into a Function named "test". run passes
 * that Function to validate, which makes a fresh EngineSet, types the parameters and validates the
 * body. The function is then executed with TransactionHandler on that same EngineSet.
 */
package local.scriptengine.example;

import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.TokenRange;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.expression.BinaryOperatorExpression;
import com.zoho.deluge.v2.core.expression.ConstantExpression;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.FunctionExpression;
import com.zoho.deluge.v2.core.expression.IdentifierExpression;
import com.zoho.deluge.v2.core.object.datatype.DatatypeEngine;
import com.zoho.deluge.v2.core.object.util.DelugeObject;
import com.zoho.deluge.v2.core.statement.AssignmentStatement;
import com.zoho.deluge.v2.core.statement.DelugeStatement;
import com.zoho.deluge.v2.core.statement.Function;
import com.zoho.deluge.v2.core.statement.Parameter;
import com.zoho.deluge.v2.core.statement.ReturnStatement;
import com.zoho.deluge.v2.core.statement.StatementBlock;
import com.zoho.deluge.v2.core.transaction.TransactionHandler;
import com.zoho.deluge.v2.crud.SchemaModuleManager;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/** Builds script trees for the tests as a parser would; each node gets its own line. */
final class ScriptTrees {

    /**
     * This counter is shared by every test in the JVM and never reset, so line numbers keep rising
     * across tests. Because it is atomic, it still hands out distinct numbers when tests run in
     * parallel.
     */
    private static final AtomicInteger LINE = new AtomicInteger();

    private ScriptTrees() {
    }

    static EngineSet engines() {
        return Example.engines(new SchemaModuleManager(new InMemoryPersistenceHandler()));
    }

    /**
     * Each call takes the next number, so the first call gives 1 and the second gives 2. That
     * number is used for both of the first two Range arguments.
     */
    static Range at() {
        int line = LINE.incrementAndGet();
        return new Range(line, line, 0, 0);
    }

    static IdentifierExpression var(String... path) {
        return new IdentifierExpression(path, at());
    }

    /** A literal as written in the script: "\"text\"", "12", "true", "'01-Jan-2024'". */
    static ConstantExpression lit(String scriptText) {
        return new ConstantExpression(scriptText, at());
    }

    /** receiver.name(args...) */
    static FunctionExpression call(String name, DelugeExpression... receiverAndArgs) {
        // The receiver comes first in the array, then the arguments: call("get", var("m"),
        // lit("1")) stands for m.get(1). The TokenRange is always (0, 0).
        return new FunctionExpression(true, null, name, receiverAndArgs, new TokenRange(0, 0), at());
    }

    static BinaryOperatorExpression op(String operator, DelugeExpression lhs, DelugeExpression rhs) {
        return new BinaryOperatorExpression(operator, lhs, rhs, at());
    }

    static AssignmentStatement set(String name, DelugeExpression value) {
        // Only a plain one-part name can be assigned, because the target is wrapped in a
        // one-element array.
        return new AssignmentStatement(new String[] {name}, value, at());
    }

    static ReturnStatement ret(DelugeExpression value) {
        return new ReturnStatement(value, at());
    }

    static DelugeStatement[] block(DelugeStatement... statements) {
        // Returns the varargs array itself; it only lets statement lists be written inline.
        return statements;
    }

    static Function function(Class<? extends DelugeObject> returnType, Parameter[] parameters, DelugeStatement... body) {
        return new Function(returnType, null, "test", parameters, new StatementBlock(body, true, at()));
    }

    /** Validates the function (parameters typed as declared) on fresh engines and runs it. */
    static DelugeObject run(Function function, Object... arguments) {
        return run(function, new ExecutionDetails(), arguments);
    }

    static DelugeObject run(Function function, ExecutionDetails details, Object... arguments) {
        // Validation comes first and returns the EngineSet it typed, and that same EngineSet then
        // executes the function.
        EngineSet engineSet = validate(function);
        return TransactionHandler.executeFunction(function, arguments, details, engineSet);
    }

    static EngineSet validate(Function function) {
        EngineSet engineSet = engines();
        // Each parameter name is registered with a one-element set holding the data type that
        // DatatypeEngine gives for its declared type, such as "string" for s. This lets uses of
        // the parameter in the body be typed during validation.
        function.getParameters().forEach((name, type) -> engineSet.getExpressionEngine()
                .setVariableReturnType(new String[] {name}, Set.of(DatatypeEngine.getDelugeDataType(type))));
        function.validate(() -> engineSet, new ValidationDetails());
        return engineSet;
    }
}
