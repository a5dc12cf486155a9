/*
 * Handles a break statement, a branching statement that has to sit inside a loop. validate rejects
 * it when no enclosing loop exists, unless the symbol table is in migration mode. Analysis
 * produces a BreakStatement, and both script generation and generation from JSON render the
 * template's break syntax with no value.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.statements.BreakStatement;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import java.util.HashMap;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONObject;

public class BreakStatementValidator extends BranchingStatementValidator {

	public BreakStatementValidator(DelugeReferencer referencer, CommonTree statementTree) {
		super(referencer, statementTree);
	}

	@Override
	public VariableDataType validate(CommonTree statementTree) throws Exception {
		// getParentLoopStatement returns only a looping validator or null, so a null result means
		// no enclosing loop. In migration mode the check is skipped, and otherwise the error
		// carries the statement text and line.
		if((getParentLoopStatement()==null || !getParentLoopStatement().isLoopingStatement()) && !getSymbolTable().isMigration()) {
			throw new PopulateException("branchingStatementError", statementTree.getText(), statementTree.getLine());
		}
		return null;
	}
	
	@Override
	public DelugeStatement analyze(CommonTree statementTree) {
		return new BreakStatement(statementTree);
	}

	@Override
	public DelugeStatement analyzeForExpr(CommonTree statementTree) {
		// Only the line is kept, since a break has no expression.
		return new BreakStatement(statementTree.getLine());
	}

	@Override
	public String getSyntax(CommonTree statementTree, String tabSpace) {
		String taskName = getTemplate().getBreakSyntax();
		HashMap<String, Object> statementDet = getStatementDetContainer(tabSpace);
		
		return getTemplate().getSyntaxDef(taskName, statementDet);
	}

	@Override
	public JSONObject getJSON(CommonTree statementTree, String tabSpace) throws Exception {
		JSONObject statementDet = getStatementJSONContainer(tabSpace, statementTree.getLine());	
		// The value stored under the statement-map key is the expression string of the second
		// child.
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
		// No visual JSON is set, so the block holds only the "break" kind with the symbol table's
		// description, summary and current block id.
		VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("break", wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
		return visualBuilderBeanObject.getVisualBuilderMetaMap();
	}

	@Override
	public String generateScriptfromJSON(JSONObject statementJSON,DelugeSyntaxes template,String tabSpace) throws Exception {
        HashMap<String, Object> statementDet = getStatementDetContainer(tabSpace);
		return template.getSyntaxDef(template.getBreakSyntax(), statementDet);
	}


}
