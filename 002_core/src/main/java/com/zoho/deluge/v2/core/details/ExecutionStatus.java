package com.zoho.deluge.v2.core.details;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * This represents the status of the execution.
 * <p>
 * The Deluge script may undergo various stages of execution before arriving at its final result. These stages are
 * represented by instances of this class.
 * </p>
 *
 * @see ExecutionDetails
 */
@DefaultQualifier(NonNull.class)
public enum ExecutionStatus {
    /**
     * IN_PROGRESS is the initial state of ExecutionDetails. The other two states are final
     * results.
     */
    IN_PROGRESS,
    SUCCESS,
    FAILURE,
}
