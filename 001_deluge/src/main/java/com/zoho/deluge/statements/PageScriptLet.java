/*
 * Evaluates a single embedded expression and adds its value to the result's page buffer. execute
 * takes the expression from the first child of the syntax tree, and executeUsingExpr takes it from
 * the expression given at construction.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;

import org.antlr.runtime.tree.CommonTree;

public class PageScriptLet extends StatementImpl
{
	/**
	 * Set only by the line-number constructor; execute ignores it and reads the syntax tree
	 * instead.
	 */
	private DelugeExpression pageScriptLetExpression;

	protected PageScriptLet()
	{
	}

	public PageScriptLet(CommonTree statementTree)
	{
		super(statementTree);
	}

	public PageScriptLet(DelugeExpression pageScriptLetExpression, int lineNo)
	{
		super(null, lineNo);
		this.pageScriptLetExpression = pageScriptLetExpression;
	}

    @Override
    public void execute(ExecutionReferencer referencer)
    {
        Object val = evalExpression((CommonTree) statementTree.getChild(0), referencer);
        // The value is added as is, with no display or string conversion.
        referencer.getResultant().addToPageBuffer(val);
    }

    @Override
    public void executeUsingExpr(ExecutionReferencer referencer) {
        Object val = evalExpression(pageScriptLetExpression, new ExecutionContext(referencer, new ExpressionLevelContext()));
        referencer.getResultant().addToPageBuffer(val);
    }
}
