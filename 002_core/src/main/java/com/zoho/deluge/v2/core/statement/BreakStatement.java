/*
 * Represents a loop break: at run time it always throws BreakException instead of returning a
 * value, and at validation time it rejects use outside a loop. It carries only its source range,
 * which supplies the line for the validation error.
 */
package com.zoho.deluge.v2.core.statement;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.exception.DelugeException;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.ExpressionFactory;
import com.zoho.deluge.v2.core.flow.BreakException;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashSet;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class BreakStatement extends FlowControlStatement{
	
	protected Range range;

	public BreakStatement(Range range) {
		this.range = range;
	}

	@Override
	public Range getRange() {
		return range;
	}

	@Override
	public DelugeObject execute(ExecutionDetails executionDetails, @NonNull EngineSet engineSet) {
		throw new BreakException();
	}

	@Override
	public Set<@NonNull Class<? extends DelugeObject>> validateExpression(
			@NonNull ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory,
			@NonNull ValidationDetails vd) {
		if (!vd.isInsideLoop()) {
        		// The error carries the statement's start line and null in place of further
        		// details.
        		throw new DelugeException(DelugeException.Type.BREAK_OUTSIDE_LOOP, null, range.getStartLine());
        	    }
		// A break yields no type, so validation returns an empty set.
		return new HashSet<>();
	}

	@Override
	public void accept(ASTVisitor visitor) {
		visitor.visitBreakStatement(this);
		
	}

	@Override
	public DelugeStatement accept(ASTTransformer transformer) {
		return transformer.transformBreakStatement(this);
	}

}
