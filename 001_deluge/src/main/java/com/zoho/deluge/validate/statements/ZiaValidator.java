/*
 * Handles the Zia task statement: validation and analysis go to the shared expression validator
 * and analyzer, and script text comes from the expression generator. The visual JSON is built and
 * read back here. getJSON collects up to five optional parameters from the content child of the
 * tree and stores each as a value/valueType pair. generateScriptfromJSON maps the keys that are
 * present back to template placeholders through PARAM_MAPPINGS, so the keys written in getJSON and
 * the first column of that table must match.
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

public class ZiaValidator extends BlockStatementValidator {
    /**
     * The left column is the visual JSON key and the right column the template placeholder. prompt
     * maps to the bare name prompt rather than an angle-bracketed placeholder, so the template
     * lookup for it uses exactly that key.
     */
    private static final String[][] PARAM_MAPPINGS = {
            {"prompt",  "prompt"},
            {"action",  "<ACTION>"},
            {"files",   "<FILES>"},
            {"context", "<CONTEXT>"},
            {"vendor",  "<VENDOR>"}
    };

    public ZiaValidator(DelugeReferencer referencer, CommonTree statementTree) {
        super(referencer, statementTree);
    }


    @Override
    public VariableDataType validate(CommonTree statementTree) throws Exception {
        getExpressionValidator().validateZiaTask(statementTree);
        return null;
    }

    @Override
    public DelugeStatement analyze(CommonTree statementTree) {
        return getExpressionAnalyzer().analyzeZiaTask(null, statementTree);
    }

    @Override
    public DelugeStatement analyzeForExpr(CommonTree statementTree) {
        return getExpressionAnalyzer().analyzeZiaTaskForExprFlow(null, statementTree);
    }

    @Override
    public int getType() {
        // Statement type code reported for Zia statements.
        return 235;
    }

    @Override
    public String getSyntax(CommonTree statementTree, String tabSpace) {
        return getExpressionGenerator().getExpressionString(statementTree, tabSpace, null, false);
    }

    /**
     * Adds jsonKey only when parent has a child of lexerType; otherwise the key is absent from
     * dest. The child's first child is the expression rendered as script text and value type.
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
        // All parameters are read from the child of token type 236.
        CommonTree ziaCompleteContent = (CommonTree) statementTree.getFirstChildWithType(236);
        // Token types 635, 57, 250, 313 and 314 select prompt, action, files, context and vendor.
        // Type 250 is also the files token in the trigger-AI-agent statement.
        putParamJSON(statementDet, ziaCompleteContent, 635, "prompt",  expGen);
        putParamJSON(statementDet, ziaCompleteContent, 57,  "action",  expGen);
        putParamJSON(statementDet, ziaCompleteContent, 250, "files",   expGen);
        putParamJSON(statementDet, ziaCompleteContent, 313, "context", expGen);
        putParamJSON(statementDet, ziaCompleteContent, 314, "vendor",  expGen);
        return statementDet;
    }

    @Override
    public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {
        WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
        // The block is labelled ZiaComplete and carries the workflow's description, summary and
        // current block id taken from the symbol table.
        VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("ZiaComplete", wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
        fixExpressionTreeForVisualJSON(statementTree);
        JSONObject statementMap = getJSON(statementTree, "");
        visualBuilderBeanObject.setVisualJson(statementMap);
        return visualBuilderBeanObject.getVisualBuilderMetaMap();
    }

    @Override
    public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws Exception {
        // The starting map carries the indent. A parameter absent from the visual JSON adds no
        // entry; for example, JSON holding only prompt and vendor gives entries for prompt and
        // <VENDOR>, besides the indent and isExpression.
        HashMap<String, Object> ziaCompleteTaskBlockMap = putTaskMap("<ADDITIONAL_SPACE>", tabSpace);
        JSONObject visualJSON = statementJSON.getJSONObject(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey());
        for (String[] mapping : PARAM_MAPPINGS) {
            if (visualJSON.has(mapping[0])) {
                ziaCompleteTaskBlockMap.put(mapping[1], visualJSON.getJSONObject(mapping[0]).get("value"));
            }
        }
        ziaCompleteTaskBlockMap.put("isExpression", false);
        // The filled map is applied to the template's Zia syntax, the counterpart of the
        // generator-built text that getSyntax returns.
        return template.getSyntaxDef(template.getZiaSyntax(), ziaCompleteTaskBlockMap);
    }
}
