/*
 * Describes one registered function: its identifier, return types, parameter details and a
 * validation hook.
 */
package com.zoho.deluge.v2.core.engine.function;

public interface FunctionDetail {
	public FunctionIdentifier getFunctionIdenttifier();
	public String[] getReturnTypes();
	public ParamDetails[] getArgumentDetails();
	public  void validate(String[] argTypes);
}
