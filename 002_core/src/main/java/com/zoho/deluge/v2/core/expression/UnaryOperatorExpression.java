/*
 * Applies a single prefix operator to one operand expression, both when running a script and when
 * checking it beforehand. Execution evaluates the operand first and hands its value and the
 * operator text to the expression engine, which computes the result. Validation does the same with
 * the operand's possible result types to learn this expression's possible result types. Both paths
 * attach this node's range and start line to any Deluge exception raised beneath them before
 * rethrowing it.
 */
package com.zoho.deluge.v2.core.expression;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.exception.SuperDelugeException;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class UnaryOperatorExpression implements DelugeExpression
{
    /**
     * Operator text as parsed; it is passed unchanged to the engine, which decides what it means
     * for the operand's type.
     */
    protected String operator;
    protected DelugeExpression expr;
    protected Range range;
    
    public UnaryOperatorExpression(String operator, DelugeExpression expr, Range range)
    {
        this.operator = operator;
        this.expr = expr;
        this.range = range;
    }

    @Override
    public Range getRange()
    {
        return range;
    }

    @Override
    public DelugeObject execute(ExecutionDetails executionDetails, EngineSet engineSet)
    {
        try
        {
            DelugeObject value = expr.execute(executionDetails, engineSet);

            return engineSet.getExpressionEngine().performUnaryOperation(operator, value);
        }
        catch(SuperDelugeException ex)
        {
            // Only filled when empty, so a range already set by a deeper node is kept and still
            // points at the smaller part that failed.
            if(ex.getRange() == null)
                ex.setRange(range);
            
            // Overwritten every time, so as the exception climbs through nested expressions that
            // do the same, the outermost one sets the final line.
            ex.setLineNumber(range.getStartLine());

            throw ex;
        }
    }

	@Override
	public Set<Class<? extends DelugeObject>> validateExpression(
			ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory,
			ValidationDetails vd)
	{
        try
        {
            Set<Class<? extends DelugeObject>> valueReturnType = expr.validateExpression(statementFactory, vd);

            return statementFactory.getEngineSet().getExpressionEngine().getUnaryOperationReturnType(operator, valueReturnType);
        }
        catch(SuperDelugeException ex)
        {
            if(ex.getRange() == null)
                ex.setRange(range);
            
            ex.setLineNumber(range.getStartLine());

            throw ex;
        }
	}

    public DelugeExpression getExpr() {
        return this.expr;
    }
    
    public String getOperator() {
        return this.operator;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visitUnaryOperatorExpression(this);
    }

    @Override
    public DelugeExpression accept(ASTTransformer transformer) {
        return transformer.transformUnaryOperatorExpression(this);
    }
}
