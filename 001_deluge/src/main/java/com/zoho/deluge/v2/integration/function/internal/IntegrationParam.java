/*
 * Holds one function argument read from the service files: its name, its accepted type names, an
 * optional list of permitted values, and whether it carries a connection.
 */
package com.zoho.deluge.v2.integration.function.internal;

import com.zoho.deluge.v2.core.engine.function.ParamDetails;

import java.util.List;

public class  IntegrationParam implements ParamDetails {

	private String name;
	private List<String> allowedTypes;
	/**
	 * This is null when the argument names no allowed-values set, or names one its file does not
	 * define.
	 */
	private List<String> allowedValues;
	private boolean isConnectionParam;

	public IntegrationParam(String name,List<String> allowedTypes, List<String> allowedValues,boolean isConnectionParam) {
		this.name=name;
		this.allowedTypes=allowedTypes;
		this.allowedValues=allowedValues;
		this.isConnectionParam=isConnectionParam;
	}

	@Override
	public List<String> getType() {
		return allowedTypes;
	}

	@Override
	public String getName() {
		return name;
	}



	public List<String> getAllowedParamValues() {
		return allowedValues;
	}


	/**
	 * This is set from the arg's isConnection attribute, which is false when the attribute is
	 * absent.
	 */
	public boolean IsConnectionParam() {
		return isConnectionParam;
	}
}
