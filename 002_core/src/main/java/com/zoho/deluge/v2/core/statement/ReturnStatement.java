/*
 * Represents a return statement, with or without a value, in the parsed tree. Running it never
 * completes normally: it evaluates the optional expression and unwinds to the caller by throwing a
 * ReturnException that carries the value. Validation checks the statement against the enclosing
 * function's declared return type, held in the validation details. The visitor and transformer
 * hooks dispatch to their return-statement callbacks.
 */
package com.zoho.deluge.v2.core.statement;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.exception.FunctionException;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.ExpressionFactory;
import com.zoho.deluge.v2.core.flow.ReturnException;
import com.zoho.deluge.v2.core.object.DelugeVoid;
import com.zoho.deluge.v2.core.object.datatype.DatatypeEngine;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashSet;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class ReturnStatement extends FlowControlStatement {

	protected @Nullable DelugeExpression returnExpression;
	protected Range range;

	public ReturnStatement(@Nullable DelugeExpression returnExpression, Range range) {
		this.returnExpression = returnExpression;
		this.range = range;
	}
	
	@Override
	public Range getRange() {
		return range;
	}

	@Override
	public DelugeObject execute(@NonNull ExecutionDetails executionDetails, @NonNull EngineSet engineSet) {
		if (returnExpression != null) {
			DelugeObject returnValue = returnExpression.execute(executionDetails, engineSet);
			throw new ReturnException(returnValue);
		}
		throw new ReturnException();
	}

	@Override
	public Set<@NonNull Class<? extends DelugeObject>> validateExpression(@NonNull ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory,
			@NonNull ValidationDetails vd) {
		if (returnExpression != null) {
			if (vd.getReturnType() == DelugeVoid.class) {
				throw new FunctionException(FunctionException.Type.VOID_MUST_NOT_RETURN, null, range.getStartLine());
			}
			return returnExpression.validateExpression(statementFactory, vd);
		} else if (vd.getReturnType() != DelugeVoid.class) {
			throw new FunctionException(FunctionException.Type.MISSING_RETURN_EXPRESSION, new Object[] {DatatypeEngine.getDataTypeDisplayName(vd.getReturnType())}, range.getStartLine());
		}
		// A bare return in a void function contributes no types, so an empty set is returned.
		return new HashSet<>();
	}

	public @Nullable DelugeExpression getReturnExpression() {
		return returnExpression;
	}

	@Override
	public void accept(ASTVisitor visitor) {
		visitor.visitReturnStatement(this);
	}

	@Override
	public DelugeStatement accept(ASTTransformer transformer) {
		return transformer.transformReturnStatement(this);
	}

}
