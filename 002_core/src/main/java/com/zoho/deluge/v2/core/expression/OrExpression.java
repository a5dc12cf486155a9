package com.zoho.deluge.v2.core.expression;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.exception.ExpressionException;
import com.zoho.deluge.v2.core.exception.SuperDelugeException;
import com.zoho.deluge.v2.core.object.DelugeBoolean;
import com.zoho.deluge.v2.core.object.util.DelugeObject;
import com.zoho.deluge.v2.core.object.util.DelugeObjectUtil;

import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * Represents a logical OR expression in the Deluge language.
 * <p>
 * This class models expressions that evaluate to a boolean value based on the logical OR operation.
 * The expression is treated as an or if its top-level operator is '||'. The expression's execution is
 * lazy, that is, the right-hand side is only evaluated if the left-hand side evaluate to boolean false.
 * </p>
 * 
 * For example, the expression:
 * 
 * {@code 100 == 100 || 200 == 100 || 300 == 200}
 * 
 * is represented as an or expression.
 * 
 * @see DelugeExpression
 */
@DefaultQualifier(NonNull.class)
public class OrExpression implements DelugeExpression {
    protected DelugeExpression lhs;
    protected DelugeExpression rhs;
    /**
     * The operator string reaches the expression engine only during validation; execution errors
     * always report "||".
     */
    protected String operator;
    protected Range range;

    /**
     * Constructs a new OrExpression with the specified operator, left-hand side expression,
     * right-hand side expression, and range.
     *
     * @param operator the logical operator (e.g., '||')
     * @param lhs the left-hand side expression
     * @param rhs the right-hand side expression
     * @param range Range information of the deluge code
     */
    public OrExpression(String operator, DelugeExpression lhs, DelugeExpression rhs, Range range) {
        this.operator = operator;
        this.lhs = lhs;
        this.rhs = rhs;
        this.range = range;
    }

    @Override
    public Range getRange()
    {
        return range;
    }

    /**
     * Executes the or expression by evaluating the left-hand side expression first.
     * <p>
     * If the left-hand side evaluates to {@code true}, the method returns it immediately.
     * Otherwise, it evaluates and returns the result of the right-hand side expression.
     * </p>
     * 
     * @param executionDetails The ExecutionDetails object for the process
     * @param engineSet The EngineSet object
     * @return The evaluated DelugeObject of the or expression
     * @throws ExpressionException if either side is not a boolean
     */
    @Override
    public DelugeObject execute(ExecutionDetails executionDetails, EngineSet engineSet) {
        try
        {
            // The left side always runs first, and its value decides whether the right side runs
            // at all. A non-boolean left value fails at once, with the left operand's range.
            DelugeObject lhsValue = lhs.execute(executionDetails, engineSet);

            // Should be bool, as ||/or is the top-level operator
            if(!(lhsValue instanceof DelugeBoolean))
                throw new ExpressionException(ExpressionException.Type.INVALID_DATATYPE_ON_LOGICAL_OPERATION_LHS, new Object[]{DelugeObjectUtil.getDisplayName(lhsValue.getClass()), "||"}, lhs.getRange());

            // Lazy execution
            if(lhsValue == DelugeBoolean.TRUE)
                return lhsValue;

            // Reached only when the left value is a DelugeBoolean other than the
            // DelugeBoolean.TRUE instance, which the identity check treats as false. Side effects
            // of the right side happen only in that case.
            DelugeObject rhsValue = rhs.execute(executionDetails, engineSet);

            // Should be bool
            if(!(rhsValue instanceof DelugeBoolean))
                throw new ExpressionException(ExpressionException.Type.INVALID_DATATYPE_ON_LOGICAL_OPERATION_RHS, new Object[]{DelugeObjectUtil.getDisplayName(rhsValue.getClass()), "||"}, rhs.getRange());
            
            // The result is the right value itself, so false || true yields TRUE and false ||
            // false yields the right-hand FALSE.
            return rhsValue;
        }
        catch(SuperDelugeException ex)
        {
            // A range set deeper in the tree is kept so the error points at the failing operand,
            // such as lhs.getRange() for a bad left type. This range is only filled in when none
            // is set.
            if(ex.getRange() == null)
                ex.setRange(range);
            
            // The line number is overwritten at every enclosing expression, so the value that
            // reaches the caller is the start line of the outermost one that catches it.
            ex.setLineNumber(range.getStartLine());

            throw ex;
        }
    }

    @Override
    public Set<Class<? extends DelugeObject>> validateExpression(
            ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory, ValidationDetails vd) {
        try
        {
            // Unlike execution, validation visits both sides unconditionally, so errors in the
            // right side are reported even when the left side would be true.
            Set<Class<? extends DelugeObject>> lhsClasses = lhs.validateExpression(statementFactory, vd);
            Set<Class<? extends DelugeObject>> rhsClasses = rhs.validateExpression(statementFactory, vd);
            
            // Return types come from the engine's binary-operation rules for this operator, not
            // from a fixed boolean set.
            return statementFactory.getEngineSet().getExpressionEngine().getBinaryOperationReturnType(operator, lhsClasses, rhsClasses);
        }
        catch(SuperDelugeException ex)
        {
            if(ex.getRange() == null)
                ex.setRange(range);
            
            ex.setLineNumber(range.getStartLine());

            throw ex;
        }
    }

    public DelugeExpression getLhs() {
        return this.lhs;
    }

    public DelugeExpression getRhs() {
        return this.rhs;
    }

    public String getOperator() {
        return this.operator;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visitOrExpression(this);
    }

    @Override
    public DelugeExpression accept(ASTTransformer transformer) {
        return transformer.transformOrExpression(this);
    }
}
