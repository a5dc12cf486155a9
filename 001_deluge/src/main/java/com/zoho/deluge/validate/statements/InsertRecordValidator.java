/*
 * Validates, analyzes and converts an insert-record statement. Its tree holds the form link name
 * at child 0 and the field assignments at child 1. getJSON looks each field up in the form's view
 * to decide its key and stores every value with its valueType. generateScriptfromJSON turns that
 * fieldsList back into one field line per entry inside the insert template.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.generator.ExpressionGenerator;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONException;
import org.json.JSONObject;

public class InsertRecordValidator extends StatementValidatorImpl {

	public InsertRecordValidator(DelugeReferencer referencer, CommonTree statementTree) {
		super(referencer, statementTree);
	}

	@Override
	public VariableDataType validate(CommonTree statementTree) throws Exception {		
		getExpressionValidator().validateInsertTask(statementTree);
		return null;
	}

	@Override
	public DelugeStatement analyze(CommonTree statementTree) {
	
		// The CPA variant of the analyzer is used when the referencer reports CPA, and
		// analyzeForExpr makes the same choice.
		if(getReferencer().isCPA()) {
			return getExpressionAnalyzer().analyzeCPAInsertStatement(null, statementTree);
		}
		else {
			return getExpressionAnalyzer().analyzeInsertStatement(null, statementTree);
		}
	}
	
	@Override
	public DelugeStatement analyzeForExpr(CommonTree statementTree) {
	
		if(getReferencer().isCPA()) {
			return getExpressionAnalyzer().analyzeCPAInsertStatementForExpr(null, statementTree);
		}
		else {
			return getExpressionAnalyzer().analyzeInsertStatementForExpr(null, statementTree);
		}
	}

	@Override
	public int getType() {
		return 735;
	}

	@Override
	public String getSyntax(CommonTree insertTaskTree, String tabSpace) {
		String workflowStr = getExpressionGenerator().getInsertTask(insertTaskTree, tabSpace, null);
		return workflowStr;
	}

	@Override
	public JSONObject getJSON(CommonTree insertTaskTree, String tabSpace) throws Exception {
		JSONObject statementDet = getStatementJSONContainer(tabSpace, insertTaskTree.getLine());
		String formLinkName = insertTaskTree.getChild(0).getText();
		// The form's view from the symbol table supplies per-field details, such as whether a
		// field is a group field.
		NView insertFrmSymTable = getSymbolTable().getNView(formLinkName);
		statementDet.put("formLinkName", new JSONObject().put("value", insertTaskTree.getChild(0).getText()).put("valueType", "variable"));
		CommonTree fieldsTree = (CommonTree) insertTaskTree.getChild(1);
		Map<String,Object> fields = new HashMap<>();
		boolean hasAddedUser = false;
		ExpressionGenerator expGen = getExpressionGenerator();
		for (int i = 0; i < fieldsTree.getChildCount(); i++) {
			CommonTree eachFieldSet = (CommonTree) fieldsTree.getChild(i);
			String fieldLinkName = eachFieldSet.getChild(0).getText();
			// Added_User is matched ignoring case, so added_user or ADDED_USER also counts as
			// present.
			if(fieldLinkName.toLowerCase().equals("Added_User".toLowerCase())) {
				hasAddedUser = true;
			}
			NViewComponent nViewComp = insertFrmSymTable.getNViewCompDetail(fieldLinkName);
			// group fields are addressed as "field.subfield"
			if (nViewComp.isGroupField() && eachFieldSet.getChild(0).getChildCount() > 0) {
				// A group field with a sub-field node gets a combined key such as Address.City; a
				// group field written without one keeps its plain name.
				fieldLinkName = fieldLinkName + "." + eachFieldSet.getChild(0).getChild(0).getText();
			}	
			CommonTree fieldValueTree = (CommonTree) eachFieldSet.getChild(1);
			String value = expGen.getExpressionString(fieldValueTree);
			JSONObject valueJSON = new JSONObject();
			valueJSON.put("value", value);
			valueJSON.put("valueType", expGen.valueType(fieldValueTree));
			// Fields go into a HashMap keyed by that name, so a repeated name keeps only its last
			// value.
			fields.put(fieldLinkName,valueJSON);
		}
		// When the script sets no Added_User field, a default goes at the top level of the
		// statement JSON, not inside fieldsList.
		if(!hasAddedUser) {
			statementDet.put("Added_User", "zoho.loginuser");
		}
		statementDet.put("fieldsList", fields);
		return statementDet;
	}

	@Override
	public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {
		WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
		VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("addRecord", wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
		// The tree is adjusted for visual output before getJSON reads any expression from it.
		fixExpressionTreeForVisualJSON(statementTree);
		JSONObject statementMap = getJSON(statementTree, "");
		visualBuilderBeanObject.setVisualJson(statementMap);
		return visualBuilderBeanObject.getVisualBuilderMetaMap();
	}

	@Override
	public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws JSONException {
		HashMap<String, Object> detailsMap = getStatementDetContainer(tabSpace);
		JSONObject valueMap = statementJSON.getJSONObject("visualJSON");
		detailsMap.put("<FORMLINKNAME>", valueMap.getJSONObject("formLinkName").get("value"));
		StringBuilder fieldStr = new StringBuilder();
		JSONObject fieldValues = valueMap.getJSONObject("fieldsList");
		// Each fieldsList entry must be a JSON object whose value is a string, or the casts below
		// fail. Top-level keys such as Added_User are not read here.
		Iterator fieldKeys = fieldValues.keys();
		while (fieldKeys.hasNext()) {
			String fieldName = (String) fieldKeys.next();
			fieldStr.append(template.getFieldSyntax(fieldName, (String) ((JSONObject) fieldValues.get(fieldName)).get("value"), tabSpace));
		}
		// The template's whole field-line placeholder is replaced by all the generated field lines
		// together.
		detailsMap.put("\t<FIELDLINKNAME>=<VALUE>\n", fieldStr);
		return template.getSyntaxDef(template.getInsertSyntax(), detailsMap);
	}
}
