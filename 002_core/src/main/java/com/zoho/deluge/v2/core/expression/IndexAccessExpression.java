/*
 * Evaluates an index access: both operand expressions are computed, and when the first yields a
 * DelugeCollection its cGet result for the index is returned, with a null lookup turned into
 * DelugeObject.NULL. Any other collection value ends in INDEX_ACCESS_REQUIRES_COLLECTION.
 * Validation checks both operands for errors but always reports the broad DelugeObject class as
 * the result type.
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
import com.zoho.deluge.v2.core.object.collection.DelugeCollection;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashSet;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class IndexAccessExpression implements DelugeExpression {

    /**
     * Both operands are final and set once in the constructor; transformers that change them must
     * build a new node.
     */
    private final DelugeExpression collectionExpression;
    private final DelugeExpression indexExpression;
    private final Range range;

    public IndexAccessExpression(DelugeExpression collectionExpression, DelugeExpression indexExpression, Range range) {
        this.collectionExpression = collectionExpression;
        this.indexExpression = indexExpression;
        this.range = range;
    }

    public DelugeExpression getCollectionExpression() {
        return collectionExpression;
    }

    public DelugeExpression getIndexExpression() {
        return indexExpression;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visitIndexAccessExpression(this);
    }

    @Override
    public DelugeExpression accept(ASTTransformer transformer) {
        return transformer.transformIndexAccessExpression(this);
    }

    @Override
    public DelugeObject execute(ExecutionDetails executionDetails, EngineSet engineSet) {
        try {
            // Both sides run before the type check, collection first, so the index expression is
            // evaluated even when the collection is then rejected.
            DelugeObject collection = collectionExpression.execute(executionDetails, engineSet);
            DelugeObject index = indexExpression.execute(executionDetails, engineSet);
            if (collection instanceof DelugeCollection) {
                DelugeObject result = ((DelugeCollection)collection).cGet(index);
                // A null from cGet is mapped to DelugeObject.NULL, so this path never returns a
                // Java null.
                return result == null ? DelugeObject.NULL : result;
            }
            throw new VariableException(VariableException.Type.INDEX_ACCESS_REQUIRES_COLLECTION);
        }
        catch (SuperDelugeException ex) {
            // Only the line number is set here; the exception's range stays as it was, possibly
            // null.
            ex.setLineNumber(range.getStartLine());
            throw ex;
        }
    }

    @Override
    public Set<@NonNull Class<? extends DelugeObject>> validateExpression(ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory,
                                                                          ValidationDetails vd) {
        // The operands' result types are discarded; these calls serve only to raise their
        // validation errors.
        collectionExpression.validateExpression(statementFactory, vd);
        indexExpression.validateExpression(statementFactory, vd);
        Set<Class<? extends DelugeObject>> result = new HashSet<>();
        // The result is the general DelugeObject class whatever the operands are, so later checks
        // cannot narrow the element type.
        result.add(DelugeObject.class);
        return result;
    }


}
