/*
 * Implements the break statement by throwing a new BreakException from both execution paths, so
 * control unwinds to whichever caller catches it. Nothing is evaluated and no state is kept.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.v2.core.flow.BreakException;

import java.io.Serializable;

import org.antlr.runtime.tree.CommonTree;

public class BreakStatement extends BranchingStatement implements Serializable {

	protected BreakStatement() {

	}

	public BreakStatement(CommonTree statementTree) {
		super(statementTree);
	}

	public BreakStatement(int lineNo) {
		super(lineNo);
	}

	@Override
	public void execute(ExecutionReferencer referencer) {
		throw new BreakException();
	}

	@Override
	public void executeUsingExpr(ExecutionReferencer referencer) {
		throw new BreakException();
	}

}
