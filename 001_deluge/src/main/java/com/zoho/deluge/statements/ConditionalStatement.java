/*
 * Base for statements guarded by a boolean criteria, with one evaluation path per execution mode.
 * The tree path finds the criteria node in statementTree and hands it to the referencer's
 * expression evaluator. The expression path evaluates the stored CriteriaExpression in a fresh
 * ExecutionContext. isPassable and isPassableUsingExpr return the outcome to the caller.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.execute.EvalExpression;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.expression.CriteriaExpression;
import com.zoho.deluge.execute.expression.ExecutionContext;
import com.zoho.deluge.execute.expression.ExpressionLevelContext;

import java.io.Serializable;

import org.antlr.runtime.tree.CommonTree;

public class ConditionalStatement extends BlockStatement implements Serializable {

	private CriteriaExpression criteriaExpression;

	protected ConditionalStatement() {

	}

	protected ConditionalStatement(CommonTree statementTree) {
		super(statementTree);
	}

	protected ConditionalStatement(CriteriaExpression criteriaExpression, int lineNo) {
		super(lineNo);
		this.criteriaExpression = criteriaExpression;
	}

	public boolean isPassable(ExecutionReferencer referencer) {
		// statementTree must have a child of type 8; otherwise criteriaTree is null and
		// evaluateCriteria fails.
		CommonTree criteriaTree = (CommonTree) statementTree.getFirstChildWithType(8);
		return evaluateCriteria(criteriaTree, referencer);
	}

	protected boolean evaluateCriteria(CommonTree boolExprTree, ExecutionReferencer referencer) {
		// Accepts either the type-8 node or a bare expression. The node is stepped into, so the
		// evaluator gets the expression itself in both cases.
		if (boolExprTree.getType() == 8) {
			boolExprTree = (CommonTree) boolExprTree.getChild(0);
		}
		EvalExpression evalExpr = referencer.getExprEvaluator();
		return evalExpr.evaluateCriteria(boolExprTree);
	}

	public boolean isPassableUsingExpr(ExecutionReferencer referencer) {
		return evaluateCriteriaUsingExpr(referencer);
	}

	protected boolean evaluateCriteriaUsingExpr(ExecutionReferencer referencer) {
		ExecutionContext executionContext = new ExecutionContext(referencer, new ExpressionLevelContext());
		// The result is unboxed, so the criteria must evaluate to a non-null Boolean. Anything
		// else throws ClassCastException or NullPointerException.
		return (Boolean) this.evalExpression(criteriaExpression, executionContext);
	}

}
