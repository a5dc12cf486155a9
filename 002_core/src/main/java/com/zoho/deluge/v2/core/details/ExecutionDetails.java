/*
 * Records the outcome of one script run: a status that starts as IN_PROGRESS, an optional return
 * value or exception, the function name, and the loggers collected during the run. setReturnValue
 * and setException move the status to SUCCESS or FAILURE. The two result getters throw until the
 * status has left IN_PROGRESS. getDisplayString renders all of this, one logger per line, as a
 * text summary.
 */
package com.zoho.deluge.v2.core.details;

import com.zoho.deluge.v2.core.exception.DelugeAdminException;
import com.zoho.deluge.v2.core.logger.ExecutionLogger;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(Nullable.class)
public class ExecutionDetails implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Log LOG = LogFactory.getLog(ExecutionDetails.class);
    /**
     * Starts as IN_PROGRESS so that getReturnValue and getException throw until a result is
     * recorded. The field is package-private, so code in the same package can also change it
     * directly.
     */
    @NonNull
    ExecutionStatus status = ExecutionStatus.IN_PROGRESS;
    /**
     * Kept apart from returnValue, so a SUCCESS reached through setStatus alone, without
     * setReturnValue, still gives null from getReturnValue.
     */
    boolean hasReturnValue = false;
    DelugeObject returnValue;
    Exception exception;
    String functionName;
    private final @NonNull List<ExecutionLogger> executionLoggers = new ArrayList<>();

    public @NonNull String getDisplayString() {
        StringBuilder builder = new StringBuilder();

        builder.append("Status::").append(status);
        builder.append("\nHas Return Value::").append(hasReturnValue);
        builder.append("\nReturn Value::").append(returnValue);
        // Shows the runtime class of the value, or null when no value was set.
        builder.append("\n Return Type Object::").append(returnValue != null ? returnValue.getClass().getCanonicalName() : null);
        builder.append("\nException::").append(exception != null ? exception.getMessage() : null);
        builder.append("\nInfo::\n");
        for (ExecutionLogger l : executionLoggers) {
            builder.append("\n").append(l);
        }
        return builder.toString();
    }

    public void setStatus(@NonNull ExecutionStatus status) {
        this.status = status;
    }

    /**
     * Also forces SUCCESS, so calling it after setException turns the run back into a success. The
     * stored exception stays in place, but getException then returns null.
     */
    public void setReturnValue(@NonNull DelugeObject returnValue) {
        this.status = ExecutionStatus.SUCCESS;
        this.hasReturnValue = true;
        this.returnValue = returnValue;
    }

    /**
     * Leaves returnValue and hasReturnValue untouched. getReturnValue still returns null
     * afterwards, because it also requires SUCCESS.
     */
    public void setException(@NonNull Exception exception) {
        this.status = ExecutionStatus.FAILURE;
        this.exception = exception;
    }

    public @NonNull ExecutionStatus getStatus() {
        return status;
    }

    public @Nullable DelugeObject getReturnValue() {

        if (this.status == ExecutionStatus.IN_PROGRESS) {
            throw new DelugeAdminException("Execution still in progress.");
        }
        // Both conditions are needed. For example, after setReturnValue(x) and then
        // setException(e), hasReturnValue is still true, but the status is FAILURE, so null is
        // returned.
        if (this.status == ExecutionStatus.SUCCESS && hasReturnValue) {
            return returnValue;
        }
        return null;
    }

    public @Nullable Exception getException() {

        if (this.status == ExecutionStatus.IN_PROGRESS) {
            throw new DelugeAdminException("Execution still in progress.");
        }
        if (this.status == ExecutionStatus.FAILURE) {
            return exception;
        }
        return null;
    }

    public @Nullable String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(@NonNull String functionName) {
        this.functionName = functionName;
    }

    public boolean isHasReturnValue() {
        return hasReturnValue;
    }

    /**
     * Returns the internal list itself, so anything added through it shows up here and in
     * getDisplayString.
     */
    public @NonNull List<ExecutionLogger> getLoggers() {
        return executionLoggers;
    }

    public void addLoggers(ExecutionLogger executionLogger) {
        this.executionLoggers.add(executionLogger);
    }

    public void addAllLoggers(@NonNull List<ExecutionLogger> loggers) {
        this.executionLoggers.addAll(loggers);
    }

}
