package com.zoho.deluge.generator;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.deluge.validate.statements.DelugeReferencer;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.VariableDataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExpressionGenerator {

	private static Logger logger = Logger.getLogger(ExpressionGenerator.class.getName());
	private DelugeReferencer reference = null;

	/**
	 * Load failures are logged and swallowed, so callers go on with whatever details were loaded.
	 */
	private static void loadNViewCompDetails(NView refNView) {
		try {
			refNView.loadNViewCompDetails();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error on loading lookup related fields", ex);
		}
	}

	/**
	 * A name found in the symbol table is always "variable", even when its token type is one of
	 * the four static types. Types 191 and 810 are "variable" whether or not they are declared.
	 */
	public String valueType(CommonTree expression) {
		int expressionType = expression.getType();
		if (( expressionType == 808  || expressionType == 809
						|| expressionType == 750|| expressionType == 420)
				&& ! reference.getWfSymTable().hasVariable(expression.getText())) {
			return "static";
		} else if (reference.getWfSymTable().hasVariable(expression.getText())
				|| (expressionType == 191)
				|| (expressionType == 810)) {
			return "variable";
		} else {
			return "expression";
		}

	}

	public String getAsyncFunction(CommonTree asyncFunctionTree, String tabSpace) {

		// <CALL_FUNCTION> is set only when a function syntax was produced, and <TAG> only when the
		// queue node has a second child.
		HashMap<String, Object> queueMap = putTaskMap("<ADDITIONAL_SPACE>", tabSpace);

		// async function definition
		CommonTree queueTree = (CommonTree) asyncFunctionTree.getFirstChildWithType(321);

		// method node
		CommonTree functionTree = (CommonTree) queueTree.getFirstChildWithType(32).getChild(0);
		functionTree.getText();

		String callFunctionSyntax = getFunction(functionTree, null);
		String queueSyntax = this.getTemplate().getAsyncFunctionSyntax();

		if (callFunctionSyntax != null) {
			queueMap.put("<CALL_FUNCTION>", callFunctionSyntax);
		}

		// methods default tag
		if ((queueTree.getChildCount() > 1)) {

			CommonTree tagTree = (CommonTree) (queueTree.getChild(1)).getChild(0);
			queueMap.put("<TAG>", getExpressionString(tagTree));
		}
		String syntax = this.getTemplate().getSyntaxDef(queueSyntax, queueMap);

		return syntax;

	}

	private String getSubCompDisplayName(String subComp, int compType) {
		return reference.getExternal().getSubCompDisplayName(compType, subComp.toLowerCase());
	}

	/**
	 * Builds the criteria as a JSON array; the last entry carries no group operator.
	 */
	public Object buildCriteriaJSONArray(CommonTree criteriaTree, NView refFormBean) throws Exception {

		// A single JSONObject is wrapped into an array, and any other non-array result, such as a
		// plain string, is rejected. In an array, the last entry's group operator is removed
		// because nothing follows it.
		Object criteriaResponse = buildCriteriaJSONArray(criteriaTree, refFormBean, true);

		if (criteriaResponse instanceof JSONArray) {
			int len = ((JSONArray) criteriaResponse).length();
			if (len > 0) {
				Object lastObj = ((JSONArray) criteriaResponse).get(len - 1);
				if (lastObj instanceof JSONObject) {
					((JSONObject) lastObj).remove("conditionalGroupOperator");
				} 
			}
		} else if (criteriaResponse instanceof JSONObject) {
			criteriaResponse = new JSONArray().put(criteriaResponse);
		} else {
			throw new PopulateException("unSupportedCriteriaBuilder");
		}
		return criteriaResponse;
	}

	/**
	 * The order of branches matters. A leaf naming a component of formBean is returned as a bare
	 * field name before any type check. Any node with exactly one child is handled before the type
	 * tests below.
	 */
	public Object buildCriteriaJSONArray(CommonTree criteriaTree, NView formBean, boolean isLeftExpr) throws Exception {
		if (criteriaTree.getChildCount() <= 0 && formBean != null && formBean.hasNViewComp(criteriaTree.getText())) {
			return criteriaTree.getText();
		} else if (criteriaTree.getChildCount() == 1) {
			return handleSingleChildCase(criteriaTree, formBean, isLeftExpr);
		} else if (criteriaTree.getType() == 140) {
			return handleFilterCriteriaCase(criteriaTree, formBean);
		} else if (criteriaTree.getChildCount() == 2
				&& (criteriaTree.getType() == 753 || criteriaTree.getType() == 752)) {
			return handleLogicalAndOrCase(criteriaTree, formBean);
		} else if (criteriaTree.getType() == 48 || criteriaTree.getType() == 191) {
			return getExpressionString(criteriaTree);
		} else if (criteriaTree.getChildCount() > 1 && DelugeSyntaxes.isRelationOpr(criteriaTree.getText())) {
			return handleRelationOperatorCase(criteriaTree, formBean);
		} else if (!isLeftExpr && criteriaTree.getText().toUpperCase().contains("THIS.VARIABLES")) {
			return criteriaTree.getText().replaceAll("\"", "");
		} else {
			return getExpressionString(criteriaTree);
		}
	}

	private Object handleSingleChildCase(CommonTree criteriaTree, NView formBean, boolean isLeftExpr) throws Exception {
		int operator = criteriaTree.getType();
		if (operator == 807 || operator == 766 || operator == 354
				|| operator == 749 || operator == 85 || operator == 86) {
			// These wrapper types unwrap to their only child and keep isLeftExpr unchanged.
			return buildCriteriaJSONArray((CommonTree) criteriaTree.getChild(0), formBean, isLeftExpr);
		} else if (operator == 754) {
			CommonTree subCriTree = (CommonTree) criteriaTree.getChild(0);
			// A 754 node is accepted only around a subtree that has children and yields a
			// JSONObject. Anything else throws.
			if (subCriTree.getChildCount() == 0) {
				throw new PopulateException("unSupportedCriteriaBuilder");
			}
			Object criteriaStr = buildCriteriaJSONArray(subCriTree, formBean, isLeftExpr);
			if (criteriaStr instanceof JSONObject) {
				return criteriaStr;
			} else {
				throw new PopulateException("unSupportedCriteriaBuilder");
			}
		} else if(criteriaTree.getType() == 191 && isLeftExpr && ((!isCustomWorkflow() && this.getNView()!=null && this.getNView().hasNViewComp(criteriaTree.getChild(0).getText())) 
				 || (formBean != null && formBean.hasNViewComp(criteriaTree.getChild(0).getText())))) {
			return getCriteriaString(criteriaTree);
		} else if (criteriaTree.getType() == 191
				 && (criteriaTree.getChild(0).getType() == 424)
				 && criteriaTree.getChild(0).getChildCount() == 1) // input.<_inputs_>
		 {
			return "input".concat(".".concat(criteriaTree.getChild(0).getChild(0).getText()));
		 }
		else if (operator == 29) {
			return handleFunctionCriteria(criteriaTree);
		} else {
			return getExpressionString(criteriaTree);
		}
	}

	private Object handleFunctionCriteria(CommonTree criteriaTree) throws Exception {
		HashMap<String, Object> exprMap = getFunction((CommonTree) criteriaTree.getChild(0), false);
		if (!exprMap.isEmpty()) {
			String operatorVar = (String) exprMap.get("<FUNCTION>");
			// JSON is built only when this node is the root, sits directly under a logical
			// operator, or sits under a 754 node whose own parent is the root or a logical
			// operator. Anywhere else the call is returned as the string "field.op(params)".
			boolean topLevelOrLogicalParent = criteriaTree.getParent() == null
					|| (criteriaTree.getParent() != null && DelugeSyntaxes.isLogicalOpr(criteriaTree.getParent().getText()))
					|| (criteriaTree.getParent() != null && criteriaTree.getParent().getType() == 754 && 
					(criteriaTree.getParent().getParent() == null || (criteriaTree.getParent().getParent() != null && DelugeSyntaxes.isLogicalOpr(criteriaTree.getParent().getParent().getText()))));

			if (topLevelOrLogicalParent) {
				JSONObject criteriaJSON = new JSONObject();
				JSONObject criteriaValueJson = new JSONObject();

				criteriaValueJson.put("criteriaField", (String) exprMap.get("<APPLIEDVAR>"));

				// A CONTAINS call under a 754 parent becomes NOT_CONTAINS, so the 754 wrapper in
				// handleSingleChildCase can return this JSONObject as it is.
				if(operatorVar.equalsIgnoreCase("CONTAINS")&& criteriaTree.getParent() != null && criteriaTree.getParent().getType() == 754 ) {
					operatorVar = "NOT_CONTAINS";
				}
				criteriaValueJson.put("relationOperator", DelugeSyntaxes.FilterOperation.getValueByOperator(DelugeSyntaxes.getVisualJSONCriteriaOperator(operatorVar)));

				JSONObject valueJSON = new JSONObject();
				valueJSON.put("value", (String) exprMap.get("<PARAMETERS>"));
				valueJSON.put("valueType", valueType((CommonTree) ((CommonTree) criteriaTree.getChild(0)).getFirstChildWithType(33).getChild(0)));

				criteriaValueJson.put("value", valueJSON);

				ArrayList<JSONObject> criteriaList = new ArrayList<JSONObject>();
				criteriaList.add(criteriaValueJson);
				criteriaJSON.put("criteria", criteriaList);

				return criteriaJSON;
			} else {
				return exprMap.get("<APPLIEDVAR>") + "." + operatorVar.toLowerCase() + "(" + exprMap.get("<PARAMETERS>") + ")";
			}
		} else {
			return exprMap;
		}
	}

	private Object handleFilterCriteriaCase(CommonTree criteriaTree, NView formBean) throws Exception {
		CommonTree argTree = (CommonTree) criteriaTree.getFirstChildWithType(33);
		Object idStr = buildCriteriaJSONArray((CommonTree) argTree.getChild(0), formBean, true); // ids
		// The result is assembled in this order: ids, "in", child 0 text (unless 772), argument 1,
		// child 1 text, then child 0 text (if 772). For example, ids "a", child 0 text "X" of
		// another type and child 1 text "Y" give "a in X Y".
		String criteriaStr = appendStringWithSpace(idStr, "in");
		criteriaStr = criteriaTree.getChild(0).getType() != 772 ? appendStringWithSpace(criteriaStr, criteriaTree.getChild(0).getText()) : criteriaStr;
		if (argTree.getChild(1) != null) {
			criteriaStr = appendStringWithSpace(criteriaStr, getExpressionString((CommonTree) argTree.getChild(1)));
		}
		criteriaStr = appendStringWithSpace(criteriaStr, criteriaTree.getChild(1).getText());
		criteriaStr = criteriaTree.getChild(0).getType() == 772 ? appendStringWithSpace(criteriaStr, criteriaTree.getChild(0).getText()) : criteriaStr;
		return criteriaStr;
	}

	private Object handleLogicalAndOrCase(CommonTree criteriaTree, NView formBean) throws Exception {
		JSONArray criteriaArray = new JSONArray();
		boolean isBracketNeeded = DelugeSyntaxes.isBracketNeeded(criteriaTree.getText(),(criteriaTree.getChild(0).getText()));
		Object criteriaStr = buildCriteriaJSONArray((CommonTree) criteriaTree.getChild(0), formBean, Boolean.TRUE);
		
		if (criteriaStr instanceof JSONObject) {
			((JSONObject) criteriaStr).put("conditionalGroupOperator", DelugeSyntaxes.getOperator(criteriaTree.getText()));
		}

		// With a bracket, an array result is wrapped into one group object. Its last inner entry
		// loses its operator, since only the group links to the next entry. Without a bracket, an
		// array is flattened into the result.
		if (isBracketNeeded) {
			if (criteriaStr instanceof JSONArray) {
				JSONObject criteriaJSON = new JSONObject();
				criteriaJSON.put("criteria", criteriaStr);

				// remove the group operator from the last object of the criteriaStr
				JSONObject jsonObject = (JSONObject)((JSONArray)criteriaStr).get(((JSONArray)criteriaStr).length()-1);
				jsonObject.remove("conditionalGroupOperator");

				criteriaJSON.put("conditionalGroupOperator", DelugeSyntaxes.getOperator(criteriaTree.getText()));
				criteriaArray.put(criteriaJSON);
			} else if (criteriaStr instanceof JSONObject) {
				criteriaArray.put(criteriaStr);
			}
		} else if (criteriaStr instanceof JSONArray) {
			criteriaArray = (JSONArray) criteriaStr;
		} else {
			criteriaArray.put(criteriaStr);
		}

		JSONObject criteriaJSON = new JSONObject();
		isBracketNeeded = DelugeSyntaxes.isBracketNeeded(criteriaTree.getText(),(criteriaTree.getChild(1).getText()));
		
		Object rExprCriStr = buildCriteriaJSONArray((CommonTree) criteriaTree.getChild(1), formBean, Boolean.TRUE);
		if (rExprCriStr instanceof JSONObject) {
			// Without a bracket, the right operand takes the parent's operator, because it joins
			// whatever follows at the parent level. At the root, or with a bracket, it keeps this
			// node's own operator.
			if (!isBracketNeeded && criteriaTree.getParent() != null) {
				((JSONObject) rExprCriStr).put("conditionalGroupOperator", DelugeSyntaxes.getOperator(criteriaTree.getParent().getText()));
			} else {
				((JSONObject) rExprCriStr).put("conditionalGroupOperator", DelugeSyntaxes.getOperator(criteriaTree.getText()));
			}
		}

		if (rExprCriStr != null && !isBracketNeeded) {
			if (rExprCriStr instanceof JSONArray) {
				for (int i = 0; i < ((JSONArray) rExprCriStr).length(); i++) {
					criteriaArray.put(((JSONArray) rExprCriStr).get(i));
				}
			} else {
				criteriaArray.put(rExprCriStr);
			}
		}

		if (isBracketNeeded) {
			if (rExprCriStr instanceof JSONArray) {
				JSONObject jsonObject = (JSONObject)((JSONArray)rExprCriStr).get(((JSONArray)rExprCriStr).length()-1);
				jsonObject.remove("conditionalGroupOperator");
			}
			criteriaJSON.put("criteria", rExprCriStr);
			criteriaJSON.put("conditionalGroupOperator", DelugeSyntaxes.getOperator(criteriaTree.getParent().getText()));
			criteriaArray.put(criteriaJSON);
		}
		return criteriaArray;
	}

	private Object handleRelationOperatorCase(CommonTree criteriaTree, NView formBean) throws Exception {
		JSONObject criteriaJSON = new JSONObject();

		String criteriaStr = buildCriteriaJSONArray((CommonTree) criteriaTree.getChild(0), formBean, true).toString();
		JSONObject criteriaValueJson = new JSONObject();

		criteriaValueJson.put("criteriaField", criteriaStr);

		String opr = criteriaTree.getText().toUpperCase();
		Object rExprCriStr = buildCriteriaJSONArray((CommonTree) criteriaTree.getChild(1), formBean, Boolean.FALSE);

		JSONObject valueJSON = new JSONObject();
		valueJSON.put("value", rExprCriStr);
		valueJSON.put("valueType", valueType((CommonTree) criteriaTree.getChild(1)));

		String dataType = null;

		// The data type is looked up in this order: workflow variable, system variable, formBean
		// component, then the referencer's NView. Only the part before the first dot is matched,
		// so "Lookup.Name" checks "Lookup". If none match, the call throws.
		if (getReferencer().getWfSymTable().getVariables().containsKey(criteriaStr)) {
			dataType = ((VariableDataType) getReferencer().getWfSymTable().getVariables().get(criteriaStr)).getDataType();
		} else if (DelugeSyntaxes.SystemVariable.isZohoSystemVariable(criteriaStr)) {
			dataType = DelugeSyntaxes.SystemVariable.getDataType(criteriaStr);
		} else if (formBean != null && (formBean.hasNViewComp(criteriaStr.split("\\.")[0]))) {
			dataType = reference.getExpValidator().validateLeftExpression((CommonTree) criteriaTree.getChild(0), formBean).get("DataType").toString();
		  } else if (reference.getNView() != null && reference.getNView().hasNViewComp(criteriaStr.split("\\.")[0])) {
			dataType = reference.getExpValidator().validateExpression((CommonTree)criteriaTree.getChild(0)).getDataType();
		} else {
			throw new PopulateException("unSupportedCriteriaBuilder");
		}

		// IS or IS_NOT against null, or against the text "null", becomes ISNULL or ISNOTNULL.
		if ((opr.equals("IS") || opr.equals("IS_NOT"))
				&& (rExprCriStr == null || rExprCriStr.toString().equals("null"))) {
			opr = opr.equals("IS") ? "ISNULL" : "ISNOTNULL";
		} else if ((getReferencer().getWfSymTable().getVariables().containsKey(criteriaStr) || (formBean != null && formBean.hasNViewComp(criteriaStr)))
				&& (dataType.equals("DATE")
						|| dataType.equals("TIME")
						|| dataType.equals("TIMESTAMP")
						|| dataType.equals("OBJECT"))
				&& (opr.equals("IS"))) {
			// For date, time, timestamp or object fields, IS gets the uppercased value appended.
			// For example, the value "today" gives "IS TODAY".
			opr = opr +" "+rExprCriStr.toString().toUpperCase();
		}

		criteriaValueJson.put("relationOperator", DelugeSyntaxes.FilterOperation.getValueByOperator(DelugeSyntaxes.getVisualJSONCriteriaOperator(opr)));
		criteriaValueJson.put("value", valueJSON);

		JSONArray criteriaList = new JSONArray();
		criteriaList.put(criteriaValueJson);
		criteriaJSON.put("criteria", criteriaList);

		return criteriaJSON;
	}

}
