package com.zoho.deluge.v2.core.expression;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.exception.SuperDelugeException;
import com.zoho.deluge.v2.core.exception.VariableException;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.collection.DelugeCollection;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.HashSet;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * Represents a member access expression in the Deluge language.
 * <p>
 * Stores the base expression and the member name string separately.
 * </p>
 */
@DefaultQualifier(NonNull.class)
@SuppressWarnings("deprecation")
public class MemberAccessExpression implements DelugeExpression {

    /**
     * Evaluated again on every execute call; its value must be a DelugeCollection for the access
     * to succeed.
     */
    private final DelugeExpression baseExpression;
    private final String memberName;
    private final Range range;

    public MemberAccessExpression(DelugeExpression baseExpression, String memberName, Range range) {
        this.baseExpression = baseExpression;
        this.memberName = memberName;
        this.range = range;
    }

    public DelugeExpression getBaseExpression() {
        return baseExpression;
    }

    public String getMemberName() {
        return memberName;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visitMemberAccessExpression(this);
    }

    @Override
    public DelugeExpression accept(ASTTransformer transformer) {
        return transformer.transformMemberAccessExpression(this);
    }

    /**
     * Executes the member access expression.
     * <p>
     * Evaluates the base expression, then gets the named attribute from the collection
     * using {@code cGet()}. If the attribute does not exist, returns {@link DelugeObject#NULL}.
     * If the base is not a {@link DelugeCollection}, throws an exception.
     * </p>
     */
    @Override
    public DelugeObject execute(ExecutionDetails executionDetails, EngineSet engineSet) {
        // Only SuperDelugeException is caught; its line number is overwritten with this
        // expression's start line, and its range is left as it was.
        try {
            DelugeObject base = baseExpression.execute(executionDetails, engineSet);
            // Any base that is not a DelugeCollection is rejected before the lookup is attempted.
            if (!(base instanceof DelugeCollection)) {
                throw new VariableException(VariableException.Type.MEMBER_ACCESS_REQUIRES_COLLECTION);
            }
            // The member name is converted to a DelugeText key on each call and passed to cGet.
            DelugeObject result = ((DelugeCollection) base).cGet(DelugeText.getValueFromJavaObject(memberName));
            // A missing member yields DelugeObject.NULL rather than Java null, so this method
            // never returns null.
            return result != null ? result : DelugeObject.NULL;
        } catch (SuperDelugeException ex) {
            ex.setLineNumber(range.getStartLine());
            throw ex;
        }
    }

    /**
     * Validates the member access expression and returns {@link DelugeObject} as the return type
     * since the type of the accessed attribute is not statically known.
     */
    @Override
    public Set<@NonNull Class<? extends DelugeObject>> validateExpression(
            ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory, ValidationDetails vd) {
        // The base is validated for its errors only; its result types are ignored because the
        // member's type depends on runtime content.
        baseExpression.validateExpression(statementFactory, vd);
        // The result type is unknown at compile time — return DelugeObject
        Set<Class<? extends DelugeObject>> result = new HashSet<>();
        // A new mutable set is returned on each call, holding only DelugeObject.class.
        result.add(DelugeObject.class);
        return result;
    }
}
