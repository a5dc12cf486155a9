/*
 * Runs a conditional branch at run time, and during validation works out whether every branch of
 * an if / else-if / else chain returns. The body statements are held by the inherited block. The
 * else part is another block, and when that block is itself an IfStatement the chain is walked by
 * recursion. The hasFinalElse flag is only set by validateAndCheckReturnExists, so validation must
 * run before it is read.
 */
package com.zoho.deluge.v2.core.statement;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.ExpressionFactory;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashSet;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class IfStatement extends StatementBlock {

    protected DelugeExpression conditionExpression;
    /**
     * Null when there is no else; an IfStatement here is an else-if, and any other block is a
     * final else.
     */
    protected @Nullable StatementBlock elseStatementBlock;
    /**
     * Set during validation when the chain from here ends in an unconditional else; false until
     * validation runs.
     */
    protected boolean hasFinalElse;
    public IfStatement(DelugeExpression conditionExpression, DelugeStatement[] statements, @Nullable StatementBlock statementBlock, Range range)
    {
        super(statements, false, range);
        this.conditionExpression = conditionExpression;
        this.elseStatementBlock = statementBlock;
    }

    @Override
    public DelugeObject execute(@NonNull ExecutionDetails executionDetails, @NonNull EngineSet engineSet) {
        // The expression engine turns the condition's value into a Java boolean, so the rules for
        // non-boolean values live there.
        boolean conditionValue = engineSet.getExpressionEngine().returnTrueOrFalse(conditionExpression.execute(executionDetails,engineSet));
        if(conditionValue) {
            try {
                executeBody(executionDetails, engineSet);
            }
            finally {
                // Runs in finally so the body's local variables are removed even when a statement
                // in the body throws.
                cleanupLocalVariables(engineSet);
            }
        }
        else if(elseStatementBlock != null) {
            elseStatementBlock.execute(executionDetails,engineSet);
        }
        return DelugeObject.NULL;
    }
    @Override
    public Set<@NonNull Class<? extends DelugeObject>> validateExpression(@NonNull ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory, @NonNull ValidationDetails vd) {
        // Only the outermost if of a chain reports to the validation details; nested else-if parts
        // are checked through the recursive helper, which never sets the flag itself.
        if(validateAndCheckReturnExists(statementFactory,vd)) {vd.setReturnExists(true);}
        return new HashSet<>();
    }
    public boolean validateAndCheckReturnExists(ExpressionFactory<ParserRuleContext,DelugeExpression> statementFactory, ValidationDetails vd) {
        conditionExpression.validateExpression(statementFactory, vd);
        // The body must be validated before isReturnExists is read on the next line, because that
        // validation is what fills it.
        super.validateExpression(statementFactory, vd);
        boolean ifHasReturn = isReturnExists;
        boolean elseExists = false;
        boolean elseHasReturn = false;
        if(this.elseStatementBlock != null)
        {
            if(this.elseStatementBlock instanceof IfStatement) {
                IfStatement elseIfStatementBlock = (IfStatement) this.elseStatementBlock;
                // This recursive call must come before hasFinalElse() on the next line, since the
                // call is what sets that flag on the nested statement.
                elseHasReturn = elseIfStatementBlock.validateAndCheckReturnExists(statementFactory,vd);
                elseExists = elseIfStatementBlock.hasFinalElse();
            }
            else {
                elseStatementBlock.validateExpression(statementFactory, vd);
                elseExists = true;
                elseHasReturn = elseStatementBlock.isReturnExists;
            }
        }
        setHasFinalElse(elseExists);
        // Example: if / else-if / else with a return in each gives true; if / else-if with returns
        // in both but no else gives false, because elseExists is false.
        return ifHasReturn && elseExists && elseHasReturn; // This returns whether there is return statement in all the branches
    }
    public boolean hasFinalElse() {return hasFinalElse;}
    public void setHasFinalElse(boolean hasFinalElse) {
        this.hasFinalElse = hasFinalElse;
    }

    public DelugeExpression getConditionExpression() {
        return conditionExpression;
    }

    public @Nullable StatementBlock getElseStatementBlock() {
        return elseStatementBlock;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visitIfStatement(this);
    }

    @Override
    public DelugeStatement accept(ASTTransformer transformer) {
        return transformer.transformIfStatement(this);
    }
}
