/*
 * Contract for a source of functions. An engine builds identifiers from package, name and argument
 * count, answers whether names and identifiers are known, and returns FunctionDetail entries. It
 * validates a call described by a FunctionTreeInteractor with a DelugeReferencer and executes one
 * with an ExecutionReferencer. FunctionEngineFactory implements this contract as a composite over
 * registered engines.
 */
package com.zoho.deluge.v1.core.engine.function;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v1.exceptions.messages.FunctionException;
import com.zoho.deluge.validate.statements.DelugeReferencer;

import java.util.List;
import java.util.Map;

public interface FunctionEngine {
	public FunctionIdentifier getFunctionIdentifier(String packageName, String name, int size);

	public boolean hasPackageName(String packageName);

	public boolean hasFullName(String fullName, List args);

	public FunctionDetail getFunctionDetails(FunctionIdentifier functionIdentifier);

	public String[] validateFunctionAndGetReturnTypes(FunctionTreeInteractor<DelugeReferencer> treeInteractor,
			DatatypeFactory dataTypefactory) throws Exception;

	public Object executeFunction(FunctionTreeInteractor<ExecutionReferencer> treeInteractor,
			DatatypeFactory dataTypefactory) throws Exception;

	public boolean hasFunctionDetails(FunctionIdentifier functionIdentifier);

	public FunctionEngine getEngine(int engineType);

	public FunctionDetail getFunctionDetailsById(Long functionId);

	public String getEngineName();

	public boolean isAvailableFunction(String executorType);

	public boolean isExecutionEnabled();

	/**
	 * The composite resolves the engine for a call through this method. With throwError set it
	 * throws a FunctionException; otherwise it returns null.
	 */
	public FunctionEngine getEngine(FunctionTreeInteractor functionTreeInteractor, boolean throwError) throws FunctionException;

	public List<Map<String, Object>> getDeprecatedDetails();

	public ConnectionInterface getConnectionInterface();

}
