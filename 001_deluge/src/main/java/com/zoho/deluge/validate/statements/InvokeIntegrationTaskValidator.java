/*
 * Validates, analyzes and converts an integration-invocation statement between its parse tree,
 * script text and a visual-builder JSON form. validate delegates to the expression validator, and
 * generateStatementJSON normalizes the tree and then calls getJSON, which copies each present
 * child expression as a plain string under a placeholder key. generateScriptfromJSON reads those
 * same keys back through PARAM_KEYS and fills the invoke-integration template. That round trip
 * only holds while PARAM_KEYS and the keys written in getJSON stay in step.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.generator.ExpressionGenerator;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.deluge.v1.core.engine.webhook.exception.WebhookException;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import java.util.HashMap;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONException;
import org.json.JSONObject;

public class InvokeIntegrationTaskValidator extends BlockStatementValidator {

	/**
	 * Holds exactly the eleven keys getJSON can write; generateScriptfromJSON copies only these,
	 * so a key added to getJSON but not here would be dropped when the JSON is turned back into
	 * script.
	 */
	private static final String[] PARAM_KEYS = {
		"<SERVICENAME>", "<PATH>", "<URLVALUE>", "<HTTPTYPE>",
		"<PARAMETERS>", "<HEADERVALUE>", "<BODY_TYPE>", "<BODY>",
		"connection", "<USERACCESS>", "<RESPONSE_FORMAT>"
	};

	public InvokeIntegrationTaskValidator(DelugeReferencer referencer,
			CommonTree statementTree) {
		super(referencer, statementTree);
	}

	@Override
	public VariableDataType validate(CommonTree statementTree) throws Exception {
		try {
			getExpressionValidator().validateInvokeIntegTask(statementTree);
		} catch (WebhookException e) {
			// A line number of -1 means the exception carries no position, so the statement's own
			// line is filled in; an exception that already has a line keeps it.
			if (e.getLineNumber() == -1) {
				e.setLineNumber(statementTree.getLine());
			}
			throw e;
		}
		return null;
	}

	@Override
	public int getType() {
		return 226;
	}

	@Override
	public String getSyntax(CommonTree statementTree, String tabSpace) {
		String value = getExpressionGenerator().getExpressionString(statementTree, tabSpace);
		return value;
	}

	/**
	 * Finds the first child of the given token type under parent and stores the expression string
	 * of that node's first child; when no such child exists the key is left out of dest entirely.
	 */
	private void putStringJSON(JSONObject dest, CommonTree parent, int lexerType, String jsonKey, ExpressionGenerator expGen) throws JSONException {
		CommonTree node = (CommonTree) parent.getFirstChildWithType(lexerType);
		if (node != null) {
			dest.put(jsonKey, expGen.getExpressionString((CommonTree) node.getChild(0)));
		}
	}

	@Override
	public JSONObject getJSON(CommonTree delugeIntegTaskTree, String tabSpace) throws JSONException {
		JSONObject statementDet = getStatementJSONContainer(tabSpace, delugeIntegTaskTree.getLine());
		// The content subtree (type 227) and, inside it, the URL subtree (type 244) must both be
		// present, since each is dereferenced without a check.
		CommonTree delugeIntegContentTree = (CommonTree) delugeIntegTaskTree
				.getFirstChildWithType(227);
		CommonTree urlContentTree = (CommonTree) delugeIntegContentTree
				.getFirstChildWithType(244);
		ExpressionGenerator expGen = getReferencer().getExpGenerator();

		// The first three keys are read from the URL subtree and the rest from the content
		// subtree, matching where the parser places them.
		putStringJSON(statementDet, urlContentTree, 275, "<SERVICENAME>", expGen);
		putStringJSON(statementDet, urlContentTree, 276, "<PATH>", expGen);
		putStringJSON(statementDet, urlContentTree, 239, "<URLVALUE>", expGen);
		putStringJSON(statementDet, delugeIntegContentTree, 247, "<HTTPTYPE>", expGen);
		putStringJSON(statementDet, delugeIntegContentTree, 242, "<PARAMETERS>", expGen);
		putStringJSON(statementDet, delugeIntegContentTree, 243, "<HEADERVALUE>", expGen);
		putStringJSON(statementDet, delugeIntegContentTree, 245, "<BODY_TYPE>", expGen);
		putStringJSON(statementDet, delugeIntegContentTree, 246, "<BODY>", expGen);
		putStringJSON(statementDet, delugeIntegContentTree, 60, "connection", expGen);
		putStringJSON(statementDet, delugeIntegContentTree, 252, "<USERACCESS>", expGen);
		putStringJSON(statementDet, delugeIntegContentTree, 254, "<RESPONSE_FORMAT>", expGen);

		return statementDet;
	}

	@Override
	public DelugeStatement analyze(CommonTree statementTree) {
		return getExpressionAnalyzer().analyzeInvokeIntegrationTask(null,
				statementTree);
	}

	@Override
	public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {
		WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
		VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("invokeintegration",
					wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
		// The tree is adjusted before getJSON runs, so the stored expression strings reflect the
		// adjusted form.
		fixExpressionTreeForVisualJSON(statementTree);
		JSONObject statementMap = getJSON(statementTree, "");
		visualBuilderBeanObject.setVisualJson(statementMap);
		return visualBuilderBeanObject.getVisualBuilderMetaMap();
	}

	@Override
	public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws Exception {
		HashMap<String, Object> invokeIntegMap = new HashMap<>();
		JSONObject visualJSON = statementJSON.getJSONObject(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey());

		// Keys missing from the visual JSON are not put in the map; values are read with getString
		// because getJSON stored plain strings.
		for (String key : PARAM_KEYS) {
			if (visualJSON.has(key)) {
				invokeIntegMap.put(key, visualJSON.getString(key));
			}
		}
		return template.getSyntaxDef(template.getInvokeIntegSyntax(), invokeIntegMap);
	}

	@Override
	public DelugeStatement analyzeForExpr(CommonTree statementTree) {
		return getExpressionAnalyzer().analyzeInvokeIntegrationTaskForExprFlow(null, statementTree);
	}
}
