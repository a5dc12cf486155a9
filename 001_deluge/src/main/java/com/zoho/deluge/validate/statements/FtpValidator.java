/*
 * Handles an FTP or SFTP transfer statement. Validation, both analyses and script printing are
 * delegated to the expression helpers. getJSON reads up to six optional parameters from the
 * type-232 child, plus an optional sftp entry, each stored as a value and valueType pair.
 * generateScriptfromJSON maps those keys back to placeholders through PARAM_MAPPINGS and picks the
 * SFTP or FTP template by whether an "sftp" key exists.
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

public class FtpValidator extends BlockStatementValidator {

    /** Maps: JSON key -> Script placeholder. */
    private static final String[][] PARAM_MAPPINGS = {
            {"host", "<HOST>"},
            {"port", "<PORT>"},
            {"action", "<ACTION>"},
            {"path", "<PATH>"},
            {"files", "<FILES>"},
            {"connection", "<CONNECTIONS>"},
    };

	public FtpValidator(DelugeReferencer referencer, CommonTree statementTree) {
		super(referencer, statementTree);
	}

	@Override
	public VariableDataType validate(CommonTree statementTree) throws Exception {
		getExpressionValidator().validateFtpTask(statementTree);
		return null;
	}

	@Override
	public DelugeStatement analyze(CommonTree statementTree) {
		return getExpressionAnalyzer().analyzeFtpTask(null,statementTree);
	}

	@Override
	public DelugeStatement analyzeForExpr(CommonTree statementTree) {
		return getExpressionAnalyzer().analyzeFtpTaskForExprFlow(null,statementTree);
	}

	@Override
	public int getType() {
		return 228;
	}

	@Override
	public String getSyntax(CommonTree statementTree,String tabSpace) {
		return getExpressionGenerator().getExpressionString(statementTree, tabSpace,null,false);
	}

	/**
	 * Writes {value, valueType} for the expression at child 0 of parent's first child of
	 * lexerType; when that child is absent nothing is written, so the key stays missing and
	 * generateScriptfromJSON skips it.
	 */
	private void putParamJSON(JSONObject dest, CommonTree parent, int lexerType, String jsonKey, ExpressionGenerator expGen) throws JSONException {
		CommonTree node = (CommonTree) parent.getFirstChildWithType(lexerType);
		if (node != null) {
			CommonTree expr = (CommonTree) node.getChild(0);
			dest.put(jsonKey, new JSONObject()
					.put("value", expGen.getExpressionString(expr))
					.put("valueType", expGen.valueType(expr)));
		}
	}

	@Override
	public JSONObject getJSON(CommonTree statementTree,String tabSpace) throws JSONException {
		JSONObject statementMap =  getStatementJSONContainer(tabSpace, statementTree.getLine());
		// The type-232 child has to exist, since putParamJSON reads children from it; the type-229
		// child is optional.
		CommonTree ftpContentTree = (CommonTree)statementTree.getFirstChildWithType(232);
		CommonTree sftpTree = (CommonTree)statementTree.getFirstChildWithType(229);
		ExpressionGenerator expGen = getExpressionGenerator();

		if(sftpTree != null) {
			CommonTree sftpChild = (CommonTree) sftpTree.getChild(0);
			// The sftp entry is not in PARAM_MAPPINGS, so it is never copied into the script map;
			// its presence alone switches the template.
			statementMap.put("sftp",new JSONObject()
					.put("value",expGen.getExpressionString(sftpChild))
					.put("valueType",expGen.valueType(sftpChild)));
		}

		// The JSON keys written here must match the first column of PARAM_MAPPINGS, or
		// generateScriptfromJSON will not find them.
		putParamJSON(statementMap, ftpContentTree, 311, "host", expGen);
		putParamJSON(statementMap, ftpContentTree, 312, "port", expGen);
		putParamJSON(statementMap, ftpContentTree, 248, "action", expGen);
		putParamJSON(statementMap, ftpContentTree, 276, "path", expGen);
		putParamJSON(statementMap, ftpContentTree, 250, "files", expGen);
		// The "connection" key is later filled into the <CONNECTIONS> placeholder.
		putParamJSON(statementMap, ftpContentTree, 60, "connection", expGen);

		return statementMap;
	}

	@Override
	public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {
		WorkFlowSymbolTable wfSymTable=getReferencer().getWfSymTable();

		VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("ftp",wfSymTable.getDescription(),wfSymTable.getSummary(),wfSymTable.getCurrentBlockId(),getReferencer());
		fixExpressionTreeForVisualJSON(statementTree);
		JSONObject statementMap=getJSON(statementTree,"");
		visualBuilderBeanObject.setVisualJson(statementMap);
		return visualBuilderBeanObject.getVisualBuilderMetaMap();
	}

	@Override
	public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template,String tabSpace) throws Exception {
		// The script map is seeded through putTaskMap with "<ADDITIONAL_SPACE>" and tabSpace
		// before the parameters are added.
		HashMap<String, Object> ftpTaskBlockMap = putTaskMap("<ADDITIONAL_SPACE>",tabSpace);
		JSONObject visualJSON = statementJSON.getJSONObject(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey());

		for (String[] mapping : PARAM_MAPPINGS) {
			if (visualJSON.has(mapping[0])) {
				// Only "value" is copied and valueType is dropped; for example
				// {"host":{"value":"h"}} with no port key yields <HOST> set to h and no <PORT>
				// entry at all.
				ftpTaskBlockMap.put(mapping[1], visualJSON.getJSONObject(mapping[0]).get("value"));
			}
		}

		ftpTaskBlockMap.put("isExpression", false);
		// Any "sftp" key, whatever its value, selects the SFTP syntax; otherwise the FTP syntax is
		// used.
		String ftpTaskSyntax = visualJSON.has("sftp") ? template.getSftpTaskSyntax() : template.getFtpTaskSyntax();
		return template.getSyntaxDef(ftpTaskSyntax, ftpTaskBlockMap);
	}
}
