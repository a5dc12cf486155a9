/*
 * Reports whether an expression holds a dot or fetch expression, or a function call that is
 * unknown or marked mutable. hasSideEffects resets a shared flag and walks the tree, and once the
 * flag is set no further subtrees are walked.
 */
package com.zoho.deluge.v2.core.analyze.pass;

import com.zoho.deluge.v2.core.analyze.visitor.AbstractASTVisitor;
import com.zoho.deluge.v2.core.engine.EngineSet;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionDetail;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionEngineManager;
import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.expression.DotExpression;
import com.zoho.deluge.v2.core.expression.FetchExpression;
import com.zoho.deluge.v2.core.expression.FunctionExpression;

public class SideEffectChecker extends AbstractASTVisitor {

    private final FunctionEngineManager functionEngineManager;
    private boolean hasSideEffects;

    public SideEffectChecker(EngineSet engineSet) {
        this.functionEngineManager = engineSet.getExpressionEngine().getFunctionEngineManager();
    }

    public boolean hasSideEffects(DelugeExpression expr) {
        // The flag is reset first so a result from an earlier call on the same instance does not
        // carry over.
        this.hasSideEffects = false;
        visitExpression(expr);
        return hasSideEffects;
    }

    @Override
    public void visitExpression(DelugeExpression expr) {
        // Stops descending once a side effect is found, since the answer cannot change.
        if (!hasSideEffects) {
            super.visitExpression(expr);
        }
    }

    @Override
    public void visitFunctionExpression(FunctionExpression expr) {
        FunctionDetail detail = functionEngineManager.getFunctionDetails(expr);
        // A call with no recorded details is treated the same as a mutable one.
        if (detail == null || detail.isMutable()) {
            hasSideEffects = true;
        }
        super.visitFunctionExpression(expr);
    }

    @Override
    public void visitDotExpression(DotExpression expr) {
        hasSideEffects = true;
    }

    @Override
    public void visitFetchExpression(FetchExpression expr) {
        hasSideEffects = true;
    }
}
