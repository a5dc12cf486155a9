package com.zoho.deluge.v1.function;

import com.zoho.deluge.bean.ExecutionBeanImpl;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.engine.function.FunctionDetail;
import com.zoho.deluge.v1.core.engine.function.FunctionEngine;
import com.zoho.deluge.v1.core.engine.function.FunctionIdentifier;

import java.util.Arrays;

/**
 * A user-defined (script) function as a function engine hands it out: its id, name, script,
 * return type, parameters and the engine that holds it.
 */
public class DelugeFunctionDetails implements FunctionDetail {

	private final Long id;
	private final String packageName;
	private final String functionName;
	private final String scriptContent;
	private final String[] returnTypes;
	private final DelugeFunctionParam[] argumentDetails;
	private final FunctionEngine functionEngine;

	public DelugeFunctionDetails(Long id, String packageName, String functionName, String scriptContent, String[] returnTypes,
			DelugeFunctionParam[] argumentDetails, FunctionEngine functionEngine) {
		this.id = id;
		this.packageName = packageName;
		this.functionName = functionName;
		this.scriptContent = scriptContent;
		this.returnTypes = returnTypes;
		this.argumentDetails = argumentDetails;
		this.functionEngine = functionEngine;
	}

	public Long getId() {
		return id;
	}

	public String getFunctionName() {
		return functionName;
	}

	public String getScriptContent() {
		return scriptContent;
	}

	public FunctionEngine getFunctionEngine() {
		return functionEngine;
	}

	@Override
	public FunctionIdentifier getFunctionIdenttifier() {
		return new FunctionIdentifier(packageName, functionName, argumentDetails.length);
	}

	@Override
	public String[] getReturnTypes() {
		return returnTypes;
	}

	@Override
	public DelugeFunctionParam[] getArgumentDetails() {
		return argumentDetails;
	}

	/**
	 * Runs the function's script with the given arguments on the given referencer and returns
	 * the script's return value.
	 */
	@Override
	public Object execute(DatatypeFactory dataTypefactory, ExecutionReferencer executionReferencer, Object[] args) throws Exception {
		return new ExecutionBeanImpl().executeFunction(executionReferencer, scriptContent, null, Arrays.asList(args)).getResult().getReturnValue();
	}

	@Override
	public void validate(String[] arguments) {
		// The arguments are checked against the parameters by the callers.
	}

	@Override
	public String getFunctionMetaTemplate() {
		return getFunctionIdenttifier().getFullName();
	}
}
