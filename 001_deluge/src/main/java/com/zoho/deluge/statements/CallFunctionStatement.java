/*
 * Runs a function call as a standalone statement, then runs Task's own execute step; the call's
 * return value is not used. The tree path evaluates the statement's parse tree through the
 * referencer's expression evaluator. The expression path evaluates the stored functionExpression
 * in a fresh ExecutionContext.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.DelugeExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;
import com.zoho.deluge.execute.expression.FunctionExpression;

import java.io.Serializable;

import org.antlr.runtime.tree.CommonTree;

public class CallFunctionStatement extends Task implements Serializable {

	private DelugeExpression functionExpression;

	protected CallFunctionStatement() {

	}

	public CallFunctionStatement(CommonTree statementTree) {
		super(statementTree);
	}

	/**
	 * Built for the expression path: Task gets a null tree, and the call is kept in
	 * functionExpression.
	 */
	public CallFunctionStatement(DelugeExpression functionExpression, int lineNo) {
		super(null, lineNo);
		this.functionExpression = functionExpression;
	}

	@Override
	public void execute(ExecutionReferencer referencer) {
		referencer.getExprEvaluator().evaluateFunctionCall(statementTree);
		super.execute(referencer);
	}

	@Override
	public void executeUsingExpr(ExecutionReferencer referencer) {
		((FunctionExpression) functionExpression)
				.evaluateFunction(true, new ExecutionContext(referencer, new ExpressionLevelContext()));
		super.executeUsingExpr(referencer);
	}

}
