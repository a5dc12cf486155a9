/*
 * Describes one executable function: its identifier, possible return classes and argument classes.
 * It also lets callers check argument return types before running the function through execute.
 */
package com.zoho.deluge.v2.core.engine.expression.function;

import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.engine.expression.ExpressionEngine;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.List;
import java.util.Set;

public interface FunctionDetail {

    FunctionIdentifier getFunctionIdenttifier();

    Class<? extends DelugeObject>[] getReturnType();

    List<Class<?>[]> getArgumentValueClasses();

    void validate(Set<Class<? extends DelugeObject>>[] argumentsReturnTypes);

    DelugeObject execute(ExpressionEngine expressionEngine, DelugeObject[] arguments, ExecutionDetails executionDetails) throws Exception;

    /**
     * Defaults to true; an implementation overrides it to report that the function is not mutable.
     */
    default boolean isMutable() {
        return true;
    }
    
}
