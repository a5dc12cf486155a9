/*
 * Static factories build expression and statement nodes that all carry the same Range, and prepare
 * and run take a Function through the validate, optimise and execute steps. prepare registers
 * every parameter as text in the expression engine before validating, then returns the optimised
 * copy; run executes that copy with the given arguments, which fill the parameters in order.
 */
package local.scriptengine.example;

import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.TokenRange;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.expression.BinaryOperatorExpression;
import com.zoho.deluge.v2.core.expression.CollectionExpression;
import com.zoho.deluge.v2.core.expression.ConstantExpression;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.FunctionExpression;
import com.zoho.deluge.v2.core.expression.IdentifierExpression;
import com.zoho.deluge.v2.core.expression.KeyValuePairExpression;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.util.DelugeObject;
import com.zoho.deluge.v2.core.statement.DelugeStatement;
import com.zoho.deluge.v2.core.statement.Function;
import com.zoho.deluge.v2.core.statement.Parameter;
import com.zoho.deluge.v2.core.statement.ReturnStatement;
import com.zoho.deluge.v2.core.statement.StatementBlock;
import com.zoho.deluge.v2.core.transaction.TransactionHandler;

import java.util.Set;

/**
 * Builds script trees as a parser would (every node on line 1) and runs a function the way
 * Example does: validate, optimise, executeFunction. Parameters are text.
 */
final class HostTree {

    private HostTree() {
    }

    /**
     * Every node gets this same range, so any line number reported from a built tree is 1.
     */
    static Range at() {
        return new Range(1, 1, 0, 0);
    }

    /**
     * The text is script source, so "2" is a number and "\"2\"" a string.
     */
    static ConstantExpression constant(String scriptText) {
        return new ConstantExpression(scriptText, at());
    }

    /**
     * Wraps the value in double quotes as is, so it reaches the engine as a string literal.
     */
    static ConstantExpression text(String value) {
        return constant("\"" + value + "\"");
    }

    /**
     * Path segments, so variable("r", "status") reads r.status.
     */
    static IdentifierExpression variable(String... path) {
        return new IdentifierExpression(path, at());
    }

    /** value.name(arguments...) */
    static FunctionExpression call(String name, DelugeExpression... arguments) {
        // The first argument is the receiver: call("get", m, k) reads m.get(k).
        return new FunctionExpression(true, null, name, arguments, new TokenRange(0, 0), at());
    }

    static BinaryOperatorExpression op(String operator, DelugeExpression left, DelugeExpression right) {
        return new BinaryOperatorExpression(operator, left, right, at());
    }

    /** {key: value, ...} from alternating keys and values. */
    static CollectionExpression map(DelugeExpression... keysAndValues) {
        // An odd count drops the last key, since pairs is half the length rounded down.
        DelugeExpression[] pairs = new DelugeExpression[keysAndValues.length / 2];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = new KeyValuePairExpression(keysAndValues[2 * i], keysAndValues[2 * i + 1], at());
        }
        return new CollectionExpression(pairs, at());
    }

    static ReturnStatement returns(DelugeExpression value) {
        return new ReturnStatement(value, at());
    }

    static Function function(Class<? extends DelugeObject> returnType, String[] parameters, DelugeStatement... body) {
        Parameter[] params = new Parameter[parameters.length];
        for (int i = 0; i < params.length; i++) {
            // Every parameter is declared as string, matching the text type prepare registers.
            params[i] = new Parameter(parameters[i], "string");
        }
        return new Function(returnType, null, "f", params, new StatementBlock(body, true, at()));
    }

    /** Validates and optimises the function. */
    static Function prepare(EngineSet engines, Function function) {
        for (String parameter : function.getParameters().keySet()) {
            // Tells the expression engine each parameter holds text before validation runs.
            engines.getExpressionEngine().setVariableReturnType(new String[] {parameter}, Set.of(DelugeText.class));
        }
        function.validate(() -> engines, new ValidationDetails());
        // The returned function is the optimised copy, not the one passed in.
        return engines.getDelugeAnalyzer().optimize(function, engines);
    }

    static DelugeObject run(EngineSet engines, Function function, ExecutionDetails details, Object... arguments) {
        return TransactionHandler.executeFunction(prepare(engines, function), arguments, details, engines);
    }
}
