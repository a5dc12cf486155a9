/*
 * Handles the continue statement: validation requires an enclosing looping statement, analysis
 * builds a ContinueStatement, and script is produced from the template's continue syntax. Its
 * visual block carries only the block metadata from the symbol table.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.statements.ContinueStatement;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import java.util.HashMap;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONObject;

public class ContinueStatementValidator extends BranchingStatementValidator {
    public ContinueStatementValidator(DelugeReferencer referencer, CommonTree statementTree) {
        super(referencer, statementTree);
    }

    @Override
    public VariableDataType validate(CommonTree statementTree) throws Exception {
        // The error is raised when there is no parent statement or the parent is not a looping
        // statement. In migration mode the misplaced continue is accepted silently.
        if(getParentLoopStatement() == null || !getParentLoopStatement().isLoopingStatement()){
            if(!getSymbolTable().isMigration())
            throw new PopulateException("branchingStatementError",statementTree.getText(),statementTree.getLine());
        }
        return null;
    }

    @Override
    public DelugeStatement analyze(CommonTree statementTree) {
        return new ContinueStatement(statementTree);
    }

    @Override
    public DelugeStatement analyzeForExpr(CommonTree statementTree) {
        // The expression form keeps only the line number, not the tree.
        return new ContinueStatement(statementTree.getLine());
    }

    @Override
    public String getSyntax(CommonTree statementTree, String tabSpace) {
        String taskName = getTemplate().getContinueSyntax();
        HashMap<String, Object> statementDet = getStatementDetContainer(tabSpace);
        return getTemplate().getSyntaxDef(taskName, statementDet);
    }

    @Override
    public JSONObject getJSON(CommonTree statementTree, String tabSpace) throws Exception {
        JSONObject statementDet = getStatementJSONContainer(tabSpace, statementTree.getLine());
        // getJSON reads the second child's expression text into the statement map.
        String value = getExpressionGenerator().getExpressionString((CommonTree) statementTree.getChild(1));
        JSONObject statement = new JSONObject();
        statement.put("value", value);
        statementDet.put(VisualBuilderBeanObject.VisualBlockJSONKeys.STATEMENT_MAP.getKey(), statement);
        return statementDet;
    }

    @Override
    public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {
        WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
        fixExpressionTreeForVisualJSON(statementTree);
        // No visual JSON is attached to the continue block, so the block's metadata is all that is
        // stored.
        VisualBuilderBeanObject visualBuilderBeanObject =  new VisualBuilderBeanObject("continue", wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
        return visualBuilderBeanObject.getVisualBuilderMetaMap();
    }

    @Override
    public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws Exception {
        HashMap<String,Object> statementDet = getStatementDetContainer(tabSpace);
        // The statement JSON is not read: continue has no parts, so the template with indentation
        // is enough.
        return template.getSyntaxDef(template.getContinueSyntax(), statementDet);
    }
}
