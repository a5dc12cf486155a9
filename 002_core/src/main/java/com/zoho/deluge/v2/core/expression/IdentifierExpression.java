/*
 * Reads a variable by name through the expression engine. execute fetches the current value and
 * unwraps a DelugeCustomObject to its inner value, while validateExpression asks the engine for
 * the variable's possible result types and fails with VARIABLE_DOES_NOT_EXIST when none are
 * recorded. Both paths attach this node's range and start line to a SuperDelugeException before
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
import com.zoho.deluge.v2.core.exception.VariableException;
import com.zoho.deluge.v2.core.object.DelugeCustomObject;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class IdentifierExpression implements DelugeExpression {

    /**
     * The name is held as an array of parts and handed unchanged to both engine lookups.
     */
    protected String[] variableName;
    protected Range range;

    public IdentifierExpression(String[] variableName, Range range) {
        this.variableName = variableName;
        this.range = range;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public DelugeObject execute(ExecutionDetails executionDetails, EngineSet engineSet) {
        try {
            DelugeObject returnValue = engineSet.getExpressionEngine().getVariableValue(variableName);
            // Custom objects are unwrapped, so callers receive the inner value rather than the
            // wrapper; any other value is returned exactly as fetched.
            if (returnValue instanceof DelugeCustomObject){
                returnValue =  ((DelugeCustomObject)returnValue).getValue();
            }
            return returnValue;
        } catch (SuperDelugeException ex) {
            // A range set deeper in the engine is kept; the line number is always replaced with
            // this node's start line.
            if (ex.getRange() == null) {
                ex.setRange(range);
            }
            ex.setLineNumber(range.getStartLine());
            throw ex;
        }
    }

    @Override
    public Set<Class<? extends DelugeObject>> validateExpression(ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory, ValidationDetails vd) {
        try {
            Set<Class<? extends DelugeObject>> variableDataType = statementFactory.getEngineSet().getExpressionEngine().getVariableReturnType(variableName);
            // Null and empty are treated alike: both mean the engine holds no type for this name,
            // so validation fails rather than returning an empty set.
            if (variableDataType == null || variableDataType.isEmpty()) {
                throw new VariableException(VariableException.Type.VARIABLE_DOES_NOT_EXIST);
            }
            return variableDataType;
        } catch (SuperDelugeException ex) {
            if (ex.getRange() == null) {
                ex.setRange(range);
            }
            ex.setLineNumber(range.getStartLine());
            throw ex;
        }
    }

    public String[] getVariableName() {
        return variableName;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visitIdentifierExpression(this);
    }

    @Override
    public DelugeExpression accept(ASTTransformer transformer) {
        return transformer.transformIdentifierExpression(this);
    }
}
