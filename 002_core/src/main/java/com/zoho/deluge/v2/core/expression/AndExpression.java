/*
 * Logical AND node of the expression tree. Execute evaluates the left operand and stops with FALSE
 * when it is false; otherwise it returns the right operand's value, and it requires both values to
 * be DelugeBoolean. Validation instead checks both sides and asks the expression engine for the
 * result type of the stored operator. Both paths attach this node's range to exceptions lacking
 * one and stamp its start line, and visitors reach the node through accept.
 */
package com.zoho.deluge.v2.core.expression;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.exception.ExpressionException;
import com.zoho.deluge.v2.core.exception.SuperDelugeException;
import com.zoho.deluge.v2.core.object.DelugeBoolean;
import com.zoho.deluge.v2.core.object.util.DelugeObject;
import com.zoho.deluge.v2.core.object.util.DelugeObjectUtil;

import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class AndExpression implements DelugeExpression {

	protected DelugeExpression lhs;
	protected DelugeExpression rhs;
	protected String operator;
	protected Range range;
	
	public AndExpression(String operator, DelugeExpression lhs, DelugeExpression rhs, Range range) {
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
	public DelugeObject execute(ExecutionDetails executionDetails, EngineSet engineSet) {
		try {
			DelugeObject lhsValue = lhs.execute(executionDetails, engineSet);
			if(!(lhsValue instanceof DelugeBoolean)) {
				throw new ExpressionException(ExpressionException.Type.INVALID_DATATYPE_ON_LOGICAL_OPERATION_LHS,
						new Object[] {DelugeObjectUtil.getDisplayName(lhsValue.getClass()), "&&"}, lhs.getRange());
			}
			// The check is by identity, so short-circuiting happens only for the
			// DelugeBoolean.FALSE instance. The right side is then never evaluated, and its side
			// effects or type errors never occur.
			if(lhsValue == DelugeBoolean.FALSE) {
				return DelugeBoolean.FALSE;
			}
			DelugeObject rhsValue = rhs.execute(executionDetails, engineSet);
			if(!(rhsValue instanceof DelugeBoolean)) {
				throw new ExpressionException(ExpressionException.Type.INVALID_DATATYPE_ON_LOGICAL_OPERATION_RHS, 
						new Object[] {DelugeObjectUtil.getDisplayName(rhsValue.getClass()), "&&"}, rhs.getRange());
			}
			// The left value was true here, so the result equals the right value, true or false.
			return rhsValue;
		} catch (SuperDelugeException ex) {
			// Only the innermost catching node keeps its range, but each enclosing node overwrites
			// the line number, so a nested failure ends up with the outermost such node's start
			// line.
			if(ex.getRange() == null) {
				ex.setRange(range);
			}
			ex.setLineNumber(range.getStartLine());
			throw ex;
		}
	}

	@Override
	public Set<Class<? extends DelugeObject>> validateExpression(
			ExpressionFactory<ParserRuleContext, DelugeExpression> expressionFactory, ValidationDetails vd) {
		try {
			// Unlike execute, validation does not short-circuit: both operands are always
			// validated.
			Set<Class<? extends DelugeObject>> lhsClasses = lhs.validateExpression(expressionFactory, vd);
			Set<Class<? extends DelugeObject>> rhsClasses = rhs.validateExpression(expressionFactory, vd);
			return expressionFactory.getEngineSet().getExpressionEngine().getBinaryOperationReturnType(operator, lhsClasses, rhsClasses);
		} catch (SuperDelugeException ex) {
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
		visitor.visitAndExpression(this);
	}
	
	@Override
	public DelugeExpression accept(ASTTransformer transformer) {
		return transformer.transformAndExpression(this);
	}

}
