/*
 * Handles the trigger-AI-agent statement: validation and analysis are delegated to the shared
 * expression validator and analyzer, and script text comes straight from the expression generator.
 * The visual JSON round trip is done here. getJSON picks up to four optional parameters from the
 * content child of the tree and stores each as a value/valueType pair. generateScriptfromJSON maps
 * whichever of those keys are present back to template placeholders through PARAM_MAPPINGS. The
 * keys written in getJSON and the first column of PARAM_MAPPINGS must stay in step, or a parameter
 * is dropped when script is rebuilt.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.generator.ExpressionGenerator;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import java.util.HashMap;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONException;
import org.json.JSONObject;

public class TriggerAIAgentValidator extends BlockStatementValidator {
    /**
     * Each row pairs a visual JSON key with the placeholder it fills in the trigger-AI-agent
     * syntax template; the row order only sets the order in which entries are put into the map.
     */
    private static final String[][] PARAM_MAPPINGS = {
        { "name",           "<NAME>" },
        { "query",          "<QUERY>" },
        { "parameters",     "<PARAMETERS>" },
        { "files",          "<FILES>" }
    };

    public TriggerAIAgentValidator(DelugeReferencer referencer, CommonTree statementTree) {
        super(referencer, statementTree);
    }

    @Override
    public VariableDataType validate(CommonTree statementTree) throws Exception {
        getExpressionValidator().validateTriggerAIAgent(statementTree);
        return null;
    }

    @Override
    public DelugeStatement analyze(CommonTree statementTree) {
        return getExpressionAnalyzer().analyzeTriggerAIAgent(null, statementTree);
    }

    @Override
    public DelugeStatement analyzeForExpr(CommonTree statementTree) {
        return getExpressionAnalyzer().analyzeTriggerAIAgentForExprFlow(null, statementTree);
    }

    @Override
    public int getType() {
        // Statement type code reported for this validator.
        return 237;
    }

    @Override
    public String getSyntax(CommonTree statementTree, String tabSpace) {
        return getExpressionGenerator().getExpressionString(statementTree, tabSpace, null, false);
    }

    /**
     * Looks up the first child of parent with the given lexer type. When that child is absent,
     * jsonKey is left out of dest rather than written empty. When it is present, its first child
     * is the expression whose script text and value type are stored.
     */
    private void putParamJSON(JSONObject dest, CommonTree parent, int lexerType, String jsonKey, ExpressionGenerator expGen) throws JSONException {
        CommonTree node = (CommonTree) parent.getFirstChildWithType(lexerType);
        if (node != null) {
            CommonTree expr = (CommonTree) node.getChild(0);
            dest.put(jsonKey, new JSONObject().put("value", expGen.getExpressionString(expr)).put("valueType", expGen.valueType(expr)));
        }
    }

    @Override
    public JSONObject getJSON(CommonTree statementTree, String tabSpace) throws JSONException {
        JSONObject statementDet = getStatementJSONContainer(tabSpace, statementTree.getLine());
        ExpressionGenerator expGen = getExpressionGenerator();
        // All parameters are read from the child of token type 238, which the statement tree is
        // expected to carry.
        CommonTree triggerAIAgentContent = (CommonTree) statementTree.getFirstChildWithType(238);
        // Each call adds its key only when the matching token appears. For example, a statement
        // with name and query but no files yields JSON with only those two keys, and <FILES> is
        // then left unset when script is rebuilt.
        putParamJSON(statementDet, triggerAIAgentContent, 317,   "name",           expGen);
        putParamJSON(statementDet, triggerAIAgentContent, 318,   "query",          expGen);
        putParamJSON(statementDet, triggerAIAgentContent, 242,   "parameters",     expGen);
        putParamJSON(statementDet, triggerAIAgentContent, 250,   "files",          expGen);
        return statementDet;
    }

    @Override
    public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {
        WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
        VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("triggerAIAgent",
                wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
        fixExpressionTreeForVisualJSON(statementTree);
        JSONObject statementMap = getJSON(statementTree, "");
        visualBuilderBeanObject.setVisualJson(statementMap);
        return visualBuilderBeanObject.getVisualBuilderMetaMap();
    }

    @Override
    public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws Exception {
        // The base map carries the indent under <ADDITIONAL_SPACE>; parameter placeholders are
        // added only for keys present in the visual JSON.
        HashMap<String, Object> triggerAIAgentBlockMap = putTaskMap("<ADDITIONAL_SPACE>", tabSpace);
        JSONObject visualJSON = statementJSON.getJSONObject(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey());
        for (String[] mapping : PARAM_MAPPINGS) {
            if (visualJSON.has(mapping[0])) {
                triggerAIAgentBlockMap.put(mapping[1], visualJSON.getJSONObject(mapping[0]).get("value"));
            }
        }
        // isExpression is put after the loop, so it is in every map handed to the template
        // whatever parameters were found.
        triggerAIAgentBlockMap.put("isExpression", false);
        return template.getSyntaxDef(template.getTriggerAIAgentSyntax(), triggerAIAgentBlockMap);
    }
}
