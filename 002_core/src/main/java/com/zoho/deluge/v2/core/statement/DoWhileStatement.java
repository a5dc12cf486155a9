package com.zoho.deluge.v2.core.statement;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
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

/**
 * Represents a {@code do}-{@code while} loop in the Deluge grammar.
 *
 * <p>Syntax: {@code do { …statements… } while (conditionExpression);}</p>
 *
 * <p>The loop body executes at least once; execution repeats until the condition
 * evaluates to {@code false}. {@code break} and {@code continue} are supported.</p>
 *
 * @see StatementBlock
 */
@DefaultQualifier(NonNull.class)
public class DoWhileStatement extends StatementBlock {

    /**
     * The loop condition — evaluated after each pass through the body.
     * Execution continues while this evaluates to {@code true}.
     */
    protected DelugeExpression conditionExpression;

    /**
     * Constructs a do-while loop.
     *
     * @param conditionExpression the loop continuation condition
     * @param statements          the statements in the loop body
     * @param range               the source position range
     */
    public DoWhileStatement(DelugeExpression conditionExpression, DelugeStatement[] statements, Range range) {
        super(statements, false, range);
        this.conditionExpression = conditionExpression;
        this.range = range;
    }

    /**
     * Executes the body at least once, then repeatedly while the condition is {@code true}.
     *
     * <ul>
     *   <li>{@link BreakException} — stops the loop immediately.</li>
     *   <li>{@link ContinueException} — jumps to the condition evaluation.</li>
     * </ul>
     */
    @Override
    public DelugeObject execute(@NonNull ExecutionDetails executionDetails, @NonNull EngineSet engineSet) {
        // The finally block makes cleanupLocalVariables run however the loop ends: false
        // condition, break, or an exception from the body or the condition.
        try {
            do {
                try {
                    executeBody(executionDetails, engineSet);
                } catch (BreakException be) {
                    // break leaves the loop without evaluating the condition again.
                    break;
                } catch(ContinueException e){
                    // Continue to condition check
                }
            } while(engineSet.getExpressionEngine().returnTrueOrFalse(conditionExpression.execute(executionDetails, engineSet)));
        } finally {
            cleanupLocalVariables(engineSet);
        }
        return DelugeObject.NULL;
    }

    /**
     * Validates the body inside a loop context, then the condition, as they run.
     */
    @Override
    public Set<@NonNull Class<? extends DelugeObject>> validateExpression(@NonNull ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory, @NonNull ValidationDetails vd) {
        // The loop context covers only the body, so break and continue are accepted there. The
        // finally block keeps enter and exit balanced even when body validation throws, so later
        // statements are not treated as inside a loop.
        vd.enterLoopContext();
        try {
            super.validateExpression(statementFactory, vd);
        } finally {
            vd.exitLoopContext();
        }
        // The condition is validated after, and outside of, the loop context.
        conditionExpression.validateExpression(statementFactory, vd);

        // A loop contributes no result types.
        return new HashSet<>();
    }

    /**
     * Returns the loop condition expression.
     *
     * @return the condition expression
     */
    public DelugeExpression getConditionExpression() {
        return conditionExpression;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visitDoWhileStatement(this);
    }

    @Override
    public DelugeStatement accept(ASTTransformer transformer) {
        return transformer.transformDoWhileStatement(this);
    }
}
