/*
 * Handles a push notification statement built from three child nodes: type 43 holds one or more
 * recipient expressions, and types 543 and 635 each hold one expression (the title and message
 * nodes). validate enforces that these nodes exist and checks every expression in them. analyze
 * and analyzeForExpr assume validation has passed. getSyntax and getJSON render the recipients as
 * a comma-joined string together with the title and message text. generateScriptfromJSON puts the
 * stored "toAddress", "title" and "message" values back into the push-notification template.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.analyzer.TreeToExpressionConverter;
import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.generator.ExpressionGenerator;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.statements.PushNotificationTask;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import java.util.HashMap;
import java.util.Stack;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONObject;

/**
 * Contains validation methods for push notification.
 *
 */
public class PushNotificationValidator extends StatementValidatorImpl {

  ///////////////////////////////CONSTRUCTOR/////////
  ///////////////////////////////////////////////////////////

  public PushNotificationValidator(DelugeReferencer referencer, CommonTree statementTree) {
    super(referencer, statementTree);
  }

  /////////////////////////////////METHODS//////////////////////////////
  //////////////////////////////////////////////////////////////

  @Override
  public VariableDataType validate(CommonTree statementTree) throws Exception {
    // The recipients node is required, and its absence is reported before any expression is
    // checked.
    CommonTree toTree = (CommonTree) statementTree.getFirstChildWithType(43);
    if(toTree == null) {
      throw new PopulateException("missingToInPushNotice", statementTree.getLine());
    }
    
    
    // Every recipient child is validated, each with a new empty type stack.
    validateToExpression(toTree);
    
    // The message node is only checked once the title node exists. A statement missing both
    // therefore reports the missing title.
    CommonTree titleTree = ((CommonTree)statementTree.getFirstChildWithType(543));
    if(titleTree != null) {
      getExpressionValidator().validateExpression((CommonTree) titleTree.getChild(0));
    
      CommonTree messsageTree = (CommonTree) statementTree.getFirstChildWithType(635);
      if(messsageTree == null) {
        throw new PopulateException("missingMsgInPushNotice", statementTree.getLine());
      }
      
      getExpressionValidator().validateExpression((CommonTree) messsageTree.getChild(0));
    }
    else {
      throw new PopulateException("missingTitleInPushNotice", statementTree.getLine());
    }
    // No result type is reported for this statement.
    return null;
  }

  /////////////////////////////////////////ANALYZE////////////////////////////
  ///////////////////////////////////////////////////////////////

  @Override
  public DelugeStatement analyze(CommonTree statementTree) {
    // All three nodes are dereferenced without null checks, so this expects a tree that validate
    // has accepted.
    PushNotificationTask pushTask= new PushNotificationTask(statementTree);
    CommonTree toExpression = (CommonTree) statementTree.getFirstChildWithType(43);
    // Every child of the recipient and title nodes is analyzed, but only child 0 of the message
    // node.
    for (int i = 0; i < toExpression.getChildCount(); i++) {
      analyzeExpression((CommonTree) toExpression.getChild(i));
    }
    CommonTree titleExpression = (CommonTree) statementTree.getFirstChildWithType(543);
    for (int i = 0; i < titleExpression.getChildCount(); i++) {
      analyzeExpression((CommonTree) titleExpression.getChild(i));
    }
    CommonTree messageExpression = (CommonTree) statementTree.getFirstChildWithType(635);
    analyzeExpression((CommonTree) messageExpression.getChild(0));
    
    return pushTask;
  }

  
  @Override
  public DelugeStatement analyzeForExpr(CommonTree statementTree) {
    CommonTree toExpression = (CommonTree) statementTree.getFirstChildWithType(43);
    for (int i = 0; i < toExpression.getChildCount(); i++) {
      analyzeExpression((CommonTree) toExpression.getChild(i));
    }
    CommonTree titleExpression = (CommonTree) statementTree.getFirstChildWithType(543);
    for (int i = 0; i < titleExpression.getChildCount(); i++) {
      analyzeExpression((CommonTree) titleExpression.getChild(i));
    }
    CommonTree messageExpression = (CommonTree) statementTree.getFirstChildWithType(635);
    analyzeExpression((CommonTree) messageExpression.getChild(0));

    // Only child 0 of each node is converted. ANTLR's getChild returns null when a node has no
    // children, which leaves that expression null in the task info.
    DelugeExpression toExpr = (toExpression.getChild(0) == null)? null: TreeToExpressionConverter.convertToExpression((CommonTree) toExpression.getChild(0), getReferencer());
    DelugeExpression titleExpr = (titleExpression.getChild(0) == null)? null: TreeToExpressionConverter.convertToExpression((CommonTree) titleExpression.getChild(0), getReferencer());
    DelugeExpression messageExpr = (messageExpression.getChild(0) == null)? null: TreeToExpressionConverter.convertToExpression((CommonTree) messageExpression.getChild(0), getReferencer());
    PushNotificationTask.PushNotificationTaskInfo pushNotificationTaskInfo = new PushNotificationTask.PushNotificationTaskInfo(toExpr, titleExpr, messageExpr);
    
    return new PushNotificationTask(statementTree.getLine(), pushNotificationTaskInfo);
  }

  @Override
  public int getType() {
    // Statement type code for push notifications.
    return 287;
  }

  ///////////////////////////////////// SYNTAX METHODS ////////////////////////
  
  @Override
  public String getSyntax(CommonTree statementTree, String tabSpace) {
    
    HashMap<String,Object> pushNotification = getStatementDetContainer(tabSpace);
    
    CommonTree toExpression = (CommonTree) statementTree.getFirstChildWithType(43);
    // Recipients are joined by getToExpression, e.g. children a and b give "a,b".
    String toValue = getToExpression(toExpression);
    pushNotification.put("<TOVALUE>", toValue);
    
    CommonTree titleExpression = (CommonTree) statementTree.getFirstChildWithType(543);
    String titleValue = getExpressionGenerator().getExpressionString((CommonTree) titleExpression.getChild(0));
    pushNotification.put("<TITLE>", titleValue);
    
    CommonTree messsageExpression = (CommonTree) statementTree.getFirstChildWithType(635);
    String msgValue = getExpressionGenerator().getExpressionString((CommonTree) messsageExpression.getChild(0));
    pushNotification.put("<MESSAGEVALUE>", msgValue);
    
    // The three values fill the "<TOVALUE>", "<TITLE>" and "<MESSAGEVALUE>" placeholders of the
    // push-notification template.
    String workflowStr = getTemplate().getSyntaxDef(getTemplate().getPushNotificationSyntax(), pushNotification);
    return workflowStr;
  }
  
  
  ///////////////JSON WORKFLOW METHODS
  
  
  @Override
  public JSONObject getJSON(CommonTree statementTree, String tabSpace) throws Exception {
    
    JSONObject statementDet = getStatementJSONContainer(tabSpace, statementTree.getLine());
    statementDet.put("taskName", "PushNotification");
    
    ExpressionGenerator expGen = getExpressionGenerator();
    
    CommonTree toExpression = (CommonTree) statementTree.getFirstChildWithType(43);
    String toValue = getToExpression(toExpression);
    statementDet.put("toAddress", toValue);

    CommonTree titleExpression = (CommonTree) statementTree.getFirstChildWithType(543);
    // The "title" key is written only when the title node exists, while "toAddress" and "message"
    // are always written.
    if(titleExpression != null) {
      String titleValue = expGen.getExpressionString((CommonTree) titleExpression.getChild(0));
      statementDet.put("title", titleValue);
    }
    
    CommonTree messsageExpression = (CommonTree) statementTree.getFirstChildWithType(635);
    String msgValue = expGen.getExpressionString((CommonTree) messsageExpression.getChild(0));

    statementDet.put("message", msgValue);
    return statementDet;
  }


  private void validateToExpression(CommonTree expressionTree) throws Exception {
    for (int i = 0; i < expressionTree.getChildCount(); i++) {
      // A new stack is passed for each recipient, so one recipient's types do not carry over into
      // the check of the next.
      getExpressionValidator().validateExpression((CommonTree) expressionTree.getChild(i), new Stack<VariableDataType>());
    }
  }

  /**
   * Concatenates the generated text of each child, putting a comma between neighbours with no
   * spaces. Children x, y and z give "x,y,z", a single child gives its text alone, and no children
   * give an empty string.
   */
  public String getToExpression(CommonTree expressionTree) {
    String ids = "";
    for(int i=0; i < expressionTree.getChildCount(); i++) {
      ids += getExpressionGenerator().getExpressionString((CommonTree)expressionTree.getChild(i));
      if(i < expressionTree.getChildCount() -1) {
        ids += ",";
      }
    }
    return ids;
  }

  
  ////////////////////////standard visual builder JSON
  

  @Override
  public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {
    WorkFlowSymbolTable wfSymTable =getReferencer().getWfSymTable();
    VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("PushNotification",wfSymTable.getDescription(),wfSymTable.getSummary(),wfSymTable.getCurrentBlockId(),getReferencer());
    // The tree is fixed before getJSON renders it. The visual block uses the fixed name
    // "PushNotification", which matches the taskName that getJSON writes.
    fixExpressionTreeForVisualJSON(statementTree);
    JSONObject statementMap = getJSON(statementTree, "");
    visualBuilderBeanObject.setVisualJson(statementMap);
    return visualBuilderBeanObject.getVisualBuilderMetaMap();
  }
  
  @Override
  public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws Exception {
    HashMap<String,Object> pushNotification = getStatementDetContainer(tabSpace);
    // The visual JSON is looked up by its shared key constant. Its stored strings map back to the
    // same placeholders that getSyntax fills.
    JSONObject visualJSON = statementJSON.getJSONObject(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey());
    pushNotification.put("<TOVALUE>", visualJSON.get("toAddress"));
    pushNotification.put("<MESSAGEVALUE>", visualJSON.get("message"));
    pushNotification.put("<TITLE>", visualJSON.get("title"));
    return template.getSyntaxDef(template.getPushNotificationSyntax(), pushNotification);
  }
  
  
  
  
}
