/*
 * Handles statements that delete the records of a form, with optional criteria. validate resolves
 * the form's view and checks the DELETERECORD data-access restriction for it, while analyze and
 * analyzeForExpr read the DO subtree (form id as child 0, criteria as a type-8 child) and build
 * one of two DeleteStatement classes, chosen by isCPA. getSyntax renders script from the tree,
 * getJSON stores formLinkName and criteria for the visual builder, and generateScriptfromJSON
 * reads those two keys back into the delete template.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.analyzer.TreeToExpressionConverter;
import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.deluge.v1.statements.DeleteStatement;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import java.util.HashMap;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteStatementValidator extends StatementValidatorImpl {

	public DeleteStatementValidator(DelugeReferencer referencer, CommonTree statementTree) {
		super(referencer, statementTree);
	}

	@Override
	public VariableDataType validate(CommonTree statementTree) throws Exception {
		// The returned view is needed so the access restriction can be checked against that
		// specific form.
		NView nview=getExpressionValidator().validateCrDataObjectTask(statementTree, true, getVariableName(), null);
		getReferencer().getWfValidator().getValidationRestrictionInterface().validateDataAccessRestriction("DELETERECORD", nview, statementTree.getLine());
		return null;
	}

	@Override
	public DelugeStatement analyze(CommonTree statementTree) {
		// 26 is the DO token type, 8 the criteria token type
		CommonTree doTree = (CommonTree) statementTree.getFirstChildWithType(26);
		// The form child's text is parsed as a Long, so non-numeric text throws
		// NumberFormatException here.
		Long formID = Long.valueOf(doTree.getChild(0).getText());
		NView refForm = null;
		try {
			// A failed view lookup is printed and analysis continues with criteria analysis.
			refForm = getSymbolTable().getNView(formID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		getExpressionAnalyzer().analyzeCriteria((CommonTree) doTree.getFirstChildWithType(8));
		// isCPA selects the v1 DeleteStatement class; otherwise the class from the statements
		// package is used.
		if (getReferencer().isCPA()) {
			DeleteStatement deleteState = new DeleteStatement(statementTree);
			return deleteState;
		} else {
			com.zoho.deluge.statements.DeleteStatement deleteState = new com.zoho.deluge.statements.DeleteStatement(statementTree);
			return deleteState;
		}
	}

	@Override
	public DelugeStatement analyzeForExpr(CommonTree statementTree) {
		CommonTree doTree = (CommonTree) statementTree.getFirstChildWithType(26);
		Long formID = Long.valueOf(doTree.getChild(0).getText());
		getExpressionAnalyzer().analyzeCriteria((CommonTree) doTree.getFirstChildWithType(8));
		CommonTree criteriaTree = (CommonTree) doTree.getFirstChildWithType(8);
		if (getReferencer().isCPA()) {
			// Both variants take the line, fetch criteria converted from the criteria tree, and
			// the form ID.
			return new DeleteStatement(statementTree.getLine(),TreeToExpressionConverter.getFetchCriteria(criteriaTree, getReferencer()), formID);
		} else {
			return new com.zoho.deluge.statements.DeleteStatement(statementTree.getLine(),TreeToExpressionConverter.getFetchCriteria(criteriaTree, getReferencer()), formID);
		}
	}

	@Override
	public int getType() {
		return 121;
	}

	@Override
	public String getSyntax(CommonTree statementTree, String tabSpace) {
		// The CR object detail map built from the tree supplies the template placeholders, and the
		// tab space is added to it.
		HashMap<String, Object> deleteMap = getExpressionGenerator().getCrObjectDetail(statementTree);
		addToDetContainer(deleteMap, "<ADDITIONAL_SPACE>",tabSpace);
		return getTemplate().getSyntaxDef(getTemplate().getDeleteSyntax(),deleteMap);
	}

	@Override
	public JSONObject getJSON(CommonTree statementTree, String tabSpace) throws Exception {
		JSONObject statementDet = getStatementJSONContainer(tabSpace, statementTree.getLine());
		// Here child 0 is taken as the DO subtree directly, rather than searched for by type as in
		// analyze.
		CommonTree doExpr = (CommonTree) statementTree.getChild(0);

		// DO expr
		String fetFormLinkName = doExpr.getChild(0).getText();
		// The form link name is stored with valueType "variable".
		statementDet.put("formLinkName", new JSONObject().put("value", fetFormLinkName).put("valueType", "variable"));

		CommonTree boolExpr = (CommonTree) doExpr.getFirstChildWithType(8);
		// The criteria key is written only when a criteria node exists, which
		// generateScriptfromJSON checks before filling "<CONDITION>".
		if (boolExpr != null) {
			// Criteria are stringified against the form's view when the symbol table has the form,
			// else against the referenced view from the workflow symbol table.
			String criteriaStr = getExpressionGenerator().getCriteriaString((CommonTree) boolExpr.getChild(0), getSymbolTable().hasForm(fetFormLinkName)?getSymbolTable().getNView(fetFormLinkName):getReferencer().getWfSymTable().getRefNView(fetFormLinkName));
			statementDet.put("criteria", new JSONObject().put("value", criteriaStr).put("valueType", "expression"));
		}
		return statementDet;
	}

	@Override
	public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {
		WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
		VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("DeleteRecords",wfSymTable.getDescription(),wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(),getReferencer());
		// The tree is adjusted before getJSON reads it.
		fixExpressionTreeForVisualJSON(statementTree);
		JSONObject statementMap = getJSON(statementTree, "");
		// The whole statement JSON becomes the visual JSON, with no VISUAL_JSON sub-key as in the
		// alert validator.
		visualBuilderBeanObject.setVisualJson(statementMap);
		return visualBuilderBeanObject.getVisualBuilderMetaMap();
	}
	
	@Override
	public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws JSONException {
		HashMap<String, Object> detailsMap = getStatementDetContainer(tabSpace);
		JSONObject visualJSON = statementJSON.getJSONObject("visualJSON");
		detailsMap.put("<FORMLINKNAME>", visualJSON.getJSONObject("formLinkName").get("value"));
		// Without criteria the "<CONDITION>" placeholder is left unset in the details map.
		if (visualJSON.has("criteria")) {
			detailsMap.put("<CONDITION>", visualJSON.getJSONObject("criteria").get("value"));
		}
		return template.getSyntaxDef(template.getDeleteSyntax(), detailsMap);
	}
}
