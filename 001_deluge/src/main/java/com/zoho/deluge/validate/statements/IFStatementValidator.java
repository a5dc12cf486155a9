/*
 * Checks, converts and regenerates an if statement together with its else-if and else branches. In
 * the parse tree the condition sits under child 0 and the if body at child 1. Any else-if (type 9)
 * or else (type 10) nodes follow from index 2 on. Validation, script generation and JSON export
 * all walk this layout and hand each branch to its own validator. validate records in the workflow
 * symbol table whether every path ends in a return, and generateScriptfromJSON rebuilds script
 * text from the visual JSON, taking the branches from the sub-task array.
 */
package com.zoho.deluge.validate.statements;

import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.generator.ExpressionGenerator;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;
import com.zoho.workengine.parser.util.OperatorConstants;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONArray;
import org.json.JSONObject;

public class IFStatementValidator extends BlockStatementValidator {
	private static final Logger LOGGER = Logger.getLogger(IFStatementValidator.class.getName());

	public IFStatementValidator(DelugeReferencer referencer, CommonTree statementTree) {
		super(referencer, statementTree);
	}

	/**
	 * Checks the condition type, then validates the if body and every branch. The result is
	 * reported through the symbol table, and the returned value is always null.
	 */
	@Override
	public VariableDataType validate(CommonTree statementTree) throws Exception {
		String dataType = getExpressionValidator().validateCriteria((CommonTree) statementTree.getChild(0).getChild(0));
		// The condition must yield a boolean, a string or OBJECT. Any other type, for example a
		// number, is logged at SEVERE, and the DRE check then decides whether to reject it.
		if (!OperatorConstants.isBoolean(dataType) && !OperatorConstants.isString(dataType) && !dataType.equals("OBJECT")) {
			LOGGER.log(Level.SEVERE, "[IfStatementValidator] [validate] [stats] ::: {0} ", dataType);
			// When the client service is DRE-specific, the mismatch is only logged and validation
			// carries on. Otherwise a PopulateException reports the readable type name and the
			// statement's line.
			if(!ClientServiceFactory.getInstance().isDRESpecific()){
				throw new PopulateException("ifpropercriteria", FunctionsUtil.getDataTypeText(dataType), statementTree.getLine());
			}
		}		
		CommonTree workflowValidationTree = (CommonTree) statementTree.getChild(1);
		// isReturnExist starts as whether the if body itself ends in a return, and each branch
		// below narrows it.
		boolean isReturnExist = validateStatements(workflowValidationTree,false);
		boolean isElseExist = Boolean.FALSE;
		// children from index 2 on are the else-if (type 9) and else (type 10) branches
		for (int j = 2; j < statementTree.getChildCount(); j++) {
			CommonTree child = (CommonTree) statementTree.getChild(j);
			if (child.getType() == 9) {
				ElseIFStatementValidator elseIfVal = new ElseIFStatementValidator(getReferencer(), child);
				// The branch validator gets this validator's parent statement, so its nested
				// statements are checked in the same enclosing context as the if body.
				elseIfVal.setParentStatement(getParentStatement());
				boolean isReturnExistlocal = elseIfVal.validateStatements(child);
				// The flag stays true only while every branch seen so far returns; one branch
				// without a return makes it false for good.
				isReturnExist = isReturnExist && isReturnExistlocal ? Boolean.TRUE : Boolean.FALSE;
			} else if (child.getType() == 10) {
				isElseExist = Boolean.TRUE;
				ElseStatementValidator elseVal = new ElseStatementValidator(getReferencer(), child);
				elseVal.setParentStatement(getParentStatement());
				boolean isReturnExistlocal = elseVal.validateStatements(child);
				isReturnExist = isReturnExist && isReturnExistlocal ? Boolean.TRUE : Boolean.FALSE;
			}
		}
		// Without an else, some inputs fall through every branch, so a return is guaranteed only
		// when an else exists. For example, if the if body and one else-if both return but no else
		// follows, the flag ends false.
		isReturnExist = isReturnExist && isElseExist ? Boolean.TRUE : Boolean.FALSE;
		// The result is stored on the shared workflow symbol table, where later checks read it.
		getWFSymTable().setIsReturnExist(isReturnExist);
		return null;
	}

	/**
	 * Both analyze variants hand the whole if tree, branches included, to the expression analyzer
	 * along with the current looping flag.
	 */
	@Override
	public DelugeStatement analyze(CommonTree statementTree) throws Exception {
		
		return getExpressionAnalyzer().analyzeRuleStatement(statementTree,getIsLooping());
	}
	
	@Override
	public DelugeStatement analyzeForExpr(CommonTree statementTree) throws Exception {
		
		return getExpressionAnalyzer().analyzeRuleStatementForExpr(statementTree,getIsLooping());
	}

	@Override
	public int getType() {
		return 5;
	}

	/**
	 * Fills the if template with the condition string and the generated body. It then appends each
	 * else-if and else branch in tree order, each after a newline and with the same indentation.
	 */
	@Override
	public String getSyntax(CommonTree statementTree, String tabSpace) throws Exception {
		HashMap<String, Object> ifBlockMap = getStatementDetContainer(tabSpace);
		CommonTree criteriaTree = (CommonTree) statementTree.getChild(0).getChild(0);
		String condition = getExpressionGenerator().getCriteriaString(criteriaTree);
		ifBlockMap.put("<CONDITION>", condition);
		CommonTree workflowTree = (CommonTree) statementTree.getChild(1);
		String blockStatements = generateStatements(workflowTree, tabSpace);
		ifBlockMap.put("<WORKFLOW>", blockStatements);
		StringBuffer ifExpr =  new StringBuffer(getTemplate().getSyntaxDef(getTemplate().getIfSyntax(), ifBlockMap));
		for (int j = 2; j < statementTree.getChildCount(); j++) {
			CommonTree child = (CommonTree) statementTree.getChild(j);
			if (child.getType() == 9) {
				ifExpr.append("\n");
				ElseIFStatementValidator elseIfVal = new ElseIFStatementValidator(getReferencer(), child);
				ifExpr.append((new StringBuffer(elseIfVal.getSyntax(child, tabSpace))));
			} else if (child.getType() == 10) {
				ifExpr.append("\n");
				ElseStatementValidator elseVal = new ElseStatementValidator(getReferencer(), child);
				ifExpr.append((new StringBuffer(elseVal.getSyntax(child, tabSpace))));
			}
		}
		return ifExpr.toString();
	}

	/**
	 * The criteria's value and valueType go under the visual JSON key and the body's statements
	 * under the child-task key. Branch JSON objects are collected into separate ElseIf and Else
	 * arrays.
	 */
	@Override
	public JSONObject getJSON(CommonTree statementTree, String tabSpace) throws Exception {
		JSONObject statementDet = getStatementJSONContainer(tabSpace, statementTree.getLine());
		statementDet.put("taskName", "If");
		JSONObject criteriaJSON = new JSONObject();
		CommonTree criteriaTree = (CommonTree) statementTree.getChild(0).getChild(0);
		// The criteria tree is adjusted for visual output first, so both valueType and the
		// criteria string are read from the adjusted tree.
		fixExpressionTreeForVisualJSON(criteriaTree);
		ExpressionGenerator expGen = getExpressionGenerator();
		criteriaJSON.put("valueType", expGen.valueType(criteriaTree));
		criteriaJSON.put("value", expGen.getCriteriaString(criteriaTree));
		JSONObject criteria = new JSONObject();
		criteria.put("criteria", criteriaJSON);
		statementDet.put(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey(), criteria);
		// The referred variables are whatever the workflow symbol table holds when this runs.
		statementDet.put("referredVariables", getWFSymTable().getReferredVariables());
		CommonTree workflowTree = (CommonTree) statementTree.getChild(1);
		JSONArray statements = getJSONArray(workflowTree, tabSpace);
		statementDet.put(VisualBuilderBeanObject.VisualBlockJSONKeys.CHILD_TASKS.getKey(), statements);
		JSONArray elseIFBlock = new JSONArray();
		JSONArray elseBlock = new JSONArray();
		for (int j = 2; j < statementTree.getChildCount(); j++) {
			CommonTree child = (CommonTree) statementTree.getChild(j);
			if (child.getType() == 9) {
				ElseIFStatementValidator elseIfVal = new ElseIFStatementValidator(getReferencer(), child);
				elseIFBlock.put(elseIfVal.getJSON(child, tabSpace));
			} else if (child.getType() == 10) {
				ElseStatementValidator elseVal = new ElseStatementValidator(getReferencer(), child);
				elseBlock.put(elseVal.getJSON(child, tabSpace));
			}
		}
		// Empty branch arrays are left out, so a plain if has neither an ElseIf nor an Else key;
		// generateStatementJSON checks for both with has().
		if(elseIFBlock.length()>0) {
			statementDet.put("ElseIf", elseIFBlock);
		}
		if(elseBlock.length()>0) {
			statementDet.put("Else", elseBlock);
		}
		return statementDet;
	}

	/**
	 * Wraps getJSON output in a VisualBuilderBeanObject named If, with description, summary and
	 * block id taken from the workflow symbol table. Else-if entries are passed as sub-tasks
	 * before the else entry.
	 */
	@Override
	public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {		
		WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
		String description = wfSymTable.getDescription();
		String summary = wfSymTable.getSummary();
		String blockId = wfSymTable.getCurrentBlockId();		
		JSONObject statementMap = getJSON(statementTree, "");		
		VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("If", description, summary, blockId, getReferencer());
		JSONObject statementJSON = new JSONObject();
		// An empty visual JSON is set first, so the bean has one even when the getJSON output
		// lacks the visual key.
		visualBuilderBeanObject.setVisualJson(statementJSON);
		if(statementMap.has("referredVariables")) {
			visualBuilderBeanObject.setValues("referredVariables",statementMap.get("referredVariables"));
		}
		if(statementMap.has("ElseIf")) {
			visualBuilderBeanObject.setSubTask(statementMap.getJSONArray("ElseIf"));
		}	
		if(statementMap.has("Else")) {
			visualBuilderBeanObject.setSubTask(statementMap.getJSONArray("Else"));
		}
		if (statementMap.has(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey())) {
			visualBuilderBeanObject.setVisualJson(statementMap.getJSONObject(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey()));
		}
		if (statementMap.has(VisualBuilderBeanObject.VisualBlockJSONKeys.CHILD_TASKS.getKey())) {
			visualBuilderBeanObject.setChildTask(statementMap.getJSONArray(VisualBuilderBeanObject.VisualBlockJSONKeys.CHILD_TASKS.getKey()));
		}
		return visualBuilderBeanObject.getVisualBuilderMetaMap();
	}
	
	/**
	 * Reverses getJSON. The condition comes from visualJSON.criteria.value, the body from the
	 * child-task array, and the branches from the sub-task array in array order.
	 */
	@Override
	public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws Exception {
		HashMap<String, Object> ifBlockMap = getStatementDetContainer(tabSpace);
		JSONObject visualJSON = statementJSON.getJSONObject("visualJSON");
		ifBlockMap.put("<CONDITION>", visualJSON.getJSONObject("criteria").get("value"));
		ifBlockMap.put("<WORKFLOW>", generateStatementsFromJSON(statementJSON.getJSONArray(VisualBuilderBeanObject.VisualBlockJSONKeys.CHILD_TASKS.getKey()), tabSpace));
		StringBuffer ifExpr =  new StringBuffer(template.getSyntaxDef(template.getIfSyntax(), ifBlockMap));
		if (statementJSON.has(VisualBuilderBeanObject.VisualBlockJSONKeys.SUB_TASKS.getKey())) {
			JSONArray subTasks = statementJSON.getJSONArray(VisualBuilderBeanObject.VisualBlockJSONKeys.SUB_TASKS.getKey());
			for (int j = 0; j < subTasks.length(); j++) {
				JSONObject subTask = subTasks.getJSONObject(j);
				String taskName = subTask.get("taskName").toString();
				// Sub-task names are matched ignoring case, and any other taskName is skipped
				// without adding text.
				if (taskName.equalsIgnoreCase("ElseIf")) {
					ifExpr.append("\n");
					// The branch validators are built without a tree because here they work only
					// from the sub-task JSON.
					ElseIFStatementValidator elseIfVal = new ElseIFStatementValidator(getReferencer(), null);
					ifExpr.append((new StringBuffer(elseIfVal.generateScriptfromJSON(subTask,template,tabSpace))));
				}else if (taskName.equalsIgnoreCase("Else")) {
					ifExpr.append("\n");
					ElseStatementValidator elseVal = new ElseStatementValidator(getReferencer(), null);
					ifExpr.append((new StringBuffer(elseVal.generateScriptfromJSON(subTask, template,tabSpace))));
				}
			}
		}
		return ifExpr.toString();
	}

	/**
	 * Produces only the opening of the if: the same template with the condition filled in and an
	 * empty body, and no branches appended.
	 */
	@Override
	public String generateScriptHeaderFromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws Exception {
		HashMap<String, Object> ifBlockMap = getStatementDetContainer(tabSpace);
		JSONObject visualJSON = statementJSON.getJSONObject("visualJSON");
		ifBlockMap.put("<CONDITION>", visualJSON.getJSONObject("criteria").get("value"));
		ifBlockMap.put("<WORKFLOW>", "");
		StringBuffer ifExpr =  new StringBuffer(template.getSyntaxDef(template.getIfSyntax(), ifBlockMap));
		return ifExpr.toString();
	}
}
