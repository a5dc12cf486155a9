/*
 * Delegates a custom statement to the external environment: both execution paths pass this object
 * to executeCustomStatement, which decides what it does. The statement holds no state of its own
 * beyond what StatementImpl keeps.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.execute.ExecutionReferencer;

import java.io.Serializable;

import org.antlr.runtime.tree.CommonTree;

public class CustomStatement extends StatementImpl implements Serializable {

	protected CustomStatement() {

	}

	public CustomStatement(CommonTree statementTree) {
		super(statementTree);
	}

	public CustomStatement(int lineNo) {
		super(null, lineNo);
	}

	@Override
	public void execute(ExecutionReferencer referencer) {
		referencer.getExternal().executeCustomStatement(this);
	}

	@Override
	public void executeUsingExpr(ExecutionReferencer referencer) {
		referencer.getExternal().executeCustomStatement(this);
	}
}
