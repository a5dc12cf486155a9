/*
 * Evaluates an expression and adds an InfoLogger entry to the execution details holding the
 * result's text value and data type, tagged with the statement's start line and the current
 * function name. The statement itself always yields NULL. Validation only checks the inner
 * expression.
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
import com.zoho.deluge.v2.core.logger.InfoLogger;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashSet;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class DebuggerStatement implements DelugeStatement{

    protected DelugeExpression valueExpression;
    protected Range range;
    public DebuggerStatement(DelugeExpression valueExpression, Range range){
        this.range = range;
        this.valueExpression = valueExpression;
    }
    @Override
    public Range getRange() {
        return range;
    }
    @Override
    public DelugeObject execute(@NonNull ExecutionDetails executionDetails, @NonNull EngineSet engineSet) {
        DelugeObject resultObj = this.valueExpression.execute(executionDetails, engineSet);
        // When the expression gives a Java null, the entry is still written, using the text "null"
        // and the data type of DelugeObject.NULL, so a missing value does not fail on
        // getTextValue.
        if(resultObj==null){
            executionDetails.addLoggers(new InfoLogger("null", DelugeObject.NULL.getObjectDataType(), range.getStartLine(), executionDetails.getFunctionName()));
        }else{
            executionDetails.addLoggers(new InfoLogger(resultObj.getTextValue(), resultObj.getObjectDataType(), range.getStartLine(), executionDetails.getFunctionName()));
        }
        // The evaluated value is only logged and never passed on, so callers always receive NULL.
        return DelugeObject.NULL;
    }
    @Override
    public Set<@NonNull Class<? extends DelugeObject>> validateExpression(@NonNull ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory,
            @NonNull ValidationDetails vd) {
        // The type set returned by the inner expression's validation is discarded, and the
        // statement reports an empty set.
        valueExpression.validateExpression(statementFactory, vd);
        return new HashSet<>();
    }

    public DelugeExpression getValueExpression() {
        return valueExpression;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visitDebuggerStatement(this);
    }

    @Override
    public DelugeStatement accept(ASTTransformer transformer) {
        return transformer.transformDebuggerStatement(this);
    }
}
