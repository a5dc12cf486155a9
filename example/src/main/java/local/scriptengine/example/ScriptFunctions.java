package local.scriptengine.example;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.util.ParserUtil;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v1.core.engine.function.FunctionDetail;
import com.zoho.deluge.v1.core.engine.function.FunctionEngine;
import com.zoho.deluge.v1.core.engine.function.FunctionIdentifier;
import com.zoho.deluge.v1.core.engine.function.FunctionTreeInteractor;
import com.zoho.deluge.v1.function.DelugeFunctionDetails;
import com.zoho.deluge.v1.function.DelugeFunctionParam;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.symbolTable.SymbolTableImpl;
import com.zoho.workengine.parser.util.BuiltInFunctions;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;

/**
 * The application's own functions for the 001_deluge engine: each is kept as its script text under
 * its name (in any case), and a script's call runs it through the engine with the caller's host parts.
 */
final class ScriptFunctions implements FunctionEngine {
    private final Map<String, DelugeFunctionDetails> functions = new HashMap<>();

    /**
     * The application's functions, addOne(x) and multiply(a, b), declared in the symbol table too (kept
     * by name, so the generated script calls them by name) for the validator.
     */
    ScriptFunctions(SymbolTableImpl symbols) {
        add(symbols, "int addOne(int x) { return x + 1; }");
        add(symbols, "int multiply(int a, int b) { return a * b; }");
    }

    private void add(SymbolTableImpl symbols, String script) {
        CommonTree function;
        try {
            function = (CommonTree) ParserUtil.parseUserDefinedWorkflow(script).getChild(0);
        } catch (RecognitionException e) {
            throw new IllegalArgumentException(script, e);
        }
        CommonTree params = (CommonTree) function.getFirstChildWithType(35);
        DelugeFunctionParam[] arguments = new DelugeFunctionParam[params == null ? 0 : params.getChildCount()];
        Hashtable<Integer, String> types = new Hashtable<>();
        for (int i = 0; i < arguments.length; i++) {
            CommonTree param = (CommonTree) params.getChild(i);
            types.put(i, BuiltInFunctions.getDelugeReturnType(param.getChild(0).getText()));
            arguments[i] = new DelugeFunctionParam(param.getChild(1).getText(), types.get(i));
        }
        String returnType = BuiltInFunctions.getDelugeReturnType(function.getFirstChildWithType(38).getChild(0).getText());
        Long id = (long) functions.size() + 1;
        functions.put(function.getText().toLowerCase(), new DelugeFunctionDetails(id, null, function.getText(), script,
                new String[] {returnType}, arguments, this));
        symbols.addFunction(new Hashtable<>(Map.of("functionName", function.getText(), "returnType", returnType, "params", types,
                "workflowID", id)));
    }

    public FunctionIdentifier getFunctionIdentifier(String packageName, String name, int size) {
        return new FunctionIdentifier(packageName, name.toLowerCase(), size);
    }

    public boolean hasPackageName(String packageName) {
        return false;
    }

    public boolean hasFullName(String fullName, List args) {
        return functions.containsKey(fullName.toLowerCase());
    }

    /** The function of that name, or null when the argument count does not fit it. */
    public FunctionDetail getFunctionDetails(FunctionIdentifier functionIdentifier) {
        DelugeFunctionDetails function = functions.get(functionIdentifier.getFullName());
        return function != null && getFunctionIdentifier(null, function.getFunctionName(), function.getArgumentDetails().length)
                .equals(functionIdentifier) ? function : null;
    }

    public String[] validateFunctionAndGetReturnTypes(FunctionTreeInteractor<DelugeReferencer> treeInteractor,
            DatatypeFactory dataTypefactory) {
        return getFunctionDetails(treeInteractor.getFunctionIdentifier()).getReturnTypes();
    }

    /** Runs the function's script on a referencer of its own, built from the caller's host parts. */
    public Object executeFunction(FunctionTreeInteractor<ExecutionReferencer> treeInteractor, DatatypeFactory dataTypefactory)
            throws Exception {
        ExecutionReferencer caller = (ExecutionReferencer) treeInteractor.getReferencer();
        List<Object> args = treeInteractor.getArgumentValues(new ExecutionContext(caller, new ExpressionLevelContext()));
        ExecutionReferencer callee = ExecutionReferencer.getInstance(caller.getSymbolTable(), caller.getRunTimeApp(),
                caller.getExternal(), caller.getClientInterface(), caller.getQueryInterface(), caller.getFunctionEngine(),
                caller.getConnectionInterface(), caller.getWebhookEngine(), caller.getDatatypeFactory(),
                caller.getExecutionConfigurations(), caller.getExecutionRestrictions());
        callee.setInvokeActionInterface(caller.getInvokeActionInterface());
        callee.getResultant().setLoggers(caller.getResultant().getLoggers());
        return getFunctionDetails(treeInteractor.getFunctionIdentifier()).execute(dataTypefactory, callee, args.toArray());
    }

    public boolean hasFunctionDetails(FunctionIdentifier functionIdentifier) {
        return getFunctionDetails(functionIdentifier) != null;
    }

    public FunctionEngine getEngine(int engineType) {
        return null;
    }

    public FunctionDetail getFunctionDetailsById(Long functionId) {
        return null;
    }

    public String getEngineName() {
        return "application";
    }

    public boolean isAvailableFunction(String executorType) {
        return false;
    }

    public boolean isExecutionEnabled() {
        return true;
    }

    public FunctionEngine getEngine(FunctionTreeInteractor functionTreeInteractor, boolean throwError) {
        return this;
    }

    public List<Map<String, Object>> getDeprecatedDetails() {
        return null;
    }

    public ConnectionInterface getConnectionInterface() {
        return null;
    }
}
