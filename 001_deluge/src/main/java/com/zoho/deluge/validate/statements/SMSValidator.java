/*
 * Handles a send-SMS statement tree, which has an optional from part (type 42), a required to part
 * (type 43), a required message (type 635) and an optional connection (type 60). validate checks
 * these parts are present and validates their expressions. It also collects literal from/to values
 * and the connection link name into a map that is recorded in the workflow symbol table. analyze
 * and analyzeForExpr walk the same expressions, and analyzeForExpr converts them into
 * DelugeExpressions for an SMSTask. getSyntax and getJSON render the tree as script text or JSON,
 * and generateScriptfromJSON rebuilds script text from the visualJSON that generateStatementJSON
 * wraps.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.analyzer.TreeToExpressionConverter;
import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.connections.ConnectorStatementType;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.generator.ExpressionGenerator;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.statements.SMSTask;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.deluge.v1.core.engine.connection.ConnectionInterface;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONObject;

public class SMSValidator extends StatementValidatorImpl {

	public SMSValidator(DelugeReferencer referencer, CommonTree statementTree) {
		super(referencer, statementTree);
	}

	@Override
	public VariableDataType validate(CommonTree statementTree) throws Exception {
		Map<String, Object> sendSmsTaskDetail = new HashMap<>();
		// From Validation
		CommonTree fromTree = (CommonTree) statementTree.getFirstChildWithType(42);
		if (fromTree != null) {
			// Only the first child of the from node is used. Its stored value is null unless it is
			// a quoted literal.
			sendSmsTaskDetail.put("from", validateAndGetFromExpression((CommonTree) fromTree.getChild(0)));
		}
		CommonTree toTree = (CommonTree) statementTree.getFirstChildWithType(43);
		if (toTree != null) {
			sendSmsTaskDetail.put("to", validateAndGetToExpression(toTree));
		} else {
			// A statement without a to part is rejected with the statement's line number.
			throw new PopulateException("missingToInSms", statementTree.getLine());
		}
		// Message Validation
		CommonTree messageTree = (CommonTree) statementTree.getFirstChildWithType(635);
		if (messageTree != null) {
			getExpressionValidator().validateExpression((CommonTree) messageTree.getChild(0));
		} else if (messageTree == null) {
				throw new PopulateException("missingMsgInSms", statementTree.getLine());
		}

		CommonTree connectionTree = (CommonTree) statementTree.getFirstChildWithType(60);
		if (connectionTree != null) {
			// Quotes are removed before lookup, so a link written as "smsLink" is checked as
			// smsLink.
			String connectionLinkName = connectionTree.getChild(0).getText().replace("\"", "");
			ConnectionInterface connectionInterface = getReferencer().getConnection();
			try {
				// Any exception from the link-name check is reported through
				// ErrorConstants.fileError with code 102 and the text "Connection <name> does not
				// exist".
				connectionInterface.validateConnectionLinkName(connectionLinkName, null, null, null,
						ConnectorStatementType.SEND_SMS);
			} catch (Exception ex) {
				ErrorConstants.fileError(102, "internalExcep", "internalExcep",
						new String[] { "Connection " + connectionLinkName + " does not exist" }, connectionTree.getLine());

			}
			sendSmsTaskDetail.put("connection", connectionLinkName);
			// The collected from/to/connection map is recorded only on this branch. Without a
			// connection, the collected values are not stored.
			getWFSymTable().addSendSmsTaskDetails(sendSmsTaskDetail);
			// The service id and the user-defined flag are both looked up by the same
			// quote-stripped name.
			getReferencer().getWfSymTable().addFunctionConnectionMappingDetails(
					connectionInterface.getConnectionServiceId(getReferencer().getSymbolTable(), connectionLinkName),
					connectionInterface.getUserDefined(connectionLinkName), false);
		} else {
			// A missing connection is accepted only while the symbol table is in import-function
			// mode. Otherwise the statement is rejected.
			if (!getReferencer().getSymbolTable().isImportFunction()) {
				throw new PopulateException("missingConnectionInSms", statementTree.getLine());
			}
		}
		return null;
	}

	@Override
	public DelugeStatement analyze(CommonTree statementTree) {
		SMSTask smsTask = new SMSTask(statementTree);
		CommonTree fromExpression = (CommonTree) statementTree.getFirstChildWithType(42);
		if (fromExpression != null) {
			analyzeExpression((CommonTree) fromExpression.getChild(0));
		}
		CommonTree toExpression = (CommonTree) statementTree.getFirstChildWithType(43);
		// The to and message nodes are dereferenced without null checks. This relies on validate
		// having rejected statements that lack them.
		for (int i = 0; i < toExpression.getChildCount(); i++) {
			analyzeExpression((CommonTree) toExpression.getChild(i));
		}
		CommonTree messageExpression = (CommonTree) statementTree.getFirstChildWithType(635);
		analyzeExpression((CommonTree) messageExpression.getChild(0));
		return smsTask;
	}

	@Override
	public DelugeStatement analyzeForExpr(CommonTree statementTree) {
		CommonTree fromExpression = (CommonTree) statementTree.getFirstChildWithType(42);
		if (fromExpression != null) {
			analyzeExpression((CommonTree) fromExpression.getChild(0));
		}
		CommonTree toExpression = (CommonTree) statementTree.getFirstChildWithType(43);
		for (int i = 0; i < toExpression.getChildCount(); i++) {
			analyzeExpression((CommonTree) toExpression.getChild(i));
		}
		CommonTree messageExpression = (CommonTree) statementTree.getFirstChildWithType(635);
		analyzeExpression((CommonTree) messageExpression.getChild(0));
		DelugeExpression fromExpr = null, messageExpr = null, connectionNameExpr = null;
		DelugeExpression[] toExprArray = null;
		if (fromExpression != null) {
			fromExpr = TreeToExpressionConverter.convertToExpression((CommonTree) fromExpression.getChild(0),
					getReferencer());
		}
		// The array holds one converted expression per to child, in tree order.
		toExprArray = new DelugeExpression[toExpression.getChildCount()];
		for (int i = 0; i < toExpression.getChildCount(); i++) {
			toExprArray[i] = TreeToExpressionConverter.convertToExpression((CommonTree) toExpression.getChild(i),
					getReferencer());
		}
		messageExpr = TreeToExpressionConverter.convertToExpression((CommonTree) messageExpression.getChild(0),
				getReferencer());
		
		// The connection expression is converted from the raw child, quotes included, unlike the
		// stripped name used in validate.
		if (statementTree.getFirstChildWithType(60) != null) {
			connectionNameExpr = TreeToExpressionConverter.convertToExpression((CommonTree) statementTree.getFirstChildWithType(60).getChild(0),
							getReferencer());
		}
		// The from and connection expressions stay null when those parts are absent.
		SMSTask.SMSTaskInfo smsTaskInfo = new SMSTask.SMSTaskInfo(fromExpr, toExprArray, messageExpr, connectionNameExpr);
		return new SMSTask(smsTaskInfo, statementTree.getLine());
	}

	@Override
	public int getType() {
		return 480;
	}

	@Override
	public String getSyntax(CommonTree statementTree, String tabSpace) throws Exception {
		HashMap<String, Object> smsDetail = getStatementDetContainer(tabSpace);
		// From Part
		CommonTree fromExpression = (CommonTree) statementTree.getFirstChildWithType(42);
		if (fromExpression != null) {
			String fromValue = getExpressionGenerator().getExpressionString((CommonTree) fromExpression.getChild(0));
			// <FROMVALUE> is left out of the map entirely when there is no from part.
			smsDetail.put("<FROMVALUE>", fromValue);
		}
		// To Part
		CommonTree toExpression = (CommonTree) statementTree.getFirstChildWithType(43);
		String toValue = getToExpression(toExpression);
		smsDetail.put("<TOVALUE>", toValue);
		// Message Part
		CommonTree messsageExpression = (CommonTree) statementTree.getFirstChildWithType(635);
		String msgValue = getExpressionGenerator().getExpressionString((CommonTree) messsageExpression.getChild(0));
		smsDetail.put("<MESSAGEVALUE>", msgValue);

		CommonTree connectionTree = (CommonTree) statementTree.getFirstChildWithType(60);
		if (connectionTree != null) {
			String connectionLinkName = getExpressionGenerator()
					.getExpressionString((CommonTree) connectionTree.getChild(0));
			// The template receives the connection's service id string, not the link name.
			connectionLinkName = connectionLinkName.replace("\"", "");
			ConnectionInterface connectionInterface = getReferencer().getConnection();
			smsDetail.put("<CONNECTIONS>", DelugeSyntaxes.getStringForId(
					connectionInterface.getConnectionServiceId(getReferencer().getSymbolTable(), connectionLinkName)));
		}
		String workflowStr = getTemplate().getSyntaxDef(getTemplate().getSendSMSSyntax(), smsDetail);
		return workflowStr;
	}

	@Override
	public JSONObject getJSON(CommonTree statementTree, String tabSpace) throws Exception {
		JSONObject statementDet = getStatementJSONContainer(tabSpace, statementTree.getLine());
		ExpressionGenerator expressionGenerator = getExpressionGenerator();
		statementDet.put("taskName", "SendSMS");
		CommonTree fromExpression = (CommonTree) statementTree.getFirstChildWithType(42);
		if (fromExpression != null) {
			String fromValue = expressionGenerator.getExpressionString((CommonTree) fromExpression.getChild(0));
			statementDet.put("from", new JSONObject().put("value", fromValue).put("valueType",
					expressionGenerator.valueType((CommonTree) fromExpression.getChild(0))));
		}
		// To Part
		CommonTree toExpression = (CommonTree) statementTree.getFirstChildWithType(43);
		String toValue = getToExpression(toExpression);
		// The to valueType is computed on the whole type-43 node, and the message valueType on the
		// type-635 node itself. The from and connection valueTypes are computed on their first
		// child.
		statementDet.put("to", new JSONObject().put("value", toValue).put("valueType",
				expressionGenerator.valueType(toExpression)));
		// Message Part
		CommonTree messsageExpression = (CommonTree) statementTree.getFirstChildWithType(635);
		String msgValue = expressionGenerator.getExpressionString((CommonTree) messsageExpression.getChild(0));
		statementDet.put("message", new JSONObject().put("value", msgValue).put("valueType",
				expressionGenerator.valueType(messsageExpression)));

		CommonTree connectionTree = (CommonTree) statementTree.getFirstChildWithType(60);
		if (connectionTree != null) {
			// The connection value is kept as the full expression string, quotes included.
			statementDet.put("connection", new JSONObject()
					.put("value", expressionGenerator.getExpressionString((CommonTree) connectionTree.getChild(0)))
					.put("valueType", expressionGenerator.valueType((CommonTree) connectionTree.getChild(0))));

		}
		return statementDet;
	}

	@Override
	public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {
		WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
		VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("SendSMS",
				wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
		// The tree is adjusted before getJSON reads it, so the JSON reflects the adjusted tree.
		fixExpressionTreeForVisualJSON(statementTree);
		JSONObject statementMap = getJSON(statementTree, "");
		visualBuilderBeanObject.setVisualJson(statementMap);
		return visualBuilderBeanObject.getVisualBuilderMetaMap();
	}

	@Override
	public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace)
			throws Exception {
		HashMap<String, Object> mailMap = getStatementDetContainer(tabSpace);
		JSONObject visualJSON = statementJSON.getJSONObject("visualJSON");
		// The to and message entries must exist in visualJSON, because getJSONObject throws
		// JSONException when a key is missing.
		mailMap.put("<TOVALUE>", visualJSON.getJSONObject("to").get("value"));
		mailMap.put("<MESSAGEVALUE>", visualJSON.getJSONObject("message").get("value"));
		if (visualJSON.has("connection")) {
			// Here the stored connection expression string is used directly, whereas getSyntax
			// substitutes the service id.
			mailMap.put("<CONNECTIONS>", visualJSON.getJSONObject("connection").get("value"));
		}
		if (visualJSON.has("from")) {
			mailMap.put("<FROMVALUE>", visualJSON.getJSONObject("from").get("value"));
		}
		return template.getSyntaxDef(template.getSendSMSSyntax(), mailMap);
	}

	private List<String> validateAndGetToExpression(CommonTree expressionTree) throws Exception {
		List<String> toExpressionValues = new ArrayList<>();
		for (int i = 0; i < expressionTree.getChildCount(); i++) {
			CommonTree toExpressionTree = (CommonTree) expressionTree.getChild(i);
			// Each recipient expression is validated against a fresh empty type stack.
			getExpressionValidator().validateExpression(toExpressionTree, new Stack<VariableDataType>());
			String toValueString = null;

			// Quoted literal: strip the surrounding quotes
			if (toExpressionTree.getType() == 808) {
				toValueString = toExpressionTree.getText();
				// The first and last characters are dropped, so the literal "12345" yields 12345.
				toValueString = toValueString.substring(1, toValueString.length() - 1);
			}

			// Duplicates are skipped. Every non-literal recipient adds null, and only one null is
			// kept, so to "a","a",x gives [a, null].
			if (!toExpressionValues.contains(toValueString)) {
				toExpressionValues.add(toValueString);
			}
		}

		return toExpressionValues;
	}

	private String validateAndGetFromExpression(CommonTree expressionTree) throws Exception {
		// Only quoted literals produce a value. Any other expression returns null, and the from
		// expression is not validated here.
		String fromExpressionValue = null;

		// Quoted literal: strip the surrounding quotes
		if (expressionTree.getType() == 808) {
			fromExpressionValue = expressionTree.getText();
			fromExpressionValue = fromExpressionValue.substring(1, fromExpressionValue.length() - 1);
		}

		return fromExpressionValue;
	}

	public String getToExpression(CommonTree expressionTree) {
		// Recipient strings are joined with commas and no trailing comma. Three children a, b, c
		// give "a,b,c", and zero children give "".
		String ids = "";
		for (int i = 0; i < expressionTree.getChildCount(); i++) {
			ids = ids + getExpressionGenerator().getExpressionString((CommonTree) expressionTree.getChild(i));
			if (i < expressionTree.getChildCount() - 1) {
				ids = ids + ",";
			}
		}
		return ids;
	}
}
