/*
 * Implements the continue statement by throwing a new ContinueException from both execution paths,
 * so control unwinds to whichever caller catches it. Nothing is evaluated and no state is kept.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.v2.core.flow.ContinueException;

import java.io.Serializable;

import org.antlr.runtime.tree.CommonTree;

public class ContinueStatement extends BranchingStatement implements Serializable {

	protected ContinueStatement() {

	}

	public ContinueStatement(CommonTree statementTree) {
		super(statementTree);
	}

	public ContinueStatement(int lineNo) {
		super(lineNo);
	}

	@Override
	public void execute(ExecutionReferencer referencer) throws ContinueException {
		throw new ContinueException();
	}

	@Override
	public void executeUsingExpr(ExecutionReferencer referencer) throws ContinueException {
		throw new ContinueException();
	}

}
