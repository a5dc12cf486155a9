/*
 * Parenthesised expression node that forwards execution and validation straight to the inner
 * expression. It keeps its own range and a separate visitor callback, so the parentheses stay
 * visible in the tree.
 */
package com.zoho.deluge.v2.core.expression;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class BracketExpression implements DelugeExpression{

	protected DelugeExpression expression;
	protected Range range;
	
	public BracketExpression(DelugeExpression ex, Range range) {
		expression = ex;
		this.range = range;
	}
	
	@Override
	public Range getRange() {
		return range;
	}

	@Override
	public DelugeObject execute(@NonNull ExecutionDetails executionDetails, @NonNull EngineSet engineSet) {
		// Exceptions pass through without this node's range or line number, so errors point at the
		// inner expression.
		return expression.execute(executionDetails, engineSet);
	}

	@Override
	public Set<@NonNull Class<? extends DelugeObject>> validateExpression(
			@NonNull ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory, @NonNull ValidationDetails vd) {
		// The inner expression's possible result classes are returned unchanged.
		return expression.validateExpression(statementFactory, vd);
	}

	public DelugeExpression getInnerExpression() {
		return expression;
	}

	@Override
	public void accept(ASTVisitor visitor) {
		visitor.visitBracketExpression(this);
	}
	
	@Override
	public DelugeExpression accept(ASTTransformer transformer) {
		// A transformer may return a different expression, so callers should use the returned
		// value rather than this node.
		return transformer.transformBracketExpression(this);
	}
}
