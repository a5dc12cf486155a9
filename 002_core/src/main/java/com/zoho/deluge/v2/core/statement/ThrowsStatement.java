/*
 * Represents a throws statement in the syntax tree. At validation it accepts only a constant
 * expression whose validated types include text or the generic object type. At run time it
 * evaluates that expression and raises a ThrowsException carrying the value's text and the
 * statement's range. Visitors and transformers reach it through the two accept methods.
 */
package com.zoho.deluge.v2.core.statement;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.exception.ThrowsException;
import com.zoho.deluge.v2.core.expression.ConstantExpression;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.ExpressionFactory;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashSet;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class ThrowsStatement implements DelugeStatement
{
	private final DelugeExpression expression;
	private final Range range;
	
	public ThrowsStatement(DelugeExpression expression, Range range)
	{
		this.expression=expression;
		this.range=range;
	}

	@Override
	public Range getRange()
	{
		return range;
	}

	@Override
	public DelugeObject execute(final @NonNull ExecutionDetails executionDetails, final @NonNull EngineSet engineSet)
	{
		final DelugeObject value=expression.execute(executionDetails, engineSet);
		// A null result becomes an empty message instead of failing, so the exception is still
		// built with exactly one message argument.
		final String errorMessage=(value != null) ? value.getTextValue() : "";
		// execute never returns normally. The exception unwinds through the enclosing statements,
		// for example into a TryCatchStatement's catch handling.
		throw new ThrowsException(ThrowsException.Type.THROWS_EXECUTION, new Object[] {errorMessage}, range);
	}

	@Override
	public Set<@NonNull Class<? extends DelugeObject>> validateExpression(final @NonNull ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory,
			final @NonNull ValidationDetails vd)
	{
		/*Allowed "throws" statement construct formats:
		
		throws(expression);			//'throws("Something went wrong.");'
		 */
		if(!(expression instanceof ConstantExpression))
		{
			// Any non-constant expression, such as a variable or a concatenation, is rejected
			// before its type is checked. The error points at the expression's own range rather
			// than the statement's.
			throw new ThrowsException(ThrowsException.Type.THROWS_EXPRESSION, expression.getRange());
		}
		final Set<Class<? extends DelugeObject>> exprType = expression.validateExpression(statementFactory, vd);
		// DelugeObject is accepted alongside DelugeText, so a constant whose validated type set
		// contains the generic object type passes too.
		if(!exprType.contains(DelugeText.class) && !exprType.contains(DelugeObject.class))
		{
			throw new ThrowsException(ThrowsException.Type.THROWS_EXPRESSION, expression.getRange());
		}
		// An empty type set is returned because the statement yields no value.
		return new HashSet<>();
	}

	@Override
	public void accept(final ASTVisitor visitor)
	{
		visitor.visitThrowsStatement(this);
	}

	@Override
	public DelugeStatement accept(final ASTTransformer transformer)
	{
		return transformer.transformThrowsStatement(this);
	}
}
