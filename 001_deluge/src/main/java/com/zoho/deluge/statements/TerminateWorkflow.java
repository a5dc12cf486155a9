package com.zoho.deluge.statements;

import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;

import org.antlr.runtime.tree.CommonTree;

/**
 * 
 * Represents the terminate workflow Statement
 * 
 */

public class TerminateWorkflow extends StatementImpl {
	
	/**
	 * Constructor for the class TerminateWorkflow to initializes the instance variable
	 * 
	 */
	protected TerminateWorkflow() {

	}
		
	/**
	 * Constructor for the class TerminateWorkflow to initializes the instance variable
	 * 
	 * @param statementTree
	 *            CommonTree contains for TerminateWorkflow statement
	 */
	public TerminateWorkflow(CommonTree statementTree) {
		super(statementTree);
	}
	
	/**
	 * Carries only the line number; there is no expression to evaluate.
	 */
	public TerminateWorkflow(int lineNo) {
		super(null, lineNo);
	}

	/**
	 * Function to executeStatement the TerminateWorkflow statement block.
	 * 
	 */
	@Override
	public void execute(ExecutionReferencer referencer) {
		// Files error 113 and does not call super.execute, unlike the task statements here.
		referencer.getResultant().fileError(ExecutionException.getInstance(
				113,
				"terminateExcep", "terminateDet", getLine()));
	}

	@Override
	public void executeUsingExpr(ExecutionReferencer referencer) {
		referencer.getResultant().fileError(ExecutionException.getInstance(
				113,
				"terminateExcep", "terminateDet", getLineUsingExpr()));
	}
	
}
