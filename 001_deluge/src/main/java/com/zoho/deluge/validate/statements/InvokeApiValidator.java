/*
 * Validates, analyzes and converts an invoke-API statement. getJSON reads up to nine optional
 * parameters from the invoke node of the tree, finding each by its lexer type and storing it as a
 * value plus valueType under a fixed key. generateScriptfromJSON maps those same keys back to
 * template placeholders through PARAM_MAPPINGS. A parameter absent from the tree is absent from
 * the JSON and gets no placeholder entry.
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

public class InvokeApiValidator extends BlockStatementValidator {
	// visual JSON key -> template placeholder
	private static final String[][] PARAM_MAPPINGS = {
		{"service", "<SERVICENAME>"},
		{"path", "<PATH>"},
		{"type", "<HTTPTYPE>"},
		{"params", "<PARAMETERS>"},
		{"body", "<BODY>"},
		{"header", "<HEADERVALUE>"},
		{"connection", "<CONNECTIONS>"},
		{"responseFormat", "<RESPONSE_FORMAT>"},
		{"responseDecoding", "<RESPONSE_DECODING>"}
	};
	
	public InvokeApiValidator(DelugeReferencer referencer, CommonTree statementTree) {
		super(referencer, statementTree); 
	}

	@Override
	public VariableDataType validate(CommonTree statementTree) throws Exception {		
		getExpressionValidator().validateInvokeApiTask(statementTree);
		return null;
	}

	@Override
	public DelugeStatement analyze(CommonTree statementTree) {
		return getExpressionAnalyzer().analyzeInvokeApiTask(null, statementTree);
	}
	
	@Override
	public DelugeStatement analyzeForExpr(CommonTree statementTree) {
		return getExpressionAnalyzer().analyzeInvokeApiTaskForExprFlow(null, statementTree);
	}

	@Override
	public int getType() {
		return 233;
	}

	/**
	 * The whole statement tree is turned into text by the expression generator with its flag set
	 * to false.
	 */
	@Override
	public String getSyntax(CommonTree statementTree, String tabSpace) {
		String workflowStr = getExpressionGenerator().getExpressionString(statementTree, tabSpace, null, false);
		return workflowStr;
	}

	/**
	 * Looks for a child of the given lexer type and stores its first child's expression string and
	 * valueType under jsonKey. A missing parameter adds nothing, and only the first matching child
	 * is used.
	 */
	private void putParamJSON(JSONObject dest, CommonTree parent, int lexerType, String jsonKey,
			ExpressionGenerator expGen) throws JSONException {
		CommonTree node = (CommonTree) parent.getFirstChildWithType(lexerType);
		if (node != null) {
			CommonTree expr = (CommonTree) node.getChild(0);
			dest.put(jsonKey, new JSONObject()
					.put("value", expGen.getExpressionString(expr))
					.put("valueType", expGen.valueType(expr)));
		}
	}

	/**
	 * The JSON here is a fresh object with no line or indentation container. Parameters are read
	 * from the child of type 234 rather than from the statement node itself.
	 */
	@Override
	public JSONObject getJSON(CommonTree statementTree, String tabSpace) throws JSONException {
		JSONObject statementDet = new JSONObject();
		CommonTree invokeApiTree = (CommonTree) statementTree.getFirstChildWithType(234);
		ExpressionGenerator expGen = getExpressionGenerator();
		// The lexer type and JSON key in each call must agree with the key column of
		// PARAM_MAPPINGS, or that parameter is dropped when the script is regenerated.
		putParamJSON(statementDet, invokeApiTree, 275, "service", expGen);
		putParamJSON(statementDet, invokeApiTree, 276, "path", expGen);
		putParamJSON(statementDet, invokeApiTree, 247, "type", expGen);
		putParamJSON(statementDet, invokeApiTree, 242, "params", expGen);
		putParamJSON(statementDet, invokeApiTree, 246, "body", expGen);
		putParamJSON(statementDet, invokeApiTree, 243, "header", expGen);
		putParamJSON(statementDet, invokeApiTree, 60, "connection", expGen);
		putParamJSON(statementDet, invokeApiTree, 254, "responseFormat", expGen);
		putParamJSON(statementDet, invokeApiTree, 255, "responseDecoding", expGen);
		return statementDet;
	}

	@Override
	public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {
		WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
		VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("invokeapi", wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
		fixExpressionTreeForVisualJSON(statementTree);
		JSONObject statementMap = getJSON(statementTree, "");
		visualBuilderBeanObject.setVisualJson(statementMap);
		return visualBuilderBeanObject.getVisualBuilderMetaMap();
	}

	/**
	 * Only keys present in the visual JSON become placeholder entries. The indentation goes in as
	 * ADDITIONAL_SPACE, and isExpression is put as a Boolean false, not as a string.
	 */
	@Override
	public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws JSONException {
		HashMap<String, Object> invokeApiBlockMap = putTaskMap("<ADDITIONAL_SPACE>", tabSpace);
		JSONObject visualJSON = statementJSON.getJSONObject(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey());
		for (String[] mapping : PARAM_MAPPINGS) {
			if (visualJSON.has(mapping[0])) {
				invokeApiBlockMap.put(mapping[1], visualJSON.getJSONObject(mapping[0]).get("value"));
			}
		}
		invokeApiBlockMap.put("isExpression", false);
		return template.getSyntaxDef(template.getInvokeApiSyntax(), invokeApiBlockMap);
	}
	
	/**
	 * Creates a new map holding one entry, with the value stored in its string form.
	 */
	public HashMap<String, Object> putTaskMap(String key, Object value) {
		HashMap<String, Object> tempHashMap = new HashMap<String, Object>();
		putTaskMap(tempHashMap, key, value);
		return tempHashMap;
	}

	/**
	 * Concatenation with an empty string turns any value into text, so a null value is stored as
	 * the string null.
	 */
	public void putTaskMap(HashMap<String, Object> tempHashMap, String key, Object value) {
		tempHashMap.put(key, "" + value);
	}
}
