// Stand-in for the platform's register of integration functions: the host puts its functions in nameVsFunctionMap; none is registered here.
package com.zoho.workengine.services.config;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FunctionsConfig {

	/** Functions by lower-case full name. */
	public static final Map<String, Function> nameVsFunctionMap = new ConcurrentHashMap<>();

	/** The function with that full name (any case) or operator, or null. */
	public static Function getFunction(String nameOrOperator) {
		if (nameOrOperator == null) {
			return null;
		}
		Function function = nameVsFunctionMap.get(nameOrOperator.toLowerCase(Locale.ROOT));
		if (function != null) {
			return function;
		}
		for (Function each : nameVsFunctionMap.values()) {
			if (String.valueOf(each.getOperator()).equals(nameOrOperator.trim())) {
				return each;
			}
		}
		return null;
	}

	public static boolean isFunctionConfigurationAvailable(String nameOrOperator) {
		return getFunction(nameOrOperator) != null;
	}
}
