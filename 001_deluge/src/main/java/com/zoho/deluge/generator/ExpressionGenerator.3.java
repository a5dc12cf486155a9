package com.zoho.deluge.generator;

import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.function.DelugeFunctionUtil;
import com.zoho.deluge.function.DelugeFunctions;
import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.v1.core.engine.function.FunctionTreeFunctionsExtractor;
import com.zoho.deluge.v1.core.engine.function.FunctionTreeInteractor;
import com.zoho.deluge.validate.ExpressionValidator;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import com.zoho.workengine.parser.util.BuiltInFunctions;
import com.zoho.workengine.parser.util.OperatorConstants;
import com.zoho.workengine.services.config.Function;
import com.zoho.workengine.services.config.FunctionsConfig;
import com.zoho.workengine.services.config.Param;
import com.zoho.workengine.services.config.Service;
import com.zoho.workengine.services.invokeaction.ActionElementsBean;
import com.zoho.workengine.services.invokeaction.InvokeActionInterface;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONObject;

/**
 * Turns a parsed function-call tree into syntax text through getTemplate().getSyntaxDef, and
 * records the call's "functionType" and "taskName" in the caller's statementMap.
 */
public class ExpressionGenerator {

    private static Logger logger = Logger.getLogger(ExpressionGenerator.class.getName());
    private DelugeReferencer reference = null;
    MetaDataTemplate metaDataTemplate = null;

    public String getFunction(CommonTree functionTree, String variableName, HashMap<String, Object> statementMap) {
        String appName = null;
        String namespace = null;
        boolean isNameSpace = false;
        // A first child of type 33 is read as the argument list elsewhere in this method, so only
        // a non-argument first child is treated as app/namespace detail.
        CommonTree appNameSpaceDetail = functionTree.getChild(0) != null ? (functionTree.getChild(0).getType() != 33 ? (CommonTree) functionTree.getChild(0) : null) : null;
        // For types 28 and 191 the app name is the first child's text and the namespace is its
        // first child, replaced by its second child when one exists.
        if (appNameSpaceDetail != null && (appNameSpaceDetail.getType() == 28 || appNameSpaceDetail.getType() == 191)) {
            CommonTree tempTree = (CommonTree) appNameSpaceDetail.getChild(0);
            appName = tempTree.getText();
            namespace = tempTree.getChild(0).getText();
            if (tempTree.getChildCount() > 1) {
                namespace = tempTree.getChild(1).getText();
            }
        } else if (appNameSpaceDetail != null && appNameSpaceDetail.getChildCount() == 1) {
            namespace = appNameSpaceDetail.getChild(0).getText();
        } else if (appNameSpaceDetail != null && appNameSpaceDetail.getChildCount() > 1) {
            appName = appNameSpaceDetail.getChild(0).getText();
            CommonTree nameSpaceTree = (CommonTree) appNameSpaceDetail.getChild(1);
            if (nameSpaceTree.getChildCount() > 0) {
                namespace = nameSpaceTree.getChild(0).getText();
            }
        }

        if (namespace != null) {
            isNameSpace = true;
        }
        String functionName = functionTree.getText();
        String completeFunctionName = functionName;
        /* qualify the complete function name with namespace and app name if exists */
        completeFunctionName = namespace != null ? namespace + "." + completeFunctionName : completeFunctionName;
        completeFunctionName = appName != null ? appName + "." + completeFunctionName : completeFunctionName;

        HashMap<String, Object> functionMap = new HashMap<>();
        putTaskMap(functionMap, "<FUNCTION>", completeFunctionName);
        // Packaged functions go down this branch only when they are also cypher functions.
        if (!FunctionsUtil.isIntegrationFunction(completeFunctionName) && (!DelugeFunctions.isPackagedFunctionDetails(completeFunctionName) || FunctionsUtil.isCypherFunction(completeFunctionName))) {
            // Any exception in this block, including lookup failures, is logged and rethrown as
            // PopulateException carrying the unqualified function name.
            if (reference.getInvokeActionInterface().isInvokeAction(completeFunctionName)) {
                InvokeActionInterface invokeActionInterface = reference.getInvokeActionInterface();
                CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
                try {
                    String connectionName = ExpressionValidator.getInstance(reference).extractConnectionName(argumentsTree);
                    invokeActionInterface.invokeActionValidation(reference.getSymbolTable(), connectionName, completeFunctionName);
                    List<ActionElementsBean> actionElements = invokeActionInterface.getActionElements(connectionName, completeFunctionName);

                    if (actionElements == null || actionElements.size() == 0) {
                        fileError("actionDetails is Empty", new String[]{}, functionTree.getLine());
                    }
                    JSONObject idJSON = invokeActionInterface.getConnectedActionId(connectionName, completeFunctionName);
                    if (idJSON == null || idJSON.length() == 0) {
                        fileError("actionIDs are Empty", new String[]{}, functionTree.getLine());
                    }
                    if (idJSON.has("connection_id")) {
                        metaDataTemplate.getConnectionTemplateStr(idJSON.getLong("connection_id"));
                    }
                    completeFunctionName = metaDataTemplate.getInvokeActionString(completeFunctionName, idJSON.getLong("connected_action_id"));
                    putTaskMap(functionMap, "<FUNCTION>", completeFunctionName);
                    StringJoiner argExprs = new StringJoiner(",");
                    for (int argInd = 0; argInd < argumentsTree.getChildCount(); argInd++) {
                        CommonTree argTree = (CommonTree) argumentsTree.getChild(argInd);
                        // Arguments are matched to action elements by position. More arguments
                        // than elements makes get() throw, which ends in the PopulateException
                        // below.
                        boolean isConnection = actionElements.get(argInd).getName().equals("connection");
                        // Type 13 nodes are key/value pairs. Pairs with a null or empty value are
                        // dropped, and a "connection" key gets the template for connection_id
                        // instead of its written value.
                        if (argTree.getType() == 13) {
                            String key = getExpressionString((CommonTree) argTree.getChild(0));
                            String value = getExpressionString((CommonTree) argTree.getChild(1));
                            if (value != null && !value.isEmpty()) {
                                if (key.equals("connection")) {
                                    argExprs.add(key + ":" + metaDataTemplate.getConnectionTemplateStr(idJSON.getLong("connection_id")));
                                } else {
                                    argExprs.add(key + ":" + value);
                                }
                            }
                        } else if (isConnection) {
                            argExprs.add(metaDataTemplate.getConnectionTemplateStr(idJSON.getLong("connection_id")));
                        } else {
                            argExprs.add(getExpressionString(argTree));
                        }
                    }
                    functionMap.put("<PARAMETERS>", argExprs.toString());
                    return getTemplate().getSyntaxDef(getTemplate().getFunctionSyntax(), functionMap);

                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception in invokeAction generation flow", e);
                    throw new PopulateException("invokeActionException", new String[]{functionName}, functionTree.getLine());
                }
            }
            // A call with no children has no applied variable or arguments, so only the function
            // name is emitted.
            if (functionTree.getChildCount() == 0) {
                return getTemplate().getSyntaxDef(getTemplate().getFunctionSyntax(), functionMap);
            }

            CommonTree argtree = (CommonTree) functionTree.getChild(0);
            String appliedtype = argtree.getText();

            // Checked after the zero-child return, so a childless type 130 node never reaches the
            // user-defined path.
            if (functionTree.getType() == 130) {
                return getUserDefinedFunction(functionTree, functionName);
            }

            // For client tasks the first child is a field link name resolved against the current
            // NView, the task name is lowercased, and only the first argument becomes the
            // parameter string.
            if (OperatorConstants.isClientTask(functionName)) {
                String fieldLinkName = functionTree.getChild(0).getText();
                String idStr = metaDataTemplate.getFormCompTemplateStr(getNView().getNViewCompDetail(fieldLinkName));
                putTaskMap(functionMap, "<APPLIEDVAR>", idStr);
                putTaskMap(functionMap, "<FUNCTION>", functionName.toLowerCase());
                CommonTree argTree = (CommonTree) functionTree.getFirstChildWithType(33);

                if (argTree != null) {
                    String exprStr = getExpressionString((CommonTree) argTree.getChild(0));
                    putTaskMap(functionMap, "<PARAMETERS>", exprStr);
                }
                statementMap.put("functionType", "clientTask");
                statementMap.put("taskName", functionName);
                return getTemplate().getSyntaxDef(getTemplate().getFunctionSyntax(), functionMap);
            }

            if (ConstantsUtil.isConditionalStatement(functionName)) {
                functionMap.put("<FUNCTION>", functionName);
                CommonTree args = (CommonTree) functionTree.getFirstChildWithType(33);
                int argCnt = args != null ? args.getChildCount() : 0;
                StringBuffer params = new StringBuffer("");
                for (int i = 0; i < argCnt; i++) {
                    params.append(getExpressionString((CommonTree) args.getChild(i)));
                    if (i < args.getChildCount() - 1) {
                        params.append(",");
                    }
                }
                functionMap.put("<PARAMETERS>", params);
                statementMap.put("functionType", "conditionalTask");
                statementMap.put("taskName", functionMap.get("<FUNCTION>"));
                return getTemplate().getSyntaxDef(getTemplate().getFunctionSyntax(), functionMap);
            }

            // Applies only when the first child's text is literally "list" or "map".
            if ((BuiltInFunctions.isListBuiltInTask(functionName) || BuiltInFunctions.isMapBuiltInTask(functionName)) && (appliedtype.equals("list") || appliedtype.equals("map"))) {
                String varName = getExpressionString((CommonTree) functionTree.getChild(0));
                functionMap.put("<APPLIEDVAR>", varName);
                functionMap.put("<FUNCTION>", functionName);
                Object[] paramDetail = BuiltInFunctions.getBuiltInTaskDetail(functionName);
                if (paramDetail != null && paramDetail.length > 0) {
                    // paramDetail[0] is the task's declared argument count. When it is zero no
                    // parameters are written. Otherwise every supplied argument is joined, even
                    // beyond that count.
                    int totalArg = (Integer) paramDetail[0];
                    if (totalArg > 0) { // the task takes arguments, so build the parameter list
                        CommonTree args = (CommonTree) functionTree.getFirstChildWithType(33);
                        int argCnt = args != null ? args.getChildCount() : 0;
                        StringBuffer params = new StringBuffer("");
                        for (int i = 0; i < argCnt; i++) {
                            params.append(getExpressionString((CommonTree) args.getChild(i)));
                            if (i < args.getChildCount() - 1) {
                                params.append(",");
                            }
                        }
                        functionMap.put("<PARAMETERS>", params);
                    }
                }
                statementMap.put("functionType", "builtInTask");
                statementMap.put("taskName", functionMap.get("<FUNCTION>"));
                return getTemplate().getSyntaxDef(getTemplate().getFunctionSyntax(), functionMap);
            }

            if (FunctionsUtil.isAlertFunction(functionName)) {
                statementMap.put("functionType", "clientTask");
                statementMap.put("taskName", functionName);
                return getTemplate().getSyntaxDef(getTemplate().getFunctionSyntax(), getAlertFunctionDetail(functionName, functionTree));
            }

            // Outside DRE-specific mode the name is rebuilt from the type 31 child and its nested
            // type 37 child, and the app name is not used. Children "a" and "b" with function "f"
            // give "a.b.f".
            if (!ClientServiceFactory.getInstance().isDRESpecific()) {
                namespace = null;
                CommonTree appNamespaceTree = (CommonTree) functionTree.getFirstChildWithType(31);
                if (appNamespaceTree != null && appNamespaceTree.getChildCount() > 0) {
                    namespace = appNamespaceTree.getChild(0).getText();
                    CommonTree NamespaceTree = (CommonTree) appNamespaceTree.getFirstChildWithType(37);
                    if (NamespaceTree != null && NamespaceTree.getChildCount() > 0) {
                        namespace = namespace + "." + NamespaceTree.getChild(0).getText();
                    }
                }
                completeFunctionName = namespace != null ? namespace + "." + functionName : functionName;
            }

            if (BuiltInFunctions.isBlueprintRelatedFunc(completeFunctionName)) {
                functionMap = getBlueprintFunctionDetail(completeFunctionName, functionTree);
                statementMap.put("taskName", completeFunctionName);
                statementMap.put("functionType", "blueprintTask");
            } else {
                functionMap = getCompleteFunctionDetail(completeFunctionName, functionTree);
                statementMap.put("functionType", functionMap.get("functionType"));
                statementMap.put("taskName", completeFunctionName);
            }
            // A function value wrapped in "-|-" on both ends is handed to the new flow generator
            // for id replacement. Without a generator it is emitted as is.
            if (functionMap.get("<FUNCTION>").toString().startsWith("-|-") && functionMap.get("<FUNCTION>").toString().endsWith("-|-") && reference.getNewFlowGenerator() != null) {
                reference.getNewFlowGenerator().replaceFunctionId(functionTree, isNameSpace, functionMap.get("<FUNCTION>").toString());
            }
            return getTemplate().getSyntaxDef(getTemplate().getFunctionSyntax(), functionMap);
        }
        String developerAppName = null;

        // Any name containing "solution" must have an argument list. The first argument's text,
        // with double quotes removed, becomes the developer app name.
        if (completeFunctionName.contains("solution")) {
            developerAppName = functionTree.getFirstChildWithType(33).getChild(0).getText();
            developerAppName = developerAppName.replaceAll("\"", "");
        }
        // A failure to generate the ISC ticket is only logged, so generation continues without it.
        try {
            logger.log(java.util.logging.Level.SEVERE, "$$$$$$$$$$$$Start of generating accessToken:::ExpressionGenerator:: {0}", completeFunctionName);
            reference.getExternal().generateISCTicket(completeFunctionName, getAppBean().getAppID(), getAppBean().getOwnerZUID(), developerAppName);
            logger.log(java.util.logging.Level.SEVERE, "$$$$$$$$$$$$End  of generating accessToken::::ExpressionGenerator:: {0}", completeFunctionName);
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.SEVERE, "$$$$$$$$$$$$Error on generating ISC ticket" + ex.getMessage(), ex);
        }
        getFunctionDetail(functionMap, functionTree, functionName);

        CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);

        Function functionDetails = FunctionsConfig.getFunction(completeFunctionName);
        statementMap.put("taskName", completeFunctionName);
        statementMap.put("function", functionMap.get("function"));
        if (functionDetails != null) {
            statementMap.put("params", functionDetails.getParams());
        }
        statementMap.put("functionType", "IntegrationFunction");
        boolean isExternalConnection = false;
        StringJoiner argExprs = new StringJoiner(",");
        Long connectionId = null;
        if (argumentsTree != null) {
            // Config params are paired with arguments by position, in the order
            // getParams().values() yields them. The loop stops at the shorter of the two lists.
            List<Param> params = functionDetails.getParams().values()
                    .stream()
                    .collect(Collectors.toList());
            for (int argInd = 0; argInd < params.size() && argInd < argumentsTree.getChildCount(); argInd++) {
                Param param = params.get(argInd);
                CommonTree argTree = (CommonTree) argumentsTree.getChild(argInd);
                // Only a connection param given as a type 808 node is resolved. Its quoted link
                // name maps to a service id, and when no id is found the raw expression is kept.
                if (param.isConnection() && argTree.getType() == 808) {
                    String connectionLinkName = ConstantsUtil.removeQuotes(argTree.getText());
                    try {
                        isExternalConnection = true;
                        connectionId = getReferencer().getConnectionInterface().getConnectionServiceId(getSymbolTable(), connectionLinkName);
                        if (connectionId != null) {
                            argExprs.add(getReferencer().getExpGenerator().getConnectionID(connectionId));
                            reference.getWfSymTable().addFunctionConnectionMappingDetails(connectionId, reference.getConnection().getUserDefined(connectionLinkName), false);
                        } else {
                            argExprs.add(getExpressionString(argTree));
                        }
                    } catch (Exception ex) {
                        // A lookup failure files error 102 and drops that argument from the
                        // parameter list.
                        ErrorConstants.fileError(102, "internalExcep", "internalExcep", new String[]{"Connection " + argTree.getText() + " does not exist"}, argumentsTree.getLine());
                    }
                } else {
                    argExprs.add(getExpressionString(argTree));
                }
            }
        }
        // Without an explicit connection, the service's "connectionname", unless it is listed as
        // not used, triggers a system connection lookup by the lowercased service name. Errors are
        // logged only.
        if (!isExternalConnection) {
            Service service = functionDetails.getService();
            String connectionname = service.getValueFromMap("connectionname");
            List<String> notUsedConnectionsList = DelugeFunctionUtil.getNotUsedInternalConnections();
            if ((connectionname != null && !connectionname.isEmpty()) && !notUsedConnectionsList.contains(connectionname)) {
                try {
                    String serviceLinkName = service.getName().toLowerCase();
                    Long systemConnectionId = getReferencer().getConnectionInterface().getSystemConnectionId(serviceLinkName);
                    if (systemConnectionId != null) {
                        getReferencer().getExpGenerator().getConnectionID(systemConnectionId);
                    }
                } catch (Exception e) {
                    logger.log(java.util.logging.Level.SEVERE, "Connection Error While Fetching Connections Details :: ##SystemConnection##", e);
                }
            }
        }
        if (argExprs != null) {
            putTaskMap(functionMap, "<PARAMETERS>", argExprs.toString());
        }
        // connectionId stays null unless an explicit connection argument resolved to an id.
        if (reference.getNewFlowGenerator() != null) {
            reference.getNewFlowGenerator().replaceIntegrationFunctions(appNameSpaceDetail, argumentsTree, functionMap.get("<FUNCTION>"), completeFunctionName, connectionId);
        }
        return getTemplate().getSyntaxDef(getTemplate().getFunctionSyntax(), functionMap);
    }

    /**
     * Produces the form template and the component template joined by ".".
     */
    public String getFormRelFunction(String formName, String compName) throws Exception {
        NView nview = getAppBean().getNView(formName);
        return metaDataTemplate.getFormTemplateStr(nview) + "." + metaDataTemplate.getFormCompTemplateStr(nview.getNViewCompDetail(compName));
    }

    public String getValueForId(String base, Long id) {
        return metaDataTemplate.getValueForId(base, id);
    }

    private SymbolTable getSymbolTable() {
        return reference.getSymbolTable();
    }

    /**
     * Details from the function engine, when present, replace all of the logic below. Otherwise
     * integration function names, looked up by lowercase key, are mapped to their template string.
     */
    private void getFunctionDetail(HashMap<String, Object> functionMap, CommonTree functionTree, String functionName) {
        Map<String, Object> functionDetailMap = getFunctionDetail(functionTree);
        if (functionDetailMap != null) {
            functionMap.putAll(functionDetailMap);
            return;
        }
        CommonTree functionDefTree = (CommonTree) functionTree.getChild(0);
        CommonTree appNameVar = (CommonTree) functionTree.getFirstChildWithType(31);
        functionName = DelugeFunctions.integrationFuncNameVsOper.containsKey(functionName.toLowerCase()) ? metaDataTemplate.getIntegrationFunctionStr(functionName) : functionName;
        putTaskMap(functionMap, "<FUNCTION>", functionName);
        String formName = appNameVar != null && appNameVar.getChildCount() > 0 ? appNameVar.getChild(0).getText() : null;
        try {
            // When the type 31 child names a form that has a component named like the function,
            // the function becomes a form.component reference.
            if (formName != null && getAppBean().hasForm(formName) && getAppBean().getNView(formName).hasNViewComp(functionTree.getText())) {
                putTaskMap(functionMap, "<FUNCTION>", getFormRelFunction(formName, functionTree.getText()));
            } else if (functionDefTree != null && functionDefTree.getType() != 33 && (appNameVar == null || appNameVar.getChildCount() > 0) && !FunctionsUtil.isOrgFunction(functionName)) {
                String exprString = getExpressionString(functionDefTree);
                // A two-part expression rooted at THISAPP keeps the bare function name. Other
                // two-part expressions and single-child type 754 nodes are wrapped in brackets.
                if (functionDefTree.getChildCount() == 2) {
                    if (functionDefTree.getChild(0).getText().equalsIgnoreCase("THISAPP")) {
                        putTaskMap(functionMap, "<FUNCTION>", functionTree.getText());
                    } else {
                        exprString = encloseWithBracket(exprString, Boolean.TRUE);
                    }
                } else if (functionDefTree.getChildCount() == 1 && functionDefTree.getType() == 754) {
                    exprString = encloseWithBracket(exprString, Boolean.TRUE);
                }
                if (exprString != null) {
                    putTaskMap(functionMap, "<APPLIEDVAR>", exprString);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Returns null when no function engine is set, which tells the caller to use the tree-based
     * fallback.
     */
    private HashMap<String, Object> getFunctionDetail(CommonTree functionTree) {
        HashMap<String, Object> functionExpressionData = null;
        if (reference.getFunctionEngine() != null) {
            FunctionTreeFunctionsExtractor functionsExtractor = new FunctionTreeFunctionsExtractor(functionTree, reference);
            functionsExtractor.parseFunctionTree();
            FunctionTreeInteractor<DelugeReferencer> functionTreeInteractor = functionsExtractor.getFunctionTreeInteractor();
            functionExpressionData = functionTreeInteractor.getExpressionGeneratorDetails(this, functionTree);
        }
        return functionExpressionData;
    }

    private HashMap<String, Object> getCompleteFunctionDetail(String functionName, CommonTree functionTree) {

        HashMap<String, Object> functionMap = new HashMap<>();
        CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
        String argExpr = "";
        if (argumentsTree != null) {
            // Parameters are put first, so a <PARAMETERS> entry from the function engine
            // overwrites them through putAll.
            argExpr = getParamString(argumentsTree);
            putTaskMap(functionMap, "<PARAMETERS>", argExpr);
        }
        getFunctionDetail(functionMap, functionTree, functionName);
        return functionMap;
    }

    private String getParamString(CommonTree argumentTree) {
        StringJoiner argExprs = new StringJoiner(",");
        for (int argInd = 0; argInd < argumentTree.getChildCount(); argInd++) {
            CommonTree argTree = (CommonTree) argumentTree.getChild(argInd);
            // The match is case-insensitive. A matching argument is never added to the joined
            // list; when its variable is not found it is silently omitted.
            if (argTree.getText().toUpperCase().contains("THISAPP.VARIABLES")) {
                String variableData = argTree.getText().replaceAll("\"", "");
                String groupName = "$default";
                int variableIndex = 2;
                // Three parts use group "$default" and part 2 as the name. Four parts give group
                // and name, so "thisapp.variables.g1.v" gives group "g1" and name "v". Fewer than
                // three parts throws ArrayIndexOutOfBoundsException.
                String[] data = variableData.split("\\."); // thisapp.variables.<group>.<name>
                if (data.length == 4) {
                    groupName = data[variableIndex];
                    variableIndex++;
                }
                String variableName = data[variableIndex];
                if (getReferencer().getSpecialVariableFactory() != null && getReferencer().getSpecialVariableFactory().hasSpecialVariable("THISAPP.VARIABLES", groupName, variableName)) {
                    SpecialVariable variable = getReferencer().getSpecialVariableFactory().getSpecialVariable("THISAPP.VARIABLES", groupName, variableName);
                    // Returns only this variable's template and discards all other arguments.
                    return metaDataTemplate.getSpecialVariableTemplateStr(variable);
                }
            } else {
                argExprs.add(getExpressionString(argTree));
            }
        }
        return argExprs.toString();
    }
}
