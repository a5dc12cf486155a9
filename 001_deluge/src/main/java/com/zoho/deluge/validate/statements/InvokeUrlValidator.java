/*
 * Validates, analyzes and converts an invokeurl statement between its parse tree, script text and
 * a visual-builder JSON form. getJSON collects each optional parameter subtree as an object
 * holding "value" (expression text) and "valueType". generateStatementJSON first normalizes the
 * tree, then wraps that JSON in a VisualBuilderBeanObject. generateScriptfromJSON maps the JSON
 * keys back to template placeholders through PARAM_MAPPINGS and treats a present "sdpod" entry as
 * a switch to a prefixed call name.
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

public class InvokeUrlValidator extends BlockStatementValidator{

	/**
	 * Each pair maps a key written by getJSON to a template placeholder, for example "url" to
	 * "<URLVALUE>"; "sdpod" is deliberately absent because it acts only as a flag in
	 * generateScriptfromJSON.
	 */
	private static final String[][] PARAM_MAPPINGS = {
		{"service", "<SERVICENAME>"}, {"path", "<PATH>"}, {"url", "<URLVALUE>"},
		{"httpType", "<HTTPTYPE>"}, {"body", "<BODY>"}, {"params", "<PARAMETERS>"},
		{"header", "<HEADERVALUE>"}, {"isDetailed", "<ISDETAILED>"}, {"files", "<FILES>"},
		{"contentType", "<CONTENT_TYPE>"}, {"responseDecoding", "<RESPONSE_DECODING>"},
		{"responseFormat", "<RESPONSE_FORMAT>"}, {"connection", "<CONNECTIONS>"},
		{"<USERACCESS>", "<USERACCESS>"}
	};

	public InvokeUrlValidator(DelugeReferencer referencer, CommonTree statementTree) {
		super(referencer, statementTree);
	}
	
	@Override
	public VariableDataType validate(CommonTree statementTree) throws Exception {
		getExpressionValidator().validateInvokeUrlTask(statementTree);
		return null;
	}

	@Override
	public DelugeStatement analyze(CommonTree statementTree) {
		return getExpressionAnalyzer().analyzeInvokeUrlTask(null, statementTree);
	}

	@Override
	public DelugeStatement analyzeForExpr(CommonTree statementTree) {
		return getExpressionAnalyzer().analyzeInvokeUrlTaskForExprFlow(null, statementTree);
	}

	@Override
	public int getType() {
		return 225;
	}

	@Override
	public String getSyntax(CommonTree statementTree, String tabSpace) {
		return getExpressionGenerator().getExpressionString(statementTree, tabSpace, null, false);
	}

	/**
	 * Stores an object of the form {value, valueType} built from the found node's first child;
	 * when the node of that type is missing, no key is written.
	 */
	private void putParamJSON(JSONObject dest, CommonTree parent, int lexerType, String jsonKey, ExpressionGenerator expGen)
			throws JSONException {
		CommonTree node = (CommonTree) parent.getFirstChildWithType(lexerType);
		if (node != null) {
			CommonTree expr = (CommonTree) node.getChild(0);
			dest.put(jsonKey, new JSONObject()
					.put("value", expGen.getExpressionString(expr))
					.put("valueType", expGen.valueType(expr)));
		}
	}

	@Override
	public JSONObject getJSON(CommonTree statementTree, String tabSpace) throws JSONException {
		JSONObject statementDet = getStatementJSONContainer(tabSpace, statementTree.getLine());
		ExpressionGenerator expGen = getExpressionGenerator();
		// The type-231 child holds nearly all parameters and must be present; only "sdpod" is
		// looked up on statementTree itself.
		CommonTree invokeUrlTree = (CommonTree) statementTree
				.getFirstChildWithType(231);

		putParamJSON(statementDet, invokeUrlTree, 242, "params", expGen);
		putParamJSON(statementDet, invokeUrlTree, 246, "body", expGen);
		putParamJSON(statementDet, invokeUrlTree, 243, "header", expGen);
		putParamJSON(statementDet, invokeUrlTree, 249, "isDetailed", expGen);
		putParamJSON(statementDet, invokeUrlTree, 250, "files", expGen);
		putParamJSON(statementDet, invokeUrlTree, 60, "connection", expGen);
		putParamJSON(statementDet, invokeUrlTree, 252, "<USERACCESS>", expGen);
		putParamJSON(statementDet, invokeUrlTree, 253, "contentType", expGen);
		putParamJSON(statementDet, invokeUrlTree, 255, "responseDecoding", expGen);
		putParamJSON(statementDet, invokeUrlTree, 254, "responseFormat", expGen);
		putParamJSON(statementDet, statementTree, 230, "sdpod", expGen);

		// The URL subtree is optional. Inside it, the service expression sits two levels below its
		// node (the grandchild), whereas url and path sit one level below.
		CommonTree urlContentTree = (CommonTree) invokeUrlTree.getFirstChildWithType(244);
		if (urlContentTree != null) {
			CommonTree serviceNode = (CommonTree) urlContentTree.getFirstChildWithType(275);
			if (serviceNode != null) {
				CommonTree serviceExprParent = (CommonTree) serviceNode.getChild(0);
				CommonTree serviceExpr = (CommonTree) serviceExprParent.getChild(0);
				statementDet.put("service", new JSONObject()
						.put("value", expGen.getExpressionString(serviceExpr))
						.put("valueType", expGen.valueType(serviceExpr)));
			}
			putParamJSON(statementDet, urlContentTree, 239, "url", expGen);
			putParamJSON(statementDet, urlContentTree, 276, "path", expGen);
		}

		CommonTree httpTypeTree = (CommonTree) invokeUrlTree.getFirstChildWithType(247);
		if (httpTypeTree != null) {
			// Unlike the other parameters, the value type here is fixed as "variable" rather than
			// computed by valueType.
			statementDet.put("httpType", new JSONObject()
					.put("value", expGen.getExpressionString((CommonTree) httpTypeTree.getChild(0)))
					.put("valueType", "variable"));
		}
		return statementDet;
	}

	@Override
	public JSONObject generateStatementJSON(CommonTree statementTree)
			throws Exception {
		WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
		VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("invokeurl",
				wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
		fixExpressionTreeForVisualJSON(statementTree);
		visualBuilderBeanObject.setVisualJson(getJSON(statementTree, ""));
		return visualBuilderBeanObject.getVisualBuilderMetaMap();
	}

	@Override
	public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws JSONException {
		JSONObject visualJSON = statementJSON.getJSONObject(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey());
		// String.replace changes every occurrence, so a template "invokeurl [...]" becomes
		// "zoho.sdp.invokeurl [...]" whenever the visual JSON contains "sdpod", whatever its
		// value.
		String invokeUrlSyntax = visualJSON.has("sdpod") ? template.getInvokeUrlSyntax().replace("invokeurl", "zoho.sdp.invokeurl") : template.getInvokeUrlSyntax();
		HashMap<String, Object> invokeUrlMap = new HashMap<>(PARAM_MAPPINGS.length);
		invokeUrlMap.put("<ADDITIONAL_SPACE>", tabSpace);
		// This flag is stored as a Boolean, while every parameter placeholder below is stored as a
		// String.
		invokeUrlMap.put("isExpression", false);

		for (String[] mapping : PARAM_MAPPINGS) {
			if (visualJSON.has(mapping[0])) {
				// String.valueOf turns non-string JSON values into text, so an isDetailed value of
				// true becomes "true" under "<ISDETAILED>". Mappings whose key is absent leave
				// their placeholder unset.
				invokeUrlMap.put(mapping[1], String.valueOf(visualJSON.getJSONObject(mapping[0]).get("value")));
			}
		}
		return template.getSyntaxDef(invokeUrlSyntax, invokeUrlMap);
	}

	/**
	 * Builds a fresh map holding a single entry, with the value stored through the two-argument
	 * overload.
	 */
	public HashMap<String, Object> putTaskMap(String key, Object value) {
		HashMap<String, Object> tempHashMap = new HashMap<>();
		putTaskMap(tempHashMap, key, value);
		return tempHashMap;
	}
	
	/**
	 * The value is always stored as its String.valueOf form, so a null value becomes the text
	 * "null" and numbers become their decimal text.
	 */
	public void putTaskMap(HashMap<String, Object> tempHashMap, String Key, Object value){
		tempHashMap.put(Key, String.valueOf(value));
	}
}
