/*
 * A FunctionEngine that knows no functions, which is useful as an engine that must never match.
 * Identifier lookup returns null and every has-check returns false. Detail lookup and validation
 * throw FUNCTION_NOT_FOUND.
 */
package com.zoho.deluge.v2.core.engine.expression.function;

import com.zoho.deluge.v2.core.details.TokenRange;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.exception.FunctionException;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.util.Set;

public class EmptyFunctionEngine implements FunctionEngine {
    @Override
    public FunctionIdentifier getFunctionIdentifier(boolean isAppliedFunction, String packageName, String functionName,
            int numberOfArgs) {
        return null;
    }

    @Override
    public boolean hasPackageName(String packageName) {
        return false;
    }

    @Override
    public boolean hasFullName(String fullName) {
        return false;
    }

    /**
     * Throws instead of returning null, so a caller that tests the result for null to move on to
     * another engine sees this exception instead.
     */
    @Override
    public FunctionDetail getFunctionDetails(FunctionIdentifier functionIdentifier) {
        throw new FunctionException(FunctionException.Type.FUNCTION_NOT_FOUND);
    }

    @Override
    public Set<Class<? extends DelugeObject>> validateFunction(FunctionIdentifier functionIdentifier,
            Set<Class<? extends DelugeObject>>[] argumentsReturnTypes, TokenRange functionCallContext,
            ValidationDetails vd) {
        throw new FunctionException(FunctionException.Type.FUNCTION_NOT_FOUND);
    }

    /**
     * Returns false for every identifier, which lets callers ask this first and avoid the
     * exceptions thrown by the two methods above.
     */
    @Override
    public boolean hasFunctionDetails(FunctionIdentifier functionIdentifier) {
        return false;
    }
    
}
