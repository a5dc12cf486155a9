package com.zoho.deluge.execute;

import com.zoho.workengine.parser.symbolTable.NViewComponent;

/**
 * Restriction checks run while a script executes; the host hands an implementation to the
 * ExecutionReferencer. Each check takes the script line number so that a rejection can be tied
 * to its statement. The execution-time counterpart of validate.ValidationRestrictionInterface.
 */
public interface ExecutionRestrictionsInterface {

	void validateRestrictFunction(String functionName, String functionType, NViewComponent component, int lineNumber);

	void validateDataAccessRestriction(String taskName, int lineNumber);

	void validateRestrictStatement(String statementName, int lineNumber);

	/**
	 * True while an async function is running, so it may not start another one.
	 */
	boolean isAsyncFunctionExecution();
}
