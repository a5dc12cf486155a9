/*
 * Resolves built-in function and task descriptors from the DelugeFunctions registry tables and
 * answers type questions about them for parse-time and run-time checks. Each is* check upper-cases
 * the name and tests whether one category map holds it. getBuiltInFunctionDetail picks one
 * FunctionDetail by walking the categories in a fixed priority keyed by the applied data type,
 * falling back to an untyped lookup, and getBuiltInTaskDetail does the same for tasks. The
 * validators fetch the accepted types at an argument slot, compare them with the supplied type
 * through isValidType, and throw PopulateException at parse time or ExecutionException at run
 * time, while the URL and cipher functions use hand-written per-position rules. Two nested enums
 * hold integration-task rename records bound to the cut-over instants below and default size and
 * count limits.
 */
package com.zoho.deluge.function;

import com.zoho.creator.iengine.constants.Connections;
import com.zoho.creator.iengine.dao.connection.ZCConnection;
import com.zoho.creator.iengine.factory.IEClientFactory;
import com.zoho.deluge.DataTypes.DelugeType;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.expression.FunctionExpression;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.services.config.Function;
import com.zoho.workengine.services.config.FunctionsConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.antlr.runtime.tree.CommonTree;

public class DelugeFunctionUtil {
	
	/**
	 * Cut-over instants in epoch milliseconds, read by the Integ_Task_Alteration constants. The
	 * fields are public and mutable, but each enum constant copies the Long it sees when that enum
	 * is first initialized, so reassigning a field afterwards does not reach the enum.
	 */
	public static Long crm_integ_task_sign_modified_date			=	1544688000000L;
	public static Long calendar_integ_task_sign_modified_date		=	1577104200000L;
	/**
	 * Used only as the restrictedTime of the first group of enum constants; every other constant
	 * stores null there.
	 */
	public static Long crm_v1_saverestriction_date					=	1577750400000L;
	public static Long creator_iteg_task_sign_modified_date		=	1599654600000L;
	public static Long smsmagic_integ_task_sign_modified_date		=	1654086600000L;
	public static Long ml_integ_task_sign_modified_date			=	1714737600000L;
	/**
	 * Runs once at class initialization. Reading any field of this class from the nested enum
	 * initializes this class first, so the enum constants capture the value after this block has
	 * run. An exception from the client factory here surfaces as ExceptionInInitializerError and
	 * leaves the class unusable.
	 */
	static
	{
		// The literal-first equals below keeps a null service name from throwing; such a name
		// keeps the default instant.
		String serviceName = IEClientFactory.getInstance().getClientInfo().getServiceName();
		
		// the skydesk service uses a different CRM signature change date
		if("skydesk".equals(serviceName))
		{
			crm_integ_task_sign_modified_date								=	1546826400000L;
		}
	}
	/**
	 * Scans every category map returned by getAllFunctionDetails and collects each descriptor
	 * whose own stored name matches the given name ignoring case. A null name gives an empty list.
	 * A descriptor held by several maps is added once for each map that holds it.
	 */
	public static List<FunctionDetail> getAllFunction(String functionName, int argCount)
	{
		List<HashMap<String, FunctionDetail>> functionDetails			=	DelugeFunctions.getAllFunctionDetails();
		List<FunctionDetail> functionDetailList							=	new ArrayList<>();
		Iterator<HashMap<String, FunctionDetail>> funcDetail			=	functionDetails.iterator();
		while(funcDetail.hasNext())
		{
			Iterator<FunctionDetail> func								= 	funcDetail.next().values().iterator();
			while(func.hasNext())
			{
				FunctionDetail temp										=	func.next();
				// Matches on the descriptor's getFunctionName rather than on the map key, so the
				// result depends on the stored name and not on how the table is keyed.
				if(functionName!=null && temp.getFunctionName().toLowerCase().equals(functionName.toLowerCase()))
				{
					functionDetailList.add(temp);
				}
			}
		}
		return functionDetailList;
	}
	
	/**
	 * The category accessors hand back the registry maps as they are; every lookup in this class
	 * queries them with an upper-cased name.
	 */
	public static HashMap<String, FunctionDetail> getStringFunctions()
	{
		return DelugeFunctions.getStringFunctionDetails();
	}
	
	public static HashMap<String, FunctionDetail> getStaticFunctions()
	{
		return DelugeFunctions.getStaticFunctionDetails();
	}
	
	public static HashMap<String, FunctionDetail> getNumerFunctions()
	{
		return DelugeFunctions.getNumberFunctionDetails();
	}
	
	public static HashMap<String, FunctionDetail> getTimeFunctions()
	{
		return DelugeFunctions.getTimeFunctionDetails();
	}
	
	public static HashMap<String, FunctionDetail> getCollectionFunctions()
	{
		return DelugeFunctions.getCollectionFunctionDetails();
	}
	
	public static HashMap<String, FunctionDetail> getListFunctions()
	{
		return DelugeFunctions.getListFunctionDetails();
	}
	
	public static HashMap<String, FunctionDetail> getFileFunctions()
	{
		return DelugeFunctions.getFileFunctionDetails();
	}
	
	public static HashMap<String, FunctionDetail> getMapFunctions()
	{
		return DelugeFunctions.getMapFunctionDetails();
	}
	
	public static HashMap<String, FunctionDetail> getCommonFunctions()
	{
		return DelugeFunctions.getCommonFunctionDetails();
	}

	public static HashMap<String, FunctionDetail> getFormRelatedFunctions()
	{
		return DelugeFunctions.getFormRelatedFunctionDetails();
	}
	
	public static HashMap<String, FunctionDetail> getXmlFunctions()
	{
		return DelugeFunctions.getXmlFunctionDetails();
	}
	
	public static HashMap<String, FunctionDetail> getPackagedFunctions()
	{
		return DelugeFunctions.getPackagedFunctionDetails();
	}

	/**
	 * Each is* category check below is case-insensitive because it upper-cases the name first; a
	 * null name throws NullPointerException from toUpperCase.
	 */
	public static boolean isStaticFunction(String functionName)
	{
		return getStaticFunctions().containsKey(functionName.toUpperCase());
	}
	
	public static boolean isFormRelatedFunction(String functionName)
	{
		return DelugeFunctions.getFormRelatedFunctionDetails().containsKey(functionName.toUpperCase());
	}
	
	public static boolean isXMLFunction(String functionName)
	{
		return DelugeFunctions.getXmlFunctionDetails().containsKey(functionName.toUpperCase());
	}
	
	public static boolean isStringFunction(String functionName)
	{
		functionName = functionName.toUpperCase();
		return DelugeFunctions.getStringFunctionDetails().containsKey(functionName);
	}
	
	public static boolean isNumerFunction(String functionName)
	{
		functionName = functionName.toUpperCase();
		return DelugeFunctions.getNumberFunctionDetails().containsKey(functionName);
	}
	
	public static boolean isTimeFunction(String functionName)
	{
		functionName = functionName.toUpperCase();
		return DelugeFunctions.getTimeFunctionDetails().containsKey(functionName);
	}
	
	public static boolean isListFunction(String functionName)
	{
		functionName = functionName.toUpperCase();
		return DelugeFunctions.getListFunctionDetails().containsKey(functionName);
	}
	
	public static boolean isFileFunction(String functionName)
	{
		functionName = functionName.toUpperCase();
		return DelugeFunctions.getFileFunctionDetails().containsKey(functionName);
	}
	
	public static boolean isCollectionFunction(String functionName)
	{
		functionName = functionName.toUpperCase();
		return DelugeFunctions.getCollectionFunctionDetails().containsKey(functionName);
	}
	
	public static boolean isMapFunction(String functionName)
	{
		functionName = functionName.toUpperCase();
		return DelugeFunctions.getMapFunctionDetails().containsKey(functionName);
	}
	
	/**
	 * With no data type, a name is built-in if any category table, the conditional-statement
	 * check, the form, XML, common, static or aggregate groups, the literal GETALL or the
	 * response-object task table knows it. With a data type, only the table for that type counts,
	 * plus the form, conditional, XML, common and aggregate groups. For example, a name held only
	 * by the string table returns true for null or STRING but false for MAP.
	 */
	public static boolean isBuiltInFunction(String functionName,String dataType)
	{
		functionName = functionName.toUpperCase();
		if(dataType == null) 
		{
			return DelugeFunctions.getStringFunctionDetails().containsKey(functionName) || DelugeFunctions.getNumberFunctionDetails().containsKey(functionName) || DelugeFunctions.getTimeFunctionDetails().containsKey(functionName) || DelugeFunctions.getCollectionFunctionDetails().containsKey(functionName) || DelugeFunctions.getListFunctionDetails().containsKey(functionName) || DelugeFunctions.getFileFunctionDetails().containsKey(functionName) || DelugeFunctions.getMapFunctionDetails().containsKey(functionName) || ConstantsUtil.isConditionalStatement(functionName) || isFormRelatedFunction(functionName) || isXMLFunction(functionName.toUpperCase()) || isCommonFunction(functionName) || isStaticFunction(functionName) || FunctionsUtil.isAggregateFunction(functionName) || functionName.toUpperCase().equals(("GETALL").toUpperCase()) || DelugeFunctions.getResponseObjectTaskDetail().containsKey(functionName);
		}
		else
		{
			// BIGINT and DECIMAL share the number table, and only TIMESTAMP reaches the time table
			// here. Static names, GETALL and response-object tasks are not accepted once a type is
			// given.
			return (dataType.equals("STRING") && DelugeFunctions.getStringFunctionDetails().containsKey(functionName)) || ((dataType.equals("BIGINT")||dataType.equals("DECIMAL")) && getNumerFunctions().containsKey(functionName)) || (dataType.equals("TIMESTAMP") && getTimeFunctions().containsKey(functionName)) || (dataType.equals("LIST") && getListFunctions().containsKey(functionName)) || (dataType.equals("FILE") && getFileFunctions().containsKey(functionName)) || (dataType.equals("MAP") && getMapFunctions().containsKey(functionName)) || isFormRelatedFunction(functionName) || ConstantsUtil.isConditionalStatement(functionName) || isXMLFunction(functionName.toUpperCase()) || isCommonFunction(functionName) || FunctionsUtil.isAggregateFunction(functionName);
		}
	}
	
	/**
	 * Task membership is decided wholly by the registry's own isTask.
	 */
	public static boolean isBuiltInTask(String functionName)
	{
		return DelugeFunctions.isTask(functionName);
	}
	
	/**
	 * The task-category checks below upper-case the name and test one task table each; they back
	 * the ordered choice in getBuiltInTaskDetail.
	 */
	public static boolean isListBuiltInTask(String functionName)
	{
		functionName = functionName.toUpperCase();
		return DelugeFunctions.getListTaskDetail().containsKey(functionName);
	}
	
	public static boolean isFileBuiltInTask(String functionName)
	{
		functionName = functionName.toUpperCase();
		return DelugeFunctions.getFileTaskDetail().containsKey(functionName);
	}
	
	public static boolean isMapBuiltInTask(String functionName)
	{
		functionName = functionName.toUpperCase();
		return DelugeFunctions.getMapTaskDetail().containsKey(functionName);
	}
	
	public static boolean isCollectionBuiltInTask(String functionName)
	{
		functionName = functionName.toUpperCase();
		return DelugeFunctions.getCollectionTaskDetail().containsKey(functionName);
	}
	
	/**
	 * Passing a null type selects the broad, type-independent branch of the two-argument overload.
	 */
	public static boolean isBuiltInFunction(String functionName)
	{
		return isBuiltInFunction(functionName,null);
	}
	
	/**
	 * URL functions are recognised through FunctionsUtil's webhook classification, not through a
	 * registry table.
	 */
	public static boolean isUrlFunction(String functionName)
	{
		return FunctionsUtil.isWebHookFunction(functionName);
	}
	
	/**
	 * A name counts as packaged if FunctionsUtil classes it as an integration or cipher function,
	 * or if the registry's packaged table holds it; no case change is made here.
	 */
	public static boolean isPackagedFunction(String functionName)
	{
		return FunctionsUtil.isIntegrationFunction(functionName) || FunctionsUtil.isCypherFunction(functionName) || DelugeFunctions.isPackagedFunctionDetails(functionName);
	}
	
	public static boolean isAggregateFunction(String functionName)
	{
		return FunctionsUtil.isAggregateFunction(functionName);
	}

	/**
	 * Tries the tables in a fixed order and returns the first hit, or null when none holds the
	 * name: collection tasks, then map tasks, then list tasks, then string functions, then file
	 * tasks. The map tasks are eligible only when appliedVar is null, MAP or COLLECTION, compared
	 * ignoring case. For example, a name held by both the map and list task tables resolves to the
	 * list task when appliedVar is "LIST", because the map branch is skipped.
	 */
	private static FunctionDetail getBuiltInTaskDetail(String functionName,String appliedVar)
	{
		functionName = functionName.toUpperCase();
		if(isCollectionBuiltInTask(functionName))
		{
			return DelugeFunctions.getCollectionTaskDetail().get(functionName);
		}
		else if(isMapBuiltInTask(functionName) && (appliedVar == null || (appliedVar.toUpperCase().equals("MAP") || appliedVar.toUpperCase().equals("COLLECTION"))))
		{
			return DelugeFunctions.getMapTaskDetail().get(functionName);
		}
		else if(isListBuiltInTask(functionName))
		{
			return DelugeFunctions.getListTaskDetail().get(functionName);
		}
		else if(isStringFunction(functionName))
		{
			return DelugeFunctions.getStringFunctionDetails().get(functionName);
		}
		else if(isFileBuiltInTask(functionName))
		{
			return DelugeFunctions.getFileTaskDetail().get(functionName);
		}
		return null;
	}
	
	/**
	 * Collects the distinct applied-type names, as DelugeType toString forms, across all
	 * descriptors with this name, in first-seen order. For example, descriptors applied to
	 * [STRING] and [STRING, LIST] give [STRING, LIST]. Returns null when no descriptor matches,
	 * and an empty list when some match but none has an applied type.
	 */
	public static List<String> PossibleAppliedDataTypes(String functionName){
		List<FunctionDetail> funcList = getAllFunction(functionName, 0);
		List<String> dataTypeList = new ArrayList<String>();
		List<DelugeType> dataTypes = new ArrayList<>();
		if(funcList != null && funcList.size()>0) {
			for (FunctionDetail i : funcList) {
				if (i.getAppliedType() != null) {
					dataTypes = i.getAppliedType().getTypeAsList();
					ListIterator itr = dataTypes.listIterator();
					while (itr.hasNext()) {
						String datatype = itr.next().toString();
						if (!dataTypeList.contains(datatype)) {
							dataTypeList.add(datatype);
						}
					}
				}
			}
			return dataTypeList;
		}
		return null;
	}
	
	/**
	 * Central descriptor lookup used by most methods here. The branch is chosen in this order:
	 * static table, string, packaged, number, time, collection, map, list, XML, file. With a null
	 * or OBJECT type, the first table that holds the name wins. With an explicit type, the branch
	 * follows the type even when that table lacks the name. A miss falls through to the common
	 * table and then to one retry with no type. For example, a name held only by the number table,
	 * asked for with STRING, misses the string table and then resolves through the retry to the
	 * number descriptor.
	 */
	private static FunctionDetail getBuiltInFunctionDetail(String functionName,String dataType, boolean isStatic)
	{
		functionName = functionName.toUpperCase();
		FunctionDetail returnFunctionDetail = null;
		if(isStatic)
		{
			returnFunctionDetail = getStaticFunctions().get(functionName); 
		}
		else if(((dataType == null || "OBJECT".equals(dataType)) && isStringFunction(functionName)) || "STRING".equals(dataType))
		{
			if(isXMLFunction(functionName))
			{
				returnFunctionDetail = getXmlFunctions().get(functionName); 
			}
			else if(isPackagedFunction(functionName))
			{
				// Packaged descriptors are keyed by the value that integrationFuncNameVsOper maps
				// the lower-cased name to; without a mapping, the upper-cased name is kept as the
				// key.
				functionName = DelugeFunctions.integrationFuncNameVsOper.getOrDefault(functionName.toLowerCase(), functionName);
				returnFunctionDetail = getPackagedFunctions().get(functionName);
			}
			else
			{
				returnFunctionDetail = getStringFunctions().get(functionName);
			}
		}
		else if(isPackagedFunction(functionName))
		{
			functionName = DelugeFunctions.integrationFuncNameVsOper.getOrDefault(functionName.toLowerCase(), functionName);
			returnFunctionDetail = getPackagedFunctions().get(functionName);
		}
		else if(((dataType == null || "OBJECT".equals(dataType)) && isNumerFunction(functionName)) || "BIGINT".equals(dataType) || "DECIMAL".equals(dataType))
		{
			returnFunctionDetail = getNumerFunctions().get(functionName); 
		}
		else if(((dataType == null || "OBJECT".equals(dataType)) && isTimeFunction(functionName)) || "TIMESTAMP".equals(dataType) || "DATE".equals(dataType) || "TIME".equals(dataType))
		{
			returnFunctionDetail = getTimeFunctions().get(functionName); 
		}
		else if(((dataType == null || "OBJECT".equals(dataType)) && isCollectionFunction(functionName)) || "COLLECTION".equals(dataType))
		{
			returnFunctionDetail = getCollectionFunctions().get(functionName); 
		}
		else if(((dataType == null || "OBJECT".equals(dataType)) && isMapFunction(functionName)) || "MAP".equals(dataType))
		{
			returnFunctionDetail = getMapFunctions().get(functionName); 
		}
		else if(((dataType == null || "OBJECT".equals(dataType)) && isListFunction(functionName)) || (dataType!=null && FunctionsUtil.isList(dataType)))
		{
			returnFunctionDetail = getListFunctions().get(functionName); 
		}
		else if(((dataType == null || "OBJECT".equals(dataType)) && isXMLFunction(functionName)) || "XML".equals(dataType))
		{
			returnFunctionDetail = getXmlFunctions().get(functionName); 
		}
		else if(((dataType == null || "OBJECT".equals(dataType)) && isFileFunction(functionName)) || "FILE".equals(dataType))
		{
			returnFunctionDetail = getFileFunctions().get(functionName); 
		}
		// The common table is consulted only after every typed branch missed, and it is queried
		// with the name as it now stands, which the packaged branch may have replaced.
		if(isCommonFunction(functionName) && returnFunctionDetail == null)
		{
			returnFunctionDetail = getCommonFunctions().get(functionName);
		}
		// retry without the applied type when nothing matched for it
		if(returnFunctionDetail == null && dataType != null)
		{
			// The retry passes a null type, so it recurses at most one level.
			returnFunctionDetail = getBuiltInFunctionDetail(functionName, null, isStatic);
		}
		return returnFunctionDetail;
	}
	
	/**
	 * The short overloads fix isStatic to false.
	 */
	public static boolean isValidFunction(String functionName, String variableType, CommonTree functionTree) throws PopulateException 
	{
		return isValidFunction(functionName, variableType, functionTree, false);
	}
	public static boolean isValidFunction(String functionName, String variableType, FunctionExpression functionExpression) throws PopulateException 
	{
		return isValidFunction(functionName, variableType, functionExpression, false);
	}
	
	/**
	 * A static call is valid as soon as a descriptor exists. Otherwise the variable type must be
	 * accepted by the descriptor's applied types. Because the lookup retries without a type, a
	 * descriptor can be found for a mismatched receiver, and this applied-type check then rejects
	 * it. For example, a number-only function on a STRING receiver fails unless its applied types
	 * include STRING or a wildcard.
	 */
	public static boolean isValidFunction(String functionName, String variableType, FunctionExpression functionExpression, boolean isStatic) throws PopulateException
	{
		FunctionDetail funcDetail = getBuiltInFunctionDetail(functionName, variableType, isStatic);
		if(funcDetail != null)
		{
			if(isStatic)
			{
				return true;
			}
			return isValidType(funcDetail.getAppliedType().getAppliedTypes(), variableType);
		}
		return false;
	}
	
	/**
	 * Same rule as the expression overload; returns false when no descriptor resolves.
	 */
	public static boolean isValidFunction(String functionName, String variableType, CommonTree functionTree, boolean isStatic) throws PopulateException
	{
		FunctionDetail funcDetail = getBuiltInFunctionDetail(functionName, variableType, isStatic);
		if(funcDetail != null)
		{
			if(isStatic)
			{
				return true;
			}
			return isValidType(funcDetail.getAppliedType().getAppliedTypes(), variableType);
		}
		return false;
	}
	
	/**
	 * The name must be present in the URL table, whose entries are arrays keyed by lower-case
	 * name, and argInd must lie inside that array. Each element is cast to a list of accepted
	 * types.
	 */
	public static List<DelugeType> getUrlFuncArgType(String functionName,int argInd) 
	{
		return (List<DelugeType>) DelugeFunctions.getUrlFunctionDetails().get(functionName.toLowerCase())[argInd];
	}
	
	/**
	 * Requires the name to resolve to a function descriptor; returns the accepted types at slot
	 * argInd as the descriptor's ArgTypes gives them.
	 */
	public static List<DelugeType> getArgTypes(String functionName, String variableType, int argInd, boolean isStatic) 
	{
		FunctionDetail funcDetail = getBuiltInFunctionDetail(functionName, variableType, isStatic);
		ArgTypes argTypes = funcDetail.getArgumentTypes();
		List<DelugeType> dataTypes = argTypes.getArgTypeAt(argInd);
		return dataTypes;
	}
	
	/**
	 * Same as the function variant but resolved through the ordered task lookup, so the variable
	 * type affects only whether map tasks are eligible.
	 */
	public static List<DelugeType> getTaskArgTypes(String functionName, String variableType, int argInd) {
		FunctionDetail funcDetail = getBuiltInTaskDetail(functionName, variableType);
		ArgTypes argTypes = funcDetail.getArgumentTypes();
		List<DelugeType> dataTypes = argTypes.getArgTypeAt(argInd);
		return dataTypes;
	}
	
	/**
	 * Despite its name, this overload resolves through the task lookup and gives the same result
	 * as getTaskArgTypes.
	 */
	public static List<DelugeType> getArgTypes(String functionName, String variableType, int argInd) {
		FunctionDetail funcDetail = getBuiltInTaskDetail(functionName, variableType);
		ArgTypes argTypes = funcDetail.getArgumentTypes();
		List<DelugeType> dataTypes = argTypes.getArgTypeAt(argInd);
		return dataTypes;
	}
	
	/**
	 * Skips the check when the first accepted type is a wildcard, as isUnknownType defines it.
	 * Otherwise a rejected argument raises PopulateException with the position counted from one,
	 * the function name, the display names of the accepted types and the display name of the given
	 * type, at the tree's line. For example, argInd 0 is reported as argument 1.
	 */
	public static void validateArgType(String functionName, String variableType, String argType, int argInd, CommonTree functionTree, boolean isStatic) throws PopulateException
	{
		FunctionDetail funcDetail = getBuiltInFunctionDetail(functionName, variableType, isStatic);
		ArgTypes argTypes = funcDetail.getArgumentTypes();
		List<DelugeType> dataTypes = argTypes.getArgTypeAt(argInd);
		if(!isUnknownType(dataTypes.get(0)) && !isValidType(dataTypes, argType))
		{
			ArrayList<String> arg = new ArrayList<String>();
			for(int i=0; i<dataTypes.size(); i++){
				arg.add(FunctionsUtil.getDataTypeText(dataTypes.get(i).toString()));
			}
			throw new PopulateException("mismatchDTForFunc",new String[]{Integer.toString(argInd + 1), functionName, arg.toString(), FunctionsUtil.getDataTypeText(argType)},functionTree.getLine());
		}
	}
	
	/**
	 * argIndStatic shifts only the reported position, not the slot that is checked, and the lookup
	 * is always non-static. For example, argInd 1 with argIndStatic 1 checks slot 1 and reports
	 * argument 3.
	 */
	public static void validateArgType(String functionName, String variableType, String argType, int argInd, int argIndStatic, CommonTree functionTree) throws PopulateException
	{
		FunctionDetail funcDetail = getBuiltInFunctionDetail(functionName, variableType, false);
		ArgTypes argTypes = funcDetail.getArgumentTypes();
		List<DelugeType> dataTypes = argTypes.getArgTypeAt(argInd);
		if(!isUnknownType(dataTypes.get(0)) && !isValidType(dataTypes, argType))
		{
			@SuppressWarnings("rawtypes")
			ArrayList arg = new ArrayList<String>();
			for(int i=0; i<dataTypes.size(); i++){
				arg.add(FunctionsUtil.getDataTypeText(dataTypes.get(i).toString()));
			}
			throw new PopulateException("mismatchDTForFunc",new String[]{Integer.toString(argInd + 1 + argIndStatic), functionName, arg.toString(), FunctionsUtil.getDataTypeText(argType)},functionTree.getLine());
		}
	}
	
	/**
	 * Task counterpart of validateArgType, using the same wildcard skip and the same error shape.
	 */
	public static void validateTaskArgType(String functionName, String variableType, String argType, int argInd, CommonTree functionTree) throws PopulateException {
		FunctionDetail funcDetail = getBuiltInTaskDetail(functionName, variableType);
		ArgTypes argTypes = funcDetail.getArgumentTypes();
		List<DelugeType> dataTypes = argTypes.getArgTypeAt(argInd);
		if(!isUnknownType(dataTypes.get(0)) && !isValidType(dataTypes, argType))
		{
			ArrayList<String> arg = new ArrayList<String>();
			for(int i=0; i<dataTypes.size(); i++){
				arg.add(FunctionsUtil.getDataTypeText(dataTypes.get(i).toString()));
			}
			throw new PopulateException("mismatchDTForFunc",new String[]{Integer.toString(argInd + 1), functionName, arg.toString(), FunctionsUtil.getDataTypeText(argType)},functionTree.getLine());
		}
	}
	
	/**
	 * Uses the task lookup only for a task that is neither packaged nor integration; everything
	 * else goes through the function lookup. The caller's index is then moved one slot on for
	 * packaged or static descriptors. A DATE argument is let through where TIMESTAMP is accepted.
	 * Integration functions report their full configured name in the error; the others report the
	 * name as given.
	 */
	public static void validateRunTimeArgs(String functionName, String variableType, String argType, int argInd,  int lineNo, boolean isStatic, boolean isTask) throws ExecutionException
	{
		FunctionDetail funcDetail = null;
		if(isTask && !(isPackagedFunction(functionName) || FunctionsUtil.isIntegrationFunction(functionName))) {
			funcDetail = getBuiltInTaskDetail(functionName, variableType);
		}else {
			funcDetail = getBuiltInFunctionDetail(functionName, variableType, isStatic);
		}
		ArgTypes argTypes = funcDetail.getArgumentTypes();
		// The packaged test runs on the descriptor's own name. For example, a static call with
		// argInd 0 checks slot 1, and the error reports position 2 because it uses the shifted
		// index.
		argInd = isPackagedFunction(funcDetail.getFunctionName()) || isStatic ? argInd + 1 : argInd;
		List<DelugeType> dataTypes = argTypes.getArgTypeAt(argInd);
		// The DATE exemption compares argType with the upper-cased display form of
		// DelugeType.DATE, so argType must arrive in upper case to match.
		if(!isUnknownType(dataTypes.get(0))&& !isValidType(dataTypes, argType) && !(dataTypes.contains(DelugeType.TIMESTAMP) && argType.equals(DelugeType.DATE.getDisplayType().toUpperCase())))
		{
			if (!FunctionsUtil.isIntegrationFunction(functionName)|| funcDetail==null) {
				throw ExecutionException.getInstance(100,"mismatchDataTypeExp", "mismatchDTForFunc",(new String[] { Integer.toString(argInd + 1),functionName, dataTypes.toString(), argType }),lineNo);
			}
			else {
				Function integFunction = FunctionsConfig.getFunction(functionName);
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp", "mismatchDTForFunc", (new String[] { Integer.toString(argInd + 1), integFunction.getFullName(),dataTypes.toString(), argType }),lineNo);
			}
		}
	}
	/**
	 * Same rules as the line-number overload; the error line is taken from the tree.
	 */
	public static void validateRunTimeArgs(String functionName, String variableType, String argType, int argInd, CommonTree functionTree, boolean isStatic, boolean isTask) throws ExecutionException
	{
		FunctionDetail funcDetail = null;
		if(isTask && !(isPackagedFunction(functionName) || FunctionsUtil.isIntegrationFunction(functionName)))
		{
			funcDetail = getBuiltInTaskDetail(functionName, variableType);
		}else {
			funcDetail = getBuiltInFunctionDetail(functionName, variableType, isStatic);
		}
		ArgTypes argTypes = funcDetail.getArgumentTypes();
		argInd = isPackagedFunction(funcDetail.getFunctionName()) || isStatic ? argInd + 1 : argInd;
		List<DelugeType> dataTypes = argTypes.getArgTypeAt(argInd);
		if(!isUnknownType(dataTypes.get(0))&& !isValidType(dataTypes, argType) && !(dataTypes.contains(DelugeType.TIMESTAMP) && argType.equals(DelugeType.DATE.getDisplayType().toUpperCase())))
		{
			if (!FunctionsUtil.isIntegrationFunction(functionName)|| funcDetail==null) {
				throw ExecutionException.getInstance(100,"mismatchDataTypeExp", "mismatchDTForFunc",(new String[] { Integer.toString(argInd + 1),functionName, dataTypes.toString(), argType }),functionTree.getLine());
			}
			else {
				Function integFunction = FunctionsConfig.getFunction(functionName);
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp", "mismatchDTForFunc", (new String[] { Integer.toString(argInd + 1), integFunction.getFullName(),dataTypes.toString(), argType }),functionTree.getLine());
			}
		}
	}

	
	/**
	 * Hand-written argument rules for getUrl, postUrl and invokeUrl, matched ignoring case; any
	 * other name passes without a check. Each call checks only position argInd of a call with
	 * argCnt arguments, and the receiver must be STRING at every position. getUrl and postUrl
	 * check the argument count after the position checks, while invokeUrl checks it first.
	 */
	public static void validateUrlFuncArgs(String functionName, String variableType, String argType, int argInd, int argCnt, CommonTree functionTree) 
	{
		if(functionName.toUpperCase().equals(("getUrl").toUpperCase()))
		{
			if(!variableType.equals("STRING"))
			{
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), "getUrl", "STRING", argType}), functionTree.getLine());
			}
			// getUrl: the second argument must be MAP or BOOLEAN, and the third, in a
			// three-argument call, must be BOOLEAN. For example, argCnt 2, argInd 1, argType
			// STRING throws with the expected text MAP/BOOLEAN.
			if(argCnt >= 2 && argInd == 1 &&  !(argType.equals("MAP")||argType.equals("BOOLEAN")))
			{
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), "getUrl", "MAP/BOOLEAN", argType}), functionTree.getLine());
			}
			if(argCnt == 3 && argInd == 2 && !argType.equals("BOOLEAN")) {
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), "getUrl", "BOOLEAN", argType}), functionTree.getLine());
			}
			// Counts outside one to three are rejected with the numArgMismatch error at code 1,
			// passing the name and "1" as message arguments.
			if(argCnt< 1 || argCnt > 3) {
				throw ExecutionException.getInstance(1, "numArgMismatch" , "numArgMismatch", (new String[] {functionName, "1"}), functionTree.getLine());
			}
		}
		else if(functionName.toUpperCase().equals(("postUrl").toUpperCase())) {
			if(!variableType.equals("STRING"))
			{
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), "postUrl", "STRING", argType}), functionTree.getLine());
			}
			// postUrl: the second argument may be MAP, STRING or BOOLEAN.
			if(argCnt >= 2 && argInd == 1 && !(argType.equals("MAP")||argType.equals("STRING")||argType.equals("BOOLEAN")))
			{
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), "postUrl", "MAP/BOOLEAN", argType}), functionTree.getLine());
			}
			// The third argument may be BOOLEAN or MAP in a three-argument call. In a
			// four-argument call only the fourth is checked here, and it must be BOOLEAN.
			if(argCnt == 3 && argInd == 2 &&  !(argType.equals("BOOLEAN") || argType.equals("MAP")))
			{
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), "postUrl", "BOOLEAN", argType}), functionTree.getLine());
			}
			if(argCnt == 4 && argInd == 3 &&  !(argType.equals("BOOLEAN")))
			{
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), "postUrl", String.valueOf(argInd + 1), "BOOLEAN", argType}), functionTree.getLine());
			}
			// postUrl accepts one to four arguments.
			if(argCnt<1 || argCnt > 4) {
				throw ExecutionException.getInstance(1, "numArgMismatch" , "numArgMismatch", (new String[] {functionName, "1"}), functionTree.getLine());
			}
		}
		else if(functionName.toUpperCase().equals(("invokeUrl").toUpperCase())) {
			if(!variableType.equals("STRING"))
			{
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), "invokeUrl", "STRING", argType}), functionTree.getLine());
			}
			// invokeUrl accepts one to five arguments, and its first argument must always be
			// STRING.
			if(argCnt < 1 || argCnt > 5) {
				throw ExecutionException.getInstance(1, "numArgMismatch" , "numArgMismatch", (new String[] {functionName, "1"}), functionTree.getLine());
			}
			if(argInd == 0) {
				if(!argType.equals("STRING")) {
					throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), "invokeUrl", "STRING", argType}), functionTree.getLine());
				}
			}
			// The second argument's rule depends on the count: with three arguments it is MAP or
			// BOOLEAN, with four or five it is MAP or STRING, and with two it is not checked.
			if(argCnt == 3 && argInd == 1 && !argType.equals("MAP") && !argType.equals("BOOLEAN"))
			{
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), "invokeUrl", "MAP/BOOLEAN", argType}), functionTree.getLine());
			}
			if(argCnt >= 4 && argInd == 1 && !argType.equals("MAP") && !argType.equals("STRING")) {
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), "invokeUrl", "MAP/STRING", argType}), functionTree.getLine());
			}
			// The third argument is MAP or BOOLEAN with four arguments, and only MAP with five.
			// The fourth must be BOOLEAN with five. For example, argCnt 5, argInd 3, argType MAP
			// throws with the expected text BOOLEAN. The fifth argument is never checked.
			if(argCnt == 4 && argInd == 2 && !argType.equals("MAP") && !argType.equals("BOOLEAN")) {
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), "invokeUrl", "MAP/BOOLEAN", argType}), functionTree.getLine());
			}
			if(argCnt == 5 && argInd == 2 && !argType.equals("MAP")) {
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), "invokeUrl", "MAP", argType}), functionTree.getLine());
			}
			if(argCnt == 5 && argInd == 3 && !argType.equals("BOOLEAN")) {
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), "invokeUrl", "BOOLEAN", argType}), functionTree.getLine());
			}
		}		
	}
		
	/**
	 * Same rules as the tree overload, reporting the given line number instead.
	 */
	public static void validateUrlFuncArgs(String functionName, String variableType, String argType, int argInd, int argCnt, int lineNO) 
	{
		if(functionName.toUpperCase().equals(("getUrl").toUpperCase()))
		{
			if(!variableType.equals("STRING"))
			{
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), "getUrl", "STRING", argType}), lineNO);
			}
			if(argCnt >= 2 && argInd == 1 &&  !(argType.equals("MAP")||argType.equals("BOOLEAN")))
			{
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), "getUrl", "MAP/BOOLEAN", argType}), lineNO);
			}
			if(argCnt == 3 && argInd == 2 && !argType.equals("BOOLEAN")) {
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), "getUrl", "BOOLEAN", argType}), lineNO);
			}
			if(argCnt< 1 || argCnt > 3) {
				throw ExecutionException.getInstance(1, "numArgMismatch" , "numArgMismatch", (new String[] {functionName, "1"}), lineNO);
			}
		}
		else if(functionName.toUpperCase().equals(("postUrl").toUpperCase())) {
			if(!variableType.equals("STRING"))
			{
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), "postUrl", "STRING", argType}), lineNO);
			}
			if(argCnt >= 2 && argInd == 1 && !(argType.equals("MAP")||argType.equals("STRING")||argType.equals("BOOLEAN")))
			{
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), "postUrl", "MAP/BOOLEAN", argType}), lineNO);
			}
			if(argCnt == 3 && argInd == 2 &&  !(argType.equals("BOOLEAN") || argType.equals("MAP")))
			{
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), "postUrl", "BOOLEAN", argType}), lineNO);
			}
			if(argCnt == 4 && argInd == 3 &&  !(argType.equals("BOOLEAN")))
			{
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), "postUrl", String.valueOf(argInd + 1), "BOOLEAN", argType}), lineNO);
			}
			if(argCnt<1 || argCnt > 4) {
				throw ExecutionException.getInstance(1, "numArgMismatch" , "numArgMismatch", (new String[] {functionName, "1"}), lineNO);
			}
		}
		else if(functionName.toUpperCase().equals(("invokeUrl").toUpperCase())) {
			if(!variableType.equals("STRING"))
			{
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), "invokeUrl", "STRING", argType}), lineNO);
			}
			if(argCnt < 1 || argCnt > 5) {
				throw ExecutionException.getInstance(1, "numArgMismatch" , "numArgMismatch", (new String[] {functionName, "1"}), lineNO);
			}
			if(argInd == 0) {
				if(!argType.equals("STRING")) {
					throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), "invokeUrl", "STRING", argType}), lineNO);
				}
			}
			if(argCnt == 3 && argInd == 1 && !argType.equals("MAP") && !argType.equals("BOOLEAN"))
			{
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), "invokeUrl", "MAP/BOOLEAN", argType}), lineNO);
			}
			if(argCnt >= 4 && argInd == 1 && !argType.equals("MAP") && !argType.equals("STRING")) {
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), "invokeUrl", "MAP/STRING", argType}), lineNO);
			}
			if(argCnt == 4 && argInd == 2 && !argType.equals("MAP") && !argType.equals("BOOLEAN")) {
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), "invokeUrl", "MAP/BOOLEAN", argType}), lineNO);
			}
			if(argCnt == 5 && argInd == 2 && !argType.equals("MAP")) {
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), "invokeUrl", "MAP", argType}), lineNO);
			}
			if(argCnt == 5 && argInd == 3 && !argType.equals("BOOLEAN")) {
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), "invokeUrl", "BOOLEAN", argType}), lineNO);
			}
		}		
	}
	
	/**
	 * OBJECT, ARRAY and RESPONSEOBJECT count as unknown. The validators test only the first
	 * accepted type of a slot with this, so a slot that lists a wildcard first skips its type
	 * check.
	 */
	public static boolean isUnknownType(DelugeType dataType)
	{
		return ((dataType.equals(DelugeType.OBJECT) || (dataType.equals(DelugeType.ARRAY)) || (dataType.equals(DelugeType.RESPONSEOBJECT))));
	}
	
	/**
	 * Uses the untyped, non-static lookup and returns the descriptor's criteria SQL operator code;
	 * the name must resolve.
	 */
	public static int getSQLOperator(String functionName)
	{
		FunctionDetail funcDet = getBuiltInFunctionDetail(functionName, null, false);
		return funcDet.getCriteriaSQLOpr();
	}
	
	/**
	 * Every typed list name such as STRINGLIST, and COLLECTION unless COLLECTION is expected,
	 * collapses to LIST before the lookup. If the expected set contains OBJECT or RESPONSEOBJECT,
	 * any argument passes. An argument typed OBJECT, RESPONSEOBJECT or ZIARESPONSEOBJECT passes
	 * against any expected set.
	 */
	public static boolean isValidType(List<DelugeType> types, String argType)
	{
		// For example, a STRINGLIST argument against an accepted set of [LIST] is rewritten to
		// LIST and passes.
		if(FunctionsUtil.isList(argType) && !types.contains(DelugeType.COLLECTION)){
			argType = "LIST";
		}
		DelugeType givenType = DelugeType.fromStringType(argType);
		// The string comparisons on the right use argType after the possible rewrite to LIST.
		return (types.contains(DelugeType.OBJECT) || types.contains(DelugeType.RESPONSEOBJECT)) ? true : (types.contains(givenType) || argType.equals("OBJECT") || argType.equals("RESPONSEOBJECT") || argType.equals("ZIARESPONSEOBJECT"));
	}
	
	public static String getReturnType(String functionName, String appliedDataType, CommonTree functionTree)
	{
		return getReturnType(functionName, appliedDataType, functionTree,false);
	}
	
	/**
	 * If the descriptor returns the same type it is applied to, the applied type string is passed
	 * through unchanged; for example, STRINGLIST stays STRINGLIST rather than becoming LIST.
	 * Otherwise the descriptor's declared return type is returned as a string.
	 */
	public static String getReturnType(String functionName, String appliedDataType, CommonTree functionTree, boolean isStatic)
	{
		FunctionDetail details = getBuiltInFunctionDetail(functionName, appliedDataType, isStatic);
		if(details.isReturnSameAsApplied())
		{
			return appliedDataType;
		}
		return details.getReturnType().getTypeAsString();	
	}
	
	/**
	 * The task lookup is untyped here, so map tasks are eligible; the name must resolve to a
	 * descriptor.
	 */
	public static int getTotalArgumentInTask(String functionName)
	{
		FunctionDetail details = getBuiltInTaskDetail(functionName, null);
		return details.getTotalArgs();
	}
	
	/**
	 * Returns false when the task descriptor has no argument types.
	 */
	public static boolean hasArray(String functionName)
	{
		ArgTypes types = getBuiltInTaskDetail(functionName, null).getArgumentTypes();
		return types != null && types.hasArrayArgs();
	}
	
	/**
	 * Gives the compulsory argument count from the untyped task lookup.
	 */
	public static int getCompulsoryArgumentsInTask(String functionName)
	{
		FunctionDetail details = getBuiltInTaskDetail(functionName, null);
		return details.getCompulsoryArgs();
	}
	
	/**
	 * The tree argument is not consulted; the counts come only from the resolved descriptor.
	 */
	public static int getTotalArguments(String functionName, String applideDataType, CommonTree functionTree, boolean isStatic)
	{
		FunctionDetail details = getBuiltInFunctionDetail(functionName, applideDataType, isStatic);
		return details.getTotalArgs();	
	}
	
	public static int getCompulsoryArguments(String functionName, String appliedDataType, CommonTree functionTree)
	{
		return getCompulsoryArguments(functionName, appliedDataType, functionTree, false);
	}
	
	public static int getCompulsoryArguments(String functionName, String appliedDataType, CommonTree functionTree, boolean isStatic)
	{
		FunctionDetail details = getBuiltInFunctionDetail(functionName, appliedDataType, isStatic);
		return details.getCompulsoryArgs();
	}
	
	/**
	 * Argument names are taken from the same descriptor the type checks use, so both follow the
	 * same resolution order.
	 */
	public static List<String> getArgNames(String functionName, String appliedDataType, boolean isStatic) 
	{
		FunctionDetail details = getBuiltInFunctionDetail(functionName, appliedDataType, isStatic);
		return details.getArgNames();
	}
	
	public static boolean isCommonFunction(String functionName)
	{
		functionName = functionName.toUpperCase();
		return getCommonFunctions().containsKey(functionName);
	}

	/**
	 * The list table is checked before the map table. If the list table holds the name, its isTask
	 * flag decides even when the map table holds the name with a different flag. A name in neither
	 * table is not a task.
	 */
	public static boolean isTask(String functionName) {
		functionName = functionName.toUpperCase();
		
		if(getListFunctions().containsKey(functionName)) {
			FunctionDetail listFunctions = getListFunctions().get(functionName);
			return listFunctions.isTask();
		}
		if(getMapFunctions().containsKey(functionName)) {
			FunctionDetail mapFunctions = getMapFunctions().get(functionName);
			return mapFunctions.isTask();
		}
		return false;
	}
	
	/**
	 * Maps a typed list name to its element type, and plain LIST to OBJECT. The comparison is
	 * exact and case-sensitive, so any other string, including a lower-case one, gives null.
	 */
	public static String getListElementType(String listDataType) {
		if(listDataType.equals("LIST")) {
			return "OBJECT";
		}
		else if(listDataType.equals("STRINGLIST")) {
			return  "STRING";
		}
		else if(listDataType.equals("BIGINTLIST")) {
			return "BIGINT";
		}
		else if(listDataType.equals("BOOLLIST")) {
			return "BOOLEAN";
		}
		else if(listDataType.equals("DECIMALLIST")) {
			return "DECIMAL";
		}
		else if(listDataType.equals("TIMESTAMPLIST")) {
			return "TIMESTAMP";
		}
		else if(listDataType.equals("MAPLIST")) {
			return "MAP";
		}
		else if(listDataType.equals("XMLLIST")) {
			return "XML";
		}
		return null;
	}
	
	/**
	 * Returns the label of the first category that holds the name, in this order. A name in both
	 * the number and list tables gives "NUMBER or DECIMAL". With no match it returns the string
	 * "NULL", not null.
	 */
	public static String getfunctiondatatype(String functionName) {
		if(isStringFunction(functionName)) {
			return "TEXT";
		}
		else if(isNumerFunction(functionName)) {
			return "NUMBER or DECIMAL";
		}
		else if(isTimeFunction(functionName)) {
			return "DATE or DATE-TIME or TIME";
		}
		else if(isMapFunction(functionName)) {
			return "KEY-VALUE";
		}
		else if(isListFunction(functionName)) {
			return "LIST";
		}
		else if(isXMLFunction(functionName)) {
			return "XML";
		}
		else if(isUrlFunction(functionName)) {
			return "URL";
		}
		else if(isFormRelatedFunction(functionName)) {
			return "FORM";
		}
		return "NULL";
	}
	
	public static void validateAesEncryptionFuncArgs(String functionName, String appliedType, String argType, int argInd, int argCnt, CommonTree functionTree) 
	{	
		// The four listed encryption names, compared ignoring case, are exempt. For any other
		// name, both the applied type and the argument type must be exactly STRING.
		if(!functionName.toLowerCase().equals(("zoho.encryption.aesEncode128").toLowerCase())  && !functionName.toLowerCase().equals(("zoho.encryption.aesDecode128").toLowerCase()) && !functionName.toLowerCase().equals(("zoho.encryption.AESEncode").toLowerCase()) && !functionName.toLowerCase().equals(("zoho.encryption.AESDecode").toLowerCase()))
		{
			if(!appliedType.equals("STRING") || !argType.equals("STRING"))
			{
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), functionName.toUpperCase(), "STRING", argType}), functionTree.getLine());
			}
		}	
	}
	
	/**
	 * Same rule as the tree overload, reporting the given line number.
	 */
	public static void validateAesEncryptionFuncArgs(String functionName, String appliedType, String argType, int argInd, int argCnt, int lineNo)
	{
		if(!functionName.toLowerCase().equals(("zoho.encryption.aesEncode128").toLowerCase())  && !functionName.toLowerCase().equals(("zoho.encryption.aesDecode128").toLowerCase()) && !functionName.toLowerCase().equals(("zoho.encryption.AESEncode").toLowerCase()) && !functionName.toLowerCase().equals(("zoho.encryption.AESDecode").toLowerCase()))
		{
			if(!appliedType.equals("STRING") || !argType.equals("STRING"))
			{
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), functionName.toUpperCase(), "STRING", argType}), lineNo);
			}
		}	
	}
	
	/**
	 * Returns the link name of the system-service connection that ZCConnection resolves, or an
	 * empty list when none resolves. Any exception during the lookup is swallowed, and the method
	 * then also returns the empty list.
	 */
	public static List<String> getNotUsedInternalConnections()
	{
		List<String> notUsedconnectionsList = new ArrayList<String>();
		try
		{
			ZCConnection mlSystemConnection = ZCConnection.getInstance(Connections.SystemService.ZOHOML);
			if(mlSystemConnection != null)
			{
				notUsedconnectionsList.add(mlSystemConnection.getConnectionLinkName());
			}
		}
		catch(Exception e)
		{
			
		}
		return notUsedconnectionsList;
	}
	
	/**
	 * Each constant pairs an old dotted function name with a new operator id and the cut-over
	 * instants above. The two static finders scan values() in declaration order and return the
	 * first match, or null.
	 */
	public static enum Integ_Task_Alteration
	{
		ZOHO_CRM_GET_RECORDS("zoho.crm.getrecords", "291", crm_integ_task_sign_modified_date, crm_v1_saverestriction_date),
		ZOHO_CRM_SEARCH_RECORDS("zoho.crm.searchrecords", "292", crm_integ_task_sign_modified_date, crm_v1_saverestriction_date),
		ZOHO_CRM_SEARCH_RECORDS_BY_PDC("zoho.crm.searchrecordsbypdc", "294", crm_integ_task_sign_modified_date, crm_v1_saverestriction_date),
		ZOHO_CRM_CREATE("zoho.crm.create", "303", crm_integ_task_sign_modified_date, crm_v1_saverestriction_date),
		ZOHO_CRM_GET_RECORDS_OLD("zoho.crm._create", "289", crm_integ_task_sign_modified_date, crm_v1_saverestriction_date),
		ZOHO_CRM_UPDATE_RECORD("zoho.crm.updaterecord", "301", crm_integ_task_sign_modified_date, crm_v1_saverestriction_date),
		ZOHO_CRM_GETRELATED_RECORDS("zoho.crm.getrelatedrecords", "310", crm_integ_task_sign_modified_date, crm_v1_saverestriction_date),
		ZOHO_CRM_GET_RECORDS_BY_ID("zoho.crm.getrecordbyid", "315", crm_integ_task_sign_modified_date, crm_v1_saverestriction_date),
		ZOHO_CRM_ATTCAH_FILE("zoho.crm.attachfile", "321", crm_integ_task_sign_modified_date, crm_v1_saverestriction_date),
		ZOHO_CRM_GET_ORG_VARIABLE("zoho.crm.getorgvariable", "578", crm_integ_task_sign_modified_date, crm_v1_saverestriction_date),
		ZOHO_CRM_INVOKE_CONNECTORS("zoho.crm.invokeconnector", "579", crm_integ_task_sign_modified_date, crm_v1_saverestriction_date),
		/**
		 * The constants from here on carry no restriction instant.
		 */
		ZOHO_CALENDAR_CREATEEVENT("zoho.calendar.createevent", "298", calendar_integ_task_sign_modified_date, null),
		ZOHO_CREATOR_CREATE_RECORD("zoho.creator.createrecord", "602", creator_iteg_task_sign_modified_date, null),
		ZOHO_CREATOR_UPDATE_RECORD("zoho.creator.updaterecord", "603", creator_iteg_task_sign_modified_date, null),
		ZOHO_CREATOR_GET_RECORD("zoho.creator.getrecords", "604", creator_iteg_task_sign_modified_date, null),
		SMSMAGIC_SMS_SEND("screenmagic.sms.send", "500", smsmagic_integ_task_sign_modified_date, null),
		ZOHO_ML_ANALYSESENTIMENT("zoho.ai.analyseSentiment", "642", ml_integ_task_sign_modified_date, null);

		/**
		 * Public and mutable, so a change made through one constant is visible to every reader of
		 * that constant.
		 */
		public String oldFunctionName;
		public String newFunctionOperator;
		public Long modifiedTime;
		public Long restrictedTime;
		Integ_Task_Alteration(String oldFunctionName, String newFunctionOperator, Long modifiedTime,Long restrictedTime)
		{
			this.oldFunctionName = oldFunctionName;
			this.newFunctionOperator = newFunctionOperator;
			this.modifiedTime = modifiedTime;
			this.restrictedTime = restrictedTime;
		}
		
		/**
		 * Lower-cases the input and compares it exactly with each stored old name; a null input
		 * throws NullPointerException.
		 */
		public static Integ_Task_Alteration getNewFunctionDetails(String completeFunctionName)
		{
			completeFunctionName = completeFunctionName.toLowerCase();
			for(Integ_Task_Alteration each : Integ_Task_Alteration.values()) 
			{
				if(completeFunctionName.equals(each.oldFunctionName))
				{
					return each;
				}
			}
			return null;
		}
		
		/**
		 * Exact, case-sensitive match on the operator id string; functionOpr must not be null.
		 */
		public static Integ_Task_Alteration getFunctionDetailByFunctionID(String functionOpr)
		{
			for(Integ_Task_Alteration each : Integ_Task_Alteration.values()) 
			{
				if(functionOpr.equals(each.newFunctionOperator))
				{
					return each;
				}
			}
			return null;
		}
	}
	
	public static void validateCypherFuncArgs(String functionName, String appliedType, String argType, int argInd, int argCnt, CommonTree functionTree)
	{
		// AES names, as FunctionsUtil classifies them, are delegated to the AES check. For
		// base64Decode, the name is compared case-sensitively with the lower-cased literal, so
		// only a caller passing the name in lower case reaches that check. Other cipher names pass
		// without a check.
		if(FunctionsUtil.isAesEncryptionFunc(functionName)) {
			validateAesEncryptionFuncArgs(functionName, appliedType, argType, argInd, argCnt, functionTree);
		}
		else if(functionName.equals(("zoho.encryption.base64Decode").toLowerCase())) {
			if(!appliedType.equals("STRING") || !argType.equals("STRING"))
			{
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), functionName.toUpperCase(), "STRING", argType}), functionTree.getLine());
			}
		}
	}
	
	/**
	 * Same dispatch as the tree overload, reporting the given line number.
	 */
	public static void validateCypherFuncArgs(String functionName, String appliedType, String argType, int argInd, int argCnt, int lineNo)
	{
		if(FunctionsUtil.isAesEncryptionFunc(functionName)) {
			validateAesEncryptionFuncArgs(functionName, appliedType, argType, argInd, argCnt, lineNo);
		}
		else if(functionName.equals(("zoho.encryption.base64Decode").toLowerCase())) {
			if(!appliedType.equals("STRING") || !argType.equals("STRING"))
			{
				throw ExecutionException.getInstance(100, "mismatchDataTypeExp" , "mismatchDTForFunc", (new String[] {String.valueOf(argInd + 1), functionName.toUpperCase(), "STRING", argType}), lineNo);
			}
		}
	}
	
	/**
	 * Each limit is stored as an Object through autoboxing: int literals become Integer and the
	 * L-suffixed ones become Long. A caller must therefore cast getLimitation to the matching box,
	 * for example Integer for FILE_DOWNLOAD_LIMIT and Long for
	 * MAXIMUM_NUMBER_SUPPORTED_FOR_TOWORDS.
	 */
	public static enum Functions_Default_Limits{

		FILE_DOWNLOAD_LIMIT(52428800),
		FILE_UPLOAD_LIMIT(52428800),
		FILE_COMPRESS_LIMIT(2097152),
		EXTRACT_FILE_SIZE(3072000),
		PADDING_LIMIT(100000),
		REPEAT_LIMIT(100000),
		REGEX_TIMEOUT(50),
		REGEX_ITERATION_LIMIT(100000),
		MAXIMUM_DECIMAL_LENGTH_SUPPORTED_FOR_TOWORDS(16),
		MAXIMUM_NEGATIVE_NUMBER_SUPPORTED_FOR_TOWORDS(-999999999999999999L),	
		MAXIMUM_NUMBER_SUPPORTED_FOR_TOWORDS(999999999999999999L),
		LIST_ADDALL_LIMIT(50000);

		/**
		 * Public and mutable; getLimitation returns this field as it currently stands.
		 */
		public Object size;

		Functions_Default_Limits(Object size){
			this.size = size;
		}

		public Object getLimitation(){
			return this.size;
		}
		
	}

	public static Collection<? extends DelugeType> getArgTypes(String string, Object object, int argIndex)
	{
		return null;
	}
}
