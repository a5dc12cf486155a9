/*
 * Runs a loop body once per index of a list, setting the loop variable to 0, 1, and so on up to
 * size minus 1. Both entry points evaluate the iterated value, turn it into a count and hand that
 * count to LoopingIndexStatement. execute takes the expression from the parse tree, while
 * executeUsingExpr takes the DelugeExpression given to the constructor.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;

import java.util.List;

import org.antlr.runtime.tree.CommonTree;

public class ListIndexIterator extends LoopingIndexStatement {

	private DelugeExpression expression;
	
    protected ListIndexIterator() {
    }

    public ListIndexIterator(CommonTree statementTree,String nextToken) {
        super(statementTree,nextToken);
    }

    public ListIndexIterator(DelugeExpression delugeExpression, String variableName, int lineNo)
    {
    	super(variableName, lineNo);
        this.expression = delugeExpression;
    }

    @Override
    public void execute(ExecutionReferencer referencer) {

        // The iterated expression is the second child of the statement's first child node.
        CommonTree iterDetails = (CommonTree) statementTree.getChild(0).getChild(1);
        Object value = evalExpression(iterDetails, referencer);

        // A null value keeps the count at 0, so the body never runs; a plain List of 3 items gives
        // the indices 0, 1 and 2.
        int endIndex=0;
        if(value != null)
        {
            if (value instanceof List) {
                endIndex = ((List) value).size();
            } else if (value instanceof TSCollection && !(((TSCollection) value).collObj instanceof TSHashMap)) {
                Object col = ((TSCollection) value).collObj;
                endIndex = col == null ? 0 : ((List) col).size();
            } else {
                // Any other type, including a map-backed TSCollection, is filed as a valIsNotList
                // error, and the count stays 0.
                fileError(ExecutionException.getInstance(100, "valIsNotList", "valIsNotListErr", new String[]{iterDetails.toString()}, getLine()), referencer);
            }
        }

        super.execute(referencer,endIndex);
    }

    @Override
    public void executeUsingExpr(ExecutionReferencer referencer) {
    	// The stored expression is evaluated in a fresh expression-level context; the counting
    	// rules below match execute.
    	ExecutionContext executionContext = new ExecutionContext(referencer,new ExpressionLevelContext());
        Object value = evalExpression(expression, executionContext);

        int endIndex=0;
        if(value != null)
        {
            if (value instanceof List) {
            	endIndex = ((List) value).size();
            } else if (value instanceof TSCollection && !(((TSCollection) value).collObj instanceof TSHashMap)) {
                Object col = ((TSCollection) value).collObj;
                endIndex = col == null ? 0 : ((List) col).size();
            } else {
                fileError(ExecutionException.getInstance(100, "valIsNotList", "valIsNotListErr", new String[]{expression.toString()}, getLineUsingExpr()), referencer);
            }
        }

        super.executeUsingExpr(referencer,endIndex);
        
    }


}
