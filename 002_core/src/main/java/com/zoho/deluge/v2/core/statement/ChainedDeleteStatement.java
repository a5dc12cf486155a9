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

/**
 * Represents a chained {@code delete} statement that navigates
 * into the parent collection of the target key and removes it.
 *
 * <p>Syntax: {@code delete var[expr1][expr2]…[exprN];}</p>
 *
 * <p>Navigates via {@code cGet} to reach the immediate parent collection,
 * then calls {@code cDeleteKey} on that collection to remove the target key.</p>
 *
 * @see DelugeStatement
 */
@DefaultQualifier(NonNull.class)
public class ChainedDeleteStatement implements DelugeStatement {

    private final String baseName;
    private final Object[] steps;
    private final Range range;

    /**
     * Constructs a chained delete statement.
     *
     * @param baseName the root variable name (e.g. "var" in {@code delete var[k1][k2];})
     * @param steps    key expressions; {@code DelugeExpression} for non-literal keys,
     *                 {@code String} for literal identifier keys
     * @param range    the source position range
     */
    public ChainedDeleteStatement(String baseName, Object[] steps, Range range) {
        this.baseName = baseName;
        this.steps    = steps;
        this.range    = range;
    }

    /**
     * Returns the root variable name.
     *
     * @return the base variable name
     */
    public String getBaseName() {
        return baseName;
    }

    /**
     * Returns the chained key steps; each element is either a {@code DelugeExpression}
     * (for non-literal keys) or a {@code String} (for literal identifier keys).
     *
     * @return the steps array
     */
    public Object[] getSteps() {
        return steps;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visitChainedDeleteStatement(this);
    }

    @Override
    public DelugeStatement accept(ASTTransformer transformer) {
        return transformer.transformChainedDeleteStatement(this);
    }

    /**
     * Navigates to the parent of the final key, then deletes it from that parent.
     */
    @Override
    public DelugeObject execute(ExecutionDetails executionDetails, EngineSet engineSet) {
        try {
            // The root is looked up as a one-element variable path; each key in steps then indexes
            // one level below it.
            DelugeObject current = engineSet.getExpressionEngine().getVariableValue(new String[]{baseName});
            // Navigate to the parent of the last key
            for (int i = 0; i < steps.length - 1; i++) {
                // This check runs before the step's key is resolved, so a key expression is not
                // evaluated when there is nothing to index. The error reports the zero-based step
                // index i.
                if (!(current instanceof DelugeCollection)) {
                    throw new VariableException(VariableException.Type.CHAINED_INTERMEDIATE_NOT_COLLECTION,
                            new Object[]{"delete", String.valueOf(i)});
                }
                DelugeObject key = resolveKey(steps[i], executionDetails, engineSet);
                current = ((DelugeCollection) current).cGet(key);
                // A missing intermediate key is carried forward as DelugeObject.NULL rather than
                // Java null.
                if (current == null) {
                    current = DelugeObject.NULL;
                }
            }
            // Now delete the last key from its parent
            if (!(current instanceof DelugeCollection)) {
                throw new VariableException(VariableException.Type.CHAINED_TARGET_NOT_COLLECTION,
                        new Object[]{"delete"});
            }
            // steps must hold at least one key. For delete m["a"]["b"], the loop resolves "a" from
            // m and "b" is deleted from that result. With a single key the loop is skipped and the
            // root itself is the parent.
            DelugeObject lastKey = resolveKey(steps[steps.length - 1], executionDetails, engineSet);
            ((DelugeCollection) current).cDeleteKey(lastKey);
            return DelugeObject.NULL;
        } catch (SuperDelugeException ex) {
            // Every Deluge error raised while navigating or deleting gets this statement's start
            // line, replacing any line set deeper down.
            ex.setLineNumber(range.getStartLine());
            throw ex;
        }
    }

    /**
     * Expression keys are evaluated anew on every execution. Literal String keys are converted
     * with DelugeText.getValueFromJavaObject.
     */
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
        // The key expressions are not validated here, and the statement contributes no result
        // types.
        return new HashSet<>();
    }
}
