/*
 * Keeps an ordered list of FunctionEngines and answers lookups by asking each engine in
 * registration order. The first engine that matches wins. hasPackageName reports whether any
 * engine knows a package. getFunctionDetails returns the first non-null detail. getFunctionEngine
 * picks the first engine that recognises the call's full name.
 */
package com.zoho.deluge.v2.core.engine.expression.function;

import com.zoho.deluge.v2.core.expression.FunctionExpression;

import java.util.ArrayList;
import java.util.List;

public class FunctionEngineManager {

    /**
     * Order of insertion is lookup priority; engines added earlier shadow later ones for the same
     * function.
     */
    List<FunctionEngine> functionEngines = new ArrayList<>();

    public boolean hasPackageName(String packageName) {
        for (FunctionEngine functionEngine : functionEngines) {
            if (functionEngine.hasPackageName(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each engine builds its own identifier from the expression's applied flag, package, name and
     * argument count, so engines may resolve the same call differently.
     */
    public FunctionDetail getFunctionDetails(FunctionExpression functionExpression) {
        FunctionDetail functionDetail = null;
        for (FunctionEngine functionEngine : functionEngines) {
            FunctionIdentifier functionIdentifier = functionEngine.getFunctionIdentifier(functionExpression.isAppliedFunction(), functionExpression.getPackageName(), functionExpression.getFunctionName(), functionExpression.getArguments().length);
            functionDetail = functionEngine.getFunctionDetails(functionIdentifier);
            if (functionDetail != null) {
                return functionDetail;
            }
        }
        // Also reached when no engines are registered.
        return null;
    }

    /**
     * Unlike getFunctionDetails, this matches on the full name only, so argument count does not
     * decide the engine here.
     */
    public FunctionEngine getFunctionEngine(FunctionExpression functionExpression) {
        FunctionEngine functionEngine = null;
        FunctionIdentifier functionIdentifier = null;
    
        for (FunctionEngine fe : functionEngines) {
            functionIdentifier = fe.getFunctionIdentifier(functionExpression.isAppliedFunction(), functionExpression.getPackageName(), functionExpression.getFunctionName(), functionExpression.getArguments().length);
            if (fe.hasFullName(functionIdentifier.getFullName())) {
                functionEngine = fe;
                // Side effect: the matching engine's identifier is stored on the expression, so
                // later steps can reuse it without rebuilding it.
                functionExpression.setFunctionIdentifier(functionIdentifier);
                break;
            }
        }
    
        // Null when no engine recognised the name.
        return functionEngine;
    }
    

    public void addFunctionEngine(FunctionEngine engine) {
        functionEngines.add(engine);
    }
}
