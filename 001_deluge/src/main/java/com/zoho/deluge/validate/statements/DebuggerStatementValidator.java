/*
 * Handles alert and info statements, where child 0 of the tree is the keyword and child 1 the
 * expression. validate checks alert restrictions and the workflow type, then validates the
 * expression, while analyze and analyzeForExpr build a DebuggerStatement typed 4 for alert and 2
 * otherwise. getSyntax renders script text straight from the tree; getJSON builds the visual
 * builder JSON, generateStatementJSON wraps it in a VisualBuilderBeanObject, and
 * generateScriptfromJSON turns that JSON back into script through the same alert or info template.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.analyzer.TreeToExpressionConverter;
import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.statements.DebuggerStatement;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.deluge.util.RestrictionUtil;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import java.util.HashMap;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONArray;
import org.json.JSONObject;

public class DebuggerStatementValidator extends StatementValidatorImpl {

	public DebuggerStatementValidator(DelugeReferencer referencer, CommonTree statementTree) {
		super(referencer, statementTree);
	}

	@Override
	public VariableDataType validate(CommonTree statementTree) throws Exception {
		// The workflow type matters only for deciding whether an alert is allowed here.
		int workFlowAction = getWFSymTable().getWorkFlowType();
		// Lowercased so the keyword compares case-insensitively; any keyword other than "alert" is
		// handled as info throughout this class.
		String taskName = statementTree.getChild(0).getText().toLowerCase();
		if (taskName.equals("alert")) {
			// Only alerts go through the restriction interface and the workflow-type check; info
			// statements skip both and go straight to expression validation.
			getReferencer().getWfValidator().getValidationRestrictionInterface().validateRestrictStatement("ALERTFUNCTION", statementTree.getLine());
		}
		if (taskName.equals("alert") && !RestrictionUtil.isAlertAction(workFlowAction)) {
			// The exception carries the statement's line so the error can be reported against the
			// source.
			throw new PopulateException("alertTaskUsage", statementTree.getLine());
		}
		CommonTree expressionTree = (CommonTree) statementTree.getChild(1);
		// The data type returned here is discarded and validate returns null.
		getExpressionValidator().validateExpression(expressionTree);
		return null;

	}

	@Override
	public DelugeStatement analyze(CommonTree statementTree) {
		// The expression is analyzed before the statement object is built, which keeps the whole
		// statement tree.
		analyzeExpression((CommonTree) statementTree.getChild(1));
		String taskName = statementTree.getChild(0).getText().toUpperCase();
		// 4 marks an alert statement, 2 an info statement
		int type = taskName.equals("alert".toUpperCase()) ? 4 : 2;
		DebuggerStatement debugState = new DebuggerStatement(statementTree, type);
		return debugState;
	}

	@Override
	public DelugeStatement analyzeForExpr(CommonTree statementTree) {
		analyzeExpression((CommonTree) statementTree.getChild(1));
		String taskName = statementTree.getChild(0).getText().toUpperCase();
		int type = taskName.equals("alert".toUpperCase()) ? 4 : 2;
		// Unlike analyze, this builds the statement from the converted expression and the line
		// number rather than from the tree.
		return new DebuggerStatement(TreeToExpressionConverter.convertToExpression((CommonTree) statementTree.getChild(1), getReferencer()), statementTree.getLine(), type);
	}

	@Override
	public String getSyntax(CommonTree statementTree, String tabSpace) {
		String taskName = statementTree.getChild(0).getText();
		// taskName is reused to hold the chosen syntax template, alert or info.
		taskName = taskName.toLowerCase().equals("alert") ? getTemplate().getAlertSyntax() : getTemplate().getInfoSyntax();
		String value = getExpressionGenerator().getExpressionString((CommonTree) statementTree.getChild(1));
		HashMap<String, Object> detailsMap = getStatementDetContainer(tabSpace);
		// The expression string fills the "<VALUE>" placeholder of the template.
		detailsMap.put("<VALUE>", value);
		return getTemplate().getSyntaxDef(taskName, detailsMap);
	}

	@Override
	public JSONObject getJSON(CommonTree statementTree, String tabSpace) throws Exception {
		JSONObject statementDet = getStatementJSONContainer(tabSpace, statementTree.getLine());
		JSONObject statementMap = new JSONObject();
		CommonTree expressionTree = (CommonTree) statementTree.getChild(1);
		JSONObject valueJSON = new JSONObject();
		final HashMap<String, Object> valueMap = new HashMap<>();
		JSONObject statementJson = null;
		// numeric values are token types of the Deluge grammar
		if (expressionTree.getType() == 19) {
			// Three token types get dedicated visual-bean builders; anything else goes to the
			// workflow generator, and if no bean results the value below falls back to the plain
			// expression string.
			statementJson = getExpressionGenerator().getVisualBeanCrObjectDetail(expressionTree);
		} else if (expressionTree.getType() == 48) {
			statementJson = getExpressionGenerator().getVisualBeanFieldDataObjectDetail(expressionTree);
		} else if(expressionTree.getType() == 27) {
			statementJson = getExpressionGenerator().getVisualBeanAggregateFunctionDetail(expressionTree);
		} else {
		statementJson = getWorkflowGenerator().generateStatementBean(expressionTree);
		}
		// The expression is validated again here only to record its data type.
		statementMap.put("dataType", getExpressionValidator().validateExpression((CommonTree) statementTree.getChild(1)).getDataType());
		// Only in the fallback case does getExpressionString fill valueMap, so functionType and
		// taskName are read after this call; when a bean was produced the map stays empty and
		// org.json put with null leaves those keys out.
		valueJSON.put("value", statementJson != null ? (Object) statementJson : (Object) getExpressionGenerator().getExpressionString(expressionTree, "", valueMap,true));
		valueJSON.put("functionType", valueMap.get("functionType"));
		valueJSON.put("valueType", getExpressionGenerator().valueType(expressionTree));
		statementDet.put("taskName", valueMap.get("taskName"));
		statementMap.put("value", valueJSON);
		// For this expression type, arguments of child 0 (its first child of type 33) are added:
		// integration parameters when the functionType says IntegrationFunction, else an ARGUMENTS
		// array.
		if (expressionTree.getType() == 29) {
			if(valueJSON.has("functionType") && valueJSON.getString("functionType").equals("IntegrationFunction")) {
				CommonTree args = (CommonTree) ((CommonTree) expressionTree.getChild(0)).getFirstChildWithType(33); 
				for (int i = 0; i < args.getChildCount(); i++) {
					// The parameter names come from the "params" map that getExpressionString put
					// into valueMap.
					getExpressionGenerator().getIntegrationParamDetailDirect(args, ((HashMap<String, Object>) valueMap.get("params")).keySet(), statementMap);
				}
			} else if (((CommonTree) expressionTree.getChild(0)).getFirstChildWithType(33) != null) {
				CommonTree args = (CommonTree) ((CommonTree) expressionTree.getChild(0)).getFirstChildWithType(33); 
				for (int i = 0; i < args.getChildCount(); i++) {
					JSONArray paramDet = getExpressionGenerator().getParamDetail(args);
					statementMap.put("ARGUMENTS", paramDet);
				}
			}
		}
		if (expressionTree.getType() == 139 || expressionTree.getType() == 138 || expressionTree.getType() == 137) {
			// Collection, list and map creation expressions get their own task name under the
			// TASK_NAME key.
			statementDet.put(VisualBuilderBeanObject.VisualBlockJSONKeys.TASK_NAME.getKey(), expressionTree.getType() == 139 ? "createCollection" : expressionTree.getType() == 138 ? "createList" : "createMap");
		}
		// generateStatementJSON reads this VISUAL_JSON entry back out.
		statementDet.put(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey(), statementMap);
		statementDet.put("taskName", valueMap.get("taskName"));
		return statementDet;
	}

	@Override
	public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {
		WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
		// The bean is named by the lowercased keyword and takes description, summary and current
		// block id from the workflow symbol table.
		VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject(statementTree.getChild(0).getText().toLowerCase(), wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(),getReferencer());
		JSONObject statementMap = getJSON(statementTree, "");
		// Only the VISUAL_JSON part goes to the bean; taskName is applied separately, and only
		// when getJSON set it.
		visualBuilderBeanObject.setVisualJson(statementMap.getJSONObject(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey()));
		if (statementMap.has("taskName")) {
			visualBuilderBeanObject.setVBTaskName(statementMap.getString("taskName"));
		}
		return visualBuilderBeanObject.getVisualBuilderMetaMap();
	}

	@Override
	public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws Exception {
		HashMap<String, Object> detailsMap = getStatementDetContainer(tabSpace);
		// Expects the layout getJSON writes: visualJSON, then value, then value.
		JSONObject visualJSON = statementJSON.getJSONObject("visualJSON");
		Object value = visualJSON.getJSONObject("value").get("value");
		if (value instanceof JSONObject) {
			// A nested JSON value is turned back into script by iterating the template over it.
			value = template.iterateWorkFlow((JSONObject) value, "", false).toString();
		} else {
			value = visualJSON.getJSONObject("value").getString("value");
		}
		detailsMap.put("<VALUE>", value);
		String taskName = statementJSON.get("taskName").toString();
		// Anything other than "alert", in any case, renders with the info syntax.
		taskName = taskName.toLowerCase().equals("alert") ? template.getAlertSyntax() : template.getInfoSyntax();
		return template.getSyntaxDef(taskName, detailsMap);
	}
}
