/*
 * Checks, analyses and converts a function-call statement between its parse tree, an executable
 * statement object, a visual-builder JSON block and back to script text. Validation is passed to
 * the expression validator, and analysis wraps the call node in a fresh FUNCTION node for the
 * expression analyzer. For the visual builder, getJSON asks the expression generator for a map of
 * the call's details (functionType, <APPLIEDVAR>, params, taskName) and turns its arguments into
 * an ARGUMENTS array. generateStatementJSON puts that into a block tagged with the symbol table's
 * current block id, description and summary. generateScriptfromJSON reverses it through the
 * template's function syntax.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.analyzer.TreeToExpressionConverter;
import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.generator.ExpressionGenerator;
import com.zoho.deluge.statements.CallFunctionStatement;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallFunctionValidator extends TaskValidator {
    public CallFunctionValidator(DelugeReferencer referencer, CommonTree statementTree) {
        super(referencer, statementTree);
    }

    @Override
    public VariableDataType validate(CommonTree statementTree) throws Exception {
        // The call is only checked here; no variable type is reported, so null is returned.
        getExpressionValidator().validateFunction((CommonTree) statementTree.getChild(0), true, null, null);
        return null;
    }

    @Override
    public DelugeStatement analyze(CommonTree statementTree) {
        // Wrap the call in a FUNCTION node (token type 29)
        CommonTree functionStatementTree = new CommonTree(new CommonToken(29, "FUNCTION"));
        functionStatementTree.addChild(statementTree.getChild(0));
        // addChild re-parents the call node to the wrapper, and the wrapper takes the statement's
        // parent without being added to it, so upward lookups from the call still reach the
        // enclosing tree.
        functionStatementTree.setParent(statementTree.getParent());
        getExpressionAnalyzer().analyzeFunction(functionStatementTree);
        CallFunctionStatement statement = new CallFunctionStatement(functionStatementTree);
        return statement;
    }

    @Override
    public DelugeStatement analyzeForExpr(CommonTree statementTree) {
        // Wrap the call in a FUNCTION node (token type 29)
        CommonTree functionStatementTree = new CommonTree(new CommonToken(29, "FUNCTION"));
        functionStatementTree.addChild(statementTree.getChild(0));
        functionStatementTree.setParent(statementTree.getParent());
        getExpressionAnalyzer().analyzeFunction(functionStatementTree);
        // Unlike analyze, the expression form keeps a converted DelugeExpression and the line
        // number rather than the tree itself.
        DelugeExpression expression = TreeToExpressionConverter.convertToExpression(functionStatementTree,getReferencer());
        return new CallFunctionStatement(expression,functionStatementTree.getLine());
    }

    @Override
    public int getType() {
        return 29;
    }

    @Override
    public String getSyntax(CommonTree statementTree, String tabSpace) {
        String workflowStr = tabSpace + getExpressionGenerator().getExpressionString(statementTree);
        return workflowStr;
    }

    @Override
    public JSONObject getJSON(CommonTree statementTree, String tabSpace) throws Exception {
        JSONObject statementDet = getStatementJSONContainer(tabSpace, statementTree.getLine());
        JSONObject visualJSON = new JSONObject();

        // Only statement nodes of type 32 re-run the function check before the JSON is built;
        // other node types skip it.
        if(statementTree.getType() == 32) {
           getExpressionValidator().validateFunction((CommonTree) statementTree.getChild(0), true, null, null);
        }
        // The returned map drives the rest of this method: functionType picks the argument path,
        // <APPLIEDVAR> is optional, params holds the parameter names and taskName names the block.
        HashMap<String, Object> valueMap = getExpressionGenerator().getFunction((CommonTree) statementTree.getChild(0),isStaticFunction());
        visualJSON.put("functionType", valueMap.get("functionType"));
        if(valueMap.containsKey("<APPLIEDVAR>")){
            visualJSON.put("appliedVar",valueMap.get("<APPLIEDVAR>") );
        }

        // For user-defined functions the argument list sits under the call's first child, one
        // level deeper; every other type looks directly under the call node.
        CommonTree functionTree = visualJSON.has("functionType") && visualJSON.get("functionType").equals("UserDefinedFunction") ? (CommonTree) statementTree.getChild(0).getChild(0) : (CommonTree) statementTree.getChild(0);
        // Token type 33 marks the argument list node
        if (functionTree.getFirstChildWithType(33) != null) {
            // Integration functions keep params as a HashMap whose key set supplies the names.
            // Other types keep an ArrayList matched to arguments by position. Integration
            // arguments are always read from the call node itself.
            if (visualJSON.has("functionType") && visualJSON.getString("functionType").equals("IntegrationFunction")) {
                CommonTree args = (CommonTree) ((CommonTree) statementTree.getChild(0)).getFirstChildWithType(33);
                getIntegrationParamDetail(args, (((HashMap) valueMap.get("params")).keySet()), visualJSON);
            } else {
                CommonTree args = (CommonTree) functionTree.getFirstChildWithType(33);
                JSONArray paramDet = getParamDetail(args, valueMap.containsKey("params") ? (ArrayList<String>) valueMap.get("params") : null, (visualJSON.has("functionType")) ?  visualJSON.getString("functionType") : null);
                visualJSON.put("ARGUMENTS", paramDet);
            }
        }
        statementDet.put(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey(), visualJSON);
        // If taskName is absent, org.json's put with a null value leaves the key unset, which is
        // why generateStatementJSON checks for it with has.
        statementDet.put(VisualBuilderBeanObject.VisualBlockJSONKeys.VB_TASK_NAME.getKey(), valueMap.get("taskName"));
        return statementDet;
    }

    @Override
    public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {
        WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
        VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("CallFunction", wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
        // An empty tab space is passed because indentation is not part of the stored block.
        JSONObject statementMap = getJSON(statementTree, "");
        if (statementMap.has(VisualBuilderBeanObject.VisualBlockJSONKeys.VB_TASK_NAME.getKey())) {
            visualBuilderBeanObject.setVBTaskName(statementMap.get(VisualBuilderBeanObject.VisualBlockJSONKeys.VB_TASK_NAME.getKey()).toString());
        }
        visualBuilderBeanObject.setVisualJson(statementMap.getJSONObject(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey()));

        return visualBuilderBeanObject.getVisualBuilderMetaMap();
    }

    public JSONArray getParamDetail(CommonTree argsTree, ArrayList<String> argnames, String functionType) throws Exception {
        // A null argument tree is treated as zero arguments and yields an empty array.
        int argCnt = argsTree != null ? argsTree.getChildCount() : 0;

        JSONArray paramDet = new JSONArray();
        ExpressionGenerator expGen = getExpressionGenerator();

        for (int i = 0; i < argCnt; i++) {
            JSONObject argDet = new JSONObject();
            CommonTree argTree = (CommonTree) argsTree.getChild(i);

            argDet.put("valueType", expGen.valueType(argTree));
            String value = expGen.getExpressionString(argTree);
            if(functionType != null && functionType.equals("aggregateFunction")){
                // Every "input." prefix is stripped for aggregate functions; for example,
                // "input.Amount + input.Tax" becomes "Amount + Tax".
                value = value.replace("input.","");
            }
            argDet.put("value", value);
            // Names are paired by index. With 3 arguments and 2 names, the third argument gets no
            // paramName entry.
            if (argnames != null && !argnames.isEmpty() && i < argnames.size()) {
                argDet.put("paramName", argnames.get(i));
            }
            paramDet.put(argDet);
        }

        return paramDet;
    }

    /**
     * Writes ARGUMENTS into the given JSON instead of returning it. The loop runs over the
     * parameter keys, so with 2 keys and 3 arguments only 2 entries are produced, and keys beyond
     * the argument count add nothing. Names follow the set's toArray order.
     */
    public void getIntegrationParamDetail(CommonTree argsTree, Set valueMap, JSONObject statementMap) throws Exception {
        JSONArray argsArray = new JSONArray();
        int argCnt = argsTree != null ? argsTree.getChildCount() : 0;
        int keyCnt = valueMap != null ? valueMap.size() : 0;
        Object[] keys = valueMap != null ? valueMap.toArray() : new Object[0];

        ExpressionGenerator expGen = getExpressionGenerator();
        for (int i = 0; i < keyCnt; i++) {
            JSONObject argDet = new JSONObject();
            if(i < argCnt) {
                CommonTree argTree = (CommonTree) argsTree.getChild(i);
                argDet.put("valueType", expGen.valueType(argTree));
                argDet.put("value", expGen.getExpressionString(argTree));
                argDet.put("paramName", (keys[i]).toString());
                argsArray.put(argDet);
            }
        }
        statementMap.put("ARGUMENTS", argsArray);
    }

    @Override
    public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws JSONException {
        HashMap<String, Object> detailsMap = getStatementDetContainer(tabSpace);
        JSONObject visualJSON = statementJSON.getJSONObject("visualJSON");
        if(visualJSON.has("appliedVar")){
            detailsMap.put("<APPLIEDVAR>",visualJSON.get("appliedVar"));
        }
        // The function name is read from the task-name key at the top level of the statement JSON,
        // not from visualJSON.
        detailsMap.put("<FUNCTION>",statementJSON.get(VisualBuilderBeanObject.VisualBlockJSONKeys.VB_TASK_NAME.getKey()));
        if(visualJSON.has("ARGUMENTS")) {
            // Without ARGUMENTS the <PARAMETERS> placeholder is left unset for the template.
            detailsMap.put("<PARAMETERS>", getArguments((JSONArray) visualJSON.get("ARGUMENTS")));
        }
        return template.getSyntaxDef(template.getFunctionSyntax(), detailsMap);
    }

    /**
     * Joins argument values with ", " and skips entries that have no value. For example,
     * [{value:"a"},{paramName:"x"},{value:"b"}] gives "a, b". The separator is added only once
     * something is already written, so there is no leading comma.
     */
    public String getArguments(JSONArray args) throws JSONException {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < args.length(); i++) {
            JSONObject arg = args.getJSONObject(i);
            if (arg.has("value")) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(arg.getString("value"));
            }
        }
        return sb.toString();
    }
}
