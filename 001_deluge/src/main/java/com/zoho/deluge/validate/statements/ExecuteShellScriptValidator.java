/*
 * Handles a statement that runs a shell script. Validation and both analyses are delegated to the
 * expression validator and analyzer, the analyses with a null first argument, and getSyntax prints
 * the tree through the expression generator. generateStatementJSON builds a visual node named
 * "executeShellScript" around getJSON, which stores the file name and optional arguments as
 * expression strings under their placeholder keys. generateScriptfromJSON reads those same keys
 * back into the shell-script template.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import java.util.HashMap;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class validates the ExecuteShellScriptTask()
 */

public class ExecuteShellScriptValidator extends BlockStatementValidator {

	public ExecuteShellScriptValidator(DelugeReferencer referencer, CommonTree statementTree) {
		super(referencer, statementTree);
	}

	@Override
	public VariableDataType validate(CommonTree statementTree) throws Exception {
		getExpressionValidator().validateExecuteShellScriptTask(statementTree);
		return null;
	}

	@Override
	public DelugeStatement analyze(CommonTree statementTree) {
		return getExpressionAnalyzer().analyzeExecuteShellScriptTask(null, statementTree);
	}

	@Override
	public DelugeStatement analyzeForExpr(CommonTree statementTree) {
		return getExpressionAnalyzer().analyzeExecuteShellScriptTaskForExpFlow(null, statementTree);
	}

	@Override
	public int getType() {

		return 310;
	}

	@Override
	public String getSyntax(CommonTree statementTree,String tabSpace) {
		String value = getExpressionGenerator().getExpressionString(statementTree, tabSpace,null,false);
		return value;
	}
	
	@Override
	public JSONObject getJSON(CommonTree statementTree,String tabSpace) throws JSONException{
		JSONObject statementDet =  getStatementJSONContainer(tabSpace, statementTree.getLine());
		CommonTree executeShellScriptTaskTree = statementTree;
		// The type-703 child has to exist, since its child 0 is read directly; the type-33 child
		// is optional and only adds <ARGUMENTS> when present.
		CommonTree fileContentTree = (CommonTree)executeShellScriptTaskTree.getFirstChildWithType(703);
		CommonTree cmdArgsContentTree = (CommonTree)executeShellScriptTaskTree.getFirstChildWithType(33);
		// The JSON keys are the template placeholders themselves, so generateScriptfromJSON copies
		// them across by name; only expression strings are stored, with no valueType.
		statementDet.put("<FILE_NAME>", getReferencer().getExpGenerator().getExpressionString((CommonTree) fileContentTree.getChild(0)));
		if(cmdArgsContentTree != null) {
			statementDet.put("<ARGUMENTS>", getReferencer().getExpGenerator().getExpressionString((CommonTree) cmdArgsContentTree.getChild(0)));
		}
		return statementDet;
	}
	
	@Override
	public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {     
		WorkFlowSymbolTable wfSymTable=getReferencer().getWfSymTable();
		VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("executeShellScript",wfSymTable.getDescription(),wfSymTable.getSummary(),wfSymTable.getCurrentBlockId(),getReferencer());
		// The tree is adjusted before getJSON reads it, and getJSON is called with an empty tab
		// space.
		fixExpressionTreeForVisualJSON(statementTree);
		JSONObject statementMap=getJSON(statementTree,"");
		visualBuilderBeanObject.setVisualJson(statementMap);
		return visualBuilderBeanObject.getVisualBuilderMetaMap();
	}
	
	@Override
	public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template,String tabSpace) throws Exception {
		// Starts from an empty map rather than getStatementDetContainer, so the tabSpace argument
		// plays no part in the output.
		HashMap<String, Object> executeshellscriptMap = new HashMap<>();
		JSONObject visualJSON = statementJSON.getJSONObject(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey());
		executeshellscriptMap.put("<FILE_NAME>", visualJSON.get("<FILE_NAME>"));
		// Mirrors getJSON: <ARGUMENTS> is added only when the arguments were stored, while a
		// missing <FILE_NAME> makes org.json's get throw JSONException.
		if (visualJSON.has("<ARGUMENTS>")) {
			executeshellscriptMap.put("<ARGUMENTS>", visualJSON.get("<ARGUMENTS>"));
		}
		// The file name is supplied a second time under "file", and "isExpression" is set to false
		// for the template.
		executeshellscriptMap.put("file", visualJSON.get("<FILE_NAME>"));
		executeshellscriptMap.put("isExpression", false);
		return template.getSyntaxDef(template.getExecuteShellScriptSyntax(), executeshellscriptMap);
	}

}
