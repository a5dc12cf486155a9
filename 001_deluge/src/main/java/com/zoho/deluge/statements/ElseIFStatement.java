/*
 * Represents an else-if branch as a ConditionalStatement bound to a TransactionLayer; both
 * execution paths delegate to the inherited processTransaction and add no logic of their own.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.TransactionLayer;
import com.zoho.deluge.execute.expression.CriteriaExpression;

import org.antlr.runtime.tree.CommonTree;

public class ElseIFStatement extends ConditionalStatement
{
	protected ElseIFStatement()
	{
		super();
	}

	public ElseIFStatement(CommonTree statementTree, TransactionLayer transactionLayer)
	{
		super(statementTree);
		setTransactionLayer(transactionLayer);
	}
	
	/**
	 * In the expression-built form, the CriteriaExpression and line go to ConditionalStatement,
	 * and the layer is stored afterwards.
	 */
	public ElseIFStatement(CriteriaExpression criteriaExpression, TransactionLayer transactionLayer, int lineNo)
	{
		super(criteriaExpression, lineNo);
		setTransactionLayer(transactionLayer);
	}

	@Override
	public void execute(ExecutionReferencer referencer)
	{
		processTransaction(referencer);
	}

	@Override
	public void executeUsingExpr(ExecutionReferencer referencer)
	{
		processTransaction(referencer);
	}
}
