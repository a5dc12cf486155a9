/*
 * Makes every statement a DelugeExpression with default hooks: visiting does nothing, and
 * transforming returns the node unchanged unless a subclass overrides it.
 */
package com.zoho.deluge.v2.core.statement;

import com.zoho.deluge.v2.core.analyze.visitor.ASTTransformer;
import com.zoho.deluge.v2.core.analyze.visitor.ASTVisitor;
import com.zoho.deluge.v2.core.expression.DelugeExpression;

public interface DelugeStatement extends DelugeExpression{
    @Override
    default void accept(ASTVisitor visitor) {
        // Default no-op implementation
    }

    @Override
    default DelugeStatement accept(ASTTransformer transformer) {
        return this;
    }
}
