/*
 * Declares lookups of special variables by numeric ID, by group, name and argument type, or by
 * variable or syntax type, plus names of methods that modify maps, lists and collections.
 */
package com.zoho.deluge.livedata;

import java.util.List;

public interface SpecialVariableFactory {

	/**
	 * Implicitly static and final, and List.of makes it immutable; remove and clear appear more
	 * than once, so test membership, not counts.
	 */
	public List<String> BUILTIN_METHODS_FOR_UPDATE = List.of(
			//for Map
			"remove",
			"put",
			"putAll",
			"clear",
			"sortKey",
			
			//for List
			"add",
			"remove", 
			"removeElement", 
			"addAll", 
			"removeAll", 
			"clear", 
			"sort",
			
			//for Collections
			"clear",
			"delete",
			"deleteall",
			"deletekey",
			"deletekeys",
			"insert",
			"insertall",
			"update"
			);
	
	/**
	 * Returns nothing, so it can signal a restriction only by throwing.
	 */
	void isUpdateRestricted() throws Exception;

	boolean hasGroup(String groupName);

	boolean hasSpecialVariable(Long id);

	boolean hasSpecialVariable(String groupName, String variableName, String argType);

	SpecialVariable getSpecialVariable(Long id);

	SpecialVariable getSpecialVariable(String groupName, String variableName, String argType);

	List<SpecialVariable> getVariablesbyVariableType(String variableType);
	List<SpecialVariable> getVariablesbySyntaxType(String syntaxType);

	void updateAllVariables();
}
