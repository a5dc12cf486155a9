/*
 * Marks a block statement as a loop and defers body validation entirely to the block parent.
 */
package com.zoho.deluge.validate.statements;

import org.antlr.runtime.tree.CommonTree;

public class LoopingStatementValidator extends BlockStatementValidator {

	public LoopingStatementValidator(DelugeReferencer wfReferencer, CommonTree statementTree) {
		super(wfReferencer, statementTree);
	}

	@Override
	public boolean validateStatements(CommonTree workflowValidationTree, boolean isFirstTime) throws Exception {
		return super.validateStatements(workflowValidationTree, isFirstTime);
	}
	
	@Override
	public boolean isLoopingStatement() {
		return true;
	}

}
