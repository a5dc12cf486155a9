/*
 * Validates, analyzes and converts a recover (try/catch) statement tree into script text and
 * visual-builder JSON, and rebuilds script text from that JSON. validate walks the try body,
 * declares the catch variable as an OBJECT with the ExceptionDotType dot type, then walks the
 * catch body. getJSON and generateStatementJSON put the try body in child tasks and the catch part
 * in a single sub task built by getCatchBlock, which generateScriptfromJSON reads back.
 * getCatchBlock also registers the catch variable through the expression validator, so that
 * happens whenever JSON is built. All of this shares the referencer's workflow symbol table.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.DotType;
import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.VariableDataTypeClone;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import java.util.HashMap;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecoverStatementValidator extends BlockStatementValidator {

  public RecoverStatementValidator(DelugeReferencer referencer, CommonTree statementTree) {
    super(referencer, statementTree);
  }

  @Override
  public VariableDataType validate(CommonTree statementTree) throws Exception {
    // Try Block Scope
    CommonTree tryBlock = (CommonTree) statementTree.getFirstChildWithType(193);
    // The try body is validated only when the type-193 node has exactly one child. With any other
    // count its statements are skipped.
    if (tryBlock.getChildCount() == 1) {
      tryBlock = (CommonTree) tryBlock.getFirstChildWithType(6);
      validateStatements(tryBlock, false);
    }
    // Catch Block Scope
    CommonTree catchBlock = (CommonTree) statementTree.getFirstChildWithType(194);
    // The catch variable name is the text of the first child of the type-196 node, so that node
    // must be present.
    String variable = catchBlock.getFirstChildWithType(196).getChild(0).getText();
    VariableDataType variableDataType = VariableDataType.getInstance("OBJECT");
    variableDataType.setDotType(DotType.getDotTypeInstance("ExceptionDotType"));
    // The variable is declared before the catch body is validated so that statements in the body
    // can refer to it.
    getExpressionValidator().checkAlreadyDefinedOrAdd(variable, variableDataType, catchBlock);
    // Two children means a type-197 block sits beside the variable node. Otherwise only the
    // variable is declared.
    if (catchBlock.getChildCount() == 2) {
      CommonTree blockTree = (CommonTree) catchBlock.getFirstChildWithType(197);
      catchBlock = (CommonTree) blockTree.getFirstChildWithType(6);
      validateStatements(catchBlock, false);
    }
    // A recover statement yields no value type.
    return null;
  }

  @Override
  public DelugeStatement analyze(CommonTree statementTree) throws Exception {
    return getExpressionAnalyzer().analyzeRecoverStatement(statementTree);
  }

  @Override
  public DelugeStatement analyzeForExpr(CommonTree statementTree) throws Exception {
    return getExpressionAnalyzer().analyzeRecoverStatementForExpr(statementTree);
  }

  @Override
  public int getType() {
    return 192;
  }

  @Override
  public String getSyntax(CommonTree statementTree, String tabSpace) throws Exception {
    // Separate maps are used because the try and catch templates are filled independently.
    HashMap<String, Object> tryMap = getStatementDetContainer(tabSpace);
    HashMap<String, Object> catchMap = getStatementDetContainer(tabSpace);

    CommonTree tryBlock = (CommonTree) statementTree.getFirstChildWithType(193);
    if (tryBlock.getChildCount() == 1) {
      tryBlock = (CommonTree) tryBlock.getFirstChildWithType(6);
      String workflow = generateStatements(tryBlock, tabSpace);
      tryMap.put("<WORKFLOW>", workflow);
    }
    // Catch Block Scope
    CommonTree catchBlock = (CommonTree) statementTree.getFirstChildWithType(194);
    String variable = catchBlock.getFirstChildWithType(196).getChild(0).getText();
    catchMap.put("<VARIABLE>", variable);
    // The try text is rendered before the catch node is inspected. When the catch node lacks a
    // body, only this try text is returned.
    String workflowString = getTemplate().getSyntaxDef(getTemplate().getTrySyntax(), tryMap);
    if (catchBlock.getChildCount() == 2) {
      CommonTree blockTree = (CommonTree) catchBlock.getFirstChildWithType(197);
      catchBlock = (CommonTree) blockTree.getFirstChildWithType(6);
      // Comment children of the whole statement (type 46) are placed between the try and catch
      // text, each on its own line. This happens only when the catch has a body.
      CommonTree commentTree = (CommonTree) statementTree.getFirstChildWithType(46);
      if (commentTree != null) {
        for (int i = 0; i < commentTree.getChildCount(); i++) {
          HashMap<String, Object> commentMap = getStatementDetContainer(tabSpace);
          String value = getExpressionGenerator().getExpressionString((CommonTree) commentTree.getChild(i).getChild(0));
          commentMap.put("<VALUE>", value);
          workflowString =
              workflowString.concat("\n".concat(getTemplate()
                  .getSyntaxDef(getTemplate().getCommentSyntax(), commentMap).concat("\n")));
        }
      }
      String workflow = generateStatements(catchBlock, tabSpace);
      catchMap.put("<WORKFLOW_1>", workflow);
      workflowString =
          workflowString.concat(getTemplate().getSyntaxDef(getTemplate().getCatchSyntax(), catchMap));
    }


    return workflowString;
  }

  @Override
  public JSONObject getJSON(CommonTree statementTree, String tabSpace) throws Exception {
    JSONObject statementDet = getStatementJSONContainer(tabSpace, statementTree.getLine());
    statementDet.put("taskName", "recover");
    // Try Block Scope
    CommonTree tryBlockTree = (CommonTree) statementTree.getFirstChildWithType(193);
    // Unlike validate and getSyntax, this reads the type-6 child of the try node without checking
    // its child count.
    statementDet.put("tryBlock",
        getJSONArray((CommonTree) tryBlockTree.getFirstChildWithType(6), tabSpace));
    statementDet.put("catchStatement", getCatchBlock(statementTree, tabSpace));
    return statementDet;
  }

  @Override
  public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {
    WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
    VisualBuilderBeanObject visualBuilderBeanObject =
        new VisualBuilderBeanObject("tryStatement", wfSymTable.getDescription(),
            wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
    // getJSON already calls getCatchBlock, and the next lines call it again for the sub task. So
    // comment conversion and catch-variable registration run twice per call.
    JSONObject statementMap = getJSON(statementTree, "");
    visualBuilderBeanObject.setValues("referredVariables",
        getReferencer().getWfSymTable().getReferredVariables());
    visualBuilderBeanObject.setSubTask(getCatchBlock(statementTree, ""));
    visualBuilderBeanObject
        .setChildTask((JSONArray) statementMap.get("tryBlock"));
    return visualBuilderBeanObject.getVisualBuilderMetaMap();
  }

  @Override
  public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template,
      String tabSpace) throws Exception {
    // One map feeds both the try and catch templates, so <WORKFLOW>, <VARIABLE> and <WORKFLOW_1>
    // are visible to each.
    HashMap<String, Object> tryCatch = getStatementDetContainer(tabSpace);
    JSONArray childTask =
        statementJSON.getJSONArray(VisualBuilderBeanObject.VisualBlockJSONKeys.CHILD_TASKS.getKey());
    tryCatch.put("<WORKFLOW>", generateStatementsFromJSON(childTask, tabSpace));
    JSONArray subTask =
        statementJSON.getJSONArray(VisualBuilderBeanObject.VisualBlockJSONKeys.SUB_TASKS.getKey());
    // Only the first sub task is read, which matches the single-element array that getCatchBlock
    // returns.
    JSONObject visualJSON = subTask.getJSONObject(0)
        .getJSONObject(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey());
    tryCatch.put("<VARIABLE>", visualJSON.get("variableName"));
    JSONArray catchChildTasks = ((JSONObject) subTask.get(0))
        .getJSONArray(VisualBuilderBeanObject.VisualBlockJSONKeys.CHILD_TASKS.getKey());
    tryCatch.put("<WORKFLOW_1>", generateStatementsFromJSON(catchChildTasks, tabSpace));
    // A missing block id defaults to "-1", and a missing summary or description defaults to empty.
    // These values only feed the generated comment.
    String blockID = visualJSON
        .optString(VisualBuilderBeanObject.VisualBlockJSONKeys.BLOCK_ID.getKey(), "-1");
    String summary =
        visualJSON.optString(VisualBuilderBeanObject.VisualBlockJSONKeys.SUMMARY.getKey(), "");
    String description =
        visualJSON.optString(VisualBuilderBeanObject.VisualBlockJSONKeys.DESCRIPTION.getKey(), "");
    String comment =
        DelugeSyntaxes.generateSystemGeneratedComments(blockID, description, summary, tabSpace);

    // The output order is the try text, then the system-generated comment, then the catch text.
    return template.getSyntaxDef(template.getTrySyntax(), tryCatch).concat(comment)
        .concat(template.getSyntaxDef(template.getCatchSyntax(), tryCatch));
  }

  @Override
  public String generateScriptHeaderFromJSON(JSONObject statementJSON, DelugeSyntaxes template,
      String tabSpace) throws Exception {
    HashMap<String, Object> tryCatch = getStatementDetContainer(tabSpace);
    // An empty workflow gives just the try header with no body.
    tryCatch.put("<WORKFLOW>", "");
    return template.getSyntaxDef(template.getTrySyntax(), tryCatch);
  }

  public JSONArray getCatchBlock(CommonTree statementTree, String tabSpace)
      throws JSONException, Exception {
    // comments part
    CommonTree commentTree = (CommonTree) statementTree.getFirstChildWithType(46);
    if (commentTree != null) {
      for (int i = 0; i < commentTree.getChildCount(); i++) {
        CommentTaskValidator commentTaskValidator = new CommentTaskValidator(getReferencer(),
            (CommonTree) commentTree.getChild(i));
        commentTaskValidator.generateStatementJSON((CommonTree) commentTree.getChild(i));
      }
    }
    WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
    VisualBuilderBeanObject visualBuilderBeanObject =
        new VisualBuilderBeanObject("catchStatement", wfSymTable.getDescription(),
            wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());

    CommonTree catchBlockTree = (CommonTree) statementTree.getFirstChildWithType(194);
    String variable = catchBlockTree.getFirstChildWithType(196).getChild(0).getText();
    // When a type-197 body exists, it replaces the catch node as the scope node passed to
    // checkAlreadyDefinedOrAdd.
    CommonTree blockTree = (CommonTree) catchBlockTree.getFirstChildWithType(197);
    if (blockTree != null) {
      catchBlockTree = blockTree;
    }
    VariableDataType variableDataType = VariableDataType.getInstance("OBJECT");
    variableDataType.setDotType(DotType.getDotTypeInstance("ExceptionDotType"));
    getExpressionValidator().checkAlreadyDefinedOrAdd(variable, variableDataType, catchBlockTree);
    // A catch without a body gets an empty child-task array rather than a missing key.
    visualBuilderBeanObject.setChildTask(blockTree == null ? new JSONArray()
        : getJSONArray((CommonTree) catchBlockTree.getFirstChildWithType(6), tabSpace));

    // generateScriptfromJSON reads variableName back from this object.
    JSONObject statementMap = new JSONObject();
    statementMap.put("variableName", variable);
    statementMap.put("dataType", "ExceptionDotType");
    statementMap.put("dataTypeInstance",
        VariableDataTypeClone.getInstance(variable, variableDataType));
    visualBuilderBeanObject.setVisualJson(statementMap);

    return new JSONArray().put(visualBuilderBeanObject.getVisualBuilderMetaMap());
  }
}
