/*
 * Tree node holding two operand expressions and two integers, direction and span, which only
 * visitors and transformers act on. Execute evaluates neither operand and returns null. Validation
 * always throws a DelugeAdminException, so any tree that still contains this node fails
 * validation.
 */
package com.zoho.deluge.v2.core.expression;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.exception.DelugeAdminException;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class BoundryExpression implements DelugeExpression {

	protected DelugeExpression lhsExpression;
	
	protected DelugeExpression rhsValueExpression;
	protected int direction;
	protected int span;
	protected Range range;
	
	/**
	 * The integers are stored exactly as given, with no check on their values.
	 */
	public BoundryExpression(int direction, int span, DelugeExpression lhsExpression, DelugeExpression rhsValueExpression, Range range) {
		super();
		this.direction = direction;
		this.span = span;
		this.lhsExpression = lhsExpression;
		this.rhsValueExpression = rhsValueExpression;
		this.range = range;
	}
	
	@Override
	public Range getRange() {
		return range;
	}

	@Override
	public DelugeObject execute(@NonNull ExecutionDetails executionDetails, @NonNull EngineSet engineSet) {
		
		return null;
	}

	@Override
	public Set<@NonNull Class<? extends DelugeObject>> validateExpression(
			@NonNull ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory, @NonNull ValidationDetails vd) {
		// Any validation pass reaching this node stops here, and unlike the other nodes no range
		// or line number is attached to the exception.
		throw new DelugeAdminException("Unexpected");
	}
	
	@Override
	public void accept(ASTVisitor visitor) {
		visitor.visitBoundryExpression(this);
	}
	
	@Override
	public DelugeExpression accept(ASTTransformer transformer) {
		return transformer.transformBoundryExpression(this);
	}
}
