/*
 * Describes one callable function: its identifier, possible return types, and parameter details
 * that DatatypecasteUtil reads by argument index. It also has an execute entry point for evaluated
 * arguments, a validate hook and a meta template.
 */
package com.zoho.deluge.v1.core.engine.function;

import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;

public interface FunctionDetail {
	public FunctionIdentifier getFunctionIdenttifier();

	public String[] getReturnTypes();

	public ParamDetails[] getArgumentDetails();
	
	public Object execute(DatatypeFactory dataTypefactory,ExecutionReferencer executionReferencer,Object[] args) throws Exception;
	
	public void validate(String[] arguments);

	public String getFunctionMetaTemplate();
}
