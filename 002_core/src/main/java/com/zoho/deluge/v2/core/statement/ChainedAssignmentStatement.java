/*
 * Assigns a value into a nested collection reached from a named variable through a list of key
 * steps, such as a.x.y = v. execute walks every step but the last with cGet, checks that the final
 * holder is a collection, then evaluates the value and writes it with cUpdate under the last key.
 * Any SuperDelugeException raised along the way gets this statement's start line.
 */
package com.zoho.deluge.v2.core.statement;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.exception.SuperDelugeException;
import com.zoho.deluge.v2.core.exception.VariableException;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.ExpressionFactory;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.collection.DelugeCollection;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashSet;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class ChainedAssignmentStatement implements DelugeStatement {

    private final String baseName;
    /**
     * Each step is either a DelugeExpression evaluated at run time or a plain object turned into a
     * text key; at least one entry is needed because the last one is read at steps.length - 1.
     */
    private final Object[] steps;
    private final DelugeExpression valueExpression;
    private final Range range;

    public ChainedAssignmentStatement(String baseName, Object[] steps,
                                       DelugeExpression valueExpression, Range range) {
        this.baseName = baseName;
        this.steps = steps;
        this.valueExpression = valueExpression;
        this.range = range;
    }

    public String getBaseName() {
        return baseName;
    }

    public Object[] getSteps() {
        return steps;
    }

    public DelugeExpression getValueExpression() {
        return valueExpression;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visitChainedAssignmentStatement(this);
    }

    @Override
    public DelugeStatement accept(ASTTransformer transformer) {
        return transformer.transformChainedAssignmentStatement(this);
    }

    @Override
    public DelugeObject execute(ExecutionDetails executionDetails, EngineSet engineSet) {
        try {
            // The base name is read as a one-element path.
            DelugeObject current = engineSet.getExpressionEngine().getVariableValue(new String[]{baseName});

            // Resolve all intermediate steps except the last one
            for (int i = 0; i < steps.length - 1; i++) {
                // The check runs before each step, so for steps ["x","y"] the loop runs once and
                // tests only a itself; the message carries the zero-based step index.
                if (!(current instanceof DelugeCollection)) {
                    throw new VariableException(VariableException.Type.CHAINED_INTERMEDIATE_NOT_COLLECTION,
                            new Object[]{"assignment", String.valueOf(i)});
                }
                DelugeObject key = resolveKey(steps[i], executionDetails, engineSet);
                current = ((DelugeCollection) current).cGet(key);
                // A missing key becomes NULL, which is not a collection, so the next check raises
                // a VariableException instead of a NullPointerException.
                if (current == null) {
                    current = DelugeObject.NULL;
                }
            }

            if (!(current instanceof DelugeCollection)) {
                throw new VariableException(VariableException.Type.CHAINED_TARGET_NOT_COLLECTION,
                        new Object[]{"assignment"});
            }

            // The last key is evaluated before the value expression, and a bad target path throws
            // before the value is ever computed.
            DelugeObject lastKey = resolveKey(steps[steps.length - 1], executionDetails, engineSet);
            DelugeObject value = valueExpression.execute(executionDetails, engineSet);
            ((DelugeCollection) current).cUpdate(lastKey, value);

            return value;
        } catch (SuperDelugeException ex) {
            // Unlike AssignmentStatement, only the line number is set here; the exception's range
            // is left as it was.
            ex.setLineNumber(range.getStartLine());
            throw ex;
        }
    }

    private DelugeObject resolveKey(Object step, ExecutionDetails executionDetails, EngineSet engineSet) {
        if (step instanceof DelugeExpression) {
            return ((DelugeExpression) step).execute(executionDetails, engineSet);
        }
        return DelugeText.getValueFromJavaObject(step);
    }

    @Override
    public Set<@NonNull Class<? extends DelugeObject>> validateExpression(
            @NonNull ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory,
            @NonNull ValidationDetails vd) {
        // Returns an empty set because the statement has no result type.
        return new HashSet<>();
    }
}
