package com.zoho.deluge.v2.core.expression;

import com.zoho.deluge.v2.core.engine.EngineSet;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * Handed in by the caller that builds the tree from parse contexts of type T into nodes of type K;
 * validation reads the engines from it.
 */
@DefaultQualifier(NonNull.class)
public interface ExpressionFactory<T,K> {
    public EngineSet getEngineSet();
}
