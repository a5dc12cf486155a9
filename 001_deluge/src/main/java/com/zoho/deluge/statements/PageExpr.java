/*
 * Renders a page template into the result's page buffer by walking a binary tree of fragments left
 * to right, adding literal text as is and each embedded expression as its display string. The tree
 * is either a parsed syntax tree, used by execute, or a PageSnippet tree, used by
 * executeUsingExpr, and the two recursive helpers handle the same cases in the same order. Each
 * run builds the whole string first and adds it to the buffer in one call, then runs the
 * base-class step.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.execute.expression.ExpressionUtil;
import com.zoho.deluge.util.Util;

import org.antlr.runtime.tree.CommonTree;

public class PageExpr extends StatementImpl
{

	/**
	 * Snippet tree used only by executeUsingExpr; it stays null when the statement is built from a
	 * syntax tree.
	 */
	private PageSnippet pageSnippet;

	protected PageExpr()
	{
	}

	public PageExpr(CommonTree statementTree)
	{
		super(statementTree);
	}

	public PageExpr(PageSnippet pageSnippet, int lineNo)
	{
		super(null, lineNo);
		this.pageSnippet = pageSnippet;
	}

	@Override
	public void execute(ExecutionReferencer referencer)
	{

		StringBuilder pageExpr = new StringBuilder();
		// The full text is assembled before anything reaches the page buffer, so one run adds
		// exactly one buffer entry.
		getExpressionString(statementTree, pageExpr, referencer);

		referencer.getResultant().addToPageBuffer(pageExpr.toString());

		super.execute(referencer);

	}

	private void getExpressionString(CommonTree expressionTree, StringBuilder builder,
			ExecutionReferencer referencer)
	{
		// The two-child case is tested first, so a node with two children is always split,
		// whatever its type.
		if(expressionTree.getChildCount() == 2)
		{
			getExpressionString((CommonTree) expressionTree.getChild(0), builder, referencer);
			getExpressionString((CommonTree) expressionTree.getChild(1), builder, referencer);
		}
		// Node type 87 wraps an embedded expression whose value is written out
		else if(expressionTree.getType() == 87)
		{
			Object eachExpr = evalExpression((CommonTree) expressionTree.getChild(0), referencer);
			eachExpr = Util.getDisplayValue(eachExpr, referencer.getExternal().getBaseIDColumn(), referencer);
			eachExpr = referencer.getExprEvaluator().typeCast(eachExpr, DataTypes.DelugeType.STRING);
			// A value that casts to null prints nothing.
			if(eachExpr != null)
			{
				builder.append(eachExpr);
			}
		}
		else if(expressionTree.getChildCount() == 1)
		{
			getExpressionString((CommonTree) expressionTree.getChild(0), builder, referencer);
		}
		else
		{
			// Leaves of type 91 add no text; every other leaf adds its token text verbatim.
			if(expressionTree.getType() != 91)
			{
				builder.append(expressionTree.getText());
			}
		}
	}

    @Override
    public void executeUsingExpr(ExecutionReferencer referencer) {
        StringBuilder pageExpr = new StringBuilder();

        // One context is created per run and shared by every scriptlet evaluated during the walk.
        ExecutionContext context = new ExecutionContext(referencer, new ExpressionLevelContext());
        getExpressionStringUsingExpr(pageSnippet, pageExpr, context);

        referencer.getResultant().addToPageBuffer(pageExpr.toString());

        super.executeUsingExpr(referencer);
    }

    private void getExpressionStringUsingExpr(PageSnippet pageSnippet, StringBuilder builder, ExecutionContext context) {
        // Example: a BLOCK whose child1 is an HTML leaf holding <b> and whose child2 is a
        // SCRIPT_LET whose value displays as 5 yields <b>5.
        if(pageSnippet.getChild1() != null && pageSnippet.getChild2() != null) {
            getExpressionStringUsingExpr(pageSnippet.getChild1(), builder, context);
            getExpressionStringUsingExpr(pageSnippet.getChild2(), builder, context);
        } else if(pageSnippet.getType() == PageSnippet.SnippetType.SCRIPT_LET) {
            Object eachExpr = evalExpression((DelugeExpression) pageSnippet.getContent(), context);
            eachExpr = Util.getDisplayValue(eachExpr, context.getReference().getExternal().getBaseIDColumn(), context.getReference());
            eachExpr = ExpressionUtil.typeCast(eachExpr, DataTypes.DelugeType.STRING, context.getReference());
            if(eachExpr != null) {
                builder.append(eachExpr);
            }
        } else if(pageSnippet.getChild1() != null) {
            getExpressionStringUsingExpr(pageSnippet.getChild1(), builder, context);
        } else {
            // A childless leaf of any other type, such as BLOCK, adds nothing.
            if(pageSnippet.getType().equals(PageSnippet.SnippetType.HTML)) {
                builder.append((String) pageSnippet.getContent());
            }
        }
    }

}
