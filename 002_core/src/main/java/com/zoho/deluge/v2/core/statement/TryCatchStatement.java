/*
 * Runs a block of statements and, when any exception other than the return, break and continue
 * flow signals escapes it, runs a catch block instead. If a catch variable name was given, the
 * caught error's message and line are bound to that variable as a DelugeExceptionObject for the
 * catch block and removed afterwards. Validation likewise declares that variable's type before
 * validating the catch block. The try block's local variables are cleaned up however execution
 * ends.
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
import com.zoho.deluge.v2.core.flow.BreakException;
import com.zoho.deluge.v2.core.flow.ContinueException;
import com.zoho.deluge.v2.core.flow.ReturnException;
import com.zoho.deluge.v2.core.object.DelugeExceptionObject;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashSet;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class TryCatchStatement extends StatementBlock
{
	protected StatementBlock catchStatementBlock;
	protected @Nullable String catchVariableName;
	
	public TryCatchStatement(final DelugeStatement[] tryStatements, final StatementBlock catchStatementBlock, final Range range)
	{
		// The catch variable is left null here, so the caught error is not bound to any variable
		// for the catch block.
		this(tryStatements, catchStatementBlock, null, range);
	}
	
	public TryCatchStatement(final DelugeStatement[] tryStatements, final StatementBlock catchStatementBlock, final @Nullable String catchVariableName, final Range range)
	{
		super(tryStatements, false, range);
		this.catchStatementBlock=catchStatementBlock;
		this.catchVariableName=catchVariableName;
	}

	@Override
	public DelugeObject execute(final @NonNull ExecutionDetails executionDetails, final @NonNull EngineSet engineSet)
	{
		try
		{
			executeBody(executionDetails, engineSet);
		}
		catch(final ReturnException | BreakException | ContinueException flow)
		{
			// return, break and continue leave the try body; they are not errors for the catch.
			throw flow;
		}
		catch(final Exception ex)
		{
			if(catchVariableName != null) {
			    // When getMessage is null, toString is used instead, which for an exception with
			    // no message yields its class name.
			    String errorMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
			    // The line stays -1 for exceptions outside the SuperDelugeException family.
			    int lineNo = -1;
			    if (ex instanceof SuperDelugeException) {
			        SuperDelugeException sde = (SuperDelugeException) ex;
			        // An attached range takes precedence: its start line is used, and the stored
			        // line number is read only when the range is null.
			        lineNo = sde.getRange() != null ? sde.getRange().getStartLine() : sde.getLineNumber();
			    }
			    // The variable is set before the catch block runs, so the catch statements can
			    // read it.
			    engineSet.getExpressionEngine().setVariableValue(new String[] {catchVariableName}, new DelugeExceptionObject(errorMessage, lineNo));
			}
			catchStatementBlock.execute(executionDetails, engineSet);
			if(catchVariableName != null) {
			    // The variable is removed so that it does not outlive the catch block.
			    engineSet.getExpressionEngine().removeVariable(catchVariableName);
			}
		}
        finally
        {
            // This runs after a normal body, after a handled failure and when a flow signal is
            // rethrown. It also runs when the catch block itself throws.
            cleanupLocalVariables(engineSet);
        }
		// Completing the body or the catch block always yields NULL.
		return DelugeObject.NULL;
	}

	@Override
	public Set<@NonNull Class<? extends DelugeObject>> validateExpression(final @NonNull ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory,
			final @NonNull ValidationDetails vd)
	{
		// The try body is validated first. The catch variable is then typed as
		// DelugeExceptionObject so that references to it inside the catch block validate.
		super.validateExpression(statementFactory, vd);
		if(catchVariableName != null) {
			statementFactory.getEngineSet().getExpressionEngine().setVariableReturnType(new String[] {catchVariableName}, Set.of(DelugeExceptionObject.class));
		}
		catchStatementBlock.validateExpression(statementFactory, vd);
		return new HashSet<>();
	}
	
	public StatementBlock getCatchStatementBlock()
	{
		return catchStatementBlock;
	}

	public @Nullable String getCatchVariableName()
	{
		return catchVariableName;
	}
	
	@Override
	public void accept(final ASTVisitor visitor)
	{
		visitor.visitTryCatchStatement(this);
	}

	@Override
	public DelugeStatement accept(final ASTTransformer transformer)
	{
		return transformer.transformTryCatchStatement(this);
	}
}
