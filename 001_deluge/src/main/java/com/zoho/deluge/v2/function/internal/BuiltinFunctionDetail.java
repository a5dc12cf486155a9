/*
 * Stores one built-in function's name, package, return types, parameters and usage flags. It
 * derives its lookup identifier from the parameter list. validate maps each call argument to a
 * parameter, reusing the last parameter for any extra arguments. It then accepts the argument if
 * the DatatypeFactory reports a typecaster from its possible types to any type the parameter
 * allows. The String[] validate overload does nothing; the engine uses the list-based one.
 */
package com.zoho.deluge.v2.function.internal;

import com.zoho.deluge.v2.core.datatype.DatatypeFactory;
import com.zoho.deluge.v2.core.engine.function.FunctionDetail;
import com.zoho.deluge.v2.core.engine.function.FunctionIdentifier;
import com.zoho.deluge.v2.core.engine.function.ParamDetails;
import com.zoho.deluge.v2.exceptions.messages.FunctionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

public class BuiltinFunctionDetail implements FunctionDetail{
	private static final Logger LOGGER = Logger.getLogger(BuiltinFunctionDetail.class.getName());
	String functionName;
	String packageName;
	String[] returnType;
	BuiltinFunctionParam[] argumentTypes;
	/**
	 * BuiltinFuncitonEngine reads these flags directly: isApplied permits applied use, isTask
	 * permits use when the parent node is type 29, and isNotTask permits the other contexts.
	 */
	boolean isApplied,isTask,isNotTask;
	public BuiltinFunctionDetail(String packageName,String functionName,String[] returnType,BuiltinFunctionParam[] argumentTypes,boolean isApplied,boolean isTask,boolean isNotTask) {
		this.packageName = packageName;
		this.functionName = functionName;
		this.returnType = returnType;
		this.argumentTypes = argumentTypes;
		this.isApplied = isApplied;
		this.isTask = isTask;
		this.isNotTask = isNotTask;
	}
	public String getFunctionName() {
		return functionName;
	}
	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}
	public void setArgumentTypes(BuiltinFunctionParam[] argumentTypes) {
		this.argumentTypes = argumentTypes;
	}
	public boolean isApplied() {
		return isApplied;
	}
	public void setApplied(boolean isApplied) {
		this.isApplied = isApplied;
	}
	public boolean isTask() {
		return isTask;
	}
	public void setTask(boolean isTask) {
		this.isTask = isTask;
	}
	public boolean isNotTask() {
		return isNotTask;
	}
	public void setNotTask(boolean isNotTask) {
		this.isNotTask = isNotTask;
	}
	public void setReturnType(String[]  returnType) {
		this.returnType = returnType;
	}
	
	@Override
	public FunctionIdentifier getFunctionIdenttifier() {
		// No parameters gives count 0. A last parameter that is an array gives the wildcard -1.
		// Otherwise the count is the parameter total; for example, (string, list[]) gives -1 and
		// (string, int) gives 2.
		return new FunctionIdentifier(packageName, functionName,(argumentTypes!=null && argumentTypes.length>0)?(argumentTypes[argumentTypes.length-1].isArray()?-1:argumentTypes.length):0);
	}
	@Override
	public String[] getReturnTypes() {
		return returnType;
	}
	@Override
	public ParamDetails[] getArgumentDetails() {
		return argumentTypes;
	}
	/**
	 * Satisfies FunctionDetail; the engine calls the list-based overload instead.
	 */
	@Override
	public void validate(String[] argTypes)  {
		///NOP
	}
	
	public void validate(List<List<String>> argTypes,DatatypeFactory datatypeFactory, int lineNumber,boolean isApplied) throws Exception {
		for(int argIndex=0;argIndex<argTypes.size();argIndex++) {
			// Arguments past the parameter list reuse the last parameter. For example, with 2
			// parameters and 4 arguments, arguments 2 and 3 are both checked against parameter 1.
			int paramIndex = argIndex<argumentTypes.length?argIndex:argumentTypes.length-1;
			BuiltinFunctionParam builtinFunctionParam = argumentTypes[paramIndex];
			validateArgTypes(datatypeFactory,argTypes.get(argIndex),builtinFunctionParam.getType(),argIndex,lineNumber,isApplied);
		}
	}

	/**
	 * fromArgs holds every type name the argument may have, and toArgs holds the parameter's
	 * accepted type names.
	 */
	private void validateArgTypes(DatatypeFactory datatypeFactory, List<String> fromArgs, List<String> toArgs,int argIndex, int lineNumber,boolean isApplied) throws FunctionException {
		List<Class<? extends Object>> fromClasses = new ArrayList<>();
		for (String fromArgType : fromArgs) {
			fromClasses.add(datatypeFactory.getClassfromName(fromArgType));
		}
		for (String toArgType : toArgs) {
			// Returns at the first target type reachable from the argument's types; an exception
			// is thrown only if none is.
			if (datatypeFactory.hasTypecasterFrom((Collection) fromClasses, datatypeFactory.getClassfromName(toArgType))) {
				return;
			}
		}
		// For applied calls, argument 0 is the value the function is applied to. So its mismatch
		// lists its types, and later indexes are reported one lower; argIndex 2 in an applied call
		// appears as index 1.
		if(isApplied && argIndex==0) {
			throw new FunctionException(FunctionException.CommonFunctionExceptionMessages.APPLIED_TYPE_MISMATCH,
					new String[] { getFunctionIdenttifier().getFullName(), fromArgs.toString() }, lineNumber);
		}else {
			throw new FunctionException(FunctionException.CommonFunctionExceptionMessages.ARGUMENT_TYPE_MISMATCHES,
					new String[] { getFunctionIdenttifier().getFullName(), String.valueOf(isApplied?argIndex-1:argIndex) },
					lineNumber);			
		}
	}
	
}
