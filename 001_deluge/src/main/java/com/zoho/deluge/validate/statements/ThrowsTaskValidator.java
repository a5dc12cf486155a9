/*
 * Handles a throws statement whose single operand is the first child of the statement tree.
 * Validation accepts only a constant in that position. The other methods turn the operand into
 * script text, into a visual-builder JSON block, and back into script. Both script and JSON render
 * the operand through the shared expression generator. generateStatementJSON reuses getJSON with
 * an empty indent, so generateScriptfromJSON reads back the same "value" object holding "value"
 * and "valueType".
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.statements.ThrowsTask;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;
import com.zoho.workengine.parser.util.OperatorConstants;

import java.util.HashMap;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONException;
import org.json.JSONObject;

public class ThrowsTaskValidator extends BlockStatementValidator {
    public ThrowsTaskValidator(DelugeReferencer referencer, CommonTree statementTree) {
        super(referencer, statementTree);
    }

    @Override
    public VariableDataType validate(CommonTree statementTree) throws Exception {
        // getConstantDataType returns null when the first child's token type and text do not form
        // a constant. Any variable or computed operand is therefore rejected with the statement's
        // line number, and a passing statement reports no data type.
        if (OperatorConstants.getConstantDataType(statementTree.getChild(0).getType(), statementTree.getChild(0).getText()) == null) { //value is not a constant
            throw new PopulateException("text needed to be passed", statementTree.getLine());
        }
        return null;
    }

    @Override
    public int getType() {
        // Statement type code reported for throws statements.
        return 240;
    }


    @Override
    public String getSyntax(CommonTree statementTree, String tabSpace) {
        // The template's throws syntax is filled by putting the operand's expression string under
        // <VALUE>, on top of the base details map built for the given indent.
        String taskName = getTemplate().getThrowsSyntax();
        String value = getExpressionGenerator().getExpressionString((CommonTree) statementTree.getChild(0));
        HashMap<String, Object> detailsMap = getStatementDetContainer(tabSpace);
        detailsMap.put("<VALUE>", value);
        return getTemplate().getSyntaxDef(taskName, detailsMap);
    }


    @Override
    public DelugeStatement analyze(CommonTree statementTree) {
        return new ThrowsTask(statementTree);
    }

    @Override
    public JSONObject getJSON(CommonTree statementTree, String tabSpace) throws JSONException {
        JSONObject statementMap = getStatementJSONContainer(tabSpace, statementTree.getLine());
        // Both valueType and value are taken from the same first child, so the block records how
        // the operand is typed alongside its script text.
        statementMap.put("value", new JSONObject().put("valueType", getExpressionGenerator().valueType((CommonTree) statementTree.getChild(0))).put("value", getExpressionGenerator().getExpressionString((CommonTree) statementTree.getChild(0))));
        return statementMap;
    }

    @Override
    public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {
        WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
        VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("throws", wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
        // The tree is adjusted before getJSON reads it, so the stored strings come from the
        // adjusted tree rather than the raw parse.
        fixExpressionTreeForVisualJSON(statementTree);
        JSONObject statementMap = getJSON(statementTree, "");
        visualBuilderBeanObject.setVisualJson(statementMap);
        return visualBuilderBeanObject.getVisualBuilderMetaMap();
    }

    @Override
    public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws Exception {
        HashMap<String, Object> detailsMap = getStatementDetContainer(tabSpace);
        JSONObject visualJSON = statementJSON.getJSONObject(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey());
        // Only the stored value string is used when rebuilding script and valueType is ignored; a
        // missing visual JSON or value key makes getJSONObject throw JSONException.
        detailsMap.put("<VALUE>", visualJSON.getJSONObject("value").getString("value"));
        return template.getSyntaxDef(template.getThrowsSyntax(), detailsMap);
    }

    @Override
    public DelugeStatement analyzeForExpr(CommonTree statementTree) {
        // Expression-flow analysis builds the task from the raw text of the operand token and the
        // statement line, whereas analyze passes the whole tree.
        return new ThrowsTask(statementTree.getChild(0).getText(), statementTree.getLine());
    }
}
