/*
 * Checks and converts one else-if branch, whose subtree holds the criteria at child 0's first
 * child and the branch body at child 1. validateStatements type-checks the criteria and then hands
 * the body to the inherited block validation. getSyntax renders script text, and getJSON builds a
 * visual-builder node holding the criteria and the child tasks. The two JSON-to-script methods
 * rebuild the branch text from such a node by reading the condition back from criteria.value.
 * validate, analyze and analyzeForExpr return null here.
 */
package com.zoho.deluge.validate.statements;

import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.generator.ExpressionGenerator;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.syntax.DelugeSyntaxes;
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

/**
 * 
 * 	This class validates the Else If Statements in the  "IF-ElseIF-Else" block.</br>
 *
 */
public class ElseIFStatementValidator extends BlockStatementValidator{
	
	private static final Logger LOGGER = Logger.getLogger(ElseIFStatementValidator.class.getName());
	
	public ElseIFStatementValidator(DelugeReferencer referencer,
			CommonTree statementTree) {
		super(referencer, statementTree);
	}

	@Override
	public VariableDataType validate(CommonTree statementTree) throws Exception {
		return null;
	}
	
	public boolean validateStatements(CommonTree statementTree)
			throws Exception {
		// The criteria's data type comes back as a string; a boolean type or the literal "OBJECT"
		// passes, and any other value is logged at SEVERE level.
		String dataType = getExpressionValidator().validateCriteria((CommonTree) statementTree.getChild(0).getChild(0));
		if(!OperatorConstants.isBoolean(dataType) && !dataType.equals("OBJECT")){
			LOGGER.log(Level.SEVERE, "[ElseIFStatementValidator][datatype]::{0}", new String[] {dataType});
			// When isDRESpecific returns true the mismatch is only logged and the body is still
			// validated; otherwise a PopulateException carries the found type, the statement's
			// line, column -1 and BOOLEAN as the expected type.
			if (!ClientServiceFactory.getInstance().isDRESpecific()) {
				throw new PopulateException("properCriteria", new String[] {dataType}, statementTree.getLine() ,-1,new String[] {dataType,"BOOLEAN"},new String[] {"BOOLEAN"});
			}
		}
		CommonTree workflowValidationTree = (CommonTree)statementTree.getChild(1);
		// The body is validated with false as the second argument, the same call
		// ElseStatementValidator makes for its body.
		return validateStatements(workflowValidationTree, false);
	}

	@Override
	public DelugeStatement analyze(CommonTree statementTree) {
		return null;
	}

	@Override
	public DelugeStatement analyzeForExpr(CommonTree statementTree) {
		return null;
	}

	@Override
	public int getType() {
		// Fixed type code for this validator; ElseStatementValidator returns 10.
		return 9;
	}

	@Override
	public String getSyntax(CommonTree statementTree, String tabSpace) throws Exception {
		HashMap<String, Object> elseIfBlockMap = getStatementDetContainer(tabSpace);
		StringBuffer elseIfExpr = new StringBuffer();
		CommonTree criteriaTree = (CommonTree)statementTree.getChild(0).getChild(0);
		// The criteria string and the generated body fill the <CONDITION> and <WORKFLOW>
		// placeholders of the else-if template.
		String condition = getExpressionGenerator().getCriteriaString(criteriaTree);
		elseIfBlockMap.put("<CONDITION>", condition);
		CommonTree workflowTree = (CommonTree)statementTree.getChild(1);
		String blockStatements = generateStatements(workflowTree, tabSpace);
		elseIfBlockMap.put("<WORKFLOW>", blockStatements);
		// Each child of the first type-46 child, if there is one, contributes the expression at
		// its own child 0, rendered through the comment syntax and followed by a newline; all of
		// these come before the else-if text in the result.
		CommonTree commentTree = (CommonTree) statementTree.getFirstChildWithType(46);
 		if(commentTree != null) {
 			for(int i = 0; i < commentTree.getChildCount(); i++){
				HashMap<String, Object> commentMap = getStatementDetContainer(tabSpace);
				String value = getExpressionGenerator().getExpressionString((CommonTree) commentTree.getChild(i).getChild(0));
   				commentMap.put("<VALUE>", value);
   				elseIfExpr.append(getTemplate().getSyntaxDef(getTemplate().getCommentSyntax(), commentMap))
				.append("\n");
   			}
   		}
		elseIfExpr.append(getTemplate().getSyntaxDef(getTemplate().getElseIfSyntax(), elseIfBlockMap));
		return elseIfExpr.toString();
	}
	
	@Override
	public JSONObject getJSON(CommonTree statementTree,String tabSpace) throws Exception{
		try{
			// The type-46 children are handed to CommentTaskValidator first; the JSON they return
			// is not attached to this node.
			CommonTree commentTree = (CommonTree) statementTree.getFirstChildWithType(46);
			if(commentTree != null) {
				for(int i = 0;i <commentTree.getChildCount();i++) {
					CommentTaskValidator commentTaskValidator = new CommentTaskValidator(getReferencer(),(CommonTree) commentTree.getChild(i));
					commentTaskValidator.generateStatementJSON((CommonTree)commentTree.getChild(i));
				}
			}
			// Description, summary and current block id are read after the comment children are
			// processed but before the body is converted, and these captured values label the
			// ElseIf node.
			WorkFlowSymbolTable wfSymTable=getReferencer().getWfSymTable();
			String description = wfSymTable.getDescription();
			String summary = wfSymTable.getSummary();
			String blockId = wfSymTable.getCurrentBlockId();
			CommonTree workflowTree = (CommonTree) statementTree.getChild(1);
			JSONArray blockStatements = getJSONArray(workflowTree, tabSpace);
			CommonTree criteriaTree = (CommonTree)statementTree.getChild(0).getChild(0);
			// The criteria tree is adjusted before valueType and getCriteriaString read it, so
			// both see the same adjusted tree.
			fixExpressionTreeForVisualJSON(criteriaTree);
			VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("ElseIf", description, summary,blockId,getReferencer());
			JSONObject statementJSON = new JSONObject();
			JSONObject criteriaJSON = new JSONObject();
			ExpressionGenerator expGen = getExpressionGenerator();
			criteriaJSON.put("valueType", expGen.valueType(criteriaTree));
			// The stored value is the criteria string itself, which both JSON-to-script methods
			// later insert unchanged as <CONDITION>.
			criteriaJSON.put("value", expGen.getCriteriaString(criteriaTree));
			statementJSON.put("criteria", criteriaJSON);
			visualBuilderBeanObject.setVisualJson(statementJSON);
			visualBuilderBeanObject.setChildTask(blockStatements);
			return visualBuilderBeanObject.getVisualBuilderMetaMap();
			}catch (PopulateException ex) {
				// A PopulateException raised without a line number (-1) gets this statement's line
				// before being rethrown; one that already has a line keeps it.
				if(ex.getLineNumber()==-1) {
					ex.setLineNo(statementTree.getLine());
				}
				throw ex;
			}
	}
	
	 @Override
	 public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template,String tabSpace) throws Exception {
		 HashMap<String, Object> elseIfBlockMap = getStatementDetContainer(tabSpace);
		 JSONObject visualJSON = statementJSON.getJSONObject(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey());
		 // Missing keys fall back to block id "-1" and an empty summary and description, which
		 // feed generateSystemGeneratedComments; its result is prefixed with tabSpace ahead of the
		 // branch text.
		 String blockID = statementJSON.optString(VisualBuilderBeanObject.VisualBlockJSONKeys.BLOCK_ID.getKey(), "-1");
		 String summary = statementJSON.optString(VisualBuilderBeanObject.VisualBlockJSONKeys.SUMMARY.getKey(), "");
		 String description = statementJSON.optString(VisualBuilderBeanObject.VisualBlockJSONKeys.DESCRIPTION.getKey(), "");
		 StringBuffer elseIfExpr = new StringBuffer();
		 String comment = DelugeSyntaxes.generateSystemGeneratedComments(blockID, description, summary, tabSpace);
		 elseIfExpr.append(tabSpace).append(comment);
		 // With org.json, getJSONObject and get throw JSONException when the visual JSON, its
		 // criteria object or criteria.value is absent.
		 elseIfBlockMap.put("<CONDITION>", visualJSON.getJSONObject("criteria").get("value"));
		 // The child-tasks array is required and is turned back into script to form the <WORKFLOW>
		 // body.
		 elseIfBlockMap.put("<WORKFLOW>", generateStatementsFromJSON(statementJSON.getJSONArray(VisualBuilderBeanObject.VisualBlockJSONKeys.CHILD_TASKS.getKey()),tabSpace));
		 elseIfExpr.append(template.getSyntaxDef(template.getElseIfSyntax(), elseIfBlockMap));
		 return elseIfExpr.toString();
		 }
	 
	 @Override
	 public String generateScriptHeaderFromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws Exception {
		 // Fills the same else-if template with an empty <WORKFLOW> and without the
		 // system-generated comment prefix, so only the condition comes from the JSON.
		 HashMap<String, Object> elseIfBlockMap = getStatementDetContainer(tabSpace);
		 StringBuffer elseIfExpr = new StringBuffer();
		 JSONObject visualJSON = statementJSON.getJSONObject(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey());
		 elseIfBlockMap.put("<CONDITION>", visualJSON.getJSONObject("criteria").get("value"));
		 elseIfBlockMap.put("<WORKFLOW>", "");
		 elseIfExpr.append(template.getSyntaxDef(template.getElseIfSyntax(), elseIfBlockMap));
		 return elseIfExpr.toString();
	 }
}
