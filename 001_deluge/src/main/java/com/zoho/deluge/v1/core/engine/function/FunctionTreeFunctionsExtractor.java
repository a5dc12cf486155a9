/*
 * Classifies one function call as either a package function or a method applied to a receiver, and
 * gathers its arguments with any receiver first. The call comes either as a parsed syntax-tree
 * node, at save or execution time, or as a FunctionExpression at execution time. A parse method
 * (parseFunctionTree or parseFunctionTreeForExecution) sets isApplied, packageName and the
 * argument list. Along the way it may rewrite the call's first child into a field-fetch form, and
 * it rejects update methods on missing or non-modifiable special variables. The matching
 * interactor getter then wraps those results once and asks the FunctionEngine to resolve them.
 * Whether a DelugeReferencer was given decides between save-time and execution-time lookups
 * throughout.
 */
package com.zoho.deluge.v1.core.engine.function;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.DotExpression;
import com.zoho.deluge.execute.expression.EvalFunction;
import com.zoho.deluge.execute.expression.FunctionExpression;
import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.livedata.SpecialVariableFactory;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.deluge.v1.exceptions.messages.FunctionException;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.util.OperatorConstants;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;

/**
 * One instance serves one call, and the parse step must run before isAppliedFunction or either
 * interactor getter, because those read the state it fills.
 */
public class FunctionTreeFunctionsExtractor {

    /**
     * Set only by the save-time constructor; whether it is null is what every
     * save-versus-execution branch in this class tests.
     */
    private DelugeReferencer delugeReferencer;
    /**
     * Supplies the function engine, special variables and runtime values whenever no
     * DelugeReferencer is set.
     */
    ExecutionReferencer executionReferencer;
    private CommonTree functionTree;
    /**
     * Holds the receiver tree first when the call is applied, then the call's argument trees in
     * source order; this list is handed to the interactor.
     */
    private List<CommonTree> argumentsTrees = new ArrayList<>();
    /**
     * Null until a parse method runs; true means the call acts on a receiver, false means a
     * package function or a call with no receiver.
     */
    private Boolean isApplied = null;
    /**
     * Set only when the engine recognises both the package and the full name, so it stays null for
     * applied calls.
     */
    String packageName = null;
    /**
     * True when the call node's parent has token type 32; the FunctionExpression path never sets
     * it.
     */
    private Boolean isTask = null;
    /**
     * Holds "input" or "thisapp" in lower case after a package-name reader strips that leading
     * name, so that withPackagePrefixes can restore it.
     */
    private String packagePrefixes = null;
    private FunctionExpression functionExpression = null;
    /**
     * Execution-path counterpart of argumentsTrees: the receiver expression first if the call is
     * applied, then the non-null arguments.
     */
    private List<DelugeExpression> arguments = new ArrayList<>();

    /**
     * Built by the first interactor getter and returned unchanged from then on.
     */
    private FunctionTreeInteractor functionTreeInteractor = null;

    /**
     * Save-time form: with delugeReferencer set, lookups use the workflow symbol table and
     * save-only rules such as the SMS block apply.
     */
    public FunctionTreeFunctionsExtractor(CommonTree functionTree, DelugeReferencer delugeReferencer) {
        this.functionTree = functionTree;
        this.delugeReferencer = delugeReferencer;
    }

    /**
     * Execution form over an already built expression; pair it with parseFunctionTreeForExecution
     * and getFunctionTreeInteractorForExecution.
     */
    public FunctionTreeFunctionsExtractor(FunctionExpression functionExpression, ExecutionReferencer executionReferencer) {
        this.functionExpression = functionExpression;
        this.executionReferencer = executionReferencer;
    }

    /**
     * Execution form over a syntax tree; parseFunctionTree then reads runtime values through
     * executionReferencer.
     */
    public FunctionTreeFunctionsExtractor(CommonTree functionTree, ExecutionReferencer executionReferencer) {
        this.functionTree = functionTree;
        this.executionReferencer = executionReferencer;
    }

    /**
     * Fills isTask, isApplied, packageName and argumentsTrees from the tree.
     */
    public void parseFunctionTree() {
        isTask = functionTree.getParent().getType() == 32;
        // Runs before the loop below, so a receiver tree it adds lands at index 0, ahead of the
        // arguments.
        parseAppliedTree();

        // Takes the first child of token type 33 wherever it sits; if that child is missing or
        // empty, the list holds only the receiver, if any.
        CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
        if (argumentsTree != null && argumentsTree.getChildCount() > 0) {
            for (int i = 0; i < argumentsTree.getChildCount(); i++) {
                argumentsTrees.add((CommonTree) argumentsTree.getChild(i));
            }
        }
    }

    /**
     * parseAppliedObject runs first so that its receiver expression comes before the arguments;
     * null argument slots are dropped.
     */
    public void parseFunctionTreeForExecution() {
        parseAppliedObject();
        DelugeExpression[] argumentsTree = functionExpression.getArguments();
        if (argumentsTree != null) {
            for (DelugeExpression argument : argumentsTree) {
                if (argument != null) {
                    arguments.add(argument);
                }
            }
        }
    }

    /**
     * Returns the save-time engine when a DelugeReferencer exists and the execution one otherwise,
     * so one of the two referencers must be set.
     */
    private FunctionEngine getFunctionEngine() {
        if (delugeReferencer != null) {
            return delugeReferencer.getFunctionEngine();
        } else {
            return executionReferencer.getFunctionEngine();
        }

    }

    /**
     * Decides isApplied for a tree call from its first child. With no children, or when the first
     * child is the type-33 argument node, the call has no receiver. A first child of any other
     * type except 31 is the receiver. A type-31 first child names a package candidate, which is
     * then checked against the special-variable rules and the engine.
     */
    private void parseAppliedTree() {
        FunctionEngine functionEngine = getFunctionEngine();
        if (functionTree.getChildCount() == 0) {
            isApplied = false;
        } else if (functionTree.getChild(0).getType() != 31) {
            if (functionTree.getChild(0).getType() != 33) {
                // A first child that is neither the type-31 name node nor the type-33 argument
                // node is the receiver expression, so it becomes the first argument.
                isApplied = true;
                argumentsTrees.add((CommonTree) functionTree.getChild(0));
            } else {
                isApplied = false;
            }
        } else {
            // This call may replace child 0 with a FETCHFIELD or FETCH_ENDLESS_VALUE tree, so
            // every later read of child 0 below sees the rewritten node.
            String possiblePackageName = getPossiblePackageName();
            // Collects argument data types for overload matching in hasFullName, reading child 1
            // as the argument list; when child 1 is missing the list stays empty.
            List<Object> args = new TSArrayList();
            if (functionTree.getChild(1) != null) {
                for (int argInd = 0; argInd < functionTree.getChild(1).getChildCount(); argInd++) {
                    Object value = functionTree.getChild(1).getChild(argInd);
                    int val = functionTree.getChild(1).getChild(argInd).getType();
                    args.add(DataTypes.getObjectDataType(value, val));
                }
            }

            // A null name (no app name, or input/thisapp with nothing after it) leaves the call
            // without a receiver.
            if (possiblePackageName != null) {
                // Special variables null check & check for modifiabillity, check if zvar is present and is not modifiable & check if param is zvar

                boolean isSave = delugeReferencer != null;

                SpecialVariableFactory variableFactory;
                // Save mode reads special variables through the DelugeReferencer, execution mode
                // through the ExecutionReferencer.
                if (isSave) {
                    variableFactory = delugeReferencer.getSpecialVariableFactory();
                } else {
                    variableFactory = executionReferencer.getSpecialVariableFactory();
                }

                // Without a factory the special-variable checks are skipped and the call goes
                // straight to package resolution.
                if (variableFactory != null) {
                    // Only methods listed as updating builtins are checked, so calls that merely
                    // read special variables pass.
                    if (SpecialVariableFactory.BUILTIN_METHODS_FOR_UPDATE.contains(functionTree.getText())) {
                        // The match ignores case. Splitting on dots, "this.variables.cart" has
                        // three parts and reads variable "cart" in group "$default", while
                        // "this.variables.shop.cart" has four parts and reads group "shop",
                        // variable "cart".
                        if (possiblePackageName.toUpperCase().startsWith("THIS.VARIABLES")) {
                            // this.variables shall have group or not
                            String groupName = "$default";
                            int variableIndex = 2; // by default

                            String[] data = possiblePackageName.split("\\.");

                            if (data.length == 4) {
                                groupName = data[variableIndex];
                                variableIndex += 1;
                            }

                            String variableName = data[variableIndex];

                            // Called only for its exception: a restriction surfaces as a
                            // PopulateException, which is given this call's line and rethrown.
                            try {
                                variableFactory.isUpdateRestricted();
                            } catch (Exception popEx) {
                                ((PopulateException) popEx).setLineNo(functionTree.getLine());
                                throw (PopulateException) popEx;
                            }

                            // A missing global variable always stops processing here, unlike the
                            // application-variable branch below, which lets a missing ID through.
                            if (!variableFactory.hasSpecialVariable("THIS.VARIABLES", groupName, variableName)) {
                                // The three message keys mean: the default group; named group
                                // missing; group present but variable missing. The arguments are
                                // always passed as label, variable, group.
                                boolean isDefaultGroup = "$default".equals(groupName); // accessing zvar

                                boolean isGroupExists = variableFactory.hasGroup(groupName);

                                String messageKey = isDefaultGroup ? "specialVariableNotExistsError" :
                                        !isGroupExists ? "specialVariableGroupNotExistsError" : "specialVariableGroupExistsAndVariableNotExistsError";
                                throw new PopulateException(messageKey,
                                        new String[]{"Global Variable", variableName, groupName}, functionTree.getLine());
                            } else {
                                SpecialVariable variable = variableFactory.getSpecialVariable("THIS.VARIABLES", groupName, variableName);
                                // Only collection, map and list variables are checked for
                                // modifiability; other types pass whatever isModifiable returns.
                                if ((variable.getSpecialDatatType().equals(DataTypes.DelugeType.COLLECTION) ||
                                        variable.getSpecialDatatType().equals(DataTypes.DelugeType.MAP) ||
                                        variable.getSpecialDatatType().equals(DataTypes.DelugeType.LIST)) &&
                                        !variable.isModifiable()) { // can't call update function on non-modifiable zvar
                                    throw new PopulateException("specialVariableModificationDeniedVariableLevelError",
                                            new String[]{"Global Variable", variableName}, functionTree.getLine());
                                }
                            }
                        } else if (withPackagePrefixes(possiblePackageName).toUpperCase().startsWith("THISAPP.VARIABLES")) {
                            // withPackagePrefixes restores the stripped "thisapp", so
                            // "variables.12" becomes "thisapp.variables.12" and part 2, "12", is
                            // parsed as the ID; a non-numeric part throws NumberFormatException.
                            Long variableID = Long.parseLong(withPackagePrefixes(possiblePackageName).split("\\.")[2]);

                            try {
                                variableFactory.isUpdateRestricted();
                            } catch (Exception popEx) {
                                ((PopulateException) popEx).setLineNo(functionTree.getLine());
                                throw (PopulateException) popEx;
                            }

                            // check if variable present
                            if (variableFactory.hasSpecialVariable(variableID)) {
                                // variable present
                                SpecialVariable variable = variableFactory.getSpecialVariable(variableID);
                                if ((variable.getSpecialDatatType().equals(DataTypes.DelugeType.COLLECTION) ||
                                        variable.getSpecialDatatType().equals(DataTypes.DelugeType.MAP) ||
                                        variable.getSpecialDatatType().equals(DataTypes.DelugeType.LIST)) &&
                                        !variable.isModifiable()) { // can't call update function on non-modifiable zvar
                                    throw new PopulateException("specialVariableModificationDeniedVariableLevelError",
                                            new String[]{"Application Variable", variable.getSpecialVariableName()}, functionTree.getLine());
                                }
                            }
                        }
                    }
                }

                // Joins package and function name, e.g. "app.ns" and "fn" give "app.ns.fn"; this
                // name serves both the SMS block and the engine lookup.
                String completeFunctionName = possiblePackageName + "." + functionTree.getText();
                // A name that ConstantsUtil treats as a field is a value, so the call is applied
                // to child 0, which may have been rewritten above.
                if (ConstantsUtil.isZohoField(possiblePackageName)) {
                    isApplied = true;
                    argumentsTrees.add((CommonTree) functionTree.getChild(0));
                } else {
                    // The match ignores case, and only the save path blocks this call.
                    if (delugeReferencer != null) { // only happens in workflow save
                        if (completeFunctionName.equalsIgnoreCase("zoho.sms.send")) {
                            throw new PopulateException("blockSavingSms", functionTree.getLine());
                        }
                    }

                    // The engine must know both the package and the full name with these argument
                    // types; otherwise the name is treated as a receiver expression.
                    if (functionEngine.hasPackageName(
                            possiblePackageName) && functionEngine.hasFullName(completeFunctionName, args)) {
                        isApplied = false;
                        packageName = possiblePackageName;
                    } else {
                        isApplied = true;
                        argumentsTrees.add((CommonTree) functionTree.getChild(0));
                    }
                }
            } else {
                isApplied = false;
            }
        }

    }

    /**
     * Execution counterpart of parseAppliedTree over the FunctionExpression. No first child and no
     * arguments means no receiver, and a first child that is not an app-name variable is the
     * receiver. Otherwise the package path below runs, mirroring the tree version but using the
     * expression's function name and line.
     */
    private void parseAppliedObject() {
        FunctionEngine functionEngine = getFunctionEngine();
        if (functionExpression.getFirstChildExpression() == null && functionExpression.getArguments() == null) {
            isApplied = false;
        } else if (functionExpression.getFirstChildExpression() == null || functionExpression.getFirstChildExpression().isAppNameVar()) {
            // Returns null when there is no first child, so a call that has only arguments ends up
            // not applied.
            String possiblePackageName = getPossiblePackageNameForExecution();
            // Argument types come from EvalFunction.getDataType and feed the hasFullName overload
            // check.
            List<Object> args = new TSArrayList();
            if (functionExpression.getArguments() != null) {
                for (DelugeExpression argument : functionExpression.getArguments()) {
                    args.add(EvalFunction.getDataType(argument, argument));
                }
            }
            if (possiblePackageName != null) {

                // On this path the factory always comes from executionReferencer.
                SpecialVariableFactory variableFactory = executionReferencer.getSpecialVariableFactory();
                if (variableFactory != null) {
                    if (SpecialVariableFactory.BUILTIN_METHODS_FOR_UPDATE.contains(functionExpression.getFunctionName())) {
                        // Same group and variable split as the tree path, e.g.
                        // "this.variables.shop.cart" gives group "shop" and variable "cart".
                        if (possiblePackageName.toUpperCase().startsWith("THIS.VARIABLES")) {
                            // this.variables shall have group or not
                            String groupName = "$default";
                            int variableIndex = 2; // by default

                            String[] data = possiblePackageName.split("\\.");

                            if (data.length == 4) {
                                groupName = data[variableIndex];
                                variableIndex += 1;
                            }

                            String variableName = data[variableIndex];

                            // As in the tree path, a restriction exception is given the
                            // expression's line and rethrown.
                            try {
                                variableFactory.isUpdateRestricted();
                            } catch (Exception popEx) {
                                ((PopulateException) popEx).setLineNo(functionExpression.getLine());
                                throw (PopulateException) popEx;
                            }

                            if (!variableFactory.hasSpecialVariable("THIS.VARIABLES", groupName, variableName)) {
                                boolean isDefaultGroup = "$default".equals(groupName); // accessing zvar

                                boolean isGroupExists = variableFactory.hasGroup(groupName);

                                String messageKey = isDefaultGroup ? "specialVariableNotExistsError" :
                                        !isGroupExists ? "specialVariableGroupNotExistsError" : "specialVariableGroupExistsAndVariableNotExistsError";
                                throw new PopulateException(messageKey,
                                        new String[]{"Global Variable", variableName, groupName}, functionExpression.getLine());
                            } else {
                                SpecialVariable variable = variableFactory.getSpecialVariable("THIS.VARIABLES", groupName, variableName);
                                if ((variable.getSpecialDatatType().equals(DataTypes.DelugeType.COLLECTION) ||
                                        variable.getSpecialDatatType().equals(DataTypes.DelugeType.MAP) ||
                                        variable.getSpecialDatatType().equals(DataTypes.DelugeType.LIST)) &&
                                        !variable.isModifiable()) { // can't call update function on non-modifiable zvar
                                    throw new PopulateException("specialVariableModificationDeniedVariableLevelError",
                                            new String[]{"Global Variable", variableName}, functionExpression.getLine());
                                }
                            }
                        } else if (withPackagePrefixes(possiblePackageName).toUpperCase().startsWith("THISAPP.VARIABLES")) {
                            // The ID is part 2 after restoring the "thisapp" prefix; a missing ID
                            // is not an error here.
                            Long variableID = Long.parseLong(withPackagePrefixes(possiblePackageName).split("\\.")[2]);

                            try {
                                variableFactory.isUpdateRestricted();
                            } catch (Exception popEx) {
                                ((PopulateException) popEx).setLineNo(functionExpression.getLine());
                                throw (PopulateException) popEx;
                            }

                            // check if variable present
                            if (variableFactory.hasSpecialVariable(variableID)) {
                                // variable present
                                SpecialVariable variable = variableFactory.getSpecialVariable(variableID);
                                if ((variable.getSpecialDatatType().equals(DataTypes.DelugeType.COLLECTION) ||
                                        variable.getSpecialDatatType().equals(DataTypes.DelugeType.MAP) ||
                                        variable.getSpecialDatatType().equals(DataTypes.DelugeType.LIST)) &&
                                        !variable.isModifiable()) { // can't call update function on non-modifiable zvar
                                    throw new PopulateException("specialVariableModificationDeniedVariableLevelError",
                                            new String[]{"Application Variable", variable.getSpecialVariableName()}, functionExpression.getLine());
                                }
                            }
                        }
                    }
                }

                // Built from the expression's function name rather than from a tree node's text.
                String completeFunctionName = possiblePackageName + "." + functionExpression.getFunctionName();
                if (ConstantsUtil.isZohoField(possiblePackageName)) {
                    isApplied = true;
                    // The first child expression becomes the receiver at the head of arguments.
                    arguments.add(functionExpression.getFirstChildExpression());
                } else {
                    if (delugeReferencer != null) { // only happens in workflow save
                        if (completeFunctionName.equalsIgnoreCase("zoho.sms.send")) {
                            throw new PopulateException("blockSavingSms", functionExpression.getLine());
                        }
                    }

                    if (functionEngine.hasPackageName(
                            possiblePackageName) && functionEngine.hasFullName(completeFunctionName, args)) {
                        isApplied = false;
                        packageName = possiblePackageName;
                    } else {
                        isApplied = true;
                        arguments.add(functionExpression.getFirstChildExpression());
                    }
                }
            } else {
                isApplied = false;
            }
        } else {
            // Any other first child is an ordinary receiver expression.
            isApplied = true;
            arguments.add(functionExpression.getFirstChildExpression());
        }

    }

    /**
     * Same result shapes as getPossiblePackageName, read from the first child expression. A
     * missing first child gives null.
     */
    public String getPossiblePackageNameForExecution() {
        // The first child is read as a DotExpression only when it is flagged as an app-name
        // variable; anything else gives null. The node is captured here, so a later replacement of
        // the first node does not change what is read from it.
        DotExpression appNameNode = functionExpression.getFirstChildExpression() != null && functionExpression.getFirstChildExpression().isAppNameVar() ? (DotExpression) functionExpression.getFirstChildExpression().getExpression() : null;
        String appName = appNameNode != null ? appNameNode.getChild(0).getText() : null;
        if (appName != null) {
            // For input or thisapp, the leading name is dropped from the result and kept in
            // packagePrefixes; before that, the first node is rewritten if that name is a dot-type
            // runtime variable.
            if (appName.equalsIgnoreCase("INPUT") || appName.equalsIgnoreCase("THISAPP")) {
                correctBuiltinFunctionSignForExec();
                packagePrefixes = appName.toLowerCase();
                appName = null;
            }
            // The namespace is the text of the first child of member 1: app "app" with namespace
            // "ns" gives "app.ns", and after input/thisapp the result is just "ns".
            String namespace = appNameNode.getChild(1) != null ? appNameNode.getChild(1).getChild(0).getText() : null;
            String fullPackageName = namespace != null ? (appName != null ? (appName + "." + namespace) : namespace) : appName;
            if (fullPackageName == null) {
                return null;
            }
            boolean isDotExpression = false;
            if (appName != null) {
                // The value must exist before isDotType is read; a dot-type value marks the app
                // name as a variable, which triggers the rewrite below.
                isDotExpression = executionReferencer.getWfResult().getValueObject(appName) != null && executionReferencer.getWfResult().getValueObject(appName).isDotType();
            }
            if (ConstantsUtil.isZohoField(fullPackageName) || isDotExpression) {
                correctBuiltinFunctionSignForExec();
            }
            return fullPackageName;
        }
        return null;
    }

    /** Puts back the "input" or "thisapp" prefix that getPossiblePackageName took off the name. */
    private String withPackagePrefixes(String possiblePackageName) {
        // With packagePrefixes "thisapp", "variables.12" becomes "thisapp.variables.12"; with no
        // prefix the name comes back unchanged.
        return packagePrefixes != null ? packagePrefixes + "." + possiblePackageName : possiblePackageName;
    }

    /**
     * Builds the package candidate from the call's first type-31 child. It returns "app.ns" from
     * the app name plus the first child under its type-37 node, just "app" when there is no such
     * node, and just "ns" when the app name is input or thisapp, which is then kept in
     * packagePrefixes. It returns null when there is no type-31 child or nothing is left. It may
     * also rewrite child 0 through the save or execution correction method.
     */
    public String getPossiblePackageName() {
        CommonTree appNameNode = (CommonTree) functionTree.getFirstChildWithType(31) != null ? (CommonTree) functionTree.getFirstChildWithType(31) : null;
        CommonTree appNameTree = appNameNode != null ? (CommonTree) appNameNode.getChild(0) : null;
        String appName = appNameTree != null ? appNameTree.getText() : null;
        if (appName != null) {
            // The correction runs before appName is cleared, so it still sees the original input
            // or thisapp name.
            if (appName.equalsIgnoreCase("INPUT") || appName.equalsIgnoreCase("THISAPP")) {
                if (delugeReferencer != null) {
                    correctBuiltinFunctionSign();
                } else {
                    correctBuiltinFunctionSignExec();
                }
                packagePrefixes = appName.toLowerCase();
                appName = null;
            }
            // With no type-37 node, or no child under it, the namespace stays null.
            CommonTree namespaceTree = ((appNameNode != null) && (CommonTree) appNameNode.getFirstChildWithType(37) != null) ? (CommonTree) appNameNode.getFirstChildWithType(37).getChild(0) : null;
            String namespace = namespaceTree != null ? namespaceTree.getText() : null;
            String fullPackageName = namespace != null ? (appName != null ? (appName + "." + namespace) : namespace) : (appName != null ? appName : null);
            if (fullPackageName == null) {
                return null;
            }

            // For a real app name, a dot-type variable also triggers the rewrite below; at save
            // time the symbol table decides, at execution time the runtime value does.
            boolean isDotExpression = false;
            if (appName != null) {
                if (delugeReferencer != null) {
                    isDotExpression =
                        delugeReferencer.getWfSymTable().hasVariable(appName) &&
                        delugeReferencer.getWfSymTable().getVariableDTypeInstance(appName).getDotType() != null;
                } else {
                    isDotExpression =
                        executionReferencer.getWfResult().getValueObject(appName) != null &&
                        executionReferencer.getWfResult().getValueObject(appName).isDotType();
                }
            }
            // The correction methods search again for the first type-31 child; a child 0 replaced
            // by an earlier call now has type 28 or 191 instead.
            if (ConstantsUtil.isZohoField(fullPackageName) || isDotExpression) {
                if (delugeReferencer != null) {
                    correctBuiltinFunctionSign();
                } else {
                    correctBuiltinFunctionSignExec();
                }
            }
            return fullPackageName;
        }
        return null;
    }

    /**
     * Unboxes the flag set by a parse method, so one of them must have run first.
     */
    public boolean isAppliedFunction() {
        return isApplied;
    }

    /**
     * Save-time rewrite of an app.field call target into a fetch node. It acts only when the
     * type-31 node has a type-37 namespace of one or two parts and one of these holds: the app
     * name is an NView variable, input, zoho, or a dot-type symbol; or, in DO-based or new NView
     * workflows, the app or field names an NView component.
     */
    private void correctBuiltinFunctionSign() {


        CommonTree appNameVar = (CommonTree) functionTree.getFirstChildWithType(31);
        if (appNameVar == null || appNameVar.getChildCount() <= 0) return;

        String appOrNView = appNameVar.getChild(0).getText();

        CommonTree nameSpace = (CommonTree) appNameVar.getFirstChildWithType(37);


        if (nameSpace == null || nameSpace.getChildCount() <= 0) return;

        int nameSpaceCnt = nameSpace.getChildCount();
        // Namespaces with more than two parts are left untouched.
        if (nameSpaceCnt > 2) return;

        String firstChildVal = nameSpace.getChild(0).getText();

        CommonTree finalTree = null;

        // Because && binds tighter than ||, the workflow-type test combines only with the
        // component test, not with the earlier alternatives.
        if (!(delugeReferencer.getWfSymTable().isNViewVariable(appOrNView) || (appOrNView.toUpperCase().equals("INPUT")) || (appOrNView.toUpperCase().equals("ZOHO".toUpperCase())) || (delugeReferencer
                .getWfSymTable().hasVariable(appOrNView) && delugeReferencer.getWfSymTable()
                .getVariableDTypeInstance(appOrNView).getDotType() != null) || (OperatorConstants.doBasedWorkflow(delugeReferencer.getWfSymTable().getWorkFlowType()) || OperatorConstants
                .isNewNViewAction(delugeReferencer.getWfSymTable().getWorkFlowType())) && (delugeReferencer.getNView().hasNViewComp(appOrNView) || delugeReferencer.getNView().hasNViewComp(
                firstChildVal)))) return;
        // nameSpaceCnt == 1
        if ((nameSpaceCnt == 1) && (!firstChildVal.contains("."))) {
            // Example: app "input" with field "Name" becomes FETCHFIELD holding node input, which
            // holds node Name.
            finalTree = new CommonTree(new CommonToken(28, "FETCHFIELD"));
            finalTree.setParent(functionTree);
            CommonTree fetValNode = new CommonTree(new CommonToken(810, appOrNView));
            fetValNode.addChild(new CommonTree(new CommonToken(810, firstChildVal)));
            finalTree.addChild(fetValNode);
        }

        else if (((nameSpaceCnt == 2) && !(appOrNView.toUpperCase().equals("INPUT"))) || (firstChildVal.contains("."))) {
            // Handles two parts, or one dotted part: "Customer.Email" splits into field "Customer"
            // and lookup "Email", and only the first two dot parts are used.
            String lookupFieldName = null;
            if (nameSpaceCnt == 2) {
                lookupFieldName = nameSpace.getChild(1).getText();
            } else {
                String[] fieldVal = firstChildVal.split("\\.");
                firstChildVal = fieldVal[0];
                lookupFieldName = fieldVal[1];
            }
            finalTree = new CommonTree(new CommonToken(191, "FETCH_ENDLESS_VALUE"));
            finalTree.setParent(functionTree);
            CommonTree fetValNode = null;
            // For input the app node is left out and the field node holds the lookup; otherwise
            // the app node holds both field and lookup as children.
            if (!appOrNView.toUpperCase().equals("INPUT")) {
                fetValNode = new CommonTree(new CommonToken(810, appOrNView));
                fetValNode.addChild(new CommonTree(new CommonToken(810, firstChildVal)));
                fetValNode.addChild(new CommonTree(new CommonToken(810, lookupFieldName)));
            } else {
                fetValNode = new CommonTree(new CommonToken(810, firstChildVal));
                fetValNode.addChild(new CommonTree(new CommonToken(810, lookupFieldName)));
            }

            finalTree.addChild(fetValNode);
        }
        // Overwrites child 0, where parseAppliedTree found the type-31 node; if the call resolves
        // as applied, that child 0 becomes the receiver.
        functionTree.setChild(0, finalTree);
    }

    /**
     * Execution-time variant that handles only a single namespace part, and only when the app name
     * is a runtime variable whose value has dot type; then it builds FETCHFIELD(app(field)).
     */
    private void correctBuiltinFunctionSignExec() {
        CommonTree appNameVar = (CommonTree) functionTree.getFirstChildWithType(31);
        if (appNameVar == null || appNameVar.getChildCount() <= 0) {
            return;
        }

        String appOrNView = appNameVar.getChild(0).getText();

        CommonTree nameSpace = (CommonTree) appNameVar.getFirstChildWithType(37);

        if (nameSpace == null || nameSpace.getChildCount() <= 0) {
            return;
        }

        int nameSpaceCnt = nameSpace.getChildCount();
        if (nameSpaceCnt > 1) {
            return;
        }

        String firstChildVal = nameSpace.getChild(0).getText();
        CommonTree finalTree = null;
        // The value is read only after hasVariable confirms the name exists.
        if (!(executionReferencer.getWfResult().hasVariable(appOrNView) && executionReferencer.getWfResult().getValueObject(appOrNView).isDotType())) {
            return;
        }
        // nameSpaceCnt == 1
        if (nameSpaceCnt == 1) {
            finalTree = new CommonTree(new CommonToken(28, "FETCHFIELD"));
            finalTree.setParent(functionTree);
            CommonTree fetValNode = new CommonTree(new CommonToken(810, appOrNView));
            fetValNode.addChild(new CommonTree(new CommonToken(810, firstChildVal)));
            finalTree.addChild(fetValNode);
        }

        // Past the early returns nameSpaceCnt is exactly 1, so a built tree is always set here.
        functionTree.setChild(0, finalTree);

    }

    /**
     * Expression counterpart of correctBuiltinFunctionSignExec: for a one-part namespace on a
     * dot-type runtime variable, it swaps the first node for a DotExpression of app with field as
     * its only child, keeping the call's line.
     */
    private void correctBuiltinFunctionSignForExec() {
        DotExpression dotExpression = null;

        if (functionExpression.getFirstChildExpression() == null) return;
        else if (functionExpression.getFirstChildExpression().isAppNameVar()) {
            dotExpression = (DotExpression) functionExpression.getFirstChildExpression().getExpression();
        }
        if (dotExpression == null || dotExpression.getChildCount() <= 0) {
            return;
        }

        String appOrNView = dotExpression.getChild(0) != null ? dotExpression.getChild(0).getText() : null;

        DotExpression.Member nameSpace = dotExpression.getChild(1) != null ? dotExpression.getChild(1) : null;

        if (nameSpace == null || nameSpace.getChildCount() <= 0) {
            return;
        }

        int nameSpaceCnt = nameSpace.getChildCount();
        if (nameSpaceCnt > 1) {
            return;
        }

        String firstChildVal = nameSpace.getChild(0).getText();
        FunctionExpression.FirstNodeExpression firstNodeExpression = null;
        if (!(executionReferencer.getWfResult().hasVariable(appOrNView) && executionReferencer.getWfResult().getValueObject(appOrNView).isDotType())) {
            return;
        }
        // nameSpaceCnt == 1
        if (nameSpaceCnt == 1) {

            // Builds the member for the app name with one slot, which the next line fills with the
            // field member.
            DotExpression.Member fetValNode = new DotExpression.Member(false, appOrNView, new DotExpression.Member[1]);
            fetValNode.setChild(0, new DotExpression.Member(false, firstChildVal, new DotExpression.Member[0]));
            DotExpression expression = new DotExpression(functionExpression.getLine(), new DotExpression.Member[]{fetValNode});
            firstNodeExpression = new FunctionExpression.FirstNodeExpression(expression, true);

        }

        // Past the early returns nameSpaceCnt is exactly 1, so a built node is always set here.
        functionExpression.setFirstNode(firstNodeExpression);

    }

    /**
     * Builds the interactor once from the parse results, with packageName null for applied calls,
     * then asks the engine to resolve it. A FunctionException from that lookup is caught, and the
     * interactor is returned either way. Later calls return the cached instance even if the parse
     * state has changed.
     */
    public FunctionTreeInteractor getFunctionTreeInteractor() {
        if (functionTreeInteractor == null) {
            if (delugeReferencer != null) {
                functionTreeInteractor = new FunctionTreeInteractor<CommonTree>(delugeReferencer, packageName,
                        functionTree.getText(), argumentsTrees, isApplied, isTask, functionTree.getLine());
            } else {
                functionTreeInteractor = new FunctionTreeInteractor<CommonTree>(executionReferencer, packageName,
                        functionTree.getText(), argumentsTrees, isApplied, isTask, functionTree.getLine());
            }
            try {
                getFunctionEngine().getEngine(functionTreeInteractor, false);
            } catch (FunctionException e) {
            }
        }

        return functionTreeInteractor;
    }

    /**
     * Same as getFunctionTreeInteractor for the expression path; isTask is passed as null because
     * this path never sets it.
     */
    public FunctionTreeInteractor getFunctionTreeInteractorForExecution() {
        if (functionTreeInteractor == null) {
            functionTreeInteractor = new FunctionTreeInteractor<DelugeExpression>(executionReferencer, packageName,
                    functionExpression.getFunctionName(), arguments, isApplied, isTask, functionExpression.getLine());
            try {
                getFunctionEngine().getEngine(functionTreeInteractor, false);
            } catch (FunctionException e) {
            }
        }

        return functionTreeInteractor;
    }

    /**
     * Returns the live list, so changes made by the caller reach a later interactor build.
     */
    public List<CommonTree> getArgumentsTrees() {
        return argumentsTrees;
    }

    /**
     * Needs the save-time referencer and an interactor already built by getFunctionTreeInteractor.
     */
    public String getFunctionMetaTemplate() {
        return delugeReferencer.getFunctionEngine().getFunctionDetails(
                functionTreeInteractor.getFunctionIdentifier()).getFunctionMetaTemplate();
    }


}
