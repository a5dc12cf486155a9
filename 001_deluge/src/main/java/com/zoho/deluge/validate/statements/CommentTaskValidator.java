/*
 * Handles comment statements, which can carry a block marker of the form ###BlockID: "…",
 * Description: "…", Summary: "…"###. A marker comment updates the workflow symbol table's current
 * visual block id, description and summary. Later statements read these values when they build
 * their visual blocks, so a marker must come before the statements of its block. A comment that
 * does not match becomes an ordinary Comment block whose value is the comment text.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONObject;

public class CommentTaskValidator extends TaskValidator {
    public CommentTaskValidator(DelugeReferencer referencer, CommonTree statementTree) {
        super(referencer, statementTree);
    }

    @Override
    public VariableDataType validate(CommonTree statementTree) throws Exception {
        // Markers are read during validation only for visual workflows; otherwise the comment is
        // accepted without effect.
        if(getWorkflowValidator().getIsVisualWorkflow()) {
            // BlockID is required, and Description and Summary are each optional but must appear
            // in that order. The lookaheads make each lazy quoted group end only at the next field
            // or at the closing ###, and DOTALL lets the quoted text span lines. For example,
            // ###BlockID: "7", Summary: "s"### gives id 7, description "" and summary s.
            String regex = "^###BlockID:\\s*\"(.*?)\"(?=(?:,\\s*Description:|,\\s*Summary:|###))(?:,\\s*Description:\\s*\"(.*?)\"(?=(?:,\\s*Summary:|###)))?(?:,\\s*Summary:\\s*\"(.*?)\"(?=###))?###$";
            Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
            Matcher matcher = pattern.matcher(statementTree.getChild(0).getText().trim());
            WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
            if (matcher.find()) {
                String id = matcher.group(1); //For BlockID
                String description = matcher.group(2) != null ? matcher.group(2) : ""; //For Description
                String summary = matcher.group(3) != null ? matcher.group(3) : "";
                // Here a missing description or summary resets the stored value to empty, and an
                // empty id is stored as "-1".
                wfSymTable.setCurrentVisualBlockDescription(description);
                wfSymTable.setCurrentVisualBlockSummary(summary);
                wfSymTable.setCurrentVisualBlockId(id.isEmpty() ? "-1" : id);
            }
        }
        return null;
    }

    @Override
    public DelugeStatement analyze(CommonTree statementTree) {
        return getExpressionAnalyzer().analyzeCommentStatement(statementTree);
    }

    @Override
    public DelugeStatement analyzeForExpr(CommonTree statementTree) {

        // Comments produce no statement in expression mode.
        return null;
    }

    @Override
    public int getType() {
        return 45;
    }

    @Override
    public String getSyntax(CommonTree statementTree, String tabSpace) {
        HashMap<String, Object> commentMap = getStatementDetContainer(tabSpace);
        // Type 46 wraps the comment node (type 45) as a child
        String value = statementTree.getType() == 46 ? getExpressionGenerator().getExpressionString((CommonTree) statementTree.getFirstChildWithType(45).getChild(0)) : getExpressionGenerator().getExpressionString((CommonTree) statementTree.getChild(0));
        commentMap.put("<VALUE>", value);
        return getTemplate().getSyntaxDef(getTemplate().getCommentSyntax(), commentMap);
    }

    @Override
    public JSONObject getJSON(CommonTree statementTree, String tabSpace) throws Exception {
        JSONObject statementDet = getStatementJSONContainer(tabSpace, statementTree.getLine());

        statementDet.put("taskName", "Comment");
        // The value is the generated expression text of the comment's first child.
        statementDet.put("value", getExpressionGenerator().getExpressionString((CommonTree) statementTree.getChild(0)));

        return statementDet;
    }

    @Override
    public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {
        String regex = "^###BlockID:\\s*\"(.*?)\"(?=(?:,\\s*Description:|,\\s*Summary:|###))(?:,\\s*Description:\\s*\"(.*?)\"(?=(?:,\\s*Summary:|###)))?(?:,\\s*Summary:\\s*\"(.*?)\"(?=###))?###$";
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(statementTree.getChild(0).getText().trim());
        WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
        if(matcher.find()) {
            String id = matcher.group(1); //For BlockID
            String description = matcher.group(2) != null ? matcher.group(2) : ""; //For Description
            String summary = matcher.group(3) != null ? matcher.group(3) : "";
            // Unlike validate, an empty description or summary leaves the previous value in place.
            // The id is also recorded as the block name.
            if(description != null && !description.isEmpty()){
                wfSymTable.setCurrentVisualBlockDescription(description);
            }
            if(summary != null && !summary.isEmpty()) {
                wfSymTable.setCurrentVisualBlockSummary(summary);
            }
            wfSymTable.setCurrentVisualBlockId(id.isEmpty() ? "-1" : id);
            wfSymTable.setBlockName(id.isEmpty() ? "-1" : id);
        }
        else {
            VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("Comment", wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
            // A non-marker comment becomes its own Comment block holding taskName and value.
            fixExpressionTreeForVisualJSON(statementTree);
            JSONObject statementMap = getJSON(statementTree, "");
            visualBuilderBeanObject.setVisualJson(statementMap);
            return visualBuilderBeanObject.getVisualBuilderMetaMap();
        }
        // A marker comment yields no visual block of its own.
        return null;
    }

    @Override
    public String generateScriptfromJSON(JSONObject statementJSON, DelugeSyntaxes template, String tabSpace) throws Exception {
        HashMap<String, Object> statementMap = getStatementDetContainer(tabSpace);
        JSONObject visualJSON = statementJSON.getJSONObject("visualJSON");
        // The script comment is rebuilt from the stored value alone.
        statementMap.put("<VALUE>", visualJSON.get("value"));
        return template.getSyntaxDef(template.getCommentSyntax(), statementMap);
    }

}
