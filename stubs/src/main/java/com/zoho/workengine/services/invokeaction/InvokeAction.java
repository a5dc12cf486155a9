// Stand-in for the platform's invoke action helper: pairs call arguments with the action's inputs and checks their types.
package com.zoho.workengine.services.invokeaction;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class InvokeAction {

	/**
	 * Arguments by input name: a Map.Entry argument is a named one, any other goes to the input of its
	 * position (sequence order). Extra positional arguments are left out.
	 */
	public Map<String, Object> getInvokeActionArgs(List<ActionElementsBean> elements, List<Object> arguments, String actionName) {
		Map<String, Object> named = new LinkedHashMap<>();
		if (elements == null || arguments == null) {
			return named;
		}
		List<ActionElementsBean> ordered = elements.stream().sorted(Comparator.comparingInt(ActionElementsBean::getSequenceNumber)).collect(Collectors.toList());
		int position = 0;
		for (Object argument : arguments) {
			if (argument instanceof Map.Entry) {
				named.put(String.valueOf(((Map.Entry<?, ?>) argument).getKey()), ((Map.Entry<?, ?>) argument).getValue());
			} else if (position < ordered.size()) {
				named.put(ordered.get(position).getName(), argument);
			}
			position++;
		}
		return named;
	}

	/** Fails when the argument at argIndex has another type than its input asks for. */
	public void validateInvokeActionArgs(String actionName, String argType, int argIndex, int line, List<ActionElementsBean> elements) {
		if (elements == null || argIndex < 0 || argIndex >= elements.size()) {
			return;
		}
		ActionElementsBean element = elements.get(argIndex);
		if (!element.isDynamic() && element.getFieldType() != null && !element.getFieldType().equalsIgnoreCase(argType)) {
			throw new IllegalArgumentException("Argument " + (argIndex + 1) + " of " + actionName + " at line " + line + " must be " + element.getFieldType() + ", not " + argType);
		}
	}
}
