/*
 * Represents an else branch as a BlockStatement tied to a TransactionLayer; it carries no
 * condition, and both execution paths hand off to the inherited processTransaction.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.TransactionLayer;

import org.antlr.runtime.tree.CommonTree;

public class ElseStatement extends BlockStatement
{
	protected ElseStatement()
	{
		super();
	}

	public ElseStatement(CommonTree statementTree, TransactionLayer transacLayer)
	{
		super(statementTree);
		setTransactionLayer(transacLayer);
	}
	
	/**
	 * Used when no parse tree exists; only the line number reaches BlockStatement.
	 */
	public ElseStatement(TransactionLayer transacLayer, int lineNo)
	{
		super(lineNo);
		setTransactionLayer(transacLayer);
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
