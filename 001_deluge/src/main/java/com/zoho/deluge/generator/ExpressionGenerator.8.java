package com.zoho.deluge.generator;

import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.deluge.bean.VisualBuilderBeanObject;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.function.DelugeFunctionUtil;
import com.zoho.deluge.function.DelugeFunctions;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;
import com.zoho.workengine.parser.util.BuiltInFunctions;
import com.zoho.workengine.parser.util.OperatorConstants;
import com.zoho.workengine.services.config.Function;
import com.zoho.workengine.services.config.FunctionsConfig;
import com.zoho.workengine.services.config.Param;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONObject;

public class ExpressionGenerator {

    private static Logger logger = Logger.getLogger(ExpressionGenerator.class.getName());
    
	MetaDataTemplate metaDataTemplate = null;

	/**
	 * Builds the task map for one function-call node. Keys used are "<FUNCTION>", "<PARAMETERS>",
	 * "<APPLIEDVAR>", "functionType", "taskName" and sometimes "params". The branches are tried in
	 * a fixed order: integration or packaged, then type 130, then client task, conditional,
	 * list/map built-in, alert, and finally blueprint, org or built-in.
	 */
	public HashMap<String, Object> getFunction(CommonTree functionTree,boolean isStatic) {
		String appName = null;
		String namespace = null;
		boolean isNameSpace = false;
		// the first child is the app/namespace detail unless it is already the argument list (type 33)
		CommonTree appNameSpaceDetail = (CommonTree) (functionTree.getChild(0)!=null ? (functionTree.getChild(0).getType()!=33?(CommonTree) functionTree.getChild(0):null):null);
		// For types 28 and 191 the first grandchild's text is the app name and its first child is
		// the namespace. A second child, when present, replaces that namespace.
		if(appNameSpaceDetail!=null && (appNameSpaceDetail.getType() ==28 || appNameSpaceDetail.getType() ==191))
		{
			CommonTree tempTree=(CommonTree)appNameSpaceDetail.getChild(0);
			appName=tempTree.getText();
			namespace=tempTree.getChild(0).getText();
			if(tempTree.getChildCount()>1)
			{
				namespace=tempTree.getChild(1).getText();
			}
		}
		else if (appNameSpaceDetail!=null && appNameSpaceDetail.getChildCount()==1) {
			namespace = appNameSpaceDetail.getChild(0).getText();
		}
		else if (appNameSpaceDetail!=null && appNameSpaceDetail.getChildCount()>1) {
			appName = appNameSpaceDetail.getChild(0).getText();
			CommonTree nameSpaceTree =  (CommonTree) appNameSpaceDetail.getChild(1);
			if(nameSpaceTree.getChildCount()>0) {
				namespace=nameSpaceTree.getChild(0).getText();
			}
		}
		if(namespace!=null){
			isNameSpace=true;	// stays false if only appname is added or no namespace and appname there.
		}
		String functionName = functionTree.getText();
		
		// check for namespace and form function name like ToolName.ToolNamespace.Function
		String completeFunctionName = functionName;
		// The namespace is prefixed first and the app second, so the app ends up outermost. For
		// example, app "a", namespace "n" and function "f" give "a.n.f".
		completeFunctionName =  (namespace!=null) ? namespace + "." + completeFunctionName : completeFunctionName;
		completeFunctionName =  (appName!=null) ? appName + "." + completeFunctionName : completeFunctionName;
		
		HashMap<String, Object> functionMap = new HashMap<String, Object>();
		putTaskMap(functionMap, "<FUNCTION>", functionName);		
	
		// && binds tighter than ||, so the cypher exclusion only narrows the packaged-function
		// test. An integration function enters this branch either way.
		if(FunctionsUtil.isIntegrationFunction(completeFunctionName) || DelugeFunctions.isPackagedFunctionDetails(completeFunctionName) && !FunctionsUtil.isCypherFunction(completeFunctionName)) {
			getFunctionDetail(functionMap, functionTree, functionName);
			CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
			Function functionDetails = FunctionsConfig.getFunction(completeFunctionName);
			functionMap.put("taskName", completeFunctionName);
			functionMap.put("function", functionMap.get("function"));
			functionMap.put("params", functionDetails.getParams());
			functionMap.put("functionType", "IntegrationFunction");
			StringJoiner argExprs = new StringJoiner(",");
			Long connectionId = null;
			if (argumentsTree != null) {
				// Arguments are matched to params by position, in the order getParams().values()
				// yields them. The loop stops at the shorter of the two lists, so surplus
				// arguments are not emitted.
				List<Param> params = functionDetails.getParams().values().stream().collect(Collectors.toList());
				for(int argInd = 0 ; argInd < params.size() && argInd < argumentsTree.getChildCount(); argInd++) {
					Param param = params.get(argInd);
					CommonTree argTree = (CommonTree) argumentsTree.getChild(argInd);
					// for a connection param given as a string literal, pass the connection link name without quotes
					if (param.isConnection() &&argTree.getType() == 808) {
						String connectionLinkName = ConstantsUtil
								.removeQuotes(argTree.getText());
						try {
							if (connectionLinkName != null) {
								argExprs.add(connectionLinkName);
							} else {
								argExprs.add(getExpressionString(argTree));
							}
						} catch (Exception ex) {
							ErrorConstants.fileError(102,
									"internalExcep", "internalExcep",
									new String[] { "Connection "
											+ argTree.getText() + " does not exist" },
									argumentsTree.getLine());
						}
					} else {
						argExprs.add(getExpressionString(argTree));	
					}
				}
			}
			if (argExprs != null)
				putTaskMap(functionMap, "<PARAMETERS>", argExprs.toString());

			return functionMap;
	}
		// With no children there is no applied type or argument to read. The map then carries only
		// "<FUNCTION>".
		if (functionTree.getChildCount() == 0) {
			return functionMap;
		}	
		CommonTree argtree = (CommonTree) functionTree.getChild(0);
		String appliedtype = argtree.getText();
		if (functionTree.getType() == 130) {
			SymbolTable appBean = null;
			try {
				appBean = getAppBean();
			} catch (Exception e1) {
				logger.log(Level.SEVERE, "", e1.getStackTrace());
			}
			if ((functionTree.getType() == 29 || functionTree.getType() == 130)) { //function call or method call
				functionTree = (CommonTree) functionTree.getChild(0);
			}
			functionName = functionTree.getText();
			Hashtable<String, Object> functionDetail = null;
			CommonTree nameSpaceTree = (CommonTree) functionTree.getChild(0);
			String appLinkName_NameSpace = null;
			String nameSpace = null;
			// Hyphens become underscores so the link name can be compared with the app qualifier
			// as written in the script.
			String app_Name =  appBean.getAppLinkName().replaceAll("-", "_");
			if (nameSpaceTree!=null && nameSpaceTree.getChildCount()>0){
				appLinkName_NameSpace = nameSpaceTree.getChild(0).getText();
				if(nameSpaceTree.getChild(1)!=null && nameSpaceTree.getChild(1).getType() == 37 && nameSpaceTree.getChild(1).getChildCount()>0) {
					nameSpace = nameSpaceTree.getChild(1).getChild(0).getText();
				}
				else if(nameSpaceTree.getType() == 28 || nameSpaceTree.getType() == 191){
					if(nameSpaceTree.getType() == 28) {
						nameSpace = nameSpaceTree.getChild(0).getChild(0).getText();
					}
					else {
						CommonTree nameSpaceChildTree = (CommonTree) nameSpaceTree.getChild(0);
						nameSpace = nameSpaceChildTree.getChild(0).getText()+"."+nameSpaceChildTree.getChild(1).getText();
					}
				}
			}
			else if(nameSpaceTree !=null && nameSpaceTree.getChildCount()==0 && nameSpaceTree.getType()!=31){
				appLinkName_NameSpace = nameSpaceTree.getText();
			}
			// THISAPP, in any case, means the current app, so the qualifier is dropped. Because of
			// the else-if, only one of the two is cleared.
			if(appLinkName_NameSpace!=null && appLinkName_NameSpace.toUpperCase().equals("THISAPP")){
				appLinkName_NameSpace = null;
			}
			else if(nameSpace!=null && nameSpace.toUpperCase().equals("THISAPP")){
				nameSpace = null;
			}
			SymbolTable externalAppsymtable = null;
			try {
				// Naming the current app by its own link name counts as no app qualifier, so the
				// lookup falls through to appBean.
				appLinkName_NameSpace = (appLinkName_NameSpace==null || (appLinkName_NameSpace!=null && appLinkName_NameSpace.equals(app_Name)))?null:appLinkName_NameSpace;
				// An app "a" with namespace "n" gives "a.n". When only one of them is set, that
				// one is used alone.
				String completeNameSpace = (appLinkName_NameSpace!=null && nameSpace != null) ?appLinkName_NameSpace + "." + nameSpace
						: appLinkName_NameSpace != null ? appLinkName_NameSpace : nameSpace;
				if (appLinkName_NameSpace != null) {
					String funcAppLinkName = getReferencer()
							.getExternal()
							.getProperAppLinkName(
							appBean.getAppLinkName(),
									appLinkName_NameSpace,appBean); //check for Parent child relation
					externalAppsymtable = appBean
							.getParticipatingSymbolTable(funcAppLinkName);
					// The participating (external or parent/child) app is searched first. If that
					// yields nothing, the current app is searched with the combined namespace.
					functionDetail = (externalAppsymtable != null ? externalAppsymtable.getFunction(functionName, nameSpace)//checking like functioname +namespace in app and parent-child app
							: null);
				}
				if(functionDetail==null) {
					functionDetail =  appBean.getFunction(functionName,completeNameSpace);
				}
			} catch (Exception ex) {
				// User Defined Function not found...
				ex.printStackTrace();
			}
			functionMap.put("taskName", functionDetail.get("workflowName"));
			CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
			String completeArgStr = "";
			if (argumentsTree != null) {
				int totalArg = argumentsTree.getChildCount();
				for (int i = 0; i < totalArg; i++) {
					CommonTree argTree = (CommonTree) argumentsTree
							.getChild(i);
					String argStr = getExpressionString(argTree);
					completeArgStr = appendString(completeArgStr, argStr);

					// The comma goes only between arguments, never trailing, so three arguments
					// give "x,y,z".
					if (i < (totalArg - 1)) {
						completeArgStr = appendString(completeArgStr, ",");
					}
				}
			}
			String completeFuncName = functionName;
			completeFuncName =  (nameSpace!=null) ? nameSpace + "." + completeFuncName : completeFuncName;
			HashMap<String,Object> userfunctionMap = putTaskMap(
					"<PARAMETERS>", completeArgStr);
			try {
				// Functions with a workflowID are named from their stored app link name, namespace
				// and function name. All others are rendered through the function-ID template.
				if (functionDetail.containsKey("workflowID")) {
					String appLinkName = (String) functionDetail.get("appLinkName");
					appLinkName =  appLinkName.replaceAll("-", "_");
					// The app prefix is dropped when it equals the appName parsed at the top of
					// this method.
					appLinkName = (appLinkName==null || (appLinkName!=null && appLinkName.equals(appName))) ? null : appLinkName ;	// Checking for appName
					String workflowNameSpace = (String) functionDetail.get("nameSpace");
					// A blank or whitespace-only namespace adds no prefix and no dot. For example,
					// "ns" and "fn" give "ns.fn", while "" and "fn" give "fn".
					workflowNameSpace = workflowNameSpace != null && !workflowNameSpace.trim().isEmpty() ? workflowNameSpace + "." : "";

					String workflowName = (String) functionDetail.get("functionName");
					workflowName = workflowNameSpace + workflowName;

					workflowName = appLinkName != null ? appLinkName + "." + workflowName: workflowName;

					putTaskMap(userfunctionMap, "<FUNCTION>", workflowName);
				} else {
					putTaskMap(userfunctionMap, "<FUNCTION>",
							metaDataTemplate
							.getFunctionStr((Long) functionDetail
											.get("functionID")));
				}
			} catch (Exception e) {
				logger.severe(" Unable to load user defined function ::::: "
						+ completeFuncName);
			}
			functionMap.put("functionType", "UserDefinedFunction");
			functionMap.put("ARGUMENTS",userfunctionMap.get("<PARAMETERS>"));

			return functionMap;
		} else if (OperatorConstants.isClientTask(functionName)) {
			// The first child is a field link name, resolved to its form component template string
			// and used as the applied variable. Only the first argument is passed as a parameter.
			String fieldLinkName = functionTree.getChild(0).getText();
			String idStr = metaDataTemplate
					.getFormCompTemplateStr( getNView().getNViewCompDetail(fieldLinkName) );
			putTaskMap(functionMap, "<APPLIEDVAR>", idStr);
			putTaskMap(functionMap, "<FUNCTION>", functionName.toLowerCase());
			CommonTree argTree = (CommonTree) functionTree
					.getFirstChildWithType(33);
			if (argTree != null) {
				String exprStr = getExpressionString((CommonTree) argTree
						.getChild(0));
				putTaskMap(functionMap, "<PARAMETERS>", exprStr);
			}
			functionMap.put("functionType", "clientTask");
			functionMap.put("taskName", functionName);
			return functionMap;
		} else if (ConstantsUtil.isConditionalStatement(functionName)) {
			functionMap.put("<FUNCTION>", functionName);
			CommonTree args = (CommonTree)functionTree.getFirstChildWithType(33);
			int argCnt =  args != null ? args.getChildCount() : 0;
			StringBuffer params = new StringBuffer("");
			// Arguments are comma-joined in source order. With no argument node the parameters are
			// an empty buffer.
			for(int i = 0; i < argCnt; i++) {
				params.append(getExpressionString((CommonTree)args.getChild(i)));
				if(i < args.getChildCount()-1) {
					params.append(",");
				}
			}
			functionMap.put("<PARAMETERS>",params);
			functionMap.put("functionType", "conditionalTask");
			functionMap.put("taskName", functionMap.get("<FUNCTION>"));
			return functionMap;
		}else if ((BuiltInFunctions.isListBuiltInTask(functionName) || BuiltInFunctions.isMapBuiltInTask(functionName))
				&& (appliedtype.equals("list") || appliedtype.equals("map"))) {//list & map built in funtions
			String varName = getExpressionString(
					(CommonTree) functionTree.getChild(0));
			functionMap.put("<APPLIEDVAR>", varName);
			functionMap.put("<FUNCTION>", functionName);
			Object[] paramDetail = BuiltInFunctions
					.getBuiltInTaskDetail(functionName);
			if (paramDetail != null && paramDetail.length > 0) {
				// Entry 0 of the built-in detail is the declared argument count. When it is zero,
				// no "<PARAMETERS>" entry is written even if arguments were given.
				int totalArg = (Integer) paramDetail[0];
				if (totalArg > 0) {
					CommonTree args = (CommonTree) functionTree.getFirstChildWithType(33);
					int argCnt =  args != null ? args.getChildCount() : 0;
					StringBuffer params = new StringBuffer("");
					for(int i = 0; i < argCnt; i++) {
						params.append(getExpressionString((CommonTree)args.getChild(i)));
						if(i < args.getChildCount()-1) {
							params.append(",");
						}
					}
					functionMap.put("<PARAMETERS>",params);
				}
			}
			if(DelugeFunctionUtil.isAggregateFunction(functionName)){
				functionMap.put("functionType", "aggregateFunction");
			}
			functionMap.put("functionType", "builtInTask");
			functionMap.put("taskName", functionMap.get("<FUNCTION>"));
			return functionMap;
		}
		else if(FunctionsUtil.isAlertFunction(functionName)){
			functionMap.put("functionType", "clientTask");
			functionMap.put("taskName", functionName);
			HashMap<String, Object> alertfunctionMap = new HashMap<String, Object>();
			StringJoiner argExprs = new StringJoiner(",");
			getFunctionDetail(alertfunctionMap, functionTree, functionName);
			CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
			// Alert calls read two arguments: a field name, resolved to a component template
			// string, and a message expression. Both are joined with a comma.
			String fieldName = argumentsTree.getChild(0).toString();
			NViewComponent nviewComp = getNView().getNViewCompDetail(fieldName);
			String compString = metaDataTemplate.getFormCompTemplateStr( nviewComp );
			argExprs.add(compString);
			String exprStr = getExpressionString((CommonTree) argumentsTree
					.getChild(1));
			argExprs.add(exprStr);
			putTaskMap(alertfunctionMap, "<PARAMETERS>", argExprs);
			return alertfunctionMap;
		} else {
			// Outside DRE-specific mode the qualified name is rebuilt from the type-31 node and
			// its type-37 child. This replaces the name formed earlier: "t", "ns" and "fn" give
			// "t.ns.fn".
			if(!ClientServiceFactory.getInstance().isDRESpecific()) {
				// check for namespace and form function name like ToolName.ToolNamespace.Function
				namespace = null;
				CommonTree appNamespaceTree = (CommonTree) functionTree.getFirstChildWithType(31);
				if(appNamespaceTree!=null && appNamespaceTree.getChildCount()>0) {
					namespace = appNamespaceTree.getChild(0).getText();
					CommonTree NamespaceTree =  (CommonTree)appNamespaceTree.getFirstChildWithType(37);
					if(NamespaceTree!=null && NamespaceTree.getChildCount()>0) {
						namespace =  namespace + "." + NamespaceTree.getChild(0).getText() ;
					}
				}
				completeFunctionName =  (namespace!=null) ? namespace + "." + functionName : functionName;
			}
			if(BuiltInFunctions.isBlueprintRelatedFunc(completeFunctionName)) {
				functionMap = getBlueprintFunctionDetail(completeFunctionName, functionTree);
				functionMap.put("taskName", completeFunctionName);
				functionMap.put("functionType", "blueprintTask");
			} 
			else {
				boolean isOrgFunction = FunctionsUtil.isOrgFunction(completeFunctionName);
				functionMap = getCompleteFunctionDetail(completeFunctionName, functionTree);
				functionMap.put("<FUNCTION>", functionName);
				// A functionType already set by getCompleteFunctionDetail is kept; "builtInTask"
				// is only the default.
				functionMap.put("functionType", functionMap.get("functionType")!=null?functionMap.get("functionType"): "builtInTask");
				// Org functions keep the fully qualified name as taskName. Others use the plain
				// name and record the namespace as the applied variable unless one is already set.
				functionMap.put("taskName",isOrgFunction ? completeFunctionName :functionName);
				if(!functionMap.containsKey("<APPLIEDVAR>") && !isOrgFunction){
					functionMap.put("<APPLIEDVAR>", namespace);
				}
				if(FunctionsUtil.isOrgFunction(completeFunctionName) || DelugeFunctionUtil.isBuiltInFunction(completeFunctionName, null)){
					// Aggregate takes precedence over builtInTask, and aggregates get no "params"
					// list.
					if(DelugeFunctionUtil.isAggregateFunction(functionName)){
						functionMap.put("functionType", "aggregateFunction");
					}
					else if(DelugeFunctionUtil.isBuiltInFunction(completeFunctionName, null)) {
						functionMap.put("functionType", "builtInTask");
					}
					// Static functions force isStatic to true whatever the caller passed, which
					// changes the argument names returned.
					if (DelugeFunctionUtil.isStaticFunction(completeFunctionName)) {
						isStatic = true;
						}
					if(!DelugeFunctionUtil.isAggregateFunction(functionName)) {
					functionMap.put("params", DelugeFunctionUtil.getArgNames(completeFunctionName, null,isStatic));
				}
			}
		}
	}
		return functionMap;
	}

	/**
	 * Wraps the fetch statement's criteria JSON as a "FetchRecords" visual builder task. It uses
	 * the current workflow's description, summary and block id.
	 */
	public JSONObject getVisualBeanCrObjectDetail(CommonTree fetStatement) throws Exception{
		WorkFlowSymbolTable wfSymTable = ((WorkFlowSymbolTable) getReferencer().getWfSymTable());
		VisualBuilderBeanObject visualBuilderBeanObject = new VisualBuilderBeanObject("FetchRecords", wfSymTable.getDescription(), wfSymTable.getSummary(), wfSymTable.getCurrentBlockId(), getReferencer());
		JSONObject tempHashMap = getDataObjectCriteriaJSON(fetStatement);
		visualBuilderBeanObject.setVisualJson(tempHashMap);
		visualBuilderBeanObject.setVBTaskName("FetchRecords");
		return visualBuilderBeanObject.getVisualBuilderMetaMap();
	}
}
