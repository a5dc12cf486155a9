/*
 * Name and accepted type names of one function parameter.
 */
package com.zoho.deluge.v2.core.engine.function;

import java.util.List;

public interface ParamDetails {
	public String getName();
	public List<String> getType();
}
