// Stand-in for the platform's integration function: its description, and a call that fails since no outside service is reachable from here.
package com.zoho.workengine.services.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Function {

	private final String fullName;
	private final int operator;
	private final String returnType;
	private final Service service;
	private final LinkedHashMap<String, Param> params;
	private final boolean weblogEnabled;

	public Function(String fullName, int operator, String returnType, Service service, LinkedHashMap<String, Param> params, boolean weblogEnabled) {
		this.fullName = fullName;
		this.operator = operator;
		this.returnType = returnType;
		this.service = service;
		this.params = params == null ? new LinkedHashMap<>() : new LinkedHashMap<>(params);
		this.weblogEnabled = weblogEnabled;
	}

	public String getFullName() {
		return fullName;
	}

	public int getOperator() {
		return operator;
	}

	public String getReturnType() {
		return returnType;
	}

	public Service getService() {
		return service;
	}

	/** Parameters by name, in call order. */
	public LinkedHashMap<String, Param> getParams() {
		return params;
	}

	public int getMandatoryParamSize() {
		int mandatory = 0;
		for (Param param : params.values()) {
			if (param.isMandatory()) {
				mandatory++;
			}
		}
		return mandatory;
	}

	/** Whether calls of this function are written to the webhook log. */
	public boolean getWeblogEnabled() {
		return weblogEnabled;
	}

	/**
	 * Calls the outside service. The engine's data type factory, connection interface and webhook logger come
	 * in as objects. Always fails: the outside services are not part of this build.
	 */
	public Object execute(List<?> arguments, Map<?, ?> logDetails, Object clientInterface, Map<String, String> details, Object datatypeFactory, Object connectionInterface,
			Map<String, Object> dataDetails, Object webhookLogger) throws FunctionConfigException {
		throw new FunctionConfigException("The service " + (service == null ? "" : service.getName()) + " of " + fullName + " is not available");
	}
}
