/*
 * Assigns the value of one expression to a variable path, both at run time and at validation time.
 * At run time it stores the value and updates memory usage counters; at validation it records the
 * expression's possible types for that path. Both stamp any SuperDelugeException with this
 * statement's start line and, when the exception has none, its range.
 */
package com.zoho.deluge.v2.core.statement;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.exception.SuperDelugeException;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.ExpressionFactory;
import com.zoho.deluge.v2.core.limit.UsageHolder;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashSet;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class AssignmentStatement implements DelugeStatement{
	
	/**
	 * Element 0 is the root name checked against the variable store.
	 */
	protected String[] variablePath;
	protected DelugeExpression expression;
	protected Range range;

	public AssignmentStatement(String[] variablePath, DelugeExpression expression, Range range) {
		this.variablePath = variablePath;
		this.expression = expression;
		this.range = range;
	}

	@Override
	public Range getRange() {
		return range;
	}

	@Override
	public DelugeObject execute(@NonNull ExecutionDetails executionDetails, @NonNull EngineSet engineSet) {
		try {
			// The expression runs before the store lookup, so a failing expression leaves the
			// store and usage counters untouched.
			DelugeObject value = expression.execute(executionDetails, engineSet);
			// Only a root name not yet in the store adds one reference to memory usage;
			// reassigning an existing name adds nothing.
			if(!engineSet.getExpressionEngine().getVariableStore().containsKey(variablePath[0])) {
				UsageHolder.getInstance().increaseRefereceMemoryByCount(1);
            }
			engineSet.getExpressionEngine().setVariableValue(variablePath, value);
			// An identity comparison suffices because NULL is the single shared null value.
			if(value == DelugeObject.NULL) {
				UsageHolder.getInstance().setMemoryRecalculateFlag();
			}
			return value;
		}catch(SuperDelugeException ex) {
			// An inner range, if already set, is kept; the line number is always replaced with
			// this statement's start line.
			if(ex.getRange() == null) {
				ex.setRange(range);
			}
			ex.setLineNumber(range.getStartLine());
			throw ex;
		}
	}

	@Override
	public Set<@NonNull Class<? extends DelugeObject>> validateExpression(
			@NonNull ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory,
			@NonNull ValidationDetails vd) {
		try {
			Set<Class<? extends DelugeObject>> returnClasses = expression.validateExpression(statementFactory, vd);
			statementFactory.getEngineSet().getExpressionEngine().setVariableReturnType(variablePath, returnClasses);
			return new HashSet<>(); //Statement has no return type, so returning an empty set
		}catch(SuperDelugeException ex) {
			if(ex.getRange() == null) {
				ex.setRange(range);
			}
			ex.setLineNumber(range.getStartLine());
			throw ex;
		}
	}
	
	public String [] getVariablePath() {
		return variablePath;
	}

	public DelugeExpression getExpression() {
		return expression;
	}

	@Override
	public void accept(ASTVisitor visitor) {
		visitor.visitAssignmentStatement(this);
		
	}
	
	@Override
	public DelugeStatement accept(ASTTransformer transformer) {
		return transformer.transformAssignmentStatement(this);
	}
	
}
