/*
 * Contract for a source of functions that can resolve a call's package, name and argument count
 * into a FunctionIdentifier. It can answer whether it knows a package or full name, and can fetch
 * or validate the matching FunctionDetail. The checker default marks parameters and results
 * non-null unless annotated otherwise.
 */
package com.zoho.deluge.v2.core.engine.expression.function;

import com.zoho.deluge.v2.core.details.TokenRange;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public interface FunctionEngine {
    FunctionIdentifier getFunctionIdentifier(boolean isAppliedFunction, String packageName, String functionName, int numberOfArgs);

    boolean hasPackageName(String packageName);

    boolean hasFullName(String fullName);

    FunctionDetail getFunctionDetails(FunctionIdentifier functionIdentifier);

    /**
     * Takes one set of possible classes per argument and returns the set of possible result
     * classes for the call.
     */
    Set<Class<? extends DelugeObject>> validateFunction(FunctionIdentifier functionIdentifier, Set<Class<? extends DelugeObject>>[] argumentsReturnTypes, TokenRange functionCallContext, ValidationDetails validationDetails);

    boolean hasFunctionDetails(FunctionIdentifier functionIdentifier);

}
