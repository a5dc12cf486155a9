/*
 * Validates, analyzes and renders a page statement whose body is a tree of text nodes and embedded
 * expressions. Every public entry first swaps a type-732 root for its first type-91 child. Each
 * tree walk follows one rule: a node with two children is handled left then right, a type-87
 * node's child 0 is an embedded expression, and a node with one child is passed through. getJSON
 * renders the tree to text and sorts it into a form report, a widget or plain HTML. For the first
 * two kinds it also parses the markup to collect element attributes.
 */
package com.zoho.deluge.validate.statements;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.analyzer.TreeToExpressionConverter;
import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.statements.PageExpr;
import com.zoho.deluge.statements.PageSnippet;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.deluge.util.Util;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Contains validation methods for page statement.
 *
 */
public class PageExprValidator extends StatementValidatorImpl {

  ///////////////////////////////CONSTRUCTOR/////////
  ///////////////////////////////////////////////////////////

  public PageExprValidator(DelugeReferencer referencer, CommonTree statementTree) {
    super(referencer, statementTree);
  }

  /////////////////////////////////METHODS//////////////////////////////
  //////////////////////////////////////////////////////////////




  @Override
  public VariableDataType validate(CommonTree statementTree) throws Exception {
    // A type-732 wrapper is replaced by its first type-91 child, and every later step works on
    // that child. The same unwrapping is repeated in analyze, analyzeForExpr, getSyntax and
    // getJSON.
    if(statementTree.getType() == 732) {
      statementTree = (CommonTree) statementTree.getFirstChildWithType(91);
    }
    validateEachExpression(statementTree);
    // The embedded expressions are only checked, not combined. The statement's type is therefore
    // STRING, whatever those expressions evaluate to.
    return VariableDataType.getInstance(DataTypes.DelugeType.STRING.getTypeAsString());
  }
  /**
   * The two-child test comes before the type-87 test, so a two-child node is always split even if
   * its type is 87. Childless nodes that are not type 87 are plain text and are skipped.
   */
  private void validateEachExpression(CommonTree expressionTree) throws Exception {
    if(expressionTree.getChildCount() == 2 ) {
      validateEachExpression((CommonTree) expressionTree.getChild(0));
      validateEachExpression((CommonTree) expressionTree.getChild(1));
    }
    else if(expressionTree.getType() == 87) {
      getExpressionValidator().validateExpression((CommonTree) expressionTree.getChild(0));
    }
    else if(expressionTree.getChildCount() == 1) {
      validateEachExpression((CommonTree) expressionTree.getChild(0));
    }
  }

  /////////////////////////////////////////ANALYZE////////////////////////////
  ///////////////////////////////////////////////////////////////



  @Override
  public DelugeStatement analyze(CommonTree statementTree) {
    if(statementTree.getType() == 732) {
      statementTree = (CommonTree) statementTree.getFirstChildWithType(91);
    }
    analyzePageExpression(statementTree);
    // analyze keeps the raw tree, whereas analyzeForExpr below builds a PageSnippet tree out of
    // it.
    return new PageExpr(statementTree);
  }

  @Override
  public DelugeStatement analyzeForExpr(CommonTree statementTree) {
    if(statementTree.getType() == 732) {
      statementTree = (CommonTree) statementTree.getFirstChildWithType(91);
    }
    // The same walk as analyze runs before the snippet tree is built, so each embedded expression
    // is analyzed in both paths.
    analyzePageExpression(statementTree);
    DelugeStatement pageExprStatement;

    pageExprStatement = new PageExpr(getPageSnippet(statementTree, getReferencer()),
        statementTree.getLine());

    return pageExprStatement;
  }

  /**
   * Builds a PageSnippet that mirrors the tree. A two-child node becomes a BLOCK with left and
   * right parts. A type-87 node becomes a SCRIPT_LET leaf holding its converted child 0. A
   * one-child node becomes a BLOCK with only a left part, and any other childless node becomes an
   * HTML leaf holding its text. Example: children [text "<b>", 87(x)] give BLOCK(left = HTML
   * "<b>", right = SCRIPT_LET x). A childless type-91 node stays an empty BLOCK with all parts
   * null.
   */
  private PageSnippet getPageSnippet(CommonTree statementTree, DelugeReferencer referencer) {
    PageSnippet leftSnippet = null;
    PageSnippet rightSnippet = null;
    Object obj = null;
    PageSnippet.SnippetType snippetType = PageSnippet.SnippetType.BLOCK;
    if(statementTree.getChildCount() == 2 ) {
      leftSnippet = getPageSnippet((CommonTree) statementTree.getChild(0), referencer);
      rightSnippet = getPageSnippet((CommonTree) statementTree.getChild(1), referencer);
    }
    else if(statementTree.getType() == 87) {
      obj = TreeToExpressionConverter.convertToExpression((CommonTree) statementTree.getChild(0), referencer);
      snippetType = PageSnippet.SnippetType.SCRIPT_LET;
    }
    else if(statementTree.getChildCount() == 1) {
       leftSnippet = getPageSnippet((CommonTree) statementTree.getChild(0), referencer);
    }
    else if(statementTree.getType() != 91) {
      obj = statementTree.getText();
      snippetType = PageSnippet.SnippetType.HTML;
    }
    PageSnippet pageSnippet = new PageSnippet(leftSnippet, rightSnippet, snippetType, obj);
    return pageSnippet;

  }


  /**
   * Walks the tree in the same shape as validateEachExpression, but calls analyzeExpression on
   * each embedded expression instead of validating it.
   */
  private void analyzePageExpression(CommonTree expressionTree){
    if(expressionTree.getChildCount() == 2 ) {
      analyzePageExpression((CommonTree) expressionTree.getChild(0));
      analyzePageExpression((CommonTree) expressionTree.getChild(1));
    }
    else if(expressionTree.getType() == 87) {
      analyzeExpression((CommonTree) expressionTree.getChild(0));
    }
    else if(expressionTree.getChildCount() == 1) {
      analyzePageExpression((CommonTree) expressionTree.getChild(0));
    }
  }

  @Override
  public int getType() {
    // The same type code is returned by PageScriptLetValidator.
    return 92;
  }
  
///////////////////////////////////// SYNTAX METHODS ////////////////////////
  
  @Override
  public String getSyntax(CommonTree statementTree, String tabSpace) {
    if(statementTree.getType() == 732) {
      statementTree = (CommonTree) statementTree.getFirstChildWithType(91);
    }
    StringBuffer exprString = new StringBuffer();
    
    // Only child 0 of the unwrapped node is rendered. Its leaves are appended in tree order
    // without escaping.
    getExpressionString((CommonTree) statementTree.getChild(0), exprString);
    HashMap<String, Object> exprDetail =getStatementDetContainer(tabSpace);
    getTemplate();
    exprDetail.put("<EXPRESSION>", exprString.toString());
    // The rendered text fills the "<EXPRESSION>" placeholder of the page-expression template.
    return getTemplate().getSyntaxDef(getTemplate().getPageExpression(), exprDetail);
  }
  
///////////////JSON WORKFLOW METHODS
  
  @Override
  public JSONObject getJSON(CommonTree statementTree, String tabSpace) throws JSONException {
    if(statementTree.getType() == 732) {
      statementTree = (CommonTree) statementTree.getFirstChildWithType(91);
    }
    StringBuffer exprString = new StringBuffer();
    getExpressionString((CommonTree) statementTree.getChild(0), exprString);

    JSONObject statementDet = getStatementJSONContainer(tabSpace, statementTree.getLine());
    // The report check runs before the widget check, so text that passes both is treated as a
    // report.
    if(Util.isFormReport(exprString.toString())) {
      StringBuffer reportEmbedString = new StringBuffer();
      // This second rendering escapes angle brackets inside script-let output, so that expression
      // text cannot add markup when the string is parsed as XML. The unescaped rendering is still
      // the one stored as "value".
      getExpressionString((CommonTree) statementTree.getChild(0), reportEmbedString, true);

      statementDet.put("taskName", "Embed_Form_View");
      try {
        // Every ampersand, with or without a following "amp" and ";", becomes "&amp;" so that bare
        // ampersands still parse. For example, both "a&b" and "a&amp;b" become "a&amp;b".
        String exprStr=reportEmbedString.toString().replaceAll("&(amp){0,1}(;){0,1}","&amp;");
        // Any parse or attribute error goes to the catch below. The catch prints the trace and
        // leaves "embedAttr" unset, while "taskName" and "value" are still written.
        DocumentBuilder db = SecurityUtil.getDocumentBuilder();
        Document dom=db.parse(new InputSource(new StringReader(exprStr)));
        // Attributes of all div elements are merged into one object. When two divs share an
        // attribute name, put keeps the later value.
        NodeList nodeList=dom.getElementsByTagName("div");
        JSONObject attrObject=new JSONObject();
        for(int i=0;i<nodeList.getLength();i++)
        {
          Node elem=nodeList.item(i);

          NamedNodeMap namedNodeMap = elem.getAttributes();
          for(int j = 0; j < namedNodeMap.getLength(); j++) {
            Node attrNode = namedNodeMap.item(j);
            attrObject.put(attrNode.getNodeName(),attrNode.getNodeValue().toString());
          }
        }
        statementDet.put("embedAttr",attrObject);
      }catch (Exception ex) {
        ex.printStackTrace();
      }
      // Reports, like widgets, store the plain rendering as the value.
      statementDet.put("value", exprString.toString());
    }
    else if(Util.isWidget(exprString.toString())){
      statementDet.put("taskName","Embed_Widget");
      try {
        String exprStr=exprString.toString().replaceAll("&(amp){0,1}(;){0,1}","&amp;");
        DocumentBuilder db = SecurityUtil.getDocumentBuilder();
        Document dom=db.parse(new InputSource(new StringReader(exprStr)));
        NodeList nodeList=dom.getElementsByTagName("iframe");
        JSONObject attrObject=new JSONObject();
        for(int i=0;i<nodeList.getLength();i++)
        {
          Node elem=nodeList.item(i);

          NamedNodeMap namedNodeMap = elem.getAttributes();
          for(int j = 0; j < namedNodeMap.getLength(); j++) {
            Node attrNode = namedNodeMap.item(j);
            attrObject.put(attrNode.getNodeName(),attrNode.getNodeValue().toString());
          }
        }
        statementDet.put("embedAttr",attrObject);
      }catch (Exception ex) {
        ex.printStackTrace();
      }
      statementDet.put("value", exprString.toString());
    }
    else {
      // Any text that is neither a report nor a widget is kept verbatim as an HTML expression.
      statementDet.put("taskName", "HTML_Expr");
      statementDet.put("value", exprString.toString());
    }

    return statementDet;
  }
  
  
  ////////////////////////standard visual builder JSON
  

  @Override
  public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {
    WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
    // The tree is fixed before getJSON runs, and getJSON's "taskName" then picks the visual
    // block's task name. Because of this, the three kinds of page statement share one visual path.
    fixExpressionTreeForVisualJSON(statementTree);
    JSONObject statementMap = getJSON(statementTree, "");
    String taskName = statementMap.getString("taskName");
    VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject(taskName ,wfSymTable.getDescription(),wfSymTable.getSummary(),wfSymTable.getCurrentBlockId(),getReferencer());
    visualBuilderBeanObject.setVisualJson(statementMap);
    return visualBuilderBeanObject.getVisualBuilderMetaMap();
  }

  @Override
  public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template,
      String tabSpace) throws Exception {
    // This reverses getJSON: the stored plain rendering is put back into the page-expression
    // template. getString throws JSONException if "value" is missing.
    JSONObject visualJSON = statementJSON.getJSONObject("visualJSON");

    HashMap<String, Object> exprDetail = getStatementDetContainer(tabSpace);
    exprDetail.put("<EXPRESSION>", visualJSON.getString("value"));
    return template.getSyntaxDef(template.getPageExpression(), exprDetail);
  }

  
  //////////////////////////////  GETTER METHODS  ////////////////////////////
  ////////////////////////////////////////////////////////////////////
  
  private void getExpressionString(CommonTree expressionTree, StringBuffer buffer) {
    // Unescaped rendering, used by getSyntax and for the stored "value".
    getExpressionString(expressionTree, buffer, false);
  }

  /**
   * Generates plain script from the statement.
   *
   * @param expressionTree The tree to be converted to expression.
   * @param buffer Returns the converted expression.
   * @param isEscape Whether angle brackets in script-let expressions are escaped.
   */
  private void getExpressionString(CommonTree expressionTree, StringBuffer buffer, boolean isEscape) {
    // Unlike the other walks, every node that neither has two children nor is type 87 contributes
    // its own text. This includes a one-child node, whose child is then not visited.
    if(expressionTree.getChildCount() == 2 ) {
      getExpressionString((CommonTree) expressionTree.getChild(0), buffer, isEscape);
      getExpressionString((CommonTree) expressionTree.getChild(1), buffer, isEscape);
    }
    else if(expressionTree.getType() == 87) {
      // The whole type-87 node is passed to the generator, not just its child 0.
      String eachExpr = getExpressionGenerator().getExpressionString(expressionTree);
      if(isEscape){
        // With escaping, "a<b" becomes "a&ltb", and ">" is replaced the same way.
        eachExpr = eachExpr.replaceAll("<","&lt");
        eachExpr = eachExpr.replaceAll(">","&gt");
      }
      buffer.append(eachExpr);
    }
    else {
      buffer.append(expressionTree.getText());
    }
  }
}
