/*
 * Composite FunctionEngine that fans each query out over the engines added through
 * addFunctionEngine. The engines are asked in the order they were added, and the first positive
 * answer wins. Boolean queries return false, and detail lookup returns null, when no engine
 * matches or none has been added. Validation picks the engine that claims the call's full name and
 * delegates to it. If no engine claims the name, the call is rejected with FUNCTION_NOT_EXISTS.
 */
package com.zoho.deluge.v2.core.engine.function;

import com.zoho.deluge.v2.core.datatype.DatatypeFactory;
import com.zoho.deluge.v2.exceptions.messages.FunctionException;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.CommonTree;

public class FunctionEngineFactory implements FunctionEngine{

	/**
	 * Registration order is lookup priority: when two engines both know a name, the one added
	 * earlier answers.
	 */
	ArrayList<FunctionEngine> functionEngines = new ArrayList<FunctionEngine>();
	@Override
	public boolean hasPackageName(String packageName) {
		for(FunctionEngine functionEngine : functionEngines) {
			if(functionEngine.hasPackageName(packageName.toLowerCase())){
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasFullName(String fullName) {
		for(FunctionEngine functionEngine : functionEngines) {
			if(functionEngine.hasFullName(fullName.toLowerCase())){
				return true;
			}
		}
		return false;
	}

	@Override
	public FunctionDetail getFunctionDetails(FunctionIdentifier functionIdentifier) {
		for(FunctionEngine functionEngine : functionEngines) {
			FunctionDetail functionDetail = functionEngine.getFunctionDetails(functionIdentifier);
			if(functionDetail != null) {
				return functionDetail;
			}
		}
		return null;
	}

	@Override
	public String[] validateFunctionAndGetReturnTypes(String packageName, String functionName, List<List<String>> argTypes,CommonTree functionTree,DatatypeFactory datatypeFactory) throws Exception {
		// The argument count becomes part of the identifier. An engine that knows the name but has
		// no entry for this count gives ARGUMENT_COUNT_MISMATCHES. For example, with only foo
		// taking 1 argument registered, foo(a, b) is rejected.
		FunctionIdentifier functionIdentifier = new FunctionIdentifier(packageName, functionName, argTypes.size());
		for(FunctionEngine functionEngine : functionEngines) {
			if(functionEngine.hasFullName(functionIdentifier.getFullName())){
				if(functionEngine.getFunctionDetails(functionIdentifier) == null) {
					throw new FunctionException(FunctionException.CommonFunctionExceptionMessages.ARGUMENT_COUNT_MISMATCHES, new String[] {functionIdentifier.getFullName()}, functionTree.getLine());
				}
				return functionEngine.validateFunctionAndGetReturnTypes(packageName, functionName, argTypes,functionTree,datatypeFactory);
			}
		}
		throw new FunctionException(FunctionException.CommonFunctionExceptionMessages.FUNCTION_NOT_EXISTS, new String[] {functionIdentifier.getFullName()}, functionTree.getLine());
	}

	@Override
	public boolean hasFunctionDetails(FunctionIdentifier functionIdentifier) {
		for(FunctionEngine functionEngine : functionEngines) {
			if(functionEngine.hasFunctionDetails(functionIdentifier)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Appends to the end of the list, so engines added later are consulted only after all earlier
	 * ones.
	 */
	public void addFunctionEngine(FunctionEngine engine) {
		functionEngines.add(engine);
	}

}
