/*
 * Handles statements whose checking, analysis and script generation are all delegated to the
 * external handler from getExternal, which receives this validator. In the visual builder the
 * externally generated script is stored verbatim as the value of a "scriptExpression" block.
 * Converting that block back to script returns the stored text unchanged.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONObject;

public class CustomStatementValidator extends StatementValidatorImpl {
    public CustomStatementValidator(DelugeReferencer referencer, CommonTree statementTree) {
        super(referencer, statementTree);
    }

    @Override
    public VariableDataType validate(CommonTree statementTree) throws Exception {
        return getExternal().validateCustomStatement(this);
    }

    @Override
    public DelugeStatement analyze(CommonTree statementTree) {
        return getExternal().analyzeCustomStatement(this);
    }

    @Override
    public DelugeStatement analyzeForExpr(CommonTree statementTree) {
        // Expression mode uses the same external analysis as analyze.
        return getExternal().analyzeCustomStatement(this);
    }

    @Override
    public String getSyntax(CommonTree statementTree, String tabSpace) {
        return getExternal().generateSyntaxForCustomStatement(this, tabSpace);
    }

    @Override
    public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {
        WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
        fixExpressionTreeForVisualJSON(statementTree);
        VisualBuilderBeanObject visualBuilderBeanObject =  new VisualBuilderBeanObject("scriptExpression", wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
        // The script is generated with no indentation, so the stored value is plain text.
        String script = getExternal().generateSyntaxForCustomStatement(this, "");
        JSONObject visualJson = new JSONObject();
        visualJson.put("value", script);
        visualBuilderBeanObject.setVisualJson(visualJson);
        return visualBuilderBeanObject.getVisualBuilderMetaMap();
    }

    @Override
    public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws Exception {
        JSONObject visualJSON = statementJSON.getJSONObject("visualJSON");
        // The stored text is returned as saved; tabSpace is not applied.
        return visualJSON.getString("value");
    }
}
