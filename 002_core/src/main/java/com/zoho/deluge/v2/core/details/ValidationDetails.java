/*
 * Collects what validation learns about a script: its return type, package and function name,
 * parameters and text, plus where function calls, connections and invokeurl usages occur. The
 * constructor stamps startTime, and setStatus or setException stamp endTime. Once a status is set,
 * getException answers instead of throwing. A loop depth counter lets callers ask whether the
 * current point lies inside a loop, provided each enterLoopContext is paired with an
 * exitLoopContext.
 */
package com.zoho.deluge.v2.core.details;

import com.zoho.deluge.v2.core.exception.DelugeAdminException;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * This class holds the metadata details of a Deluge script's validation
 */
@DefaultQualifier(Nullable.class)
public class ValidationDetails implements Serializable {
    private static final long serialVersionUID = 1L;
    private Class<? extends DelugeObject> returnType;
    String packageName;
    String functionName;
    private Map<String, String> parameters;
    boolean isReturnExists;
    String script;
    /**
     * loopDepth counts loops entered and not yet exited. An exitLoopContext without a matching
     * enter drives it below zero, and isInsideLoop then stays false until enough enters bring it
     * above zero again.
     */
    int statementCount = 0, loopDepth = 0;
    /**
     * A Boolean, so that null can mean validation has not finished; getException depends on that
     * null.
     */
    Boolean status;
    Exception exception;
    Long startTime, endTime;
    /**
     * Transient, so Java serialization skips these two maps. Deserialization does not run this
     * class's field initializers, so they come back null.
     */
    public final transient Map<Long, List<TokenRange>> functionCallContextMap = new HashMap<>(); //<functionFunctionId,listOfTokenRange>
    public final transient @NonNull Map<@NonNull Long, @NonNull List<@NonNull Integer>> connectionContextMap = new HashMap<>(); //<userConnectionId,listOfTokenIndex>
    /**
     * Not transient, so unlike the two context maps it travels with a serialized instance.
     */
    private final @NonNull List<@NonNull Map<@NonNull String, @NonNull String>> invokeUrlDetails = new ArrayList<>(); //List of invokeurl details

    public ValidationDetails() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Stamps endTime on every call, so a later call overwrites the earlier end time.
     */
    public void setStatus(boolean status) {
        this.status = status;
        endTime = System.currentTimeMillis();
    }

    public @Nullable Boolean getStatus() {
        return status;
    }

    /**
     * Calls setStatus(false) first, which also stamps endTime; the exception is stored afterwards.
     */
    public void setException(Exception exception) {
        setStatus(false);
        this.exception = exception;
    }

    /**
     * Throws DelugeAdminException while status is null. Returns the stored exception when status
     * is false, and null after a successful validation, even if an exception was stored earlier.
     */
    public Exception getException() {
        if (status == null) {
            throw new DelugeAdminException("Validation still in progress.");
        }
        if (!status) {
            return exception;
        }
        return null;
    }


    public Class<?> getReturnType() {
        return returnType;
    }

    public void setReturnType(Class<? extends DelugeObject> returnType) {
        this.returnType = returnType;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public boolean isReturnExists() {
        return isReturnExists;
    }

    public void setReturnExists(boolean returnExists) {
        isReturnExists = returnExists;
    }

    /**
     * Appends to the list kept for this function id and creates an ArrayList on first use, because
     * a bare List.of is immutable and later adds would fail. List.of rejects null, so a null
     * context throws NullPointerException on first use. The put in the else branch writes back the
     * same list.
     */
    public void setFunctionCallContext(Long functionId, TokenRange functionCallContext) {
        if (!functionCallContextMap.containsKey(functionId)) {
            functionCallContextMap.put(functionId, new ArrayList<>(List.of(functionCallContext)));
        } else {
            List<TokenRange> functionCallContextList = functionCallContextMap.get(functionId);
            assert functionCallContextList != null;
            functionCallContextList.add(functionCallContext);
            functionCallContextMap.put(functionId, functionCallContextList);
        }
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public Map<Long, List<TokenRange>> getFunctionCallContextMap() {
        return functionCallContextMap;
    }

    /**
     * Follows the same pattern as setFunctionCallContext. For connection id 7, called with token
     * indexes 12 and then 30, the map ends with 7 mapped to [12, 30].
     */
    public void setConnectionContext(@NonNull Long connectionId, @NonNull Integer connectionTokenIndex) {
        if (!connectionContextMap.containsKey(connectionId)) {
            connectionContextMap.put(connectionId, new ArrayList<>(List.of(connectionTokenIndex)));
        } else {
            List<Integer> connectionContextList = connectionContextMap.get(connectionId);
            assert connectionContextList != null;
            connectionContextList.add(connectionTokenIndex);
            connectionContextMap.put(connectionId, connectionContextList);
        }
    }

    public @NonNull Map<@NonNull Long, @NonNull List<@NonNull Integer>> getConnectionContextMap() {
        return connectionContextMap;
    }

    public void addInvokeUrlDetail(Map<String, String> invokeUrlDetail) {
        this.invokeUrlDetails.add(invokeUrlDetail);
    }

    public List<Map<String, String>> getInvokeUrlDetails() {
        return invokeUrlDetails;
    }

    public int getStatementCount() {
        return statementCount;
    }

    public void enterLoopContext() {
        loopDepth++;
    }

    public void exitLoopContext() {
        loopDepth--;
    }

    public boolean isInsideLoop() {
        return loopDepth > 0;
    }

    /**
     * The exception line appears only when one was stored. returnType prints through
     * Class.toString, or as null.
     */
    public String getDisplayString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Return::").append(returnType);
        builder.append("\nPackageName::").append(packageName);
        builder.append("\nFunctionName::").append(functionName);
        builder.append("\nParameters::").append(parameters);
        builder.append("\nStatus::").append(status);
        if (exception != null) {
            builder.append("\nException::").append(exception.getMessage());
        }
        return builder.toString();
    }
}
