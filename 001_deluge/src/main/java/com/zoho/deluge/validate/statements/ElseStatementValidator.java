/*
 * Handles an else branch, whose subtree holds only a body at child 0 and no criteria, following
 * the same steps as ElseIFStatementValidator without any condition. validateStatements passes the
 * body to the inherited block validation. getSyntax and getJSON turn the subtree into script text
 * or into a visual-builder node named "Else" with an empty visual JSON. The two JSON-to-script
 * methods fill the else template from such a node.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import java.util.HashMap;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 	This class validates the Else Statements in the "IF-ElseIF-Else" block. </br>
 *
 */
public class ElseStatementValidator extends BlockStatementValidator{

	public ElseStatementValidator(DelugeReferencer referencer,
			CommonTree statementTree) {
		super(referencer, statementTree);
	}

	@Override
	public VariableDataType validate(CommonTree statementTree) throws Exception {
		return null;
	}
	
	public boolean validateStatements(CommonTree statementTree)
			throws Exception {
		// No condition is checked here; the body is validated with false as the second argument.
		return validateStatements((CommonTree)statementTree.getChild(0), false);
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
		return 10;
	}

	@Override
	public String getSyntax(CommonTree statementTree, String tabSpace) throws Exception {
		HashMap<String, Object> elseBlockMap = getStatementDetContainer(tabSpace);
		StringBuffer elseExpr = new StringBuffer();
		CommonTree workflowTree = (CommonTree)statementTree.getChild(0);
		// The body text is generated before the type-46 comment children are rendered, yet in the
		// result the comments come first and the else template last.
		String blockStatements = generateStatements(workflowTree, tabSpace);
		CommonTree commentTree = (CommonTree) statementTree.getFirstChildWithType(46);
 		if(commentTree != null) {
 			// Each comment child contributes the expression at its child 0, rendered through the
 			// comment syntax and followed by a newline.
 			for(int i = 0; i < commentTree.getChildCount(); i++){
				HashMap<String, Object> commentMap = getStatementDetContainer(tabSpace);
				String value = getExpressionGenerator().getExpressionString((CommonTree) commentTree.getChild(i).getChild(0));
   				commentMap.put("<VALUE>", value);
   				elseExpr.append(getTemplate().getSyntaxDef(getTemplate().getCommentSyntax(), commentMap))
				.append("\n");
   			}
   		}
		elseBlockMap.put("<WORKFLOW>", blockStatements);
		elseExpr.append(getTemplate().getSyntaxDef(getTemplate().getElseSyntax(), elseBlockMap));
		return elseExpr.toString();
	}
	
	@Override
	public JSONObject getJSON(CommonTree statementTree,String tabSpace) throws Exception{
		// Unlike the else-if version there is no catch here, so a PopulateException leaves with
		// whatever line number it already has.
		CommonTree commentTree = (CommonTree) statementTree.getFirstChildWithType(46);
 		if(commentTree != null) {
 			for(int i =0;i <commentTree.getChildCount();i++) {
 				CommentTaskValidator commentTaskValidator = new CommentTaskValidator(getReferencer(),(CommonTree) commentTree.getChild(i));
 				commentTaskValidator.generateStatementJSON((CommonTree)commentTree.getChild(i));
 			}
 		}
		// Labels are read from the symbol table after the comment children are processed and
		// before the body is converted.
		WorkFlowSymbolTable wfSymTable=getReferencer().getWfSymTable();
		String description = wfSymTable.getDescription();
		String summary = wfSymTable.getSummary();
		String blockId = wfSymTable.getCurrentBlockId();
		CommonTree workflowTree = (CommonTree)statementTree.getChild(0);
		JSONArray blockStatements = getJSONArray(workflowTree, tabSpace);
		VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("Else", description, summary,blockId,getReferencer());
		visualBuilderBeanObject.setChildTask(blockStatements);
		// The visual JSON is an empty object because an else carries no criteria;
		// generateScriptfromJSON never reads it.
		visualBuilderBeanObject.setVisualJson(new JSONObject());
		return visualBuilderBeanObject.getVisualBuilderMetaMap();
	}
	
	@Override
	 public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template,String tabSpace) throws Exception {
		 HashMap<String, Object> elseBlockMap = getStatementDetContainer(tabSpace);
		 // Absent keys default to block id "-1" and an empty summary and description before the
		 // system-generated comment is built and prefixed with tabSpace.
		 String blockID = statementJSON.optString(VisualBuilderBeanObject.VisualBlockJSONKeys.BLOCK_ID.getKey(), "-1");
		 String summary = statementJSON.optString(VisualBuilderBeanObject.VisualBlockJSONKeys.SUMMARY.getKey(), "");
		 String description = statementJSON.optString(VisualBuilderBeanObject.VisualBlockJSONKeys.DESCRIPTION.getKey(), "");
		 StringBuilder elseExpr = new StringBuilder();
		 String comment = DelugeSyntaxes.generateSystemGeneratedComments(blockID, description, summary, tabSpace);
		 elseExpr.append(tabSpace).append(comment);
		 // The child-tasks array is required; with org.json, getJSONArray throws JSONException
		 // when it is missing.
		 elseBlockMap.put("<WORKFLOW>", generateStatementsFromJSON(statementJSON.getJSONArray(VisualBuilderBeanObject.VisualBlockJSONKeys.CHILD_TASKS.getKey()),tabSpace));
		 elseExpr.append(template.getSyntaxDef(template.getElseSyntax(), elseBlockMap));
		 return elseExpr.toString();
	 }
	 
	 @Override
	 public String generateScriptHeaderFromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws Exception {
		 // Reads nothing from statementJSON: the else template is filled with an empty <WORKFLOW>
		 // and no comment prefix.
		 HashMap<String, Object> elseBlockMap = getStatementDetContainer(tabSpace);
		 StringBuilder elseExpr = new StringBuilder();
		 elseBlockMap.put("<WORKFLOW>","");
		 elseExpr.append(template.getSyntaxDef(template.getElseSyntax(), elseBlockMap));
		 return elseExpr.toString();
	 }
}
