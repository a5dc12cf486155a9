/*
 * Single-operation hook that runs a function on already-evaluated arguments with access to the
 * expression engine and returns the result.
 */
package com.zoho.deluge.v2.core.engine.expression.function;

import com.zoho.deluge.v2.core.engine.expression.ExpressionEngine;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public interface FunctionHolder {
    DelugeObject execute(ExpressionEngine expressionEngine, DelugeObject[] arguments);
}
