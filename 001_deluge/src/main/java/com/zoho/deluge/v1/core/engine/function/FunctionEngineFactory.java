/*
 * Combines several FunctionEngine instances behind the same interface. Engines are registered with
 * addFunctionEngine and queried in registration order, and each lookup returns the first non-null
 * or true answer, so an earlier engine shadows a later one for the same name or id. Validation and
 * execution first resolve the owning engine with getEngine(interactor, true), which also stores
 * the resolved identifier on the interactor, and then delegate to it. Name, availability,
 * execution flag and connection interface come back as null or false from the composite itself.
 */
package com.zoho.deluge.v1.core.engine.function;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v1.exceptions.messages.FunctionException;
import com.zoho.deluge.validate.statements.DelugeReferencer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FunctionEngineFactory implements FunctionEngine {
	/**
	 * Registration order decides precedence in every loop below. With no engines, lookups return
	 * false or null, and getEngine reports the function as missing.
	 */
	ArrayList<FunctionEngine> functionEngines = new ArrayList<>();
	private FunctionEngine functionEngine;

	@Override
	public boolean hasPackageName(String packageName) {
		for (FunctionEngine functionEngine : functionEngines) {
			if (functionEngine.hasPackageName(packageName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasFullName(String fullName, List args) {
		for (FunctionEngine functionEngine : functionEngines) {
			if (functionEngine.hasFullName(fullName, args))
				return true;
		}
		return false;

	}

	@Override
	public FunctionDetail getFunctionDetails(FunctionIdentifier functionIdentifier) {

		for (FunctionEngine functionEngine : functionEngines) {
			FunctionDetail functionDetail = functionEngine.getFunctionDetails(functionIdentifier);
			if (functionDetail != null)
				return functionDetail;
		}

		return null;

	}

	@Override
	public String[] validateFunctionAndGetReturnTypes(FunctionTreeInteractor<DelugeReferencer> treeInteractor,
			DatatypeFactory dataTypefactory) throws Exception {
		FunctionEngine functionEngine = getEngine(treeInteractor, true);
		return functionEngine.validateFunctionAndGetReturnTypes(treeInteractor, dataTypefactory);
	}

	@Override
	public boolean hasFunctionDetails(FunctionIdentifier functionIdentifier) {

		for (FunctionEngine functionEngine : functionEngines) {
			if (functionEngine.hasFunctionDetails(functionIdentifier)) {
				return true;
			}
		}
		return false;
	}

	public void addFunctionEngine(FunctionEngine engine) {
		functionEngines.add(engine);

	}

	// Only the first registered engine builds the identifier
	@Override
	public FunctionIdentifier getFunctionIdentifier(String packageName, String name, int size) {

		for (FunctionEngine functionEngine : functionEngines) {
			return functionEngine.getFunctionIdentifier(packageName, name, size);
		}
		// Reached only when no engine is registered.
		return null;
	}

	@Override
	public FunctionEngine getEngine(int engineType) {
		for (FunctionEngine functionEngine : functionEngines) {
			// Returns the registered engine itself, not the value its own getEngine produced.
			if (functionEngine.getEngine(engineType) != null) {
				return functionEngine;
			}
		}
		return null;
	}

	@Override
	public FunctionDetail getFunctionDetailsById(Long functionId) {
		for (FunctionEngine functionEngine : functionEngines) {
			FunctionDetail functionDetails = functionEngine.getFunctionDetailsById(functionId);
			if (functionDetails != null) {
				return functionDetails;
			}
		}
		return null;
	}

	@Override
	public String getEngineName() {
		return null;
	}

	@Override
	public boolean isAvailableFunction(String executorType) {
		return false;
	}

	@Override
	public Object executeFunction(FunctionTreeInteractor<ExecutionReferencer> treeInteractor,
			DatatypeFactory dataTypefactory) throws Exception {
		FunctionEngine functionEngine = getEngine(treeInteractor, true);
		return functionEngine.executeFunction(treeInteractor, dataTypefactory);
	}

	@Override
	public boolean isExecutionEnabled() {

		return false;
	}

	@Override
	public FunctionEngine getEngine(FunctionTreeInteractor functionTreeInteractor, boolean throwError)
			throws FunctionException {
		// The identifier is rebuilt for each engine from the interactor's package, name and
		// argument count, because each engine constructs it through its own getFunctionIdentifier.
		FunctionIdentifier functionIdentifier = null;

		for (FunctionEngine functionEngine : functionEngines) {
			functionIdentifier = functionEngine.getFunctionIdentifier(functionTreeInteractor.getPackageName(),
					functionTreeInteractor.getFunctionName(), functionTreeInteractor.getArgumentsSize());
			// The name is checked first, without arguments. The search stops at the first engine
			// that knows the name, even if a later engine might hold a variant with this argument
			// count.
			if (functionEngine.hasFullName(functionIdentifier.getFullName(), null)) {
				if (functionEngine.getFunctionDetails(functionIdentifier) != null) {
					functionTreeInteractor.setFunctionIdentifier(functionIdentifier);
					return functionEngine;
				} else if (throwError) {
					throw new FunctionException(
							FunctionException.CommonFunctionExceptionMessages.ARGUMENT_COUNT_MISMATCHES,
							new String[] { functionEngine.getEngineName(), functionTreeInteractor.getFunctionFullName() },
							functionTreeInteractor.getLine());
				} else {
					return null;
				}
			}
		}
		// No registered engine knew the full name.
		if (throwError) {

			throw new FunctionException(FunctionException.CommonFunctionExceptionMessages.FUNCTION_NOT_EXISTS,
					new String[] { functionTreeInteractor.getFunctionFullName() }, functionTreeInteractor.getLine());
		}

		return null;
	}

	@Override
	public List<Map<String, Object>> getDeprecatedDetails() {
		// Null lists from engines are skipped, so the result is an empty list rather than null
		// when nothing is deprecated.
		List<Map<String, Object>> deprecatedDetails = new ArrayList<Map<String, Object>>();
		for (FunctionEngine functionEngine : functionEngines) {

			List<Map<String, Object>> deprecatedFunctionsDetails = functionEngine.getDeprecatedDetails();
			if (deprecatedFunctionsDetails != null) {
				deprecatedDetails.addAll(deprecatedFunctionsDetails);

			}
		}

		return deprecatedDetails;
	}

	@Override
	public ConnectionInterface getConnectionInterface() {
		return null;
	}

}
