package com.zoho.deluge.validate;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.function.DelugeFunctionUtil;
import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.livedata.SpecialVariableFactory;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.util.RestrictionUtil;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.util.BuiltInFunctions;
import com.zoho.workengine.parser.util.OperatorConstants;
import java.util.Hashtable;
import java.util.Stack;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;

/**
 * Validates function-call nodes in the parse tree, reporting errors through fileError and
 * rewriting the tree in place for some call kinds.
 */
public class ExpressionValidator {

    private final DelugeReferencer reference;

    /*    UserDefine Function,
            organization function,
            package function,
            Built-in function,
            integrationFunction
        */

    public void validateFunctionCreatorSpecific(CommonTree functionTree, boolean isTask, String variableName, Stack<VariableDataType> dataTypeStack) throws Exception {
        // A first child of type 33 is the node read below as the argument list, so then there is
        // no app or namespace qualifier.
        CommonTree appNameSpaceDetail = functionTree.getChild(0).getType() != 33 ? (CommonTree) functionTree.getChild(0) : null;
        String appName = null;
        String namespace = null;
        // For types 28 and 191 the qualifier's first child carries the app name. Its first child
        // is the namespace, which is replaced by its second child when there is one.
        if(appNameSpaceDetail != null && (appNameSpaceDetail.getType() == 28 || appNameSpaceDetail.getType() == 191)) {
            CommonTree tempTree = (CommonTree) appNameSpaceDetail.getChild(0);
            appName = tempTree.getText();
            namespace = tempTree.getChild(0).getText();
            if(tempTree.getChildCount() > 1) {
                namespace = tempTree.getChild(1).getText();
            }
        } else if(appNameSpaceDetail != null && appNameSpaceDetail.getChildCount() == 1) {
            namespace = appNameSpaceDetail.getChild(0).getText();
        } else if(appNameSpaceDetail != null && appNameSpaceDetail.getChildCount() > 1) {
            appName = appNameSpaceDetail.getChild(0).getText();
            CommonTree nameSpaceTree = (CommonTree) appNameSpaceDetail.getChild(1);
            if(nameSpaceTree.getChildCount() > 0) {
                namespace = nameSpaceTree.getChild(0).getText();
            }
        }
        String functionName = functionTree.getText();
        String completeFunctionName = functionName;
        String returnType = null;
        Exception userDefineFuncException = null;
        // The namespace is prefixed before the app name, so the app ends up outermost. For
        // example, app "app", namespace "ns" and function "f" give "app.ns.f".
        completeFunctionName = namespace != null ? namespace + "." + completeFunctionName : completeFunctionName;
        completeFunctionName = appName  != null ? appName + "." + completeFunctionName : completeFunctionName;
        Hashtable<String, Object> FuncDetails = isUserDefinedFunc(functionTree, functionName);
        ValidationRestrictionInterface valRestrictIntf = getValidationRestrictionInterface();
        if (FuncDetails != null) {
            if (valRestrictIntf != null) {
                valRestrictIntf.validateRestrictFunction((String) functionName, "CALLFUNCTION", null, functionTree.getLine());
            }
            try {
                returnType = validateUserDefinedFunction(FuncDetails, functionTree, functionName);
                // A void user function is an error only where a value is expected, and never
                // during migration.
                if (!isTask && returnType.equals("VOID") && getAppBean() != null && !getAppBean().isMigration()) {
                    String completeFuncName = FunctionsUtil.getCompleteFunctionName(appName, namespace, functionName);
                    fileError("voidCannotBeUsed", new String[]{functionName}, functionTree.getLine(), new String[]{completeFuncName}, new String[]{completeFuncName});
                }
                if (!isTask) {
                    addToWorkflowSymbol(functionTree, variableName, returnType, dataTypeStack);
                }
                return;
            } catch (PopulateException e) {
                // Restructure the grandparent when it has a child of type 130: its first child is
                // removed and functionTree is appended as its last child.
                CommonTree UserFuncTree = (CommonTree) functionTree.getParent().getParent();
                if (UserFuncTree.getFirstChildWithType(130) != null) {
                    functionTree.getParent().getParent().deleteChild(0);
                    UserFuncTree.addChild(functionTree);
                }
                // A non-null returnType means validateUserDefinedFunction itself returned and the
                // failure came later, from fileError or addToWorkflowSymbol, so it is rethrown at
                // once. Otherwise the exception is held and the call falls through to the general
                // dispatch below. If that dispatch also throws, the held exception is the one
                // reported; if it succeeds, the held exception is dropped.
                if (returnType != null) {
                    throw e;
                }
                userDefineFuncException = e;
            }
        } else if(completeFunctionName.toUpperCase().startsWith("THISAPP.VARIABLES")) {
            String groupName = "$default";
            int variableIndex = 1;
            // namespace must be non-null and have at least two dot-separated parts, or data[1]
            // fails. For example, "variables.grp.cnt" gives group "grp" and variable "cnt", while
            // "variables.cnt" keeps group "$default" and variable "cnt".
            String[] data = namespace.split("\\.");
            if (data.length == 3) {
                groupName = data[variableIndex];
                variableIndex++;
            }
            String specialVariableName = data[variableIndex];
            if(reference.getSpecialVariableFactory() != null && reference.getSpecialVariableFactory().hasSpecialVariable("THISAPP.VARIABLES", groupName, specialVariableName)) {
                try {
                    // isUpdateRestricted signals by throwing. The line number is set before
                    // rethrowing so the error points at this call.
                    reference.getSpecialVariableFactory().isUpdateRestricted();
                } catch (PopulateException popEx) {
                    popEx.setLineNo(functionTree.getLine());
                    throw popEx;
                }
                SpecialVariable variable = reference.getSpecialVariableFactory().getSpecialVariable("THISAPP.VARIABLES", groupName, specialVariableName);
                // Only methods listed for update, compared in lower case, are refused on a
                // non-modifiable variable; other calls pass.
                if (!variable.isModifiable() && SpecialVariableFactory.BUILTIN_METHODS_FOR_UPDATE.contains(functionName.toLowerCase())) {
                    fileError("specialVariableModificationDeniedVariableLevelError",  new String[]{"Application Variable", specialVariableName}, functionTree.getLine());
                }
            } else {
                // This is a reference comparison. It is true only when groupName still holds the
                // literal assigned above, which happens when the namespace had no group part. A
                // group parsed from the namespace is never equal by reference, even with the same
                // text.
                boolean isDefaultGroup = groupName == "$default";
                boolean isGroupExists = reference.getSpecialVariableFactory() != null && reference.getSpecialVariableFactory().hasGroup(groupName);
                String messageKey = isDefaultGroup ? "specialVariableNotExistsError" : !isGroupExists ? "specialVariableGroupNotExistsError" : "specialVariableGroupExistsAndVariableNotExistsError";
                fileError(messageKey, new String[]{"Application Variable", specialVariableName, groupName}, functionTree.getLine());
            }
        }
        // Every call reaches here except a user-defined function that validated cleanly.
        // Application-variable calls also continue here after their checks.
        try {
            boolean isSubFormCollection = false;
            // Packaged, integration, org, alert and invoke-action functions skip this task path
            // even when isTask is set, and are handled by the later branches.
            if (isTask && !DelugeFunctionUtil.isPackagedFunction(completeFunctionName) && !FunctionsUtil.isIntegrationFunction(functionName) && !FunctionsUtil.isOrgFunction(completeFunctionName) && !FunctionsUtil.isAlertFunction(completeFunctionName)
            && (reference.getInvokeActionInterface() == null || !reference.getInvokeActionInterface().isInvokeAction(completeFunctionName))) {
                if (OperatorConstants.isClientTask(functionName)) {
                    correctFunctionSign(functionTree);
                    CommonTree fieldTree = (CommonTree) functionTree.getChild(0);
                    if (!RestrictionUtil.isClientAction(getWorkFlowAction()) && !RestrictionUtil.isSubFormAction(getWorkFlowAction())) {
                        fileError("onloadFunctions", fieldTree.getText(), fieldTree.getLine());
                    }
                    String fieldLinkName = fieldTree.getText();
                    if (fieldTree.getType() == 28) {
                        fieldTree = (CommonTree) fieldTree.getChild(0);
                        if (fieldTree.getText().toUpperCase().equals("INPUT")) {
                            functionTree.setChild(0, fieldTree.getChild(0));
                        }
                        fieldLinkName = fieldTree.getChild(0).getText();
                    }
                    if (!getFormBean().hasNViewComp(fieldLinkName)) {
                        fileError("fieldNotExist", fieldLinkName, functionTree.getLine());
                    }
                    NViewComponent nviewComp = getFormBean().getNViewCompDetail(fieldLinkName);
                    String lwrfunctionName = functionName.toLowerCase();
                    if (lwrfunctionName.equals("select".toLowerCase()) && !nviewComp.isDropDownBehaviour()) {
                        fileError("selectTaskUsage", functionTree.getLine());
                    } else if (lwrfunctionName.equals("deselect".toLowerCase()) && !nviewComp.isDropDownBehaviour() || (lwrfunctionName.equals("selectall".toLowerCase()) || lwrfunctionName.equals("deselectall".toLowerCase())) && !nviewComp.isMultiSelectComponent()) {
                        fileError("deselectTaskUsage", functionTree.getLine());
                    }
                    Integer fieldComponentType = nviewComp.getComponentType();
                    // For component types 12, 13 and 29, at most one argument is allowed, and that
                    // argument is validated as an expression.
                    if (fieldComponentType.intValue() == 12 || fieldComponentType.intValue() == 13 || fieldComponentType.intValue() == 29) {
                        if (valRestrictIntf != null) {
                            valRestrictIntf.validateRestrictFunction(functionName, "CLIENTTASK", nviewComp, functionTree.getLine());
                        }
                        CommonTree argTree = (CommonTree) functionTree.getFirstChildWithType(33);
                        if (argTree != null && argTree.getChildCount() > 1) {
                            fileError("numArgMisMatchFunc", new String[]{functionName, "1", "" + argTree.getChildCount()}, functionTree.getLine());
                        }
                        if (argTree != null) {
                            validateExpression((CommonTree) argTree.getChild(0));
                        }
                    }
                    // selectall / deselectall take no arguments
                    if (fieldComponentType.intValue() == 13 && (functionName.toLowerCase().equals("selectall") || functionName.toLowerCase().equals("deselectall"))) {
                        CommonTree argTree = (CommonTree) functionTree.getFirstChildWithType(33);
                        if (argTree != null && argTree.getChildCount() > 0) {
                            int argumentCount = argTree != null ? argTree.getChildCount() : 0;
                            fileError("numArgMisMatchFunc", new String[]{functionName, "0", "" + argumentCount}, functionTree.getLine());
                            return;
                        }
                    }
                    // Client tasks return here, before the symbol-table step at the end, so they
                    // never add a workflow symbol.
                    return;
                }
                if (DelugeFunctionUtil.isBuiltInTask(functionName)) {
                    correctFunctionSign(functionTree);
                    VariableDataType dataType = null;
                    String appliedDataType = null;
                    // Resolve the type of the value the task is applied to
                    if(functionName.toUpperCase().equals("remove".toUpperCase()) || functionName.toUpperCase().equals("clear".toUpperCase()) || functionName.toUpperCase().equals("sort".toUpperCase())) {
                        CommonTree functionDefTree = (CommonTree) functionTree.getChild(0);
                        if (functionDefTree.getFirstChildWithType(37) != null) {
                            throw new PopulateException("invExprAppFunc", functionTree.getLine());
                        } else {
                            dataType = validateExpression(functionDefTree);
                            appliedDataType = dataType.getDataType();
                        }
                    }
                    // A null appliedDataType means the task is not remove, clear or sort, so only
                    // the name decides the branch. dataType.isNView() is reached only when
                    // appliedDataType is set, so dataType is non-null there.
                    if (DelugeFunctionUtil.isCollectionBuiltInTask(functionName) && (appliedDataType == null || appliedDataType.equals("COLLECTION") ||  appliedDataType.equals("OBJECT") || dataType.isNView())) {
                        validateCollectionTask(functionName, functionTree);
                    } else if(DelugeFunctionUtil.isListBuiltInTask(functionName) && (appliedDataType == null || FunctionsUtil.isList(appliedDataType))) {
                        validateListTask(functionName, functionTree);
                    } else if (DelugeFunctionUtil.isMapBuiltInTask(functionName) && (appliedDataType == null || appliedDataType.equals("MAP") ||  appliedDataType.equals("OBJECT"))) {
                        validateMapTask(functionName, functionTree);
                    } else if(FunctionsUtil.isWebHookFunction(functionName)) {
                        String retType = validateUrlFunctions(functionName, functionTree);
                        // A webhook task appends a type-810 node carrying its return type to the
                        // parent.
                        functionTree.parent.addChild(new CommonTree(new CommonToken(810, retType)));
                    } else if (FunctionsUtil.isFileFunction(functionName)) {
                        validateFileTask(functionName, functionTree);
                    } else if (BuiltInFunctions.isBuiltInFunction(functionName) || BuiltInFunctions.isBuiltInTask(functionName)) {
                        fileError("invExprAppFunc", functionTree.getLine());
                    }
                } else if (functionName.equals("if")) {
                    fileError("Conditionalif", functionTree.getLine());
                } else {
                    fileError("notAbleToFindFunc", functionName, functionTree.getParent().getLine());
                }
            } else if (ConstantsUtil.isConditionalStatement(functionName)) {
                CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
                // "if" takes condition, then-value and else-value; the other conditionals take two
                // values. The last two arguments are typed either way.
                int expectedArgs = functionName.equalsIgnoreCase("if") ? 3 : 2;
                if (argumentsTree != null && argumentsTree.getChildCount() == expectedArgs) {
                    if (expectedArgs == 3) {
                        /* Conditional statement */
                        validateExpression((CommonTree) argumentsTree.getChild(0));
                    }
                    VariableDataType variableDataType1 =  validateExpression((CommonTree) argumentsTree.getChild(expectedArgs - 2));
                    VariableDataType variableDataType2 =  validateExpression((CommonTree) argumentsTree.getChild(expectedArgs - 1));
                    String expressionType1 = variableDataType1.getDataType();
                    String expressionType2 = variableDataType2.getDataType();
                    // Equal branch types are kept; any difference widens to OBJECT.
                    returnType = expressionType1.equals(expressionType2) ? expressionType1 : "OBJECT";
                    // Group field types are pushed here with the first branch's component. The
                    // final symbol step skips group field types, so this push takes its place.
                    if (isGroupFieldType(returnType)) {
                        VariableDataType variableDataType = VariableDataType.getInstance(returnType);
                        variableDataType.setNViewComponent(variableDataType1.getNViewComponent());
                        dataTypeStack.push(variableDataType);
                    }
                } else {
                    fileError("numArgMismatchif", new String[]{functionName.toUpperCase(), String.valueOf(expectedArgs)}, functionTree.getLine());
                }
            } else if (BuiltInFunctions.isFormRelatedFunction(functionName)) {
                if (valRestrictIntf != null) {
                    valRestrictIntf.validateRestrictFunction((String) functionName, "FORMRELATED_FUNCTION", null, functionTree.getLine());
                }
                correctFunctionSign(functionTree);
                // An empty type-31 child is removed as a bare receiver. A non-empty one names a
                // variable that must be an NView.
                if (functionTree.getChildCount() > 0 && functionTree.getChild(0).getType() == 31 && functionTree.getChild(0).getChildCount() <= 0) {
                    functionTree.deleteChild(0);
                } else if (functionTree.getChildCount() > 0 && functionTree.getChild(0).getType() == 31 && functionTree.getChild(0).getChildCount() > 0) {
                    String appVarName = functionTree.getChild(0).getChild(0).getText();
                    VariableDataType var = reference.getWfSymTable().getVariableDTypeInstance(appVarName);
                    if (!var.isNView()) {
                        fileError("funcNotApplicable", new String[]{functionName, appVarName}, functionTree.getLine());
                    }
                }
                // funcDetail holds the return type, the total parameter count, the compulsory
                // count and the parameter types, in that order. When the total is 0, arguments are
                // not checked at all.
                Object[] funcDetail = BuiltInFunctions.getBuiltInFunctionDetail(functionName, false);
                returnType = (String) funcDetail[0];
                CommonTree argTree = (CommonTree) functionTree.getFirstChildWithType(33);
                int totalParams = (Integer) funcDetail[1];
                if (totalParams > 0) {
                    int compulsoryParam = (Integer) funcDetail[2];
                    if (argTree == null && compulsoryParam != 0) {
                        fileError("numArgMismatch", new String[]{functionName, String.valueOf(compulsoryParam)}, functionTree.getLine(), new String[]{functionName, String.valueOf(compulsoryParam)}, new String[]{functionName, String.valueOf(compulsoryParam)});
                    } else if ((argTree != null) && (argTree.getChildCount() >= compulsoryParam && argTree.getChildCount() <= totalParams)) {
                        String[] argParamTypes = (String[]) funcDetail[3];
                        String givenArgType = null;
                        String expectedArgType = null;
                        for (int argInd = 0; argInd < argTree.getChildCount(); argInd++) {
                            givenArgType = validateExpression((CommonTree) argTree.getChild(argInd)).getDataType();
                            expectedArgType = argParamTypes[argInd];
                            // An OBJECT argument satisfies any expected parameter type.
                            if (!givenArgType.equals(DataTypes.DelugeType.OBJECT.getTypeAsString()) && !givenArgType.equals(expectedArgType)) {
                                fileError("misMatchParamType", new String[]{String.valueOf(argInd + 1), functionName, expectedArgType, givenArgType}, functionTree.getLine(), new String[]{String.valueOf(argInd + 1), functionName, givenArgType, expectedArgType}, new String[]{expectedArgType, String.valueOf(argInd + 1), functionName});
                            }
                        }
                    } else {
                        fileError("numArgMismatch", new String[]{functionName, String.valueOf(compulsoryParam)}, functionTree.getLine(), new String[]{functionName, String.valueOf(compulsoryParam)}, new String[]{functionName, String.valueOf(compulsoryParam)});
                    }
                }
            } else if (FunctionsUtil.isOrgFunction(completeFunctionName)) {
                if (valRestrictIntf != null) {
                    valRestrictIntf.validateRestrictFunction((String) functionName, "ORGFUNCTION", null, functionTree.getLine());
                }
                if (BuiltInFunctions.isBlueprintRelatedFunc(completeFunctionName)) {
                    validateBlueprintFunc(completeFunctionName, functionTree);
                }
                returnType = validateStaticFunction(completeFunctionName, functionTree, null);
            } else if (DelugeFunctionUtil.isBuiltInFunction(functionName) && !DelugeFunctionUtil.isPackagedFunction(completeFunctionName)) {
                if (getAppBean() != null && getAppBean().isMigration() && (functionName.toLowerCase().equals("tolist") || functionName.toLowerCase().equals("tomap"))) {
                    fileError("toList OR toMap FUNCTION IN MIGRATION : LINE NO : " + functionTree.getLine(), functionTree.getLine());
                }
                String appliedVar = null;
                // A type-31 child with children names the variable the call is applied to. An
                // empty one is removed and marks the call as static.
                CommonTree appNameVar = (CommonTree) functionTree.getFirstChildWithType(31);
                boolean isStatic = false;
                if (appNameVar != null && appNameVar.getChildCount() > 0) {
                    correctFunctionSign(functionTree);
                    appliedVar = functionTree.getChild(0).getText();
                } else if (appNameVar != null && appNameVar.getChildCount() == 0) {
                    functionTree.deleteChild(0);
                    isStatic = true;
                }
                // A function listed as static and called with its argument list as first child is
                // static even without a receiver node.
                if (!isStatic && functionTree.getChildCount() > 0 && functionTree.getChild(0).getType() == 33 && DelugeFunctionUtil.isStaticFunction(functionName)) {
                    isStatic = true;
                }
                if (isStatic) {
                    if (valRestrictIntf != null) {
                        valRestrictIntf.validateRestrictFunction((String) functionName, "BUILTINFUNCTION", null, functionTree.getLine());
                    }
                    returnType = validateStaticFunction(functionName, functionTree, null);
                } else if (DelugeFunctionUtil.isAggregateFunction(functionName) && (functionTree.getFirstChildWithType(33) != null || functionName.equals("count"))
                && (getAppBean().hasForm(appliedVar) || getWFSymTable().isNViewVariable(appliedVar) && (!RestrictionUtil.isSubFormAction(getWorkFlowAction()) || !"row".equalsIgnoreCase(functionTree.getChild(0).getText())) || 28 == functionTree.getChild(0).getType()
                || getFormBean() != null && getFormBean().hasNViewComp(appliedVar) && getFormBean().getNViewCompDetail(appliedVar).isSubForm())) {
                    // Rewrite the call as an aggregate record expression
                    CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33), aggregateTree = new CommonTree(new CommonToken(27, "AGGREGATERECORD")), aggregateFunc = new CommonTree(new CommonToken(678, functionName)), doTree = new CommonTree(new CommonToken(26,"DO"));
                    CommonTree appVarTree = (CommonTree) functionTree.getChild(0);
                    if(28 == appVarTree.getType()){
                        doTree.addChild(appVarTree);
                    } else {
                        doTree.addChild(new CommonTree(new CommonToken(810, appliedVar)));
                    }
                    aggregateFunc.addChild(doTree);
                    if (argumentsTree != null && argumentsTree.getChildCount() > 0) {
                        aggregateFunc.addChild(argumentsTree.getChild(0));
                    }
                    // Use the nearest type-29 ancestor, or a type-135 one when there is none. Its
                    // child index is where the grandparent's child is replaced.
                    CommonTree funcTree = (CommonTree) functionTree.getAncestor(29);
                    if (funcTree == null) {
                        funcTree = (CommonTree) functionTree.getAncestor(135);
                    }
                    int funcInd = funcTree.getChildIndex();
                    aggregateTree.addChild(aggregateFunc);
                    functionTree.getParent().getParent().setChild(funcInd, aggregateTree);
                    returnType = validateAggregateRecord(variableName, aggregateTree, dataTypeStack);
                } else if (functionName.toUpperCase().equals("GETALL") && (functionTree.getChild(0).getType() == 48 || functionTree.getChild(0).getType() == 191 || functionTree.getChild(0).getType() == 28 || getWFSymTable().isNViewVariable(appName) && namespace != null)) {
                    if (valRestrictIntf != null) {
                        valRestrictIntf.validateRestrictFunction((String) functionName, "FETCHFUNCTION", null, functionTree.getLine());
                    }
                    CommonTree funcTree = (CommonTree) functionTree.getAncestor(29);
                    int funcInd = funcTree.getChildIndex();
                    CommonTree fetchFieldData = (CommonTree) functionTree.getChild(0);
                    if (fetchFieldData.getType() == 48) {
                        // A type-136 FETCHALL node marks the fetch as returning all values.
                        fetchFieldData.addChild(new CommonTree(new CommonToken(136, "FETCHALL")));
                        returnType = validateCrDataObjectFieldTask(variableName, fetchFieldData, dataTypeStack, true);
                        funcTree = (CommonTree) fetchFieldData.getAncestor(29);
                        funcTree.getChildIndex();
                        funcTree = (CommonTree) funcTree.getParent();
                        funcTree.setChild(funcInd, fetchFieldData);
                    } else if (fetchFieldData.getType() == 191 || fetchFieldData.getType() == 28) {
                        funcTree = (CommonTree) functionTree.getParent().getParent();
                        fetchFieldData.addChild(new CommonTree(new CommonToken(136, "FETCHALL")));
                        funcTree.setChild(funcInd, fetchFieldData);
                        returnType = validateFetchField(fetchFieldData, dataTypeStack, true);
                    } else {
                        NView fetFrmSymTable = getNViewObjRef(appName);
                        if (!fetFrmSymTable.hasNViewComp(namespace)) {
                            fileError("varNotInFrm", namespace, functionTree.getLine());
                        }
                        CommonTree fetchField = new CommonTree(new CommonToken(28, "FETCHFIELD"));
                        CommonTree fetchData = new CommonTree(new CommonToken(810, appName));
                        fetchData.addChild(new CommonTree(new CommonToken(810, namespace)));
                        fetchField.addChild(fetchData);
                        fetchField.addChild(new CommonTree(new CommonToken(136, "FETCHALL")));
                        funcTree = (CommonTree) functionTree.getParent().getParent();
                        funcTree.setChild(funcInd, fetchField);
                        returnType = getNViewCompType(fetFrmSymTable, namespace);
                    }
                    // A Deluge type becomes its list type, since getAll yields many values.
                    returnType = OperatorConstants.isDelugeType(returnType) ? BuiltInFunctions.getListType(returnType) : returnType;
                } else {
                    if (valRestrictIntf != null) {
                        valRestrictIntf.validateRestrictFunction((String) functionName, "BUILTINFUNCTION", null, functionTree.getLine());
                    }
                    returnType = validateBasicBuiltInFunctions(functionTree, variableName, null , dataTypeStack);
                }
            } else if (DelugeFunctionUtil.isUrlFunction(functionName)) {
                if (valRestrictIntf != null) {
                    valRestrictIntf.validateRestrictFunction((String) functionName, "URLFUNCTION", null, functionTree.getLine());
                }
                returnType = validateUrlFunctions(functionName, functionTree);
            } else if (FunctionsUtil.isCypherFunction(completeFunctionName)) {
                if (valRestrictIntf != null) {
                    valRestrictIntf.validateRestrictFunction((String) completeFunctionName, "ENCRYPTION_FUNCTION", null, functionTree.getLine());
                }
                returnType = validatePackageFunction(completeFunctionName, functionTree);
            } else if (!DelugeFunctionUtil.isPackagedFunction(completeFunctionName) && !FunctionsUtil.isIntegrationFunction(functionName) && (getAppBean() == null || !getAppBean().getDsMeta().containsKey("DS_DATE") || DelugeFunctionUtil.Integ_Task_Alteration.getNewFunctionDetails(completeFunctionName) == null)) {
                if (BuiltInFunctions.isPortalFunction(completeFunctionName)) {
                    if (valRestrictIntf != null) {
                        valRestrictIntf.validateRestrictFunction((String) completeFunctionName, "PORTALFUNCTION", null, functionTree.getLine());
                    }
                    returnType = validatePortalFunction(completeFunctionName, functionTree);
                } else if (FunctionsUtil.isAlertFunction(completeFunctionName)) {
                    if (!isTask) {
                        fileError("voidFuncError", functionName, functionTree.getLine());
                    }
                    validateAlertFunction(completeFunctionName, functionTree);
                } else if (reference.getInvokeActionInterface() != null && reference.getInvokeActionInterface().isInvokeAction(completeFunctionName)) {
                    returnType = validateInvokeActionTask(completeFunctionName, functionTree);
                } else if (getAppBean().hasForm(namespace) && getAppBean().getNView(namespace).hasNViewComp(functionName)
                        && getAppBean().getNView(namespace).getNViewCompDetail(functionName).isSubForm()) {
                    returnType = getAppBean().getNView(namespace).getNViewCompDetail(functionName).getRefNView().getFormLinkName();
                    isSubFormCollection = true;
                    addToWorkflowSymbol(functionTree, variableName, returnType, dataTypeStack);
                    VariableDataType variableDataType = dataTypeStack.peek();
                    variableDataType.setNViewComponent(getAppBean().getNView(namespace).getNViewCompDetail(functionName));
                } else {
                    fileError("notAbleToFindFunc", functionName, functionTree.getParent().getLine());
                }
            } else {
                if (valRestrictIntf != null) {
                    valRestrictIntf.validateRestrictFunction((String) completeFunctionName, "INTEGRATION_FUNCTION",  null, functionTree.getLine());
                }
                restrictIntegrationTask(completeFunctionName, functionTree);
                returnType = validateIntegrationFunction(completeFunctionName, functionTree);
            }
            // A task used where a value is expected is an error.
            if (!isTask && DelugeFunctionUtil.isTask(functionName)) {
                fileError("taskNotAssignToVariable", new String[]{functionName}, functionTree.getLine());
            }
            // Group field types and subform collections have already pushed their entry, so they
            // are skipped here.
            if (!isTask && !isGroupFieldType(returnType) && !isSubFormCollection) {
                addToWorkflowSymbol(functionTree, variableName, returnType, dataTypeStack);
            }
        } catch (Exception e) {
            // Prefer the exception saved from the user-defined branch over the one just caught, so
            // a name that failed as a user function reports that failure first.
            userDefineFuncException = userDefineFuncException != null ? userDefineFuncException : e;
            throw userDefineFuncException;
        }
    }

}
