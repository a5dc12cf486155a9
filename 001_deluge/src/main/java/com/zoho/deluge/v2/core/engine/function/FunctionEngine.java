/*
 * Contract for a source of function definitions. It offers membership checks by package name or
 * full name, and lookup by FunctionIdentifier. It also offers one call that validates a parsed
 * call's arguments and returns the types the call may yield.
 */
package com.zoho.deluge.v2.core.engine.function;

import com.zoho.deluge.v2.core.datatype.DatatypeFactory;

import java.util.List;

import org.antlr.runtime.tree.CommonTree;

public interface FunctionEngine {
	public boolean hasPackageName(String packageName);
	public boolean hasFullName(String fullName);
	public FunctionDetail getFunctionDetails(FunctionIdentifier functionIdentifier);
	public String[] validateFunctionAndGetReturnTypes(String packageName, String funcName, List<List<String>> argTypes,CommonTree functionTree,DatatypeFactory datatypeFactory) throws Exception;
	public boolean hasFunctionDetails(FunctionIdentifier functionIdentifier);
}
