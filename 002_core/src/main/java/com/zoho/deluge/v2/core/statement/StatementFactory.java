/*
 * Extends expression creation with lookups that turn a parse context into a Function and into a
 * statement block of type K.
 */
package com.zoho.deluge.v2.core.statement;

import com.zoho.deluge.v2.core.expression.ExpressionFactory;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public interface StatementFactory<T,K> extends ExpressionFactory<T,K>{
    public Function getFunction(T context);
    public K getStatementBlock(T context);
}
