/*
 * Generic binary operator node. The operator string is handed to the expression engine, which
 * computes the result type during validation and the value during execution. Both operands are
 * always evaluated, left before right, and any SuperDelugeException from them or the engine gets
 * this node's range if it has none, plus this node's start line.
 */
package com.zoho.deluge.v2.core.expression;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.exception.SuperDelugeException;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class BinaryOperatorExpression implements DelugeExpression {

	protected String operator;
	protected DelugeExpression lhs;
	protected DelugeExpression rhs;
	protected Range range;

	public BinaryOperatorExpression(String operator, DelugeExpression lhs, DelugeExpression rhs, Range range) {
		this.operator = operator;
		this.lhs = lhs;
		this.rhs = rhs;
		this.range = range;
	}
	
	@Override
	public Range getRange() {
		return range;
	}

	@Override
	public Set<Class<? extends DelugeObject>> validateExpression(
			ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory, ValidationDetails vd) {
		try {
			Set<Class<? extends DelugeObject>> lhsClasses = lhs.validateExpression(statementFactory, vd);
			Set<Class<? extends DelugeObject>> rhsClasses = rhs.validateExpression(statementFactory, vd);
			// From the operator and both sets of possible operand classes, the engine decides
			// which classes the result may have.
			return statementFactory.getEngineSet().getExpressionEngine().getBinaryOperationReturnType(operator, lhsClasses, rhsClasses);
		} catch (SuperDelugeException ex) {
			if(ex.getRange() == null) {
				ex.setRange(range);
			}
			ex.setLineNumber(range.getStartLine());
			throw ex;
		}
	}
	
	@Override
	public DelugeObject execute(ExecutionDetails executionDetails, EngineSet engineSet) {
		try {
			DelugeObject lhsValue = lhs.execute(executionDetails, engineSet);
			// There is no short-circuit: the right side runs even when the left already fixes the
			// result, so its side effects always happen after the left's.
			DelugeObject rhsValue = rhs.execute(executionDetails, engineSet);
			return engineSet.getExpressionEngine().performBinaryOperation(operator, lhsValue, rhsValue);
		} catch (SuperDelugeException ex) {
			// Ranges set deeper in the tree are kept, while the line number is overwritten by
			// every enclosing node on the way up.
			if(ex.getRange() == null) {
				ex.setRange(range);
			}
			ex.setLineNumber(range.getStartLine());
			throw ex;
		}
	}
	public DelugeExpression getLhs() {
		return lhs;
	}
	public DelugeExpression getRhs() {
		return rhs;
	}
	public String getOperator() {
		return operator;
	}
	@Override
	public void accept(ASTVisitor visitor) {
		visitor.visitBinaryOperatorExpression(this);
	}
	
	@Override
	public DelugeExpression accept(ASTTransformer transformer) {
		return transformer.transformBinaryOperatorExpression(this);
	}
}
