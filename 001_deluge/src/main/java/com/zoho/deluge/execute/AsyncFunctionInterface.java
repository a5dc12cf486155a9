/*
 * Declares a single-method contract taking zuId, funcName, input and an ExecutionReferencer.
 */
package com.zoho.deluge.execute;

public interface AsyncFunctionInterface {
    void executeAsyncFunction(Long zuId, String funcName, String input, ExecutionReferencer reference);
}
