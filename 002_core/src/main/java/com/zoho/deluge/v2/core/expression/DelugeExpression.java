/*
 * Declares the contract for expression nodes in the syntax tree: execute computes a DelugeObject
 * at run time from the execution details and engine set, validateExpression returns the set of
 * result classes the node may produce, and getRange gives its source span. The accept defaults let
 * visitors and transformers walk the tree.
 */
package com.zoho.deluge.v2.core.expression;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.details.Range;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.io.Serializable;
import java.util.Set;

import org.antlr.v4.runtime.ParserRuleContext;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public interface DelugeExpression extends Serializable {

    /**
     * Execute the expression to evaluate the expression tree
     */
    DelugeObject execute(ExecutionDetails executionDetails, EngineSet engineSet);

    /**
     * Validates the expression.
     *
     * @return the possible result types of the expression
     */
    Set<Class<? extends DelugeObject>> validateExpression(ExpressionFactory<ParserRuleContext, DelugeExpression> statementFactory, ValidationDetails vd);

    Range getRange();

    default void d() {
        //Below AST Design
    }

    default void accept(ASTVisitor visitor) {
    }

    /**
     * A node that does not override this is kept unchanged by transformers, and the void overload
     * above makes visitors skip it.
     */
    default DelugeExpression accept(ASTTransformer transformer) {
        return this;
    }

}
