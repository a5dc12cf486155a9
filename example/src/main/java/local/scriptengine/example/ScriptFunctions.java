/*
 * Registers a few functions written as script text with the engine and runs them when a script
 * calls them. The constructor parses each function's source once, keeps it in a map under its
 * lower-cased name with a running id, and declares it in the symbol table so validation accepts
 * calls to it. At run time the engine finds a function by name and argument count, or by id, and
 * its script runs through the engine on a fresh referencer copied from the caller's. A direct call
 * evaluates its arguments in the caller's context first; an async call decodes them from the input
 * string and runs straight away.
 */
package local.scriptengine.example;

import com.zoho.deluge.bean.ExecutionBeanImpl;
import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.execute.AsyncFunctionInterface;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.Resultant;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.function.FunctionDetailInterface;
import com.zoho.deluge.function.RunTimeArg;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;

/**
 * The application's own functions for the 001_deluge engine: each is kept as its script text under
 * its name (in any case) and its id, and a script's call runs it through the engine with the caller's
 * host parts; an async call runs at once.
 */
final class ScriptFunctions implements FunctionEngine, AsyncFunctionInterface {
    /**
     * Keyed by the lower-cased function name, so lookups ignore case; ids are assigned from 1 as
     * functions are added, and a lookup by id scans the values.
     */
    private final Map<String, Function> functions = new HashMap<>();

    /**
     * The application's functions, addOne(x), multiply(a, b) and welcome(name), declared in the symbol
     * table too (with their ids, so the generated script calls them by id) for the validator, and with
     * their names as the workflowName the JSON generator gives a call as its task.
     */
    ScriptFunctions(SymbolTableImpl symbols) {
        // Order fixes the ids: each id is the map size before the put plus one, so addOne gets 1,
        // multiply 2 and welcome 3.
        add(symbols, "int addOne(int x) { return x + 1; }");
        add(symbols, "int multiply(int a, int b) { return a * b; }");
        add(symbols, "void welcome(string name) { info \"Welcome \" + name; }");
    }

    private void add(SymbolTableImpl symbols, String script) {
        CommonTree function;
        try {
            // Child 0 of the parsed tree is the function itself, and its text is the function's
            // name; a script that does not parse stops construction with an
            // IllegalArgumentException whose message is the script.
            function = (CommonTree) ParserUtil.parseUserDefinedWorkflow(script).getChild(0);
        } catch (RecognitionException e) {
            throw new IllegalArgumentException(script, e);
        }
        // The child of token type 35 holds the parameters; when there is none the array has length
        // 0 and the loop below does nothing.
        CommonTree params = (CommonTree) function.getFirstChildWithType(35);
        DelugeFunctionParam[] arguments = new DelugeFunctionParam[params == null ? 0 : params.getChildCount()];
        Hashtable<Integer, String> types = new Hashtable<>();
        for (int i = 0; i < arguments.length; i++) {
            CommonTree param = (CommonTree) params.getChild(i);
            // Each parameter node is read as (type, name): for "int a" the type comes from mapping
            // "int" through getDelugeReturnType and the name is "a"; the same mapped type goes
            // into both the symbol table's map and the parameter.
            types.put(i, BuiltInFunctions.getDelugeReturnType(param.getChild(0).getText()));
            arguments[i] = new DelugeFunctionParam(param.getChild(1).getText(), types.get(i));
        }
        // The return type is the first child of the child with token type 38, mapped the same way,
        // so "void" for welcome passes through the same call as "int".
        String returnType = BuiltInFunctions.getDelugeReturnType(function.getFirstChildWithType(38).getChild(0).getText());
        Long id = (long) functions.size() + 1;
        // The key is lower-cased for lookups, while the Function keeps the name as written for the
        // symbol table and for getWorkFlowName.
        functions.put(function.getText().toLowerCase(), new Function(id, function.getText(), script, returnType, arguments, this));
        // Map.of throws NullPointerException on any null value, so a null mapped return type would
        // stop construction here; its entries are copied into a Hashtable for addFunction.
        symbols.addFunction(new Hashtable<>(Map.of("functionName", function.getText(), "returnType", returnType, "params", types,
                "functionID", id, "workflowName", function.getText())));
    }

    public FunctionIdentifier getFunctionIdentifier(String packageName, String name, int size) {
        // Lower-casing makes identifiers match the map keys whatever the script's casing, with the
        // argument count kept for the check in getFunctionDetails.
        return new FunctionIdentifier(packageName, name.toLowerCase(), size);
    }

    public boolean hasPackageName(String packageName) {
        // No function here belongs to a package.
        return false;
    }

    public boolean hasFullName(String fullName, List args) {
        // Checks the name only; a wrong argument count is caught later by getFunctionDetails.
        return functions.containsKey(fullName.toLowerCase());
    }

    /** The function of that name, or null when the argument count does not fit it. */
    public FunctionDetail getFunctionDetails(FunctionIdentifier functionIdentifier) {
        // Builds the identifier the stored function would have and compares it with the one asked
        // for: a call multiply(3) asks with count 1, the stored one has count 2, so the result is
        // null.
        DelugeFunctionDetails function = functions.get(functionIdentifier.getFullName());
        return function != null && getFunctionIdentifier(null, function.getFunctionName(), function.getArgumentDetails().length)
                .equals(functionIdentifier) ? function : null;
    }

    public String[] validateFunctionAndGetReturnTypes(FunctionTreeInteractor<DelugeReferencer> treeInteractor,
            DatatypeFactory dataTypefactory) {
        // The return types are the one-element array the Function constructor builds from the
        // declared return type.
        return getFunctionDetails(treeInteractor.getFunctionIdentifier()).getReturnTypes();
    }

    /** Runs the function's script on a referencer of its own, built from the caller's host parts. */
    public Object executeFunction(FunctionTreeInteractor<ExecutionReferencer> treeInteractor, DatatypeFactory dataTypefactory)
            throws Exception {
        // Arguments are evaluated in the caller's context, so they see the caller's variables,
        // before the function runs on a referencer of its own.
        ExecutionReferencer caller = (ExecutionReferencer) treeInteractor.getReferencer();
        List<Object> args = treeInteractor.getArgumentValues(new ExecutionContext(caller, new ExpressionLevelContext()));
        return getFunctionDetails(treeInteractor.getFunctionIdentifier()).execute(dataTypefactory, callee(caller), args.toArray());
    }

    /** Runs the function at once, with the arguments as AsyncFunction hands them over: [{"0":value}, ...]. */
    public void executeAsyncFunction(Long functionId, String input, String tag, ExecutionReferencer caller) {
        try {
            List<Object> args = new ArrayList<>();
            for (Object arg : TSArrayList.getInstance(input)) {
                // Each element is a map keyed by its own position as a string: for
                // [{"0":5},{"1":7}] the first lookup uses "0" and the second "1", since
                // args.size() is the current index, giving [5, 7].
                args.add(((Map<?, ?>) arg).get(String.valueOf(args.size())));
            }
            getFunctionDetailsById(functionId).execute(caller.getDatatypeFactory(), callee(caller), args.toArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static ExecutionReferencer callee(ExecutionReferencer caller) {
        // Copies each host part of the caller into a new referencer, so the function runs with the
        // same application, restrictions and function engine but not the caller's variables.
        ExecutionReferencer callee = ExecutionReferencer.getInstance(caller.getSymbolTable(), caller.getRunTimeApp(),
                caller.getExternal(), caller.getClientInterface(), caller.getQueryInterface(), caller.getFunctionEngine(),
                caller.getConnectionInterface(), caller.getWebhookEngine(), caller.getDatatypeFactory(),
                caller.getExecutionConfigurations(), caller.getExecutionRestrictions());
        callee.setInvokeActionInterface(caller.getInvokeActionInterface());
        // The callee writes to the caller's loggers, so info lines from inside a function land in
        // the caller's log.
        callee.getResultant().setLoggers(caller.getResultant().getLoggers());
        return callee;
    }

    public boolean hasFunctionDetails(FunctionIdentifier functionIdentifier) {
        return getFunctionDetails(functionIdentifier) != null;
    }

    public FunctionEngine getEngine(int engineType) {
        return null;
    }

    public Function getFunctionDetailsById(Long functionId) {
        // Linear scan over the functions; null when no function has that id.
        return functions.values().stream().filter(function -> function.getId().equals(functionId)).findFirst().orElse(null);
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
        // Every call is served by this engine, whatever the interactor asks and whatever
        // throwError says.
        return this;
    }

    public List<Map<String, Object>> getDeprecatedDetails() {
        return null;
    }

    public ConnectionInterface getConnectionInterface() {
        return null;
    }

    /** A function as a stored script's call reaches it by id, through ExternalInterface.getFunctionDetail. */
    static final class Function extends DelugeFunctionDetails implements FunctionDetailInterface {
        Function(Long id, String name, String script, String returnType, DelugeFunctionParam[] arguments, FunctionEngine engine) {
            // The single return type is wrapped in the one-element array the superclass keeps.
            super(id, null, name, script, new String[] {returnType}, arguments, engine);
        }

        public String getNameSpace() {
            return null;
        }

        public Long getFunctionId() {
            return getId();
        }

        public String getWorkFlowName(ExecutionReferencer reference) {
            return getFunctionName();
        }

        public Resultant execute(RunTimeArg runTimeArg, ExecutionReferencer reference) throws Exception {
            // A call reaching a function by id from a stored script also gets its own referencer
            // through callee, with the arguments from runTimeArg as a list.
            return new ExecutionBeanImpl().executeFunction(callee(reference), getScriptContent(), null, runTimeArg.getArgsValuesAsList());
        }

        public String getScript() {
            return getScriptContent();
        }

        public void setScript(String script) {
            // Scripts are fixed when ScriptFunctions is built; a change is refused with the
            // offered script as the message.
            throw new UnsupportedOperationException(script);
        }

        public Map<Integer, String> getparamDetails() {
            // Maps each position to the parameter name in declared order: multiply gives {0: "a",
            // 1: "b"}.
            Map<Integer, String> params = new HashMap<>();
            for (DelugeFunctionParam param : getArgumentDetails()) {
                params.put(params.size(), param.getName());
            }
            return params;
        }
    }
}
