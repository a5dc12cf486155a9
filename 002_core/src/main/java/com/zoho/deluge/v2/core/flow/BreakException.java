package com.zoho.deluge.v2.core.flow;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * Exception thrown to signal a break statement in a loop.
 * <p>
 * This is used internally to exit loops immediately without executing
 * remaining statements in the current iteration.
 * </p>
 */
@DefaultQualifier(NonNull.class)
public class BreakException extends RuntimeException {
    
}
