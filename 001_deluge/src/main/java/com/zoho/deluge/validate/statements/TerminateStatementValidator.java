/*
 * Handles the two cancel statements, "cancel submit" and "cancel delete", whose phrase is formed
 * by joining the texts of the tree's first two children with a space. validate records a type code
 * for the phrase and rejects it outside the workflow types it is allowed in. getSyntax, getJSON
 * and generateStatementJSON each map the phrase to a template line, a task name or a
 * visual-builder bean. getType returns the code stored by validate, so it depends on validate
 * having run first.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.statements.TerminateWorkflow;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONObject;

public class TerminateStatementValidator extends TaskValidator{

	/**
	 * Stays 0 until validate sees one of the two phrases; any other phrase leaves it unchanged.
	 */
	private int type;

	public TerminateStatementValidator(DelugeReferencer referencer, CommonTree statementTree) {
		super(referencer, statementTree);
	}

	@Override
	public VariableDataType validate(CommonTree statementTree) {

		int workFlowAction = this.getWFSymTable().getWorkFlowType();
		// Assumes at least two children, for example "cancel" and "submit" joined as "cancel
		// submit".
		String expressionText =  statementTree.getChild(0).getText() + " " + statementTree.getChild(1).getText();
		if(expressionText.equals("cancel submit")){
			this.type = 546;
		}else if(expressionText.equals("cancel delete")){
			this.type = 547;
		}

		// cancel submit is only allowed in workflow types 1, 12 and 5
		if(this.getReferencer().getSymbolTable() != null && !this.getReferencer().getSymbolTable().isMigration()) {
			if(expressionText.equals("cancel submit") && workFlowAction != 1
					&& workFlowAction != 12 && workFlowAction != 5) {   
				throw new PopulateException("cancelSubmitInOnValidate", "cancel submit", statementTree.getLine());
			}
		}
		if(expressionText.equals("cancel delete")){
			// cancel delete is accepted only in workflow type 15.
			if(workFlowAction != 15) {
				throw new PopulateException("cancelDeleteInOnSuccess", "cancel delete", statementTree.getLine());
			}
		}

		return null;
	}

	@Override
	public DelugeStatement analyze(CommonTree statementTree) {
		TerminateWorkflow terminateWF =  new TerminateWorkflow(statementTree);
		return  terminateWF;
	}

	@Override
	public DelugeStatement analyzeForExpr(CommonTree statementTree) {
		// Built from the line number alone, unlike analyze, which passes the whole tree.
		return new TerminateWorkflow(statementTree.getLine());
	}

	@Override
	public int getType() {
		return this.type;
	}

	@Override
	public String getSyntax(CommonTree statementTree, String tabSpace) {
		String expressionText =  statementTree.getChild(0).getText() + " " + statementTree.getChild(1).getText();
		if(expressionText.equals("cancel submit")){
			// The indentation is prefixed directly to the template's fixed text, which has no
			// placeholders to fill.
			return tabSpace + this.getTemplate().getCancelSubmitSyntax();
		}else if(expressionText.equals("cancel delete")){
			return tabSpace + this.getTemplate().getCancelDeleteSyntax();
		}
		// A phrase that is neither of the two produces null rather than script.
		return null;
	}

	@Override
	public JSONObject getJSON(CommonTree statementTree, String tabSpace) throws Exception {
		JSONObject statementDet = getStatementJSONContainer(tabSpace, statementTree.getLine());
		String expressionText =  statementTree.getChild(0).getText() + " " + statementTree.getChild(1).getText();
		if(expressionText.equals("cancel submit")){
			// Any other phrase yields a container without a taskName key.
			statementDet.put("taskName", "CancelSubmit");
		}else if(expressionText.equals("cancel delete")){
			statementDet.put("taskName", "CancelDelete");
		}
		
		return statementDet;
	}

	@Override
	public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {
		WorkFlowSymbolTable wfSymTable = this.getReferencer().getWfSymTable();
		// The bean is named by the phrase text itself, and no visual JSON is attached to it,
		// unlike ShareTaskValidator.
		fixExpressionTreeForVisualJSON(statementTree);
		String expressionText =  statementTree.getChild(0).getText() + " " + statementTree.getChild(1).getText();
		VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject(expressionText,
				wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(),this.getReferencer());
		return visualBuilderBeanObject.getVisualBuilderMetaMap();
	}

	@Override
	public String generateScriptfromJSON(JSONObject visualJSON,DelugeSyntaxes template,String tabSpace)  throws Exception  {
		// Reads taskName straight from the given object and prefixes the indentation, so a stored
		// "CancelSubmit" comes back as that name after the indent.
		return tabSpace+visualJSON.get("taskName").toString();
	}

}
