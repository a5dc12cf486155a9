/*
 * Implements the continue statement. Running it throws a ContinueException, which the do-while and
 * for-each loops catch so they can skip the rest of the body and go to their condition check or
 * next element. Validation rejects the statement when it is not inside a loop.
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
import com.zoho.deluge.v2.core.flow.ContinueException;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashSet;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class ContinueStatement extends FlowControlStatement {

    protected Range range;

    public ContinueStatement(Range range){
        this.range = range;
    }

    @Override
    public Range getRange() {
        return range;
    }
    @Override
    public DelugeObject execute(@NonNull ExecutionDetails executionDetails, @NonNull EngineSet engineSet) { 
        // Nothing is returned, because control always leaves by exception. The statements after it
        // in the block do not run, and the enclosing loop decides what happens next.
        throw new ContinueException();
    }

    @Override
    public Set<@NonNull Class<? extends DelugeObject>> validateExpression(@NonNull ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory, @NonNull ValidationDetails vd) {
        // isInsideLoop is true only while a loop's validation has entered a loop context, as the
        // do-while and for-each statements do around their bodies. Outside that context, the error
        // is raised with this statement's start line.
        if (!vd.isInsideLoop()) {
            throw new DelugeException(DelugeException.Type.CONTINUE_OUTSIDE_LOOP, null, range.getStartLine());
        }
        return new HashSet<>();
    }


    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visitContinueStatement(this);
    }

    @Override
    public DelugeStatement accept(ASTTransformer transformer) {
        return transformer.transformContinueStatement(this);
    }
}
