/*
 * Handles statements with an optional value expression as first child and renders them as return
 * or empty-return syntax. Validation returns the expression's data type, and analysis produces a
 * BranchingStatement. getJSON builds visual JSON holding the value, its data type and, for some
 * expression types, argument details or a collection task name. generateScriptfromJSON turns that
 * JSON back into return syntax, and getParentLoopStatement lets subclasses find an enclosing loop
 * by walking parent validators.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.analyzer.TreeToExpressionConverter;
import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.statements.BranchingStatement;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import java.util.HashMap;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONArray;
import org.json.JSONObject;

public class BranchingStatementValidator extends StatementValidatorImpl {

	public BranchingStatementValidator(DelugeReferencer referencer, CommonTree statementTree) {
		super(referencer, statementTree);
	}

	@Override
	public VariableDataType validate(CommonTree statementTree) throws Exception {
		// A statement without a child carries no value, so no type is returned.
		if (statementTree.getChildCount() > 0) {
			return getExpressionValidator().validateExpression((CommonTree) statementTree.getChild(0));
		}
		return null;
	}
	
	@Override
	public DelugeStatement analyze(CommonTree statementTree) {
		BranchingStatement branchStatement = new BranchingStatement(statementTree);
		if (statementTree.getChildCount() > 0) {
			getExpressionAnalyzer().analyzeExpression((CommonTree) statementTree.getChild(0));
		}
		return branchStatement;
	}

	@Override
	public DelugeStatement analyzeForExpr(CommonTree statementTree) {
		if (statementTree.getChildCount() > 0) {
			getExpressionAnalyzer().analyzeExpression((CommonTree) statementTree.getChild(0));
		}	
		// The converted value expression is null when there is no first child; the statement text
		// and line are kept with it.
		return new BranchingStatement(statementTree.getText(), statementTree.getChild(0) == null ? null : TreeToExpressionConverter.convertToExpression((CommonTree) statementTree.getChild(0), getReferencer()), statementTree.getLine());
	}

	 @Override
	 public String getSyntax(CommonTree statementTree, String tabSpace) {
		String taskName = null;
		HashMap<String, Object> statementDet = getStatementDetContainer(tabSpace);

		// With a child, its expression string fills "<VALUE>" in return syntax; with none, the
		// empty-return syntax is used and needs no value.
		if (statementTree.getChildCount() > 0) {
			CommonTree expressionTree = (CommonTree) statementTree.getChild(0);
			String value = getExpressionGenerator().getExpressionString(expressionTree);
			statementDet.put("<VALUE>", value);

			taskName = getTemplate().getReturnSyntax();
		} else {
			taskName = getTemplate().getEmptyReturnSyntax();
		}
		return getTemplate().getSyntaxDef(taskName, statementDet);
	 }

	@Override 
	 public JSONObject getJSON(CommonTree statementTree, String tabSpace) throws Exception {
		JSONObject statementDet = getStatementJSONContainer(tabSpace, statementTree.getLine());
		JSONObject statementMap = new JSONObject();
		// Without a first child the visual JSON is empty. Otherwise its data type comes from
		// validating that expression.
		if (statementTree.getChildCount() == 0) {
			statementDet.put(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey(), statementMap);
			return statementDet;
		}
		// The expression is validated again here to get its data type, so any exception from
		// validation propagates out of getJSON.
		statementMap.put("dataType", getExpressionValidator().validateExpression((CommonTree) statementTree.getChild(0)).getDataType());
		CommonTree expressionTree = (CommonTree) statementTree.getChild(0);
		JSONObject valueJSON = new JSONObject(); 
		HashMap<String, Object> valueMap=new HashMap<String, Object>();
		// A statement bean from the workflow generator is used as the value if one exists.
		// valueMap is passed only to the getExpressionString fallback, so when a bean is used,
		// functionType and taskName read from the map are null, and JSONObject.put with null
		// stores nothing.
		JSONObject statementJson = getWorkflowGenerator().generateStatementBean(expressionTree);
		valueJSON.put("value",statementJson != null ? statementJson : getExpressionGenerator().getExpressionString(expressionTree, "",valueMap, true));
		valueJSON.put("functionType", valueMap.get("functionType"));
		valueJSON.put("valueType", getExpressionGenerator().valueType(expressionTree));
		statementDet.put("taskName", valueMap.get("taskName"));
		statementMap.put("value", valueJSON);
		// For a type-29 expression, an "IntegrationFunction" gets parameter details merged into
		// statementMap using the param names gathered in valueMap; other calls store an
		// "ARGUMENTS" array when the first child has a type-33 child.
		if(expressionTree.getType() == 29) {
			if(valueJSON.has("functionType") && valueJSON.getString("functionType").equals("IntegrationFunction")){
				CommonTree args = (CommonTree) ((CommonTree) expressionTree.getChild(0)).getFirstChildWithType(33);
				for (int i = 0; i < args.getChildCount(); i++) {
					getExpressionGenerator().getIntegrationParamDetailDirect(args, ((HashMap<String, String>)valueMap.get("params")).keySet(), statementMap);
				}
			}else {
				if(((CommonTree) expressionTree.getChild(0)).getFirstChildWithType(33) != null)
					for (int i = 0; i < ((CommonTree) expressionTree.getChild(0)).getFirstChildWithType(33) .getChildCount(); i++) {
						CommonTree args = (CommonTree) ((CommonTree) expressionTree.getChild(0)).getFirstChildWithType(33);
						JSONArray paramDet = getExpressionGenerator().getParamDetail(args);
						statementMap.put("ARGUMENTS", paramDet);
					}
			}
		}
		// Types 139, 138 and 137 map to the task names createCollection, createList and createMap
		// respectively.
		if(expressionTree.getType()== 139 || expressionTree.getType() == 138  || expressionTree.getType()== 137) {
			statementDet.put(VisualBuilderBeanObject.VisualBlockJSONKeys.TASK_NAME.getKey(),expressionTree.getType()== 139?"createCollection":expressionTree.getType() == 138?"createList":"createMap");
		}
		statementDet.put(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey(), statementMap);
		statementDet.put("taskName", valueMap.get("taskName"));
		return statementDet;
    }
	
	/**
	 * Stops at the first ancestor that is a looping statement; returns null when no ancestor
	 * loops, including when there is no parent.
	 */
	public StatementValidator getParentLoopStatement() {
		StatementValidator parentStatement = getParentStatement();
		while (parentStatement != null) {
			if (parentStatement.isLoopingStatement()) {
				break;
			}
			parentStatement = parentStatement.getParentStatement();
		}
		return parentStatement;
	}

    @Override
    public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {
        WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
        // The block kind is the statement's text in lower case.
        VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject(statementTree.getText().toLowerCase(), wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
        fixExpressionTreeForVisualJSON(statementTree);
        JSONObject statementMap = getJSON(statementTree, "");
        // Only the visual JSON part of getJSON's result is stored, and the task name is copied
        // over separately when getJSON recorded one.
        visualBuilderBeanObject.setVisualJson(statementMap.getJSONObject(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey()));
        if(statementMap.has("taskName")) {
        	visualBuilderBeanObject.setVBTaskName(statementMap.getString("taskName"));
        }
        return visualBuilderBeanObject.getVisualBuilderMetaMap();
    }

   @Override
   public String generateScriptfromJSON(JSONObject statementJSON,DelugeSyntaxes template,String tabSpace) throws Exception {
        HashMap<String, Object> detailsMap = getStatementDetContainer(tabSpace);
        JSONObject visualJSON = statementJSON.getJSONObject("visualJSON");
        Object value = visualJSON.getJSONObject("value").get("value");
  	  	// A JSONObject value is a nested statement bean and is rendered back to script through the
  	  	// template; any other value is read as a string.
  	  	if(value instanceof JSONObject) {
  	  		value = template.iterateWorkFlow((JSONObject)value,"",false).toString();
  	  	}
  	  	else {
  	  		value = visualJSON.getJSONObject("value").getString("value");
  	  	}
        detailsMap.put("<VALUE>",value);
        // Only return syntax is produced here, filled with "<VALUE>".
        return template.getSyntaxDef(template.getReturnSyntax(), detailsMap);
    }

}
