/*
 * Engine for built-in functions, backed by three static registries shared by all instances. These
 * are identifier to detail, the set of full names, and package name to identifiers. Entries enter
 * them through loadFunctionDetail, and the static block runs BuiltinFunctionMeta.loadBuiltinMeta
 * when the class initializes. Validation works out from the parse tree whether the call is applied
 * and whether it sits under a parent of type 29. It then checks those flags against the stored
 * detail, checks argument types, and returns the declared return types.
 */
package com.zoho.deluge.v2.function.internal;

import com.zoho.deluge.v2.core.datatype.DatatypeFactory;
import com.zoho.deluge.v2.core.engine.function.FunctionDetail;
import com.zoho.deluge.v2.core.engine.function.FunctionEngine;
import com.zoho.deluge.v2.core.engine.function.FunctionIdentifier;
import com.zoho.deluge.v2.exceptions.messages.FunctionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;

public class BuiltinFuncitonEngine implements FunctionEngine {
	private static final Logger LOGGER = Logger.getLogger(BuiltinFuncitonEngine.class.getName());
	private static final Map<FunctionIdentifier, FunctionDetail> BUILTIN_FUNCTION_MAPPING = new HashMap<>();
	private static final Set<String> BUILTIN_FUNCTION_NAMES = new HashSet<>();
	private static final Map<String, List<FunctionIdentifier>> PACKAGE_NAMES_VS_IDENTIFIER=new HashMap<String,List<FunctionIdentifier>>();
	static {
		BuiltinFunctionMeta.loadBuiltinMeta();
	}
	@Override
	public boolean hasPackageName(String packageName) {
		return packageName!=null && PACKAGE_NAMES_VS_IDENTIFIER.containsKey(packageName);
	}
	@Override
	public boolean hasFullName(String fullName) {
		return BUILTIN_FUNCTION_NAMES.contains(fullName);
	}
	@Override
	public FunctionDetail getFunctionDetails(FunctionIdentifier functionIdentifier) {
		return BUILTIN_FUNCTION_MAPPING.get(functionIdentifier);
	}
	/**
	 * The arg count in the identifier lets a detail registered with count -1 (trailing array
	 * parameter) match any number of arguments.
	 */
	public String[] validateFunction(String packageName, String functionName,List<List<String>> argTypes, CommonTree functionTree,boolean isApplied,boolean isTask,DatatypeFactory datatypeFactory) throws Exception {
		CommonTree argumentTree = (CommonTree) functionTree.getFirstChildWithType(30);
		FunctionIdentifier functionIdentifier = new FunctionIdentifier(packageName,functionName,argTypes.size());
		BuiltinFunctionDetail builtinFunctionDetail = (BuiltinFunctionDetail)getFunctionDetails(functionIdentifier);
		
		// Checks run in this order, and the first failing one decides which error the caller sees.
		// Each message names the call by the tree's text.
		if(!builtinFunctionDetail.isApplied && isApplied ) {
			throw new FunctionException(FunctionException.CommonFunctionExceptionMessages.IMPROPER_FUNCTION_USAGE, new String[] {functionTree.getText()}, functionTree.getLine());
		}
		
		if(isTask && !builtinFunctionDetail.isTask) {
			throw new FunctionException(FunctionException.CommonFunctionExceptionMessages.NEEDS_TOBE_ASSIGNED, new String[] {functionTree.getText()}, functionTree.getLine());
		}
		
		if(!isTask && !builtinFunctionDetail.isNotTask) {
			throw new FunctionException(FunctionException.CommonFunctionExceptionMessages.CANT_BE_ASSIGNED, new String[] {functionTree.getText()}, functionTree.getLine());
		}
		
		// Argument errors report the parent node's line, while the usage errors above report the
		// call node's own line.
		builtinFunctionDetail.validate(argTypes,datatypeFactory,functionTree.getParent().getLine(),isApplied);
		return builtinFunctionDetail.getReturnTypes();
	}

	@Override
	public boolean hasFunctionDetails(FunctionIdentifier functionIdentifier) {
		return BUILTIN_FUNCTION_MAPPING.containsKey(functionIdentifier);
	}
	
	/**
	 * Duplicates are judged by FunctionIdentifier.equals, so a name already registered with count
	 * -1 blocks any later entry of the same name. The first entry wins and later ones are only
	 * logged.
	 */
	public static void loadFunctionDetail(FunctionDetail functionDetail) {
		LOGGER.log(Level.SEVERE, "::::---------functionDetail--------------:: {0}", functionDetail);
		FunctionIdentifier functionIdentifier = functionDetail.getFunctionIdenttifier();
		// A rejected duplicate adds nothing to any of the three registries, so they stay
		// consistent with each other.
		if(BUILTIN_FUNCTION_MAPPING.containsKey(functionIdentifier)) {
			LOGGER.log(Level.SEVERE, "::::DUPLICATE FUNCITON IDENTIFIER:: {0}", functionIdentifier.toString());
		}else {
			BUILTIN_FUNCTION_NAMES.add(functionIdentifier.getFullName());
			BUILTIN_FUNCTION_MAPPING.put(functionIdentifier, functionDetail);
			// Functions without a package go into the name set and mapping only, so hasPackageName
			// never reports them.
			if(functionIdentifier.getPackageName()!=null) {
				PACKAGE_NAMES_VS_IDENTIFIER.putIfAbsent(functionIdentifier.getPackageName(), new ArrayList<FunctionIdentifier>());
				PACKAGE_NAMES_VS_IDENTIFIER.get(functionIdentifier.getPackageName()).add(functionIdentifier);
			}
		}
	}
	@Override
	public String[] validateFunctionAndGetReturnTypes(String packageName, String functionName, List<List<String>> argTypes,CommonTree functionTree,DatatypeFactory datatypeFactory) throws Exception {
		CommonTree appnamevar = (CommonTree) functionTree.getFirstChildWithType(28);
		// A call counts as applied only without a package, when the first child is not type 30 and
		// a type-28 child with at least one child exists. A parent of type 29 sets isTask.
		boolean isApplied = packageName==null && functionTree.getChild(0).getType()!=30 && appnamevar != null && appnamevar.getChildCount() > 0;
		boolean isTask =  functionTree.getParent().getType()==29;
		return validateFunction(packageName, functionName, argTypes,functionTree,isApplied,isTask,datatypeFactory);
	}

}
