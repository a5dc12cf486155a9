/*
 * Handles a script-let statement, whose only meaningful part is the single expression at child 0.
 * Validation returns that expression's type. analyze keeps the raw tree, while analyzeForExpr
 * converts the expression. The statement is rendered through the page-script-let template, and its
 * JSON has task name "ScriptLet" with the generated expression text as "value".
 * generateScriptfromJSON turns that value back into script.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.analyzer.TreeToExpressionConverter;
import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.statements.PageScriptLet;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import java.util.HashMap;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONObject;

/**
 * Contains validation methods for pageScriptLet statement.
 *
 */
public class PageScriptLetValidator extends StatementValidatorImpl {

  ///////////////////////////////CONSTRUCTOR/////////
  ///////////////////////////////////////////////////////////

  public PageScriptLetValidator(DelugeReferencer referencer, CommonTree statementTree) {
    super(referencer, statementTree);
  }

  /////////////////////////////////METHODS//////////////////////////////
  //////////////////////////////////////////////////////////////

  @Override
  public VariableDataType validate(CommonTree statementTree) throws Exception {
    
    // Only child 0 is validated. Its type becomes the statement's type, unlike a page expression,
    // which always reports STRING.
    CommonTree expressionTree = (CommonTree) statementTree.getChild(0);
    VariableDataType varType = getExpressionValidator().validateExpression(expressionTree);
    return varType;
  }

  /////////////////////////////////////////ANALYZE////////////////////////////
  ///////////////////////////////////////////////////////////////

  @Override
  public DelugeStatement analyze(CommonTree statementTree) {
    return new PageScriptLet(statementTree);
  }

  @Override
  public DelugeStatement analyzeForExpr(CommonTree statementTree) {
    // Child 0 is converted to an expression, and the statement's line is kept alongside it.
    return new PageScriptLet(TreeToExpressionConverter.convertToExpression((CommonTree) statementTree.getChild(0), getReferencer()), statementTree.getLine());
  }

  @Override
  public int getType() {

    // Same type code as PageExprValidator.
    return 92;
  }
  
  

  ///////////////////////////////////// SYNTAX METHODS ////////////////////////
  
  @Override
  public String getSyntax(CommonTree statementTree, String tabSpace) {
    HashMap<String, Object> exprDetail =getStatementDetContainer(tabSpace);
    String exprString = getExpressionGenerator().getExpressionString((CommonTree) statementTree.getChild(0));
    exprDetail.put("<EXPRESSION>", exprString);
    
    
    return getTemplate().getSyntaxDef(getTemplate().getPageScriptLet(), exprDetail);
  }
  
  
  ///////////////JSON WORKFLOW METHODS
  
  
  @Override
  public JSONObject getJSON(CommonTree statementTree, String tabSpace) throws Exception {
    
    JSONObject statementDet = getStatementJSONContainer(tabSpace, statementTree.getLine());
    statementDet.put("taskName", "ScriptLet");
    // The same generated text is what generateScriptfromJSON reads back as "value".
    statementDet.put("value", getExpressionGenerator().getExpressionString((CommonTree) statementTree.getChild(0)));
    return statementDet;
  }
  
  
  
  ////////////////////////standard visual builder JSON
  
  
  @Override
  public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {
    WorkFlowSymbolTable wfSymTable =getReferencer().getWfSymTable();
    VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("ScriptLet",wfSymTable.getDescription(),wfSymTable.getSummary(),wfSymTable.getCurrentBlockId(),getReferencer());
    // The tree must be fixed before getJSON runs, because getJSON renders the fixed tree. The
    // visual block is created before this step with a fixed "ScriptLet" name.
    fixExpressionTreeForVisualJSON(statementTree);
    JSONObject statementMap = getJSON(statementTree, "");
    visualBuilderBeanObject.setVisualJson(statementMap);
    return visualBuilderBeanObject.getVisualBuilderMetaMap();
  }
  
  @Override
  public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws Exception {
    // Throws JSONException if "visualJSON" or its "value" key is absent.
    JSONObject visualJSON = statementJSON.getJSONObject("visualJSON");
    HashMap<String,Object> exprDetail = getStatementDetContainer(tabSpace);
    exprDetail.put("<EXPRESSION>",visualJSON.getString("value"));
    return template.getSyntaxDef(template.getPageScriptLet(), exprDetail);
  }

}
