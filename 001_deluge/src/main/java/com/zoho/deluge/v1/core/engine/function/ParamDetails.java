package com.zoho.deluge.v1.core.engine.function;

import java.util.List;

/**
 * Consist specific details of a particular parameter of the function
 *
 * {@link FunctionDetail}
 *
 */
public interface ParamDetails {

	/**
	 * Gets the name of the parameter
	 *
	 * @return The name of this parameter
	 */
	String getName();

	/**
	 * Gets the type of the parameter
	 * @return The type of this parameter
	 */
	List<String> getType();

	/**
	 * Gives the type of the parameter as finetuned
	 *
	 * @return The type of the parameter
	 */
	String getParamType();

}
