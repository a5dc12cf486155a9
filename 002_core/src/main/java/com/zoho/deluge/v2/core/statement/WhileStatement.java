/*
 * Runs a loop. Each pass evaluates the condition, converts it to a boolean through the expression
 * engine, stops on false and otherwise runs the body. A BreakException from the body ends the loop
 * and a ContinueException moves on to the next condition check. Other exceptions, including return
 * signals, pass outward. Validation checks the condition once, then validates the body inside a
 * loop context on ValidationDetails. Local variables are cleaned up however the loop ends.
 */
package com.zoho.deluge.v2.core.statement;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.exception.ExpressionException;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.ExpressionFactory;
import com.zoho.deluge.v2.core.flow.BreakException;
import com.zoho.deluge.v2.core.flow.ContinueException;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashSet;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class WhileStatement extends StatementBlock
{
	protected DelugeExpression conditionExpression;
	
	public WhileStatement(final DelugeExpression conditionExpression, final DelugeStatement[] statements, final Range range)
	{
		super(statements, false, range);
		this.conditionExpression=conditionExpression;
	}

	@Override
	public DelugeObject execute(final @NonNull ExecutionDetails executionDetails, final @NonNull EngineSet engineSet)
	{
		try
		{
			while(true)
			{
				// The condition is evaluated before every pass, including the first, so a
				// condition that is false at the start runs the body zero times.
				final DelugeObject result=conditionExpression.execute(executionDetails, engineSet);
				boolean condition;
				try
				{
					//TODO: whether deluge allows value other than 0, 1, "true", "false"
					condition=engineSet.getExpressionEngine().returnTrueOrFalse(result);
				}
				catch(final ExpressionException e)
				{
					// Only conversion errors are re-pointed at the condition's range. Errors
					// raised while evaluating the condition propagate unchanged.
					e.setRange(conditionExpression.getRange());
					throw e;
				}
				if(!condition)
				{
					break;
				}
				try
				{
					executeBody(executionDetails, engineSet);
				}
				catch(final BreakException be)
				{
					// A break from the body leaves the loop without evaluating the condition
					// again.
					break;
				}
				catch(final ContinueException e)
				{
					// proceed with the next iteration
				}
			}	
		}
        finally
        {
            // This runs after a false condition, after a break, and when an exception escapes the
            // loop.
            cleanupLocalVariables(engineSet);
        }
		return DelugeObject.NULL;
	}

	@Override
	public Set<@NonNull Class<? extends DelugeObject>> validateExpression(final @NonNull ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory,
			final @NonNull ValidationDetails vd)
	{
		// The condition is validated outside the loop context, before the body.
		conditionExpression.validateExpression(statementFactory, vd);
		vd.enterLoopContext();
		try
		{
		    super.validateExpression(statementFactory, vd);
		}
		finally
		{
		    // The finally block keeps enterLoopContext and exitLoopContext balanced even when body
		    // validation throws.
		    vd.exitLoopContext();
		}
		return new HashSet<>();
	}
	
	public DelugeExpression getConditionExpression()
	{
		return conditionExpression;
	}
	
	@Override
	public void accept(final ASTVisitor visitor)
	{
		visitor.visitWhileStatement(this);
	}

	@Override
	public DelugeStatement accept(final ASTTransformer transformer)
	{
		return transformer.transformWhileStatement(this);
	}
}
