package com.zoho.deluge.v1.function;

import com.zoho.deluge.v1.core.engine.function.ParamDetails;

import java.util.Collections;
import java.util.List;

/**
 * One declared parameter of a user-defined function: its name and its declared type.
 */
public class DelugeFunctionParam implements ParamDetails {

	private final String name;
	private final String paramType;

	public DelugeFunctionParam(String name, String paramType) {
		this.name = name;
		this.paramType = paramType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<String> getType() {
		return Collections.singletonList(paramType);
	}

	@Override
	public String getParamType() {
		return paramType;
	}
}
