package com.zoho.deluge.v2.core.flow;

import com.zoho.deluge.v2.core.object.util.DelugeObject;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * Exception thrown to signal a return statement execution.
 * <p>
 * This is used internally to unwind the statement execution stack when
 * a return statement is encountered. It can carry an optional return value.
 * </p>
 */
@DefaultQualifier(Nullable.class)
public class ReturnException extends RuntimeException {
    /** {@code true} if this exception carries a return value. */
    private final boolean hasReturnValue;

    /** The return value, or {@code null} if no value was returned. */
    private final @Nullable DelugeObject returnValue;

    /**
     * Constructs a ReturnException without a return value.
     */
    public ReturnException() {
        super();
        this.hasReturnValue = false;
        this.returnValue = null;
    }

    /**
     * Constructs a ReturnException with a return value.
     *
     * @param returnValue the value to return
     */
    public ReturnException(DelugeObject returnValue) {
        super();
        // Set to true even when the value passed is null, so a valueless return is told apart by
        // hasReturnValue, not by a null check.
        this.hasReturnValue = true;
        this.returnValue = returnValue;
    }

    /**
     * Returns the return value carried by this exception, if any.
     *
     * @return the return value, or {@code null} if no value was returned
     */
    public DelugeObject getReturnValue() {
        // Null both for a valueless return and for a return whose value was null; check
        // hasReturnValue to tell them apart.
        return returnValue;
    }

    /**
     * Returns whether this exception carries a return value.
     *
     * @return {@code true} if a value was returned, {@code false} for void returns
     */
    public boolean hasReturnValue() {
        return hasReturnValue;
    }

}
