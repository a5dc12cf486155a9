/*
 * Handles an async function-call statement across validation, analysis into a statement object,
 * script regeneration and a round trip through visual-builder JSON. Both analyze methods find the
 * child of type 321 (the queue tree), analyze the call under its child of type 32, and analyze an
 * optional tag taken from the first child of the queue's second child. getJSON writes the
 * "<CALL_FUNCTION>" and "tag" entries that generateScriptfromJSON later reads back to rebuild the
 * statement through the template's async syntax.
 */
package com.zoho.deluge.validate.statements;

import com.zoho.deluge.analyzer.TreeToExpressionConverter;
import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.FunctionExpression;
import com.zoho.deluge.generator.ExpressionGenerator;
import com.zoho.deluge.statements.AsyncFunction;
import com.zoho.deluge.statements.DelugeStatement;
import com.zoho.deluge.syntax.DelugeSyntaxes;
import com.zoho.workengine.parser.symbolTable.VariableDataType;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;

import java.util.HashMap;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFunctionValidator extends StatementValidatorImpl {
	
	public AsyncFunctionValidator(DelugeReferencer referencer, CommonTree statementTree) {
		super(referencer, statementTree);
	}

	@Override
	public VariableDataType validate(CommonTree statementTree) throws Exception {
		// All checks are delegated to the expression validator; the null return means this
		// statement gives no data type to its caller.
		getExpressionValidator().validateAsyncFunction(statementTree);
		return null;
	}

	@Override
	public DelugeStatement analyze(CommonTree statementTree) {
		CommonTree queueTree = (CommonTree) statementTree.getFirstChildWithType(321);
		CommonTree functionStatementTree = (CommonTree) queueTree.getFirstChildWithType(32);
		getExpressionAnalyzer().analyzeFunction(functionStatementTree);
		// The tag expression sits under the queue's second child; when the queue holds only the
		// function subtree, no tag is analyzed.
		if(queueTree.getChildCount() > 1) {
			analyzeExpression((CommonTree) queueTree.getChild(1).getChild(0));
		}
		return new AsyncFunction(statementTree);
	}

	@Override
	public DelugeStatement analyzeForExpr(CommonTree statementTree) {
		CommonTree queueTree = (CommonTree) statementTree.getFirstChildWithType(321);
		CommonTree functionStatementTree = (CommonTree) queueTree.getFirstChildWithType(32);
		getExpressionAnalyzer().analyzeFunction(functionStatementTree);
		if(queueTree.getChildCount() > 1) {
			analyzeExpression((CommonTree) queueTree.getChild(1).getChild(0));
		}
		// After analysis, the call and the optional tag are converted into expression objects,
		// which the returned statement keeps along with the source line.
		FunctionExpression functionExpression = TreeToExpressionConverter.getFunctionExpression(functionStatementTree, getReferencer());
		// getChild returns null for a missing index, so tagTree and tagExpression stay null for a
		// queue with a single child.
		CommonTree tagTree = queueTree.getChild(1)==null?null:(CommonTree) queueTree.getChild(1).getChild(0);
		DelugeExpression tagExpression = tagTree==null?null:TreeToExpressionConverter.convertToExpression(tagTree, getReferencer());
		return new AsyncFunction(functionExpression, tagExpression, statementTree.getLine());
	}

	@Override
	public String getSyntax(CommonTree asyncFunctionTask, String tabSpace) throws Exception {
		String workflowStr = getExpressionGenerator().getAsyncFunction(asyncFunctionTask, tabSpace);
		return workflowStr;
	}

    @Override
    public JSONObject getJSON(CommonTree asyncFunctionTree, String tabSpace) throws JSONException {
        JSONObject statementDet = getStatementJSONContainer(tabSpace, asyncFunctionTree.getLine());
        CommonTree queueTree = (CommonTree) asyncFunctionTree.getFirstChildWithType(321);
        CommonTree tagTree = (CommonTree) queueTree.getFirstChildWithType(319);
        // This is the first child of the type-32 node, one level deeper than the node that analyze
        // passes to analyzeFunction.
        CommonTree functionTree = (CommonTree)queueTree.getFirstChildWithType(32).getChild(0);
        ExpressionGenerator expGen = getExpressionGenerator();
        String callFunctionSyntax = expGen.getFunction(functionTree, null);
        // A null call syntax leaves the key out instead of storing null.
        if (callFunctionSyntax != null) statementDet.put("<CALL_FUNCTION>", callFunctionSyntax);
        if(queueTree.getChildCount() > 1) {
            tagTree = (CommonTree) tagTree.getChild(0);
            statementDet.put("tag", expGen.getExpressionString(tagTree));
        }
        return statementDet;
	}


    @Override
    public JSONObject generateStatementJSON(CommonTree statementTree) throws Exception {
        WorkFlowSymbolTable wfSymTable = getReferencer().getWfSymTable();
        VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("async", wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
        // The tree is adjusted before getJSON reads it, and the block is labeled "async" with the
        // symbol table's description, summary and current block id.
        fixExpressionTreeForVisualJSON(statementTree);
        JSONObject statementMap = getJSON(statementTree, "");
        visualBuilderBeanObject.setVisualJson(statementMap);
        return visualBuilderBeanObject.getVisualBuilderMetaMap();
    }

    @Override
    public String generateScriptfromJSON(JSONObject statementJSON,DelugeSyntaxes template,String tabSpace) throws Exception {
        HashMap<String, Object> queueMap = new HashMap<>();
        JSONObject visualJSON = statementJSON.getJSONObject(VisualBuilderBeanObject.VisualBlockJSONKeys.VISUAL_JSON.getKey());
        queueMap.put("<CALL_FUNCTION>",visualJSON.get("<CALL_FUNCTION>"));
        // "tag" is copied only when getJSON stored one, so for an untagged call the placeholder
        // map has no tag entry.
        if(visualJSON.has("tag"))
            queueMap.put("tag",visualJSON.get("tag"));
        return template.getSyntaxDef(template.getAsyncFunctionSyntax(),queueMap);
    }
}
