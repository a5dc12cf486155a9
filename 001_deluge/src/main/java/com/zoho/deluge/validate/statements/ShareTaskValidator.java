/*
 * Checks, renders and converts share and unshare statements whose parsed tree has the keyword at
 * the root and the component type as its first child. That child holds either just an email
 * expression, for "application", or a quoted component name followed by the email expression.
 * validate gates the statement on the compatibility settings, confirms the component exists in the
 * symbol table and validates the email expression. getSyntax rebuilds script text with the
 * component resolved to an id, getJSON records the raw component name, and generateScriptfromJSON
 * turns that JSON back into script through the same share template.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import java.util.HashMap;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONObject;

public class ShareTaskValidator extends StatementValidatorImpl {

	public ShareTaskValidator(DelugeReferencer referencer, CommonTree statementTree) {
		super(referencer, statementTree);
	}

	@Override
	public VariableDataType validate(CommonTree statementTree) throws Exception {
		

		// The compatibility error is raised only when all three hold: the feature check passes for
		// the owner's id, the symbol table's compatibility flag is on, and the user has not
		// accepted the restrictions.
		if (getExternal().isFeatureEnabled("" + this.getSymbolTable().getOwnerZUID(), 300) && this.getSymbolTable().getDsCompatiblityFlag() && 
				!this.getSymbolTable().isUserAcceptedDSCompatiblityRestrictions()){
			getExternal().throwDSCompatibilityException(ConstantsUtil.DSCompatibilityException.SHARE_TASK.code,
					statementTree.getLine());
		}

		// Child 0 of the root is the component-type node, whose text ("application", "section",
		// "form", "view" or "report") selects how its own children are read.
		CommonTree shareTaskTree = (CommonTree) statementTree.getChild(0);
		String shareType = shareTaskTree.getText();
		CommonTree emailTree = null;
		// Only non-application shares carry a component name as child 0, which pushes the email
		// expression to child 1.
		if(!shareType.equals("application")) {
			emailTree = (CommonTree)shareTaskTree.getChild(1);

			String componentName = shareTaskTree.getChild(0).getText();
			componentName = ConstantsUtil.removeQuotes(componentName);
			// Each share type uses its own lookup: section names must be pages and form names must
			// be forms, while view and report names pass if they match a view, a report or a C5
			// page, so a report name is accepted in a view share; any other type text skips the
			// existence check.
			if (shareType.equals("section") && !getSymbolTable().hasPage(componentName)) {
				throw new PopulateException("SectionNotExistInApp", componentName, shareTaskTree.getLine());

			} else if (shareType.equals("form") && !getSymbolTable().hasForm(componentName)) {
				throw new PopulateException("formNotExistInApp", componentName, shareTaskTree.getLine());
			}else if ((shareType.equals("view") || shareType.equals("report")) && 
					!getSymbolTable().hasView(componentName) && !getSymbolTable().hasReports(componentName) && getSymbolTable().hasC5Page(componentName) == false) {
				throw new PopulateException("ViewNotExistInApp", componentName, shareTaskTree.getLine());
			}
		}
		// without a component, the first child holds the email expression
		emailTree	= emailTree == null ? (CommonTree) shareTaskTree.getChild(0) : emailTree;
		// The email expression is the only part checked as an expression; returning null means the
		// statement declares no variable type.
		getExpressionValidator().validateExpression(emailTree);
		return null;
	}

	public DelugeStatement analyze(CommonTree statementTree) {
		return getExpressionAnalyzer().analyzeShareTask(statementTree);
	}

	@Override
	public DelugeStatement analyzeForExpr(CommonTree statementTree) {
		return getExpressionAnalyzer().analyzeShareTaskForExpr(statementTree);

	}

	@Override
	public int getType() {
		// A fixed code returned for every share statement, whatever the tree holds.
		return 650;
	}

	@Override
	public String getSyntax(CommonTree statementTree, String tabSpace) {
		// The map starts with the indentation under "<ADDITIONAL_SPACE>", and the template fills
		// its placeholders from the keys added below.
		HashMap<String, Object> shareMap = getStatementDetContainer(tabSpace);
		CommonTree shareTaskTree = (CommonTree) statementTree.getChild(0);
		String shareType = shareTaskTree.getText();
		// <SHARETYPE> comes from the root keyword, share or unshare, while <COMPTYPE> comes from
		// the child node.
		shareMap.put("<SHARETYPE>", statementTree.getText());
		shareMap.put("<COMPTYPE>", shareType);
		CommonTree emailTree = null;
		if(!shareType.equals("application")) {
			emailTree = (CommonTree)shareTaskTree.getChild(1);
			String componentName = ConstantsUtil.removeQuotes(shareTaskTree.getChild(0).getText());
			Long compID = null;
			String compType = null;
			// The lookups run only when the name exists, so a name that matches none of them
			// leaves both compID and compType null when they reach getValueForId.
			if (shareType.equals("section") && this.getSymbolTable().hasPage(componentName)) {
				compID = this.getSymbolTable().getPageID(componentName);
				compType = "section";
			} else if (shareType.equals("form") && this.getSymbolTable().hasForm(componentName)) {
				compID = this.getSymbolTable().getFormID(componentName);
				compType = "form";
			}else if (shareType.equals("view") || shareType.equals("report")) {
				if (this.getSymbolTable().hasView(componentName)) {
					compID = this.getSymbolTable().getViewID(componentName);
					compType = "view";
				}else if (this.getSymbolTable().hasReports(componentName)) {
					compID = this.getSymbolTable().getReportID(componentName);
					compType = "report";
				}else if (this.getSymbolTable().hasC5Page(componentName) == true) {
					compID = this.getSymbolTable().getC5PageID(componentName);
					compType = "view";
				}
			}
			String idStr = this.getExpressionGenerator().getValueForId(compType, compID);
			// The resolved id goes into the script as a quoted literal, unlike getJSON, which
			// keeps the name.
			shareMap.put("<COMPONENT>", "\"" + idStr + "\"");
		}
		emailTree	= emailTree == null ? (CommonTree) shareTaskTree.getChild(0) : emailTree;
		String value	= this.getExpressionGenerator().getExpressionString(emailTree);
		shareMap.put("<VALUE>", value);
		return this.getTemplate().getSyntaxDef(this.getTemplate().getShareSyntax(), shareMap);
	}

	@Override
	public JSONObject getJSON(CommonTree statementTree, String tabSpace) throws Exception {
		JSONObject statementDet = getStatementJSONContainer(tabSpace, statementTree.getLine());
		// The root keyword is read before statementTree is reassigned to the component-type node,
		// so every later getChild call works on that node.
		String shareType = statementTree.getText();
		statementTree = (CommonTree) statementTree.getChild(0);
		String shareCompType = statementTree.getText();
		String taskName	= "ShareTask";
		// The comparison ignores case, and any keyword other than unshare gives "ShareTask".
		if(shareType.toLowerCase().equals("unshare")){
			taskName	= "UnShareTask";
		}
		statementDet.put("taskName", taskName);
		statementDet.put("<COMPTYPE>", shareCompType);
		CommonTree emailTree = null;
		if(!shareCompType.equals("application")) {
			emailTree = (CommonTree) statementTree.getChild(1);
			String componentName = ConstantsUtil.removeQuotes(statementTree.getChild(0).getText());
			// The name is stored without quotes; generateScriptfromJSON adds them back when
			// rebuilding script.
			statementDet.put("<COMPONENT>", componentName);
		}
		emailTree	= emailTree == null ? (CommonTree) statementTree.getChild(0) : emailTree;
		String value	= this.getExpressionGenerator().getExpressionString(emailTree);
		statementDet.put("value", value);
		return statementDet;
	}

	@Override
	public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {
		WorkFlowSymbolTable wfSymTable = this.getReferencer().getWfSymTable();
		VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("ShareTask",
				wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(),this.getReferencer());
		// Function nodes are corrected before getJSON runs, so the stored value string is built
		// from the corrected tree.
		fixExpressionTreeForVisualJSON(statementTree);
		JSONObject statementMap = getJSON(statementTree, "");
		visualBuilderBeanObject.setVisualJson(statementMap);
		return visualBuilderBeanObject.getVisualBuilderMetaMap();
	}

	@Override
	public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws Exception {
		HashMap<String, Object> shareMap = getStatementDetContainer(tabSpace);
		JSONObject visualJSON =	statementJSON.getJSONObject(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey());

		String taskName	= visualJSON.getString("taskName");
		// Any taskName other than "UnShareTask" becomes the share keyword.
		shareMap.put("<SHARETYPE>", taskName.equals("UnShareTask") ? "unshare" : "share");
		shareMap.put("<COMPTYPE>", visualJSON.get("<COMPTYPE>"));

		// Application shares never stored a component, so the template gets no <COMPONENT> key for
		// them.
		if (visualJSON.has("<COMPONENT>")){
			shareMap.put("<COMPONENT>", "\"" + visualJSON.getString("<COMPONENT>")+ "\"");
		}
		shareMap.put("<VALUE>", visualJSON.get("value"));
		return template.getSyntaxDef(template.getShareSyntax(), shareMap);
	}
}
