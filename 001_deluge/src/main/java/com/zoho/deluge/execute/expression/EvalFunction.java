/*
 * Evaluates one function-call expression of a script and returns its value. execute first asks the
 * function engine whether it can run the call, and if so hands it to executeInFunctionEngineFlow.
 * Otherwise it classifies the call with getFunctionDetail and builds a RunTimeArg with
 * getArgumentDetails, which relies on typecasting, typecastVal and getTypeCastedValue. It then
 * reflects into a built-in implementation class, runs a configured integration or invoke action,
 * or runs a user-defined function through executeCustomFunction. Most failures are filed with the
 * call's line instead of escaping raw. Other helpers mutate lookup lists on form values, turn
 * records into maps and count calls against usage limits.
 */
package com.zoho.deluge.execute.expression;

import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.workengine.message.ClientInterface;
import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.DataTypes.DelugeType;
import com.zoho.deluge.bean.ExecutionBeanImpl;
import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ErrorUtil;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.CypherFunctions;
import com.zoho.deluge.execute.EvalBuiltInFunction;
import com.zoho.deluge.execute.EvalExpression;
import com.zoho.deluge.execute.EvaluateUrlFunction;
import com.zoho.deluge.execute.EvaluateXmlFunction;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.RecordInfoHolder;
import com.zoho.deluge.execute.Resultant;
import com.zoho.deluge.file.File;
import com.zoho.deluge.function.DelugeFunctionUtil;
import com.zoho.deluge.function.DelugeFunctions;
import com.zoho.deluge.function.FunctionDetailInterface;
import com.zoho.deluge.function.RunTimeArg;
import com.zoho.deluge.limitation.ExecutionLimits;
import com.zoho.deluge.livedata.Entity;
import com.zoho.deluge.livedata.EntitySet;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.RunTimeApp;
import com.zoho.deluge.livedata.RunTimeForm;
import com.zoho.deluge.livedata.SpecialVariable;
import com.zoho.deluge.livedata.SpecialVariableFactory;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.livedata.WorkflowResult;
import com.zoho.deluge.logger.Category;
import com.zoho.deluge.logger.DebugLogger;
import com.zoho.deluge.logger.WebhookLogger;
import com.zoho.deluge.response.ResponseObject;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.deluge.util.DelugeHeaderInterface;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.v1.collectionobject.Collection;
import com.zoho.deluge.v1.core.datatype.DatatypeFactoryImpl;
import com.zoho.deluge.v1.core.engine.function.FunctionEngine;
import com.zoho.deluge.v1.core.engine.function.FunctionTreeFunctionsExtractor;
import com.zoho.deluge.v1.core.engine.function.FunctionTreeInteractor;
import com.zoho.deluge.v1.core.engine.webhook.exception.WebhookException;
import com.zoho.deluge.v1.exceptions.messages.DataTypeException;
import com.zoho.deluge.v1.exceptions.messages.FunctionException;
import com.zoho.deluge.v1.exceptions.messages.FunctionExecutionException;
import com.zoho.deluge.v1.function.DelugeFunctionDetails;
import com.zoho.workengine.parser.symbolTable.NView;
import com.zoho.workengine.parser.symbolTable.NViewComponent;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import com.zoho.workengine.parser.util.BuiltInFunctions;
import com.zoho.workengine.services.config.Function;
import com.zoho.workengine.services.config.FunctionConfigException;
import com.zoho.workengine.services.config.FunctionsConfig;
import com.zoho.workengine.services.config.Service;
import com.zoho.workengine.services.invokeaction.ActionElementsBean;
import com.zoho.workengine.services.invokeaction.InvokeAction;
import com.zoho.workengine.services.invokeaction.InvokeActionInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.naming.SizeLimitExceededException;

import org.antlr.runtime.RecognitionException;
import org.json.JSONObject;

public class EvalFunction {
	
	private static final Logger LOGGER = Logger.getLogger(EvalFunction.class.getName());
	/**
	 * Custom-log key that execute adds just before logging the length of an over-long string
	 * result and removes right after it, so the key applies only to that one log line.
	 */
	public static final String C_STRINGLENGTH = "_c_stringlength";
	/**
	 * 2097152 is 2 × 1048576, so any cypher-function argument longer than 2 MiB (file bytes or
	 * string characters) makes execute call printContentLengthLogger.
	 */
	private static final Integer LIMITATION_TO_PRINT_LOGGER = 2097152;  
	/**
	 * Byte thresholds that printContentLengthLogger compares a length against; the Double values
	 * are compared against a long, which is widened to double.
	 */
	public static final Double ONE_MB = 1048576d; 
	public static final Double TWOMB_LIMIT = 2*ONE_MB; 
	public static final Double FIVEMB_LIMIT = 5*ONE_MB; 
	public static final Double TENMB_LIMIT = 10*ONE_MB; 
	/**
	 * 400 × 1024 = 409600 characters; a toString result longer than this is logged along with the
	 * class of its source value.
	 */
	public static final Integer TO_STRING_LOGGER = 400*1024;
	/**
	 * Read once when the class loads. It switches between two argument-building paths, two
	 * custom-function lookups and two limit-counting schemes throughout this class.
	 */
	private static final Boolean DRE_SPECIFIC = ClientServiceFactory.getInstance().isDRESpecific();


	/**
	 * Entry point for a call. isTask marks task syntax, which changes name lookup, the sort
	 * renaming and argument-type validation.
	 */
	static Object execute(FunctionExpression functionExpression, boolean isTask, ExecutionContext executionContext) 
	{
		ExecutionReferencer referencer = executionContext.getReference();
		FunctionTreeFunctionsExtractor functionsExtractor = new FunctionTreeFunctionsExtractor(functionExpression, referencer);
		functionsExtractor.parseFunctionTreeForExecution();
		// The interactor built here serves both the engine lookup below and the DRE_SPECIFIC
		// custom-function fallback, which needs its function identifier.
		FunctionTreeInteractor<ExecutionReferencer> functionTreeInteractor = functionsExtractor.getFunctionTreeInteractorForExecution();
		FunctionEngine functionEngine = null;
		WebhookLogger webhookLogger = null;
		try {
				// A FunctionException from the lookup is only logged, so functionEngine stays null
				// and the call falls through to the legacy dispatch below.
				functionEngine = referencer.getFunctionEngine().getEngine(functionTreeInteractor, false);
			}catch (FunctionException e) {
				LOGGER.log(Level.SEVERE,"--new engine execution LOGGER---",e);
			}
			if (functionEngine != null && functionEngine.isExecutionEnabled() ) {
				return executeInFunctionEngineFlow (functionExpression, functionTreeInteractor,referencer);
			}


		Object returnVal = null;
		InvokeActionInterface invokeActionInterface = referencer.getInvokeActionInterface();

		// The map holds the classification flags and FUNCTION_NAME. For packaged, cypher and
		// invoke-action calls the name is the dotted complete name.
		HashMap<String, Object> functionDetails = getFunctionDetail(functionExpression, isTask, executionContext);
		// Lower-cased once here, so later checks either compare with lower-case literals (note the
		// "toMap".toLowerCase() forms) or use equalsIgnoreCase.
		String functionName = ((String) functionDetails.get("FUNCTION_NAME")).toLowerCase();
		// This local merges packaged and cypher calls, so in non-DRE_SPECIFIC runs
		// getArgumentDetails skips the applied variable for both. The map's own IS_PACKEDFUNC
		// entry still means packaged only, and later checks read that entry directly.
		boolean IS_PACKEDFUNC = (boolean) functionDetails.get("IS_PACKEDFUNC") || (boolean) functionDetails.get("IS_CYPHERFUNC");
		boolean isInvokeAction = (boolean) functionDetails.get("IS_INVOKE_ACTION");
		RunTimeArg argDetail = getArgumentDetails(functionExpression, IS_PACKEDFUNC, isTask, isInvokeAction, executionContext);
		InvokeAction invokeAction= new InvokeAction ();
		List<ActionElementsBean> actionElements = new ArrayList<>();
		Map<String, Object> invokeActionArgs = new HashMap<>();
		String completeFunctionName = "";
		String connectionName = "";
		// For an invoke action the function name is a numeric id that is resolved to the full
		// action string. Its declared elements and the supplied arguments are then matched up, and
		// any failure is reported as invokeActionExecutionException.
		if (isInvokeAction) {
			connectionName = EvalFunction.extractConnectionName(functionExpression.getArguments());
			try {
				completeFunctionName = invokeActionInterface.getInvokeActionString(Long.valueOf(functionName));
				actionElements = invokeActionInterface.getActionElements(connectionName, completeFunctionName);
				invokeActionArgs = invokeAction.getInvokeActionArgs(actionElements, argDetail.getArgs(), invokeActionInterface.getDelugeServiceAndVersion(completeFunctionName)[2]);
			}
			catch(Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while validating arguments",e);
				ErrorConstants.fileError(149, "invokeActionExecutionException", "invokeActionExecutionException", new String[] {functionName}, functionExpression.getLine());
			}
			// Rebuilds the arguments in the declared element order and keeps only the elements
			// that got a value. Example: elements [a,b,c] with supplied {c:1,a:2} give ordered
			// {a:2,c:1} and elements [a,c]. The invoke-action branch later pairs value i with
			// element i, so the two must stay aligned.
			Map<String,Object> orderedArguments = new LinkedHashMap<>();
			List<ActionElementsBean> newActionElements = new ArrayList<>();
			for (int actEleInd = 0; actEleInd < actionElements.size(); actEleInd++) {
				ActionElementsBean param = actionElements.get(actEleInd);
				String paramName = param.getName();
				if(invokeActionArgs.containsKey(paramName)) {
					orderedArguments.put(paramName, invokeActionArgs.get(paramName));
					newActionElements.add(param);
				}
			}
			invokeActionArgs = orderedArguments;
			// When no element matched, the full element list is kept rather than an empty one.
			actionElements = (newActionElements.size()>0) ? newActionElements : actionElements;
		}
		// Checks the data-access restriction for insert or clear on a subform field before any
		// implementation runs.
		evalSubformTask(functionExpression, functionName, referencer);
		// Every branch except user-defined functions: built-ins, URL functions, cypher functions,
		// packaged integrations and invoke actions.
		if(!(boolean)functionDetails.get("IS_CUSTOM")) 
		{
			Object classInstance = null;
			SymbolTable symTable = referencer.getSymbolTable();
			String dateFormat = (symTable != null ? symTable.getDateFormat() : null);
			String timeZone = (symTable != null ? symTable.getTimeZone() : null);
			// With no symbol table the date format and time zone stay null and 24-hour formatting
			// defaults to true.
			Boolean is24HrFormat =  symTable == null ? true : symTable.is24HrFormat();
			boolean isPlatformintegrationFunc = false;
			boolean isPushNotificationIntegrationFunc = false;
			// URL functions are checked against execution restrictions first. They get the
			// from-service and custom headers only when the execution details name a current
			// product, and their webhook logger is written in the finally block below.
			if((boolean)functionDetails.get("IS_URLFUNCTION")) {
				referencer.getExecutionRestrictions().validateRestrictFunction(functionName.toUpperCase(), "URLFUNCTION", null, functionExpression.getLine());
				Map delugeExecutionDetails = referencer.getSystemProperties().getDelugeExecutionDetails();
				Map<String, String> productDetailsMap = new HashMap<>();
				if(delugeExecutionDetails.containsKey("CURRENT_PRODUCTNAME")) {
					productDetailsMap.put("X-ZOHO-FROMSERVICE", delugeExecutionDetails.get("CURRENT_PRODUCTNAME").toString());
					DelugeHeaderInterface delugeheaders = (DelugeHeaderInterface)delugeExecutionDetails.get("customHeaders");
					delugeheaders.fillHeaders(productDetailsMap);
				}
				ClientInterface clientInterface = referencer.getClientInterface();
				webhookLogger = referencer.getResultant().addWebhookLogger(Category.INVOKE_URL, null, functionExpression.getLine(), null);
				classInstance = new EvaluateUrlFunction(productDetailsMap, clientInterface.getWhitelistedURLs(),null,delugeExecutionDetails, clientInterface.getServiceTeamHeaders(), referencer.getExternal().loadAndGetBuiltInLimitations(),webhookLogger);
			}
			else if((boolean)functionDetails.get("IS_CYPHERFUNC")) {
				classInstance = new CypherFunctions(referencer.getExternal(), referencer.getClientInterface());
			}
			else if((boolean)functionDetails.get("IS_PACKEDFUNC")) {
				LOGGER.log(Level.SEVERE, "packedfunc check");
			}
			else if( BuiltInFunctions.isXMLFunction(functionName) ) {
				classInstance = new EvaluateXmlFunction(dateFormat, timeZone, referencer.getExternal().getTimeZone()
						, is24HrFormat);
			}
			else
			{
				classInstance = new EvalBuiltInFunction(dateFormat, timeZone, referencer.getExternal().getTimeZone()
						, referencer.getExternal().isListBracketsNeeded(), referencer.getDatatypeFactory(), is24HrFormat,referencer.getExternal().loadAndGetBuiltInLimitations());
			}
			// Only built-in-style calls are checked. A call applied to an app-name prefix whose
			// text is blank is filed as invalidValueExp.
			boolean needAppliedVar = !((boolean)functionDetails.get("IS_URLFUNCTION")) && !((boolean)functionDetails.get("IS_PACKEDFUNC")) && !((boolean)functionDetails.get("IS_CYPHERFUNC"));
			  if(needAppliedVar && functionExpression.getFirstChildExpression().isAppNameVar() && functionExpression.getFirstChildExpression().getExpression() != null ){
				  String textVal = ExpressionUtil.getTextOfExpression(functionExpression.getFirstChildExpression().getExpression());
				if(textVal == null || textVal.trim().isEmpty() ){
					referencer.getResultant().fileError(102, "invalidValueExp", "invalidValueDetail",   functionExpression.getLine());
				}
			}
			// For postUrl to a URL the external layer accepts, argument slot 2 is made to hold a
			// header map. Example: [url, body, true] becomes [url, body, {}, true] and the count
			// goes from 3 to 4. The chaining header is then added to that map. Any exception is
			// only logged, so the call still goes ahead without the header.
			if(functionName.equalsIgnoreCase("postUrl") && argDetail.getArgValue(0) != null) {
				try {
					String urlString = (String)argDetail.getArgValue(0);
					if(referencer.getExternal().isCreatorURL(urlString)) {
						if(argDetail.getArgValue(2) == null) {
							argDetail.addArgValue(2, new TSHashMap());
							argDetail.addArgType(2, DelugeType.MAP);
							argDetail.setTotalArg(argDetail.getTotalArg()+1);
						} else if (argDetail.getArgValue(2) instanceof Boolean) {
							argDetail.addArgValue(3, argDetail.getArgValue(2));
							argDetail.addArgType(3,  argDetail.getArgType(2));
							argDetail.addArgValue(2, new TSHashMap());
							argDetail.addArgType(2, DelugeType.MAP);
							argDetail.setTotalArg(argDetail.getTotalArg()+1);
						}
						TSHashMap headerMap = (TSHashMap) argDetail.getArgValue(2);
						referencer.getExternal().setAppChainingHeader(referencer,headerMap,urlString);
					}
				} catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "Exception while adding X-ZOHO-APP-INFO to Invokeurl map :: ", ex);
				}
			}
			int argCnt = argDetail.getTotalArg();
			// Packaged functions get one extra trailing parameter slot, which is filled with
			// Map.class below.
			Class[] classArgs = (boolean)functionDetails.get("IS_PACKEDFUNC") ? new Class [argCnt+1] : new Class[argCnt];
			Method mthd;
			
			if(argCnt > 0) {
				List<DelugeType> argTypes = argDetail.getArgsTypes();
				String appliedType = argTypes.get(0).toString();
				// Slot 0 holds the applied value's type (or the first argument's type when there
				// is no applied value). Later slots are filled inside the validation loop.
				classArgs[0] = argTypes.get(0).getJavaType();
				//Nview handling. 
				if(appliedType.equalsIgnoreCase(DelugeType.NVIEW.getTypeAsString())) {
					ValueInterface valObj = (ValueInterface)argDetail.getArgsValues()[0]; 
					NViewComponent nviewComp=valObj.getNViewComponent();
					//NView Methods
					if(functionName.equals("toMap".toLowerCase())) {
						return entityToHashMap(valObj, referencer);
					}
					// Component Methods.
					if(nviewComp != null && nviewComp.isSubForm() && (functionName.equals("insert".toLowerCase()) || functionName.equals("clear".toLowerCase()))) {
						Object vals = argDetail.getArgsValues().length > 1 ? argDetail.getArgsValues()[1]: null;
						referencer.getExternal().evalSubFormTask(referencer, functionName, valObj, (List)vals, null, functionExpression);
						return null;

					}else if (DelugeFunctions.getListTaskDetail().containsKey(functionName.toUpperCase()) ) {
						Object vals = argDetail.getArgsValues().length > 1 ? argDetail.getArgsValues()[1]: null;
						return valObjectListTasks(functionName, valObj, vals, functionExpression, referencer);
					}

				}
				// Multi-select components referenced directly by component ID.
				if(functionExpression.getFirstChildExpression().getExpression() instanceof ReferenceIDExpression && DelugeFunctions.getListTaskDetail().containsKey(functionName.toUpperCase())) {
					try {
						NView form = referencer.getSymbolTable().getNView(referencer.getRunTimeForm().getFormID());
						NViewComponent nviewComp = form.getNViewCompDetail(Long.valueOf(Long.parseLong(((ReferenceIDExpression)functionExpression.getFirstChildExpression().getExpression()).getText())));
						if(nviewComp.isMultiSelectComponent() && !nviewComp.isLookup()) {
							Object value = referencer.getExternal().updateMultiSelectCheckBoxComponent(referencer,functionName,nviewComp,argDetail,referencer.getRunTimeApp(nviewComp.getRefNView().getAppID()),referencer.getRunTimeForm());
							return value;
						}
					}catch (Exception e) {
						LOGGER.log(Level.INFO,e.getMessage());
					}
				}

				// Marks a call made on an app-name prefix that is not a task, packaged or cypher
				// call; the generic validator receives it.
				boolean isStatic = functionExpression.getFirstChildExpression()!=null && functionExpression.getFirstChildExpression().isAppNameVar() && !isTask && !(boolean) functionDetails.get("IS_PACKEDFUNC") && !(boolean) functionDetails.get("IS_CYPHERFUNC");
				for (int argInd=0; argInd < argCnt; argInd++) {			
					// Argument Type Validation
					if(argInd+1 < argCnt) {
						String argType = argTypes.get(argInd+1).toString();
						if(FunctionsUtil.isCypherFunction(functionName)){
							DelugeFunctionUtil.validateCypherFuncArgs(functionName, appliedType, argType, argInd, argCnt, functionExpression.getLine());
						}else if(FunctionsUtil.isWebHookFunction(functionName)){
							DelugeFunctionUtil.validateUrlFuncArgs(functionName, appliedType, argType, argInd, argCnt, functionExpression.getLine());
						} else if (isInvokeAction) {
							try {
								invokeAction.validateInvokeActionArgs(completeFunctionName, argTypes.get(argInd).toString(), argInd, functionExpression.getLine(), actionElements);
							} catch(Exception e) {
									LOGGER.log(Level.SEVERE, "Exception while validating invokeAction arg datatype",e);
									ErrorConstants.fileError(149, "invokeActionExecutionException", "invokeActionExecutionException", new String[] {functionName}, functionExpression.getLine());
								}
						} 
						else{		
							DelugeFunctionUtil.validateRunTimeArgs(functionName, appliedType, argType, argInd, functionExpression.getLine(), isStatic, isTask);
						}
						classArgs[argInd+1] = argTypes.get(argInd+1).getJavaType();
					}

				}
			}  
			if((boolean)functionDetails.get("IS_PACKEDFUNC")) {
				classArgs[argCnt ]=  Map.class;
			}
			// Three dispatch routes follow: a configured integration, an invoke action, or a
			// reflective method call on classInstance.
			try {
				HashMap<String, Object> delugeExecutionDetails = referencer.getSystemProperties().getDelugeExecutionDetails();
				// A configured integration receives the argument list together with admin, product
				// and request context, the data source, the file size limit and the referencer. A
				// webhook logger is attached only when the function enables web logging.
				if(FunctionsConfig.isFunctionConfigurationAvailable(functionName))
				{
					LOGGER.log(Level.SEVERE, "--------Integration Function Name------ {0}",functionName);
					Function function = FunctionsConfig.getFunction(functionName);
					
					  Map logDetailsMap = new HashMap();
			                logDetailsMap.put("zuid", referencer.getSystemProperties().getAdminZuID());
			                if(referencer.getRunTimeApp() != null) {
			                	 logDetailsMap.put("appId", referencer.getRunTimeApp().getAppID());
			                }
			                logDetailsMap.put("Action","Deluge Script");
			                
					ClientInterface clientinterface= referencer.getClientInterface();
					Map<String,String> detailsMap = new HashMap<String,String>();
					detailsMap.put("adminUserName", referencer.getSystemProperties().getAdminName());
					detailsMap.put("adminscope", clientinterface.getAdminZUID().toString());
					// The display name, product number and function name are read only when
					// CURRENT_PRODUCTNAME is present, so all four are expected to be present
					// together.
					if( delugeExecutionDetails.containsKey("CURRENT_PRODUCTNAME") ) {
						detailsMap.put("CURRENT_PRODUCTNAME", delugeExecutionDetails.get("CURRENT_PRODUCTNAME").toString());
						detailsMap.put("CURRENT_PRODUCT_DISPLAYNAME", delugeExecutionDetails.get("CURRENT_PRODUCT_DISPLAYNAME").toString());
						detailsMap.put("CURRENT_PRODUCTNUMBER", delugeExecutionDetails.get("CURRENT_PRODUCTNUMBER").toString());
						detailsMap.put("functionName", delugeExecutionDetails.get("functionName").toString());
						if(delugeExecutionDetails.get("sourceExecutionCategoryName")!= null) {
                            detailsMap.put("sourceExecutionCategoryName", delugeExecutionDetails.get("sourceExecutionCategoryName").toString());
                        }
					}
					detailsMap.put("IPAddress", referencer.getSystemProperties().getIPAddress());
					detailsMap.put("zuid", clientinterface.getIscZuid().toString());
					detailsMap.put("adminEmailId", referencer.getSystemProperties().getAdminMailID()); 
					detailsMap.put("FUNCTIONNAME", function.getFullName()); 
					detailsMap.put("is24HrFormat",is24HrFormat+""); 
					String appId = clientinterface.getAppId() != null ? clientinterface.getAppId().toString() : null;
					detailsMap.put("appid",appId);
					detailsMap.put("currentScriptAppID",symTable != null ?symTable.getAppID().toString():null); 
					detailsMap.put("Action","Deluge Script");
					
					Map<String,Object> delugeDataDetailsMap = new HashMap<>();
					delugeDataDetailsMap.put("enableNestedMapFix", Boolean.TRUE);				
					delugeDataDetailsMap.put("delugeDataSource",referencer.getDelugeDataSource());
					delugeDataDetailsMap.put("DL_FILE_SIZE_LIMIT",referencer.getExternal().loadAndGetBuiltInLimitations().get("DL_FILE_SIZE_LIMIT"));
					delugeDataDetailsMap.put("reference",referencer);
					webhookLogger =  function.getWeblogEnabled()  ? referencer.getResultant().addWebhookLogger(Category.INTEGRATION_TASK, null, functionExpression.getLine(), function.getService().getName()):null;
					returnVal = function.execute(argDetail.getArgsValuesAsList(),logDetailsMap,clientinterface,detailsMap,referencer.getDatatypeFactory(), referencer.getConnectionInterface(), delugeDataDetailsMap, webhookLogger);
					Service service = function.getService();
					LOGGER.log(Level.SEVERE, "Deluge IntegTask executed for service :: {0}", service.getName());
					
					// For environment-enabled apps and service id 37, argument 1 is read as the
					// target app link name. This block only logs.
					boolean isEnvironmentEnabled = (appId != null && referencer.getExternal().isEnvironmentEnabled(Long.valueOf(Long.parseLong(appId))));
					if(isEnvironmentEnabled && service.getId() == 37) {
						String appLinkName = clientinterface.getAppLinkName();
						String targetAppLinkName = ((String)argDetail.getArgValue(1));
						boolean isEnvironmentEnabledForTargetApp = referencer.getExternal().isEnvironmentEnabled(targetAppLinkName);
						LOGGER.log(Level.SEVERE," :: Creator Integration Task {0} executed from {1} and updated in {2}. isEnvironmentEnabled - {3} :: ", new String[] { functionName, appLinkName, targetAppLinkName, Boolean.toString(isEnvironmentEnabledForTargetApp) });
					}
					// Service ids 60 and 25 set flags that keep these calls out of the limit
					// counting after the try.
					if(service.getId() == 60) {
						isPlatformintegrationFunc = true;
					}
					if(service.getId() == 25) {
						isPushNotificationIntegrationFunc = true;
					}
				}
				else if(invokeActionInterface.isInvokeAction(functionName))
				{ 
					try {
						Object[] argVals = invokeActionArgs.values().toArray(new Object[0]);
						JSONObject args = new JSONObject();
						for(int actEle = 0; actEle < argVals.length; actEle++)
						{
							if (actionElements.get(actEle).getFieldGroup() != null) {
								argVals[actEle]= new JSONObject(ExpressionUtil.typeCast(argVals[actEle], DataTypes.DelugeType.STRING, referencer).toString());
							} else if (actionElements.get(actEle).isDynamic()) {
								argVals[actEle] = new JSONObject(ExpressionUtil.typeCast(argVals[actEle], DataTypes.DelugeType.STRING, referencer).toString());
							}
							if(!actionElements.get(actEle).getName().equals("CONNECTION".toLowerCase())) {
								args.put(actionElements.get(actEle).getName(), argVals[actEle]);
							}
						}
						long start_time = System.currentTimeMillis();
						returnVal = invokeActionInterface.executeAction(referencer.getRunTimeApp().getAppID(), connectionName, completeFunctionName, args);
						long end_time = System.currentTimeMillis();
						long difference = end_time - start_time;
						LOGGER.log(Level.SEVERE, "Time taken to execute invoke action task :::::::: Time = {0}",difference);
					}catch(ExecutionException ex) {
						if(ex.getLine() == -1){ex.setLine(functionExpression.getLine());}
						throw ex;
					}catch(Exception e) {
						throw ExecutionException.getInstance(
				                1,
				                "invokeActionExecutionException",
				                "invokeActionExecutionException",
				                new String[]{  functionName},
				                functionExpression.getLine(),
				                e);
					}
				}
				else
				{
					Object[] argVals = argDetail.getArgsValues();
					// Dots become underscores to form a Java method name, so a call named "x.y" is
					// looked up as method "x_y".
					functionName = (IS_PACKEDFUNC || (boolean)functionDetails.get("IS_CYPHERFUNC")) ? functionName.replaceAll("\\.", "_"): functionName;
					// Some names get a leading underscore so that a different method is chosen.
					// Example: the task "sort" outside DRE_SPECIFIC becomes "_sort", and any name
					// containing "sort" is matched. getprefix and getsuffix are renamed unless the
					// old behaviour flag is on.
					if( (functionName.contains("sort") && isTask && !DRE_SPECIFIC) || ((functionName.equals("getprefix") || functionName.equals("getsuffix")) && !referencer.getExternal().isOldPopBuiltinFunc()) )
					{
						functionName = "_" + functionName;
					}
					/*
					 * In DRE, sort and sortKey tasks map to sortin and sortinkey.
					 */
					if( isTask && DRE_SPECIFIC ) {
						if( functionName.equalsIgnoreCase("sort") ) {
							functionName = "sortin";
						}
						else if( functionName.equalsIgnoreCase("sortKey") ) {
							functionName = "sortinkey";
						}
					}
					
					String serviceName = referencer.getSystemProperties().getServiceName();
					// Removes every "<service>_" occurrence, so with service "svc" the name
					// "svc_calc" resolves to method "calc".
					functionName = functionName.replace(serviceName+"_","");
					
					try {
						// The lookup needs the exact parameter classes in classArgs. A type
						// mismatch raises NoSuchMethodException, which is rethrown, logged by the
						// generic catch below, and filed as exeExcep.
						mthd = classInstance.getClass().getMethod(functionName.toLowerCase(), classArgs);
					}catch(Exception e) {
						LOGGER.log(Level.SEVERE, "-----Exception while getting method {0} {1}------", new String[] {functionName.toLowerCase(), argDetail.getArgsTypes().toString()});
						throw e;

					}
					if(classInstance instanceof EvalBuiltInFunction && BuiltInFunctions.isNewStringFunction(functionName)) {
						FunctionsUtil.isSizeExceeded(functionName, argVals);
					}
					
					long start_time = System.currentTimeMillis();
					// Exceptions thrown inside the built-in arrive wrapped in
					// InvocationTargetException and are unwrapped by the catch below.
					returnVal = mthd.invoke(classInstance, argVals);
					long end_time = System.currentTimeMillis();
					long difference = end_time - start_time;
					Long specialVariableID = null;
					// A reference-id applied expression whose text parses as a long may name a
					// special variable; other texts are logged and ignored.
					if(functionExpression.getFirstChildExpression() != null && functionExpression.getArguments()!=null && (functionExpression.getFirstChildExpression().getExpression() instanceof ReferenceIDExpression)) {
						try {
							ReferenceIDExpression referenceIDExpression = ((ReferenceIDExpression)functionExpression.getFirstChildExpression().getExpression());
							specialVariableID = Long.parseLong(referenceIDExpression.getText());
						}
						catch(NumberFormatException ex) {
							LOGGER.log(Level.INFO, "Assumed as Special Vairable But Not a ID");
						}
					}
					// After an update-style built-in on a collection, map or list special
					// variable, the mutated applied value (argument 0) is written back, but only
					// when the variable is modifiable. isUpdateRestricted must pass first, and its
					// error gets this call's line. A null value is refused.
					if(specialVariableID != null && referencer.getSpecialVariableFactory()!=null&&referencer.getSpecialVariableFactory().hasSpecialVariable(specialVariableID) && (SpecialVariableFactory.BUILTIN_METHODS_FOR_UPDATE.contains(functionName.toLowerCase()))) 
					{
						SpecialVariable variable = referencer.getSpecialVariableFactory().getSpecialVariable(specialVariableID);
						if(variable.getSpecialDatatType().equals(DelugeType.COLLECTION) || variable.getSpecialDatatType().equals(DelugeType.MAP) || variable.getSpecialDatatType().equals(DelugeType.LIST))
						{
							String variableType = variable.getSpecialType().equalsIgnoreCase("THIS.VARIABLES") ? "Global Variable" : variable.getSpecialType().equalsIgnoreCase("THISAPP.VARIABLES") ? "Application Variable" : "Page Variable";
							if(variable.isModifiable()) {
								try {
									referencer.getSpecialVariableFactory().isUpdateRestricted();
								}
								catch(ExecutionException executeEx) {
									executeEx.setLine(functionExpression.getLine());
									throw executeEx;
								}
								Object value = argVals[0];
								if(value == null) {
									ErrorConstants.fileError(139, "specialVariableModificationDenied", "specialVariableNullUpdateDenied", new String[] {variableType, variable.getSpecialVariableName()}, functionExpression.getLine());
								}
								variable.setSpecialValue(value);
							}else {
								ErrorConstants.fileError(139, "specialVariableModificationDenied", "specialVariableModificationDeniedVariableLevelError", new String[] {variableType, variable.getSpecialVariableName()}, functionExpression.getLine());
							}
						}  
					}
					// Logs size and timing for each cypher argument over 2 MiB; a File counts
					// bytes, anything else counts toString characters.
					if(classInstance instanceof CypherFunctions) {
						for (Object result : argDetail.getArgsValues()) {
							if (result != null) {
								long size = (result instanceof File) ? ((File) result).getSize() : result.toString().length();
								if (size > LIMITATION_TO_PRINT_LOGGER) {
									printContentLengthLogger(size, difference);
								}
							}
						}
					}
					// A result over 300000 characters from a new-style string built-in (isAscii
					// excepted) is filed as stringBuiltInLimit with line -1.
					if(classInstance instanceof EvalBuiltInFunction && returnVal != null && BuiltInFunctions.isNewStringFunction(functionName) 
							&& !functionName.equalsIgnoreCase("isAscii") && ((returnVal.toString().length()) > 300000)) 	
					{
						ErrorConstants.fileError(124, "stringBuiltInLimit", "stringBuiltinResultSizeLimitation", new String[] {functionName}, -1);
					}
					if(functionName !=null && functionName.equals("matches")) {
						referencer.getResultant().matchesIncremental();
					}
					Object firstArg = argDetail.getArgValue(0);
					// After add, addAll, insert, insertall, put or putAll on a list, map or
					// wrapped collection, the grown first argument is checked against the
					// collection size limit. The ExecutionException thrown is caught below and
					// filed with this line.
					if(firstArg != null && functionName != null && !referencer.getExternal().isCollectionObjectSizeSkipNeeded() && (functionName.equalsIgnoreCase("add") || functionName.equalsIgnoreCase("addAll") ||  functionName.equalsIgnoreCase("insert") ||  functionName.equalsIgnoreCase("insertall") || functionName.equalsIgnoreCase("put") || functionName.equalsIgnoreCase("putAll"))) {
						boolean isColObjSizeExceeded = false;
						if((firstArg instanceof List || firstArg instanceof Map)) {
							isColObjSizeExceeded = ExecutionLimits.isCollectionObjectSizeLimitReached(firstArg);
						}
						else if(firstArg instanceof TSCollection) {
							isColObjSizeExceeded = ExecutionLimits.isCollectionObjectSizeLimitReached(((TSCollection) firstArg).getObj());
						}
						if(isColObjSizeExceeded) {
							throw ExecutionException.getInstance(
					                1,
					                "CollectionSizeLimitReached",
					                "CollectionSizeLimitReached",
									functionExpression.getLine());
						}
					}
					// Only logging: an oversized toString result records the source class, the
					// length and whether the source came from an invoke-URL response.
					if (firstArg != null && functionName.equalsIgnoreCase("TOSTRING") && ((String)returnVal).length() > TO_STRING_LOGGER) {
						boolean isInvokeUrlRes = false;
						if (firstArg instanceof TSArrayList) {
							isInvokeUrlRes = ((TSArrayList) firstArg).isInvokeUrlRes();
						} else if (firstArg instanceof TSHashMap) {
							isInvokeUrlRes = ((TSHashMap) firstArg).isInvokeUrlRes();
						}
						LOGGER.log(Level.SEVERE, ":::toString:::EvalFunction:::type::{0}::length:::{1}::isInvokeUrlRes::{2}::", new Object[] { classArgs[0].getName(), ((String)returnVal).length(), isInvokeUrlRes });
					}
				}
				// Applies to every route's result. Strings over EvalExpression.STRING_LENGTH are
				// logged, and they are also filed as stringlimit when errorStringLength is set and
				// exceeded.
				if (returnVal instanceof String && ((String)returnVal).length() > EvalExpression.STRING_LENGTH ) {
					if(EvalExpression.errorStringLength != null && ((String)returnVal).length() > EvalExpression.errorStringLength){
						ErrorConstants.fileError(101, "stringlimit", "stringlimitMsg", new String[]{String.valueOf(EvalExpression.errorStringLength)} , -1);
					}
					ClientServiceFactory.getInstance().addCustomLogs(C_STRINGLENGTH,((String)returnVal).length()); 
					LOGGER.log(Level.SEVERE, "-----String Lenght function----{0}", (((String)returnVal).length()));
					ClientServiceFactory.getInstance().removeCustomLogs(C_STRINGLENGTH);

				}
			}catch(ExecutionException ex) {
				if(ex.getLine() < 0) {
					ex.setLine(functionExpression.getLine());
				}
				referencer.getResultant().fileError(ex);
			}catch (InvocationTargetException itex) {
				LOGGER.log(Level.SEVERE,"-----Invocation Target Exception----",itex);
					try {
						throw itex.getCause();
					} catch (ExecutionException ex) {
						ex.setLine(functionExpression.getLine());
						referencer.getResultant().fileError(ex);
					}catch (DataTypeException e) {
						e.setLineNumber(functionExpression.getLine());
						throw e;
					}catch (FunctionExecutionException ex) {
						ex.setLineNumber(functionExpression.getLine());
						referencer.getResultant().fileError( ex.getErrorCode(), null, ex.getMessage(),new String[0], functionExpression.getLine());
					}catch(RuntimeException exp) {
						// A size-limit cause reports the limit in whole MiB: a DL_FILE_SIZE_LIMIT
						// of 52428800 becomes 52428800 / 1048576 = 50. The generic exeExcep is
						// filed afterwards.
						if (exp.getCause() instanceof SizeLimitExceededException) {
							LOGGER.log(Level.SEVERE, "::File size exceeded limit 50MB");
							int size = (int) referencer.getExternal().loadAndGetBuiltInLimitations().get("DL_FILE_SIZE_LIMIT");
							size = size/(1024 * 1024);
							ErrorConstants.fileError(101,"fileSizeExceeded","fileSizeExceeded",new String[] {size+""}, functionExpression.getLine());
						}
						LOGGER.log(Level.INFO, exp.getMessage());
						ErrorUtil.fileError(ExecutionException.getInstance(1, "exeExcep", "exeExcep", new String[] { exp.getMessage() }, functionExpression.getLine()));
					}catch(Exception ex)
					{
						LOGGER.log(Level.SEVERE, "InvocationTargetException :: EvalFunction ", ex);
					}
					catch(Throwable e) {
						LOGGER.log(Level.SEVERE, "----------Invocation throwable stat------",e);
					}
			}catch (DataTypeException e) {
				LOGGER.log(Level.SEVERE,"-----DataTypeException while executing function------",e);
				if(e.getLineNumber() < 0) {
					e.setLineNumber(functionExpression.getLine());
				}	
				throw e;
			}catch (FunctionConfigException e)
			{
				throw ExecutionException.getInstance(
		                1,
		                e.getMessage(),
		                e.getMessage(),
						functionExpression.getLine());
			}catch (FunctionExecutionException ex) {
				ex.setLineNumber(functionExpression.getLine());
				referencer.getResultant().fileError( ex.getErrorCode(), null, ex.getMessage(),new String[0], functionExpression.getLine());
			}catch(Exception ex) {
				LOGGER.log(Level.SEVERE,"-----Exception while executing function------",ex);
				if (ex.getCause() instanceof SizeLimitExceededException) {
					LOGGER.log(Level.SEVERE, "::File size exceeded limit 50MB");
					int size = (int) referencer.getExternal().loadAndGetBuiltInLimitations().get("DL_FILE_SIZE_LIMIT");
					size = size/(1024 * 1024);
					ErrorConstants.fileError(101,"fileSizeExceeded","fileSizeExceeded",new String[] {size+""}, functionExpression.getLine());
				}
				LOGGER.log(Level.SEVERE, "Exception :: EvalFunction ", ex);
				ErrorUtil.fileError(ExecutionException.getInstance(1, "exeExcep", "exeExcep", new String[] { ex.getMessage() }, functionExpression.getLine()));
			}finally {
				if(webhookLogger!=null){
					referencer.getResultant().getLoggers().writeWebhookLogger(webhookLogger);
				}
			}
			// Counts the call against usage limits after it has run. Packaged functions count
			// except service ids 60 and 25, and so do URL functions, but cypher functions do not,
			// because this reads the map's packaged-only flag.
			if (((boolean)functionDetails.get("IS_PACKEDFUNC") && !isPlatformintegrationFunc && !isPushNotificationIntegrationFunc) || classInstance instanceof EvaluateUrlFunction  ) 
			{	
				throwUrlLimitError(functionExpression, functionName,referencer);
			}
		}
		else {
			// User-defined functions. In DRE_SPECIFIC a numeric name is looked up by id; any other
			// name makes Long.valueOf throw and falls back to the engine's detail for the parsed
			// identifier.
			if(DRE_SPECIFIC)
			{
				DelugeFunctionDetails delugeFunctionDetails;
				try
				{
					Long functionID = Long.valueOf(functionName); 
	
					delugeFunctionDetails = (DelugeFunctionDetails) referencer.getFunctionEngine().getFunctionDetailsById(functionID);
				}
				catch(NumberFormatException e)
				{
					// Without an engine there is nothing to resolve the name against, so
					// callFuncError is filed and null returned.
					if(functionEngine == null) {
						ErrorUtil.fileError(ExecutionException.getInstance(
								1,
								"callFuncError",
								"callFuncError",
								new String[]{functionName},
								functionExpression.getLine()));
						return null;
					}
					delugeFunctionDetails = (DelugeFunctionDetails) functionEngine.getFunctionDetails(functionTreeInteractor.getFunctionIdentifier());
				}
				try {
					// Client tasks queued by the callee are copied to the caller's resultant
					// before its return value is taken.
					Resultant resultant = executeCustomFunction(functionExpression,delugeFunctionDetails,Arrays.asList(argDetail.getArgsValues()),referencer);
					if(resultant.getClientTaskList() != null && resultant.getClientTaskList().length()>0) {
						referencer.getResultant().addClientTasks(resultant.getClientTaskList());
					}
					returnVal = resultant.getResult().getReturnValue();
				}catch (ExecutionException ex) {
					ExecutionException root = ExecutionException.getInstance(
							1,
							"callFuncError",
							"callFuncError",
							new String[]{delugeFunctionDetails.getFunctionIdenttifier().getFullName()},
							functionExpression.getLine());
	
					// The callFuncError naming this function is attached at the deepest end of the
					// root-exception chain. Example: ex → r1 → none becomes ex → r1 →
					// callFuncError. Nested calls therefore build a chain from the innermost error
					// outwards.
					ExecutionException eex = ex;
					if(eex.getRootExcep() != null)
					{
						ExecutionException parentRoot = eex.getRootExcep();
						while(parentRoot.getRootExcep() != null)
						{
							parentRoot = parentRoot.getRootExcep();
						}
						parentRoot.setRootExcep(root);
					}
					else
					{
						eex.setRootExcep(root);
					}
					ErrorUtil.fileError(eex);
					
				}
				catch(Exception ex)
				{
					LOGGER.log(Level.SEVERE,"Exception :: EvalFunction ", ex);
					ExecutionException root = ExecutionException.getInstance(
							1,
							"callFuncError",
							"callFuncError",
							new String[]{delugeFunctionDetails.getFunctionIdenttifier().getFullName()},
							functionExpression.getLine());
	
					ErrorUtil.fileError(root);
				}
			}
			else
			{
				// Outside DRE_SPECIFIC the name must be a numeric function id for the owner of the
				// symbol table. The call counter is incremented before execution.
				Long functionID = Long.valueOf(functionName);
				FunctionDetailInterface functionDetail = null; 
				try {
					functionDetail = referencer.getExternal().getFunctionDetail(referencer.getSymbolTable().getOwnerZUID(), functionID);
					referencer.getResultant().functionCallStatementIncremental();
					returnVal = functionDetail.execute(argDetail, referencer).getResult().getReturnValue();
				}catch(Exception ex) {
					LOGGER.log(Level.SEVERE,"Error Occured in Function :: ",ex);
					// The error names the workflow when its detail was found and falls back to the
					// raw id otherwise. An ExecutionException cause is chained the same way as in
					// the DRE_SPECIFIC branch.
					ExecutionException root = ExecutionException.getInstance(
							1,
							"callFuncError",
							"callFuncError",
							new String[]{ functionDetail != null ? functionDetail.getWorkFlowName(referencer) : functionName},
							functionExpression.getLine());
	
					if(ex instanceof ExecutionException) {
						ExecutionException eex = (ExecutionException)ex;
						if(eex.getRootExcep() != null) {
							ExecutionException parentRoot = eex.getRootExcep();
							while(parentRoot.getRootExcep() != null) {
								parentRoot = parentRoot.getRootExcep();
							}
							parentRoot.setRootExcep(root);
						}else {
							eex.setRootExcep(root);
						}
						ErrorUtil.fileError(eex);
					}else {
						ErrorUtil.fileError(root);
					}
				}
			}
		}
		return returnVal;
	}

	/**
	 * Runs the call entirely through the function engine. A missing engine becomes
	 * FUNCTION_NOT_EXISTS, which the catch handles like any other failure.
	 */
	private static Object executeInFunctionEngineFlow(FunctionExpression functionExpression, FunctionTreeInteractor<ExecutionReferencer> functionTreeInteractor,ExecutionReferencer referencer) {
		  try {
		    FunctionEngine functionEngine = referencer.getFunctionEngine().getEngine(functionTreeInteractor, true);
			if( functionEngine == null){
				LOGGER.log(Level.SEVERE,"--unable to find function in function engine--");
				throw new FunctionException(FunctionException.CommonFunctionExceptionMessages.FUNCTION_NOT_EXISTS, new String[] { functionExpression.getFunctionName() }, functionExpression.getLine());
			}
			return functionEngine.executeFunction(functionTreeInteractor, referencer.getDatatypeFactory());
		   }catch (Exception e) {
			LOGGER.log(Level.SEVERE, "--- Exception---", e);
			// Engine, execution and webhook failures first file exeExcep with their message. Every
			// failure then files callFuncError, and null is returned when neither filing throws.
			if( e instanceof FunctionException || e instanceof ExecutionException ||e instanceof WebhookException){
				ExecutionException root = ExecutionException.getInstance(
					1,
					"exeExcep",
					"exeExcep",
					new String[]{ e.getMessage() },
					functionExpression.getLine());
				ErrorUtil.fileError(root);
			}
			ExecutionException root = ExecutionException.getInstance(
				1,
				"callFuncError",
				"callFuncError",
				new String[]{ functionExpression.getFunctionName() },
				functionExpression.getLine());
			ErrorUtil.fileError(root);
			
		   }
		  
		   return null;
	}
	/**
	 * Picks the highest bucket the length reaches and prints whole MiB by integer division.
	 * Example: 6291456 is at least 5 MiB but below 10 MiB, so "> 5MB" is logged with size 6. The
	 * elapsed time is logged in every case.
	 */
	private static void printContentLengthLogger(long length,long difference) {
		try {
			if (length >= TENMB_LIMIT) {
				LOGGER.log(Level.SEVERE, "The size of the Url string  > 10MB :::::Size ={0}", (length / 1048576L));
			} else if (length >= FIVEMB_LIMIT) {
				LOGGER.log(Level.SEVERE, "The size of the Url string  > 5MB :::::Size ={0}", (length / 1048576L));
			} else if (length >= TWOMB_LIMIT) {
				LOGGER.log(Level.SEVERE, "The size of the Url string  > 2MB :::::Size ={0}", (length / 1048576L));
			}
			LOGGER.log(Level.SEVERE, "Timetaken to execute  ::::::::Time ={0}", difference);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, " :::::Error on getting length::");
		}
	}

		/**
		 * In DRE_SPECIFIC, webhook tasks, the configured SMS send function and integration
		 * functions each bump their own counter before the limit check. Other calls are not
		 * counted.
		 */
		private static void throwUrlLimitError(FunctionExpression functionExpression, String functionName,ExecutionReferencer referencer)
		{
			Resultant resultant = referencer.getResultant();
			if(DRE_SPECIFIC) {
				Function function = null;
				if(FunctionsConfig.isFunctionConfigurationAvailable(functionName)) {
					function = FunctionsConfig.getFunction(functionName);
				}
				if(FunctionsUtil.WEBHOOK_TASKS.contains(functionName.toLowerCase())) {
					resultant.webhookIncremental();
					ErrorUtil.throwLimitError(referencer, 12, 1, "WebhookCallWarn", functionExpression.getLine());
				}
				else if(function != null && function.getFullName().equalsIgnoreCase("zoho.sms.send")) {
					resultant.sendSMSIncremental();
					ErrorUtil.throwLimitError(referencer, 23, 1, "sendSMSTask", functionExpression.getLine());
				}
				else if(FunctionsUtil.isIntegrationFunction(functionName)) {
					resultant.integrationStateIncremental();
					ErrorUtil.throwLimitError(referencer, 7, 1, "integrationApiTaskWarn", functionExpression.getLine());
				}
			}
			else {
				// Counting depends on the admin's plan version. For "v1" or "v2", getUrl and
				// postUrl count as webhook calls (code 3), while integration functions, the three
				// report functions and invoke actions count as integration calls (code 7).
				// Anything else on those plans is not counted. All other plans count every such
				// call as a webhook call (code 12).
				try
				{
					Long adminZUID = referencer.getClientInterface().getAdminZUID();
					String planVersion = ClientServiceFactory.getInstance().getPlanVersion(adminZUID);
					List<String> modifiedFunctions = new ArrayList<String>();
					modifiedFunctions.add("reports_createRow");
					modifiedFunctions.add("reports_deleteRow");
					modifiedFunctions.add("reports_updatedata");
					String warningMessage = referencer.getExternal().generateURLTaskErrorMessage(functionName);
					if("v1".equals(planVersion) || "v2".equals(planVersion)) {
						if(functionName.equalsIgnoreCase("getUrl") || functionName.equalsIgnoreCase("postUrl")) {
							resultant.webhookIncremental();
							ErrorUtil.throwLimitError(referencer, 3, 1, warningMessage, functionExpression.getLine());
						}
						else if(FunctionsUtil.isIntegrationFunction(functionName) || modifiedFunctions.contains(functionName) || referencer.getInvokeActionInterface().isInvokeAction(functionName)) {
							resultant.integrationStateIncremental();
							ErrorUtil.throwLimitError(referencer, 7, 1, warningMessage, functionExpression.getLine());
						}
					}
					else
					{
						resultant.webhookIncremental();
						ErrorUtil.throwLimitError(referencer, 12, 1, warningMessage, functionExpression.getLine());

					}
				}
				catch(ExecutionException ex)
				{
					if(ex.getLine() == -1){ex.setLine(functionExpression.getLine());}
					LOGGER.log(Level.SEVERE,"EXCEPTION IN INTEGRATION TASK LIMIT 1",ex);
					throw ex;
				}
				catch(Exception ex)
				{
					LOGGER.log(Level.SEVERE,"EXCEPTION IN INTEGRATION TASK LIMIT ",ex);
				}
			}  
		}
		
		
		/**
		 * Executes the Custom Function and Returns the Result.
		 */
		private static Resultant executeCustomFunction (FunctionExpression functionExpression, DelugeFunctionDetails functionDetails, List<Object> argVals, ExecutionReferencer reference) throws Exception
		{ 
			// The callee gets a fresh referencer that shares the caller's symbol table, app,
			// interfaces and restrictions but uses the connection interface of the callee's own
			// engine.
			ExecutionBeanImpl executor = new ExecutionBeanImpl();
			RunTimeApp appBean = reference.getRunTimeApp();
			SymbolTable symTable = reference.getSymbolTable();
			ExecutionReferencer customReferencer = ExecutionReferencer.getInstance(
					symTable, 
					appBean, 
					reference.getExternal(), 
					reference.getClientInterface(), 
					reference.getQueryInterface(), 
					reference.getFunctionEngine(), 
					functionDetails.getFunctionEngine().getConnectionInterface(),
					reference.getWebhookEngine(),
					reference.getDatatypeFactory(),
					null,
					reference.getExecutionRestrictions());
		    customReferencer.setExecutionRestrictions(reference.getExecutionRestrictions());
		    customReferencer.setAsyncFunctionInterface(reference.getAsyncFunctionInterface());
		    customReferencer.setInvokeActionInterface(reference.getInvokeActionInterface());
			Long functionID = functionDetails.getId();
			WorkflowResult workFlowResult = reference.getWfResult();
			Long callFunctionID = workFlowResult.getCallFunctionId();
			// Recursion guard: only a direct repeat of the currently called function id is
			// counted. Once that id's count reaches 75, the call fails with recurFuncWarn.
			if(callFunctionID != null && callFunctionID.longValue() == functionID.longValue())
			{
				workFlowResult.addFunctionJson(functionID);
				if(workFlowResult.getFunctionJson().get(functionID) >= 75)
				{
					throw ExecutionException.getInstance(
							101,
							"limitExceedError",
							"recurFuncWarn",
							functionExpression.getLine());				
				}
			}
			// The child's workflow result inherits the shared recursion counts, logger size and
			// logger-exceeded flag. It takes the callee's first declared return type, and its
			// depth is one more than the caller's.
			customReferencer.getWfResult().setCallFunctionId(functionID);
			customReferencer.getWfResult().setFunctionJson(workFlowResult.getFunctionJson());
			reference.getWfResult().addFunctionLoggingJson(functionID);
			customReferencer.getWfResult().setReturnType(functionDetails.getReturnTypes()[0]);
			customReferencer.getWfResult().updateCallFunctionDepth(reference.getWfResult().getCallFunctionDepth()+1);
			customReferencer.getWfResult().updateCallFunctionDepthMax(reference.getWfResult().getCallFunctionDepth()+1);
			customReferencer.getWfResult().addCurrentLoggerSize(reference.getWfResult().getCurrentLoggerSize());
			customReferencer.getWfResult().setLoggerLimitExceeded(reference.getWfResult().getLoggerLimitExceeded());
			try {
				customReferencer.setSpecialVariableFactory(reference.getSpecialVariableFactory());
				Resultant resultant =executor.executeFunction(customReferencer, functionDetails.getScriptContent(),null, argVals);

				// The caller's logger size is refreshed only when the callee produced debug
				// loggers. Record info, function logging details and the maximum call depth always
				// flow back to the caller.
				List<DebugLogger> loggers = resultant.getDebugLoggers();
				reference.getResultant().mergeLoggers(resultant,functionDetails.getFunctionIdenttifier().getFullName()); 
				if(loggers!=null && !loggers.isEmpty()) {
					reference.getWfResult().setCurrentLoggerSize(customReferencer.getWfResult().getCurrentLoggerSize());
					reference.getWfResult().setLoggerLimitExceeded(customReferencer.getWfResult().getLoggerLimitExceeded());
				}
				Hashtable<String,RecordInfoHolder> recInfo = resultant.getRecordInfo();
				if(recInfo != null){
					reference.getResultant().mergeRecordInfoHolder(recInfo);
				}
				if(customReferencer.getWfResult().getFunctionLoggingJson() != null)
				{
					reference.getWfResult().mergeFunctionLoggingJson(customReferencer.getWfResult().getFunctionLoggingJson()); 
				}
				if(customReferencer.getWfResult().getCallFunctionDepthMax() > reference.getWfResult().getCallFunctionDepthMax())
				{
					reference.getWfResult().updateCallFunctionDepthMax(customReferencer.getWfResult().getCallFunctionDepthMax());
				}
				return resultant;
			}
			catch(QueryConstructionException | SQLException | RecognitionException qae) {
				LOGGER.log(Level.INFO, qae.getMessage(), qae);
				throw qae;
			}
			catch(Exception ex) {
				LOGGER.log(Level.SEVERE, "[EvalFunction] [executeCustomFunction] Exception", ex);
				throw ex;
			}
		}

    /**
     * Packaged, cypher and invoke-action calls use the dotted complete name, and none of the four
     * special kinds count as custom. Example: an unknown "calc" that is not a built-in is custom,
     * but a name found in FunctionsConfig is packaged. Invoke actions are detected by the short
     * name.
     */
    private static HashMap<String, Object> getFunctionDetail(FunctionExpression functionExpression, boolean isTask,
			ExecutionContext executionContext) {
		HashMap<String, Object> functionDetails = new HashMap<>();
		String functionName = functionExpression.getFunctionName();
		String completeFunctionName = getCompleteFunctionName(functionExpression);
		boolean isPackagedFunction = FunctionsUtil.isIntegrationFunction(completeFunctionName) || FunctionsConfig.isFunctionConfigurationAvailable(completeFunctionName);
		boolean isCypherFunction = FunctionsUtil.isCypherFunction(completeFunctionName);
		boolean isInvokeAction = executionContext.getReference().getInvokeActionInterface().isInvokeAction(functionName);
		functionName = (isPackagedFunction || isCypherFunction || isInvokeAction)  ? completeFunctionName : functionName;
		functionDetails.put("FUNCTION_NAME", functionName);
		
		boolean isCustom = isTask ? !DelugeFunctionUtil.isBuiltInTask(functionName) : !DelugeFunctionUtil.isBuiltInFunction(functionName);
		boolean isUrlFunction = FunctionsUtil.isWebHookFunction(functionName);
		isCustom = (isPackagedFunction || isUrlFunction || isCypherFunction || isInvokeAction) ? false : isCustom;
		functionDetails.put("IS_CUSTOM", isCustom);
		functionDetails.put("IS_URLFUNCTION", isUrlFunction);
		functionDetails.put("IS_PACKEDFUNC", isPackagedFunction);
		functionDetails.put("IS_CYPHERFUNC", isCypherFunction);
		functionDetails.put("IS_INVOKE_ACTION", isInvokeAction);
		return functionDetails;
	}

	/**
	 * Prefixes the function name with the namespace and app taken from an app-name applied
	 * expression. A single dot member gives "ns.fn". Two or more give "app.ns.fn", or "app.fn"
	 * when the second member has no child. Without such a prefix the plain name is returned.
	 */
	public static String getCompleteFunctionName(FunctionExpression functionExpression) {
		String functionName = functionExpression.getFunctionName();
		String appName = null, namespace = null;
		FunctionExpression.FirstNodeExpression firstNodeExpression = functionExpression.getFirstChildExpression();
		if (firstNodeExpression.getExpression() != null && firstNodeExpression.isAppNameVar()) {
			DotExpression dotExpression = (DotExpression) firstNodeExpression.getExpression();
			if (dotExpression.getChildCount() == 1) {
				namespace = dotExpression.getChild(0).getText();
			} else if (dotExpression.getChildCount() > 1) {
				appName = dotExpression.getChild(0).getText();
				DotExpression.Member nameSpaceNode = dotExpression.getChild(1);
				if (nameSpaceNode.getChildCount() > 0) {
					namespace = nameSpaceNode.getChild(0).getText();
				}
			}
		}
		String completeFunctionName = functionName;
		completeFunctionName = namespace != null ? namespace + "." + completeFunctionName : completeFunctionName;
		completeFunctionName = appName != null ? appName + "." + completeFunctionName : completeFunctionName;
		return completeFunctionName;
	}

	/**
	 * Builds the runtime argument list. The evaluated applied variable, when used, fills index 0
	 * and explicit arguments follow. Each value is cast to a type the function accepts, and the
	 * total count is set at the end.
	 */
	public static RunTimeArg getArgumentDetails(FunctionExpression functionExpression, boolean isPackagedFunction, boolean isTask, boolean isInvokeAction,
			ExecutionContext executionContext) {
		ExecutionReferencer referencer = executionContext.getReference();
		FunctionExpression.FirstNodeExpression appliedVar = functionExpression.getFirstChildExpression();
		DelugeExpression[] arguments = functionExpression.getArguments();
		String functionName = functionExpression.getFunctionName();
		DelugeType dataType = null;
		Object val = null;
		int totalArgs = 0;
		boolean hasAppliedVariable = false;
		RunTimeArg arg = new RunTimeArg();
		if (appliedVar != null) {
			// Outside DRE_SPECIFIC, packaged and invoke-action calls do not use the applied
			// variable as an argument.
			if (DRE_SPECIFIC || (!isPackagedFunction && !isInvokeAction)) {
				DelugeExpression appliedVarExp = appliedVar.getExpression();
				if (appliedVar.getExpression() != null) {
					// Handling for toDate, toTime with time mode directly using Time literal instead of Function
					if ((functionName.equalsIgnoreCase("toDate") || functionName.equalsIgnoreCase("toTime")) && appliedVarExp instanceof ConstantExpression && ((ConstantExpression) appliedVarExp).getType() == 809 && arguments != null) {
						val = ((ConstantExpression) appliedVar.getExpression()).getText();
						val = ConstantsUtil.removeQuotes(val.toString());
						dataType = DataTypes.DelugeType.STRING;
					} else if(appliedVarExp instanceof DotExpression && ((DotExpression)appliedVarExp).getChild(0).getText().equalsIgnoreCase("THIS")) {
						DotExpression expression = (DotExpression)appliedVarExp;
						DotExpression.Member variableNode = expression.getChild(1).getChild(0);
						if(variableNode.getText().startsWith("variables")) {
							String[] data = variableNode.getText().split("\\.");
							String groupName = "$default", variableName=data[data.length-1];
							if(data.length == 3) {
								groupName = data[1];
							}
							if(referencer.getSpecialVariableFactory() != null && referencer.getSpecialVariableFactory().hasSpecialVariable("THIS.VARIABLES", groupName, variableName)) {
								SpecialVariable variable = referencer.getSpecialVariableFactory().getSpecialVariable("THIS.VARIABLES", groupName, variableName);
								val = variable.getSpecialValue();
							}
						}
					}else if(appliedVarExp instanceof DotExpression && ((DotExpression)appliedVarExp).getChild(0).getText().equalsIgnoreCase("THISAPP")) {
						DotExpression expression = (DotExpression)appliedVarExp;
						DotExpression.Member variableNode = expression.getChild(1).getChild(0);
						if(variableNode.getText().startsWith("variables")) {
							Long variableID = Long.parseLong(variableNode.getText().split("\\.")[1]);
							if(referencer.getSpecialVariableFactory() != null && referencer.getSpecialVariableFactory().hasSpecialVariable(variableID)) {
								SpecialVariable variable = referencer.getSpecialVariableFactory().getSpecialVariable(variableID);
								val = variable.getSpecialValue();
							}
						}
					} else {
						val = appliedVarExp.evaluate(executionContext);
					}
					// By operator precedence, an empty ArrayList replaces null either for clear on
					// a reference id, or for list functions and tasks outside DRE_SPECIFIC. The
					// functions listed next accept null as it is, and any other function files
					// functionappiledonNullErr.
					if(val == null) {
						if(functionName.equalsIgnoreCase("isEmpty")) {
							LOGGER.log(Level.SEVERE, "------null is being passed to isempty function------");
						}
						if(appliedVarExp instanceof ReferenceIDExpression &&  functionName.equalsIgnoreCase("clear") || (DelugeFunctionUtil.getListFunctions().containsKey(functionName.toUpperCase()) ||  DelugeFunctions.getListTaskDetail().containsKey(functionName.toUpperCase()))  && !DRE_SPECIFIC) {
							val = new ArrayList();
						}else if(functionName.equalsIgnoreCase("toMap") || functionName.equalsIgnoreCase("_toMap")|| functionName.equalsIgnoreCase("toString")|| functionName.equalsIgnoreCase("trim") || functionName.equalsIgnoreCase("size") || functionName.equalsIgnoreCase("contains") || functionName.equalsIgnoreCase("isEmpty") || functionName.equalsIgnoreCase("isNull") ) {
						}else {
							referencer.getResultant().fileError(102, "invalidValueExp", "functionappiledonNullErr", 	new String[] { functionName }, functionExpression.getLine());
						}
					}
					else if( DataTypes.isDateTime(val) && functionName.equalsIgnoreCase("unixEpoch")) {
						ErrorConstants.fileError(102, "dataTypError", "argumentsTypeCastErrForBuiltIns", 
								new String[] {functionName, "TEXT"}, functionExpression.getLine());
					}
					dataType = dataType != null ? dataType : getDataType(val, appliedVar.getExpression());
					// Refines the detected type. A java.sql.Date that was seen as TIMESTAMP
					// becomes DATE, and time values become TIME. Group fields become a LIST of
					// their lookup values or STRING, a lookup collection becomes LIST except for
					// list tasks and insert, and a single lookup takes its referenced component's
					// declared type.
					if (val instanceof Date && dataType.equals(DelugeType.TIMESTAMP)) {
						dataType = DelugeType.DATE;
						} else if (DataTypes.isTime(val)) {
							dataType = DelugeType.TIME;
						} else if (val instanceof LocalValueObject){
							if(((ValueInterface) val).getNViewComponent()!=null) {
							NViewComponent valObjComp = ((ValueInterface) val).getNViewComponent();
							if(valObjComp.isGroupField())
							{
								if(((ValueInterface) val).isCollection() ) {
										dataType = DelugeType.LIST;
										val=((ValueInterface) val).getLookupFieldValues();
									}
								else {
									dataType = DelugeType.STRING;
								}
							}
							else if(valObjComp.isLookup()) {
								if(((ValueInterface) val).isCollection()) {
									 dataType = (DelugeFunctionUtil.isListBuiltInTask(functionName.toUpperCase()) || functionName.equals("insert".toLowerCase())) ? dataType : DelugeType.LIST ;
		        				} else {
									NView refNView = valObjComp.getRefNView();
									dataType = DelugeType.fromStringType(refNView.getNViewCompDetail(valObjComp.getRefNViewComp()).getDataType());
								}
		        				}
							}
						}
						else if(val==null && (functionName.equalsIgnoreCase("size") || functionName.equalsIgnoreCase("contains"))) 
						{
							dataType = DelugeType.LIST;
						}
				    // In DRE_SPECIFIC the applied value is cast to one of the types the function
				    // allows for its applied position, and slot 0 is filled only if that produced
				    // a result.
				    if(DRE_SPECIFIC)
				    {
						ArrayList<String> possibleDataTypes = (ArrayList) DelugeFunctionUtil.PossibleAppliedDataTypes(functionName);
						LOGGER.log(Level.INFO,":::::::functionName in EvalFunction:::::: {0}",functionName);
						LOGGER.log(Level.INFO,":::::::possibleDataTypes in EvalFunction:::::: {0}",possibleDataTypes);
						RunTimeArg argTypecasted = typecasting(possibleDataTypes, dataType, val, functionExpression,
								totalArgs, 0, true, executionContext);
						if (argTypecasted != null)
						{
							arg.addArgType(totalArgs, argTypecasted.getArgType(totalArgs));
							arg.addArgValue(totalArgs, argTypecasted.getArgValue(totalArgs));
						}
					}
					else
					{
					 // A response object is typed by its wrapped class: TSHashMap maps to MAP, any
					 // other class goes by its simple name, and STRING is used when there is none.
					 // The wrapped value is what gets cast and passed on.
					 if(dataType.equals(DelugeType.RESPONSEOBJECT)){
                            					 String responseObjectdataType = ((ResponseObject)val).fetchClass()!=null ? ((ResponseObject)val).fetchClass().getSimpleName() : String.valueOf(DelugeType.STRING);
                            					if(responseObjectdataType.equals(TSHashMap.class.getSimpleName()))
                                        				dataType = DelugeType.MAP;
                            					else
                                        				 dataType = DelugeType.fromStringType(responseObjectdataType);
                            					val = ((ResponseObject)val).getObj();
                         				 }

						// Outside DRE_SPECIFIC the applied value is cast straight to its refined
						// type.
						val = ExpressionUtil.typeCast(val, dataType, executionContext.getReference());
						arg.addArgType(totalArgs, dataType);
						arg.addArgValue(totalArgs, val);
					}
					// Explicit arguments now start at index 1, and their allowed types are looked
					// up relative to the applied type.
					totalArgs++;
					hasAppliedVariable = true;
				}
			}
		}
		if (arguments != null) {
			DelugeExpression[] argNode = null;
			int argCnt = arguments.length;
			ArrayList<String> possibleDataTypes = null;
			ArrayList<Object> argObject = new ArrayList<>();
			try {
				for (int argInd = 0; argInd < argCnt; argInd++) {
					possibleDataTypes = new ArrayList<>();
					List<DelugeType> argTypes = null;
					List<DelugeType> urlargTypes = null;
					
					if(functionName.equals("addBusinessHour") && argInd == 1 && (dataType == DelugeType.DECIMAL)) 
					{
						LOGGER.log(Level.SEVERE, "addbusinesshour builtin is used with noOfHours as decimal value : {0} ", new Object[] {val});
					}
					// Allowed types are looked up for the applied type. When the function is
					// defined only for text, the applied value is recast to STRING in slot 0
					// first, so a number applied to a text-only function is passed as its text
					// form.
					if(hasAppliedVariable) {
						if(isTask) {
							argTypes = DelugeFunctionUtil.getTaskArgTypes(functionName, arg.getArgType(0).getTypeAsString(), argInd);
						}
						else if(DelugeFunctionUtil.isValidFunction(functionName, arg.getArgType(0).getTypeAsString(), functionExpression))
						{
							argTypes = DelugeFunctionUtil.getArgTypes(functionName, arg.getArgType(0).getTypeAsString(), argInd, false);
						}
						else if(DelugeFunctionUtil.isValidFunction(functionName, DelugeType.STRING.toString(), functionExpression))
						{
							argTypes = DelugeFunctionUtil.getArgTypes(functionName, DelugeType.STRING.toString(), argInd, false);
							val = ExpressionUtil.typeCast(arg.getArgValue(0), DelugeType.STRING, referencer);
							arg.addArgType(0, DelugeType.STRING);
							arg.addArgValue(0, val);
						}
						if(argTypes != null) {
							for (DelugeType j : argTypes) {
								possibleDataTypes.add(j.toString());
							}
						}
					}
					// An ARRAY-typed parameter takes all arguments at once as one collection
					// value. Setting argInd to argCnt makes the loop end after this pass.
					if (argTypes != null && argTypes.contains(DelugeType.ARRAY)) {
						// Ignore argument expressions to evaluate while a list of arguments is passed,
						// directly evaluate all arguments at once.
						argNode = arguments;
						val = ExpressionUtil.evaluateColVal(arguments,executionContext);
						argInd = argCnt;
					} else if(arguments[argInd] instanceof KeyValuePairExpression && DRE_SPECIFIC) {
						ErrorConstants.fileError(102, "KeyValNotAllowed", "KeyValNotAllowedMessage", new String[] {  functionName	}, functionExpression.getLine());
					} else {
						argNode = new DelugeExpression[] { arguments[argInd] };
						// A key:value argument to an invoke action contributes its evaluated value
						// plus a key/value entry in the raw argument list, which
						// getInvokeActionArgs later matches by key.
						if(isInvokeAction && argNode[0] instanceof KeyValuePairExpression)
						{
							DelugeExpression key= ((KeyValuePairExpression)argNode[0]).getKey();
							argNode = new DelugeExpression[] { ((KeyValuePairExpression)argNode[0]).getValue() };
							val = argNode[0].evaluate(executionContext);
							argObject.add(new AbstractMap.SimpleEntry(key, val));
						}
						else
						{
							val = argNode[0].evaluate(executionContext);
							argObject.add(val);
						}
						if(val instanceof Collection)
						{
							val= new TSCollection(((Collection)val).getObj());
						}
					}
					// Form-field values are reduced before typing. A group field gives its first
					// lookup value or "". A single-value lookup select gives its first lookup
					// value, and a collection gives the whole lookup list.
					if (val instanceof LocalValueObject) {
						ValueInterface value = (ValueInterface) val;
						if (value.getNViewComponent() != null) {
							if (value.getNViewComponent().isGroupField()) {

								val = (value.getLookupFieldValues() != null && !value.getLookupFieldValues().isEmpty()) ? value.getLookupFieldValues().get(0) : "";
							}
							if (value.getNViewComponent().isLookup()) {
							val = value.getLookupFieldValues() != null
									&& (value.getNViewComponent().isSingleSelectComponent()
											|| value.getNViewComponent().isMultiSelectComponent())
									&& !value.isCollection() ? value.getLookupFieldValues().get(0): value.getLookupFieldValues();
							}
						}
					}
					dataType = getDataType(val, argNode[0]);
					dataType = ( possibleDataTypes.contains("OBJECT") ) ? DelugeType.OBJECT: dataType;
					// In DRE_SPECIFIC, without an applied value, the first argument plays the
					// applied role and takes the applied-position types. Later built-in arguments
					// use index argInd-1, while integration functions keep argInd.
					if(DRE_SPECIFIC)
					{
						if(!hasAppliedVariable && !DelugeFunctionUtil.isUrlFunction(functionName)) 
						{
							if( argInd == 0 && !FunctionsUtil.isIntegrationFunction(functionName)) 
							{
								if(!hasAppliedVariable && DataTypes.isDateTime(val) && functionName.equalsIgnoreCase("unixEpoch")) {
									ErrorConstants.fileError(102, "dataTypError", "argumentsTypeCastErrForBuiltIns", 
											new String[] {"DATE-TIME", "TEXT", functionName }, functionExpression.getLine());
								}
								
								possibleDataTypes = (ArrayList) DelugeFunctionUtil.PossibleAppliedDataTypes(functionName);
							} 
							else if(DelugeFunctionUtil.isBuiltInFunction(functionName) || FunctionsUtil.isIntegrationFunction(functionName))
							{
								argTypes = DelugeFunctionUtil.getArgTypes(functionName, null, FunctionsUtil.isIntegrationFunction(functionName) ? argInd : (argInd-1), false);
								for (DelugeType j : argTypes) {
									possibleDataTypes.add(j.toString());
								}
							}
						}
    					 }else {
						// A null integration argument takes its declared type at that position.
						if(FunctionsUtil.isIntegrationFunction(functionName) && val == null) 
						{
							dataType = DelugeFunctionUtil.getArgTypes(functionName, "OBJECT", argInd, false).get(0);
						}
						else if(DelugeFunctionUtil.isTimeFunction(functionName) && val instanceof BigDecimal)  
						{								
							dataType = DelugeType.BIGINT;
							val = new Long( ((BigDecimal) val).intValueExact() );
						}
						else if(DataTypes.isTime(val)) 
						{
							dataType = DelugeType.TIME;
						}
						else if(dataType.equals(DelugeType.RESPONSEOBJECT)) 
						{
							String responseObjectdataType = ((ResponseObject)val).fetchClass()!=null ? ((ResponseObject)val).fetchClass().getSimpleName() : String.valueOf(DelugeType.STRING);
							if(responseObjectdataType.equals(TSHashMap.class.getSimpleName()))
								dataType = DelugeType.MAP;
							else 
								 dataType = DelugeType.fromStringType(responseObjectdataType);
						}
						else
						{
							dataType = getDataType(val, argNode[0]);
						}
						// A single declared parameter type overrides the detected one; ARRAY maps
						// to OBJECT.
						dataType = ((argTypes!=null && argTypes.size()==1) ? (argTypes.contains(DelugeType.ARRAY) ? DelugeType.OBJECT: argTypes.get(0) ) : dataType);
					}

					// URL functions try each accepted type in order and keep the first cast that
					// is neither null nor empty text. Only a cast exception on the last type files
					// requireddataTypeErr. Example: with accepted [MAP, STRING] the message lists
					// "MAP/STRING". When every cast yields null or empty text, no slot is added.
					if (DelugeFunctionUtil.isUrlFunction(functionName)) {
						urlargTypes = DelugeFunctionUtil.getUrlFuncArgType(functionName, argInd);
						StringBuilder requireddata = new StringBuilder();
						if (!urlargTypes.contains(dataType)) {
							for (int i = 0; i < urlargTypes.size(); i++) {
								requireddata.append(urlargTypes.get(i).toString());
								try {
									Object castVal = ExpressionUtil.typeCast(val, urlargTypes.get(i), executionContext.getReference());

									if (castVal != null && !(castVal.equals(""))) {
										arg.addArgType(totalArgs, urlargTypes.get(i));
										arg.addArgValue(totalArgs, castVal);
										totalArgs++;
										break;
									}
									// It will fall to catch block, if string present. So, if null or empty string
									// is passed
									else {
										LOGGER.log(Level.SEVERE,"--------Null or empty string addition missing for the function  {0} at index {1}------", new Object[] { functionName, argInd });
									}
								} catch (ExecutionException | DataTypeException exc) {
									if (i == urlargTypes.size() - 1) {
										if(val instanceof TSArrayList && ((TSArrayList)val).isEmpty() && ((TSArrayList)val).isCollection() && urlargTypes !=null && urlargTypes.contains(DelugeType.MAP)) {
											LOGGER.log(Level.SEVERE, "Map function applied over empty collection for the function {0} at index {1}", new String[] {functionName, String.valueOf(argInd) });
										}
										ErrorConstants.fileError(102, "mismatchDataTypeExp", "requireddataTypeErr", new String[] { requireddata.toString(), dataType.getTypeAsString(), String.valueOf(argInd + 1) }, argNode[0].getLine());

									}
								}

								requireddata.append("/");
							}
						} else {
							arg.addArgType(totalArgs, dataType);
							arg.addArgValue(totalArgs, val);
							totalArgs++;
						}
					}
					else if(!DRE_SPECIFIC)
					{
						arg.addArgType(totalArgs, dataType);

						if (!DelugeFunctionUtil.isUrlFunction(functionName) && !FunctionsUtil.isIntegrationFunction(functionName) && DataTypes.isDateTime(val) &&  functionName.equalsIgnoreCase("unixEpoch")) { 
							ErrorConstants.fileError(102, "dataTypError", "argumentsTypeCastErrForBuiltIns", 
									new String[] {FunctionsUtil.getDataTypeText("TIMESTAMP"), "STRING", functionName }, functionExpression.getLine());
						}
						// Maps pass through uncast. Other values are cast using the applied
						// variable's declared value type when one is known. A failed cast files
						// dataTypeMismatch, but the value is stored anyway.
						if (dataType.getTypeAsString().equals(DataTypes.DelugeType.MAP.getTypeAsString())) {
							arg.addArgValue(totalArgs, val);
						} else {
							try {
								ValueInterface valObj = executionContext.getReference().getWfResult().getValueObject(appliedVar.getExpression() == null ? null : appliedVar.getExpression().toString());
								if(valObj != null && valObj.getDataType()!=null && val!=null)
								{
									val = getTypeCastedValue(val, valObj, functionName, dataType, referencer);
								}
								else
									val = ExpressionUtil.typeCast(val, dataType, referencer);

							} catch (Exception ex) {
								LOGGER.log(Level.SEVERE, "Error on getting argument details:: ", ex);								
								referencer.getResultant().fileError(100, "invalidValueExp", "dataTypeMismatch", new String[] { dataType.getTypeAsString(), DelugeType.getDataType(val).getTypeAsString() }, functionExpression.getLine());
							}
							arg.addArgValue(totalArgs, val);
						}
						totalArgs++;
					}
					else if(!DelugeFunctionUtil.isBuiltInFunction(functionName) && !DelugeFunctionUtil.isBuiltInTask(functionName))
					{
						arg.addArgType(totalArgs, dataType);
						val = typecastVal(val, dataType, functionExpression, false, arg, referencer );
						arg.addArgValue(totalArgs, val);
						totalArgs++;
					}
					else
					{
						RunTimeArg argTypecasted = typecasting(possibleDataTypes, dataType, val, functionExpression,
								totalArgs, argInd, false, executionContext);
						if (argTypecasted != null)
						{
							Object appliedVarValue = arg.getArgValue(0);

							if (val instanceof AbstractMap.SimpleEntry)
							{
								if (appliedVar.getExpression() == null || appliedVarValue instanceof HashMap)
								{

								}
								else
								{
									if (appliedVarValue instanceof List && !((List) appliedVarValue).isEmpty())
									{
										LOGGER.log(Level.SEVERE, ":::::::CONVERTING TO MAP:::::::");
										if(functionName.equals("insert")) {
										
											if(!referencer.getClientInterface().isInsertResetBehaviorEnabled()) {
											ErrorConstants.fileError(100, "IncompatibleDataTypeForCollection",
													"CollectionTypeIsMap", new String[] { "List", "Key/Value"},
													functionExpression.getLine());
											}
											LOGGER.log(Level.SEVERE, ":::::::CONVERTING TO MAP INSERT:::::::");
										}
									}
									appliedVarValue = new TSHashMap();
									arg.addArgType(0, DelugeType.MAP);
									arg.addArgValue(0, appliedVarValue);
									executionContext.getReference().getWfResult().addVariableUsingExpr(
											ExpressionUtil.getTextOfExpression(appliedVar.getExpression()),
											appliedVarValue, null, DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY);
								}
							}
							else if (!(val instanceof AbstractMap.SimpleEntry) && appliedVarValue instanceof HashMap
									&& functionName.equalsIgnoreCase("insert"))
							{
								ErrorConstants.fileError(100, "IncompatibleDataTypeForCollection", "CollectionTypeIsMap", new String[] {
										"Key/value",
										FunctionsUtil.getDataTypeText(DelugeType.getDataType(val).getDisplayType()) },
										functionExpression.getLine());
							}
							arg.addArgType(totalArgs, argTypecasted.getArgType(totalArgs));
							// to get value if it is Valueobject in function get
							if(argTypecasted.getArgValue(0) instanceof ValueInterface && functionName.equals("get"))
							{
							arg.addArgValue(0, argTypecasted.getArgValue(0));
							}
							arg.addArgValue(totalArgs, argTypecasted.getArgValue(totalArgs));
							totalArgs++;
						}
					}
				}
				// The raw evaluated arguments are kept separately from the cast values; the
				// invoke-action mapping in execute reads them through getArgs.
				arg.setArgs(argObject);
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Error on getting argument details:: ", ex);
				if(ex instanceof ArithmeticException){
					LOGGER.log(Level.SEVERE, "Exception Occured Argument TypeCast EvalFunction ArithmeticException");
				} else {
					LOGGER.log(Level.SEVERE, "Exception Occured Argument TypeCast EvalFunction");
				}
				throw ex;
			}
		}
		arg.setTotalArg(totalArgs);
		return arg;
	}
	/**
	 * Casts one value to one of the allowed type names and returns a RunTimeArg holding it at
	 * index totalArgs. A type already in the list, or an OBJECT entry, is accepted without a list
	 * search.
	 */
	public static RunTimeArg typecasting(List<String> possibleDataTypes, DelugeType dataType, Object val,
			FunctionExpression functionExpression, int totalArgs, int argInd, boolean isAppliedVar,ExecutionContext executionContext)
    {
		RunTimeArg argTypeCast = new RunTimeArg();
		boolean typecasted = false;
		String functionName = functionExpression.getFunctionName();
		Boolean isJSONPath=null,notStartsWithLessthan=null;
		// For get on a value that is not text starting with "<", STRING is removed from the
		// caller's list unless the first argument's unquoted text starts with "/". Example:
		// get("/a/b") keeps STRING, but get(2) drops it.
		if(functionName.equalsIgnoreCase("get") && val!=null&& 
				(notStartsWithLessthan=(val instanceof String? !((String)val).startsWith("<"):true)))
		{
			String arg= null;
			if(functionExpression.getArguments()!=null && functionExpression.getArguments().length>0)
			{
			 DelugeExpression delugeExpression = functionExpression.getArguments()[0];
			 arg =ExpressionUtil.getTextOfExpression(delugeExpression);
			}
			
			arg=arg!=null?arg.replaceAll("\"", "").trim():null;
			isJSONPath=(arg!=null && arg.startsWith("/"));
			
			if(!isJSONPath)
				possibleDataTypes.remove("STRING");
		}
		if(!possibleDataTypes.contains(dataType.getTypeAsString()) && !possibleDataTypes.contains("OBJECT"))
		{	
			 // With several candidates the first type that typeCastAdditionalTypes accepts wins. A
			 // single candidate uses the plain typeCast and files the error itself when that cast
			 // fails.
			 if(possibleDataTypes.size() != 1)
			 {
				 int j=0;
          		for(String i : possibleDataTypes)
	            {
					
					if(functionName.equalsIgnoreCase("get") && notStartsWithLessthan != null && notStartsWithLessthan && i.equalsIgnoreCase(DataTypes.DelugeType.STRING.getTypeAsString())) {
						continue;
					}
	            	try {
	            		j++;
	            		val = EvalExpression.typeCastAdditionalTypes(val, DataTypes.DelugeType.fromStringType(i), executionContext.getReference().getSymbolTable().getDateFormat(),executionContext.getReference().getExternal().isListBracketsNeeded(), executionContext.getReference().getDatatypeFactory());
	            		dataType = DelugeType.fromStringType(i);
	            		typecasted = true;
	            		break;

	            	}catch(Exception ex) {
	            		if(j == possibleDataTypes.size())
	            		{
	            		}
	            	}
	            }
			 }
			 else
			 {
				 try {
		           val = ExpressionUtil.typeCast(val, DelugeType.fromStringType(possibleDataTypes.get(0)), executionContext.getReference());	           
					dataType = DelugeType.fromStringType(possibleDataTypes.get(0));
					typecasted = true;

	        }catch(Exception e) {
					LOGGER.log(Level.SEVERE, "Error on typecasting:: ", e);
	        	if(val instanceof TSArrayList && ((TSArrayList)val).isEmpty() && ((TSArrayList)val).isCollection() && possibleDataTypes.contains(DelugeType.MAP.getTypeAsString())) {
					LOGGER.log(Level.SEVERE, "Map function applied over empty collection for the function {0}", new String[] {functionName });	        		
	        	}
				 ErrorConstants.fileError(102, "dataTypError", "argumentsTypeCastErrForBuiltIns", 
						new String[]{functionName, FunctionsUtil.getDataTypeText(possibleDataTypes.toString())}, functionExpression.getLine());
			     }
			 }
			// The candidate names are rewritten in place to their display text before the error
			// lists them.
			if(!typecasted){
	        	if(val instanceof TSArrayList && ((TSArrayList)val).isEmpty() && ((TSArrayList)val).isCollection() && possibleDataTypes.contains(DelugeType.MAP.getTypeAsString())) {
					LOGGER.log(Level.SEVERE, "Map function applied over empty collection for the function {0}", new String[] {functionName });	        		
	        	}
				ListIterator itr = possibleDataTypes.listIterator();	
				while(itr.hasNext()) {
					itr.set(FunctionsUtil.getDataTypeText(itr.next().toString()));
		        	}
			 ErrorConstants.fileError(102, "dataTypError", "argumentsTypeCastErrForBuiltIns", 
					new String[]{functionName, FunctionsUtil.getDataTypeText(possibleDataTypes.toString())}, functionExpression.getLine());
			}
		}
		// An ARRAY candidate passes the value through uncast, typed OBJECT.
		if(possibleDataTypes.contains(DelugeType.ARRAY.getTypeAsString().toUpperCase()))
		{
			argTypeCast.addArgValue(totalArgs, val);
			argTypeCast.addArgType(totalArgs, DelugeType.OBJECT);
		}
		else
		{
			// Values that are already cast are stored as they are; otherwise typecastVal casts
			// them to the accepted type.
			val = typecasted ? val : typecastVal(val, dataType, functionExpression, isAppliedVar, argTypeCast, executionContext.getReference());
			argTypeCast.addArgValue(totalArgs, val);
			argTypeCast.addArgType(totalArgs, dataType);
		}
		return argTypeCast;
	}
	/**
	 * When the value is not the applied variable itself and that variable has a declared type, the
	 * cast is driven by the variable. A failed cast files dataTypeMismatch and returns null.
	 */
	private static Object typecastVal(Object val, DelugeType dataType, FunctionExpression functionExpression, Boolean isAppliedVar, RunTimeArg runTimeArg, ExecutionReferencer referencer) 
	{
		try
		{
			DelugeExpression firstNodeExpression =(functionExpression.getFirstChildExpression() != null ? functionExpression.getFirstChildExpression().getExpression() : null);
			ValueInterface valObj = referencer.getWfResult().getValueObject(ExpressionUtil.getTextOfExpression(firstNodeExpression));
			if(!isAppliedVar && valObj != null && valObj.getDataType()!=null)
			{
				val = getTypeCastedValue(val, valObj, functionExpression.getFunctionName(), dataType, referencer );
			}
			else
			{
				val = ExpressionUtil.typeCast(val, dataType, referencer);
			}
		}
		catch (Exception ex) 
		{
			 LOGGER.log(Level.SEVERE, "Error on typecasting:: ", ex);
			 referencer.getResultant().fileError(100,"invalidValueExp" ,"dataTypeMismatch",new String[]{dataType.getTypeAsString(),DelugeType.getDataType(val).getTypeAsString()},functionExpression.getLine());
			 return null;
		}
     return val;
	}
	
	/**
	 * For list variables used by list functions (other than get, remove, sort, sublist and
	 * getasstring), values are cast to the list's element type. A List passed to a non-LIST
	 * parameter gives its first element, and a LIST parameter is converted element-wise. Other
	 * cases cast to dataType as asked.
	 */
	private static Object getTypeCastedValue(Object val, ValueInterface valObj, String functionName, DelugeType dataType, ExecutionReferencer referencer) {
		
		if(valObj.getValue() instanceof List)
		{
		  List listfunctions = new ArrayList(Arrays.asList("get", "remove", "sort", "subList".toLowerCase(), "getasstring".toLowerCase()));
		  if((DelugeFunctionUtil.isListBuiltInTask(functionName) || DelugeFunctionUtil.isListFunction(functionName)) && !listfunctions.contains(functionName.toLowerCase()))
		  {
				DelugeType listType = valObj.getDataType();
				if(val instanceof List && !( dataType.toString().equals(DelugeType.LIST.getTypeAsString())))
				{
					val = ((List)val).get(0);
				}
				if(dataType.toString().equals(DelugeType.LIST.getTypeAsString()))
				{
					Boolean is24HrFormat= (referencer.getSymbolTable() != null)? referencer.getSymbolTable().is24HrFormat():true;
					val = DataTypes.getListOfType(val, listType, referencer.getDatatypeFactory(),is24HrFormat);
				}
				else
				{
					dataType = listType;
				}
			}
		}
		val = ExpressionUtil.typeCast(val, dataType, referencer);
		return val;
	}
	
	public static void evalSubformTask(FunctionExpression functionExpression, String functionName, ExecutionReferencer referencer) {
		// Applies only to insert or clear on a plain dotted expression. The first member names a
		// variable, and its child is a numeric field id in that variable's referenced form. A
		// subform field triggers the matching restriction check.
		if(functionExpression.getFirstChildExpression() != null && !functionExpression.getFirstChildExpression().isAppNameVar() && functionExpression.getFirstChildExpression().getExpression() instanceof DotExpression && (functionName.equals("insert") || functionName.equals("clear"))) {
			DotExpression appliedNode = (DotExpression)functionExpression.getFirstChildExpression().getExpression();
			DotExpression.Member varDefNode = appliedNode.getChild(0);
			String fetVarName = varDefNode.getText();
			DotExpression.Member lookupNode = varDefNode.getChild(0);
			String fieldLinkName = lookupNode.getText();
			ValueInterface valObj = referencer.getWfResult().getValueObject(fetVarName);
			NView fetSymTable = valObj.getReferenceForm();
			NViewComponent fieldDet = fetSymTable!= null ? fetSymTable.getNViewCompDetail(Long.valueOf(fieldLinkName)) : null;
			String restrictedFunction = functionName.equals("insert") ? "SUBFORM_INSERT" : "SUBFORM_CLEAR";
			if(fieldDet != null && fieldDet.isSubForm()) {
				referencer.getExecutionRestrictions().validateDataAccessRestriction(restrictedFunction, functionExpression.getLine());
			}
		}
	}
	/**
	 * Literals are typed from their token type as well as the value, so a constant keeps its
	 * literal kind; other expressions are typed from the runtime value alone.
	 */
	public static DelugeType getDataType(Object value,DelugeExpression expression)
	{
		DelugeType dataType;
		if(expression instanceof ConstantExpression)
		{
				dataType = DataTypes.getObjectDataType(value, ((ConstantExpression)expression).getType());
		}
		else 
		{
				dataType = DataTypes.DelugeType.getDataType(value);
		}
		return dataType;
	}
	
	/**
	 * Applies a list task to a lookup value. The lookup value list and the primary-key list are
	 * kept in step through the value-to-PK map, and the result is written to the current record
	 * when it belongs to the form.
	 */
	public static Object valObjectListTasks(String functionName, ValueInterface valObj, Object arg, FunctionExpression functionExpression, ExecutionReferencer reference) {
		Object returnval = null;
		List ids = new ArrayList();
		NView refForm = valObj.getReferenceForm();
		NViewComponent lookupComp = valObj.getNViewComponent();
		NViewComponent referenceComp = null;
		if (lookupComp != null) {
			referenceComp = lookupComp.getNextComponent(lookupComp.getRefNViewComp());
		}
		else {
			reference.getResultant().fileError(102, "mismatchDataTypeExp", "fetchedcollectionerror", 	new String[] { functionName	}, functionExpression.getLine());
		}
		referenceComp.getColumnName().equals(refForm.getBasedIDColumn());
		Map valuesVsPks = valObj.getValuesVsPks();
		// A List argument contributes every element and any other non-null argument contributes
		// itself.
		if (arg != null) {
			if(arg instanceof List) {
				ids.addAll((List)arg);
			}else {
				ids.add(arg);
			}
		}
		if (valObj.getLookupFieldValues() == null) {
			valObj.setLookupFieldValues(new ArrayList());
		}
		// Known values reuse their PK and are not added to the PK list twice. Unknown values are
		// fetched from the referenced table by column, added to the form's entity set, and their
		// PKs and values are appended.
		if (functionName.equalsIgnoreCase("add") || functionName.equalsIgnoreCase("addAll")) {
			List userGivenIDs = new ArrayList();
			Iterator iter = ids.iterator();
			List pkVals = valObj.getPKs();
			while (iter.hasNext()) {
				Object id = iter.next();
				if (valuesVsPks.containsKey(id)) {
					Object pk = valuesVsPks.get(id);
					if (!pkVals.contains(pk)) {
						pkVals.add(pk);
					}
					valObj.getLookupFieldValues().add(id);
				} else {
					userGivenIDs.add(id);
				}
			}
			if (userGivenIDs.size() > 0) {
				List<Entity> entities = reference.getExternal().getEntityForHardCodedValues(refForm.getTableName(), referenceComp.getColumnName(), userGivenIDs);
				EntitySet entitySet = EntitySet.getInstance();
				entitySet.addEntities(entities);
				List<Long> hardCodedPKs = entitySet.getValues(refForm.getPk());
				List<Long> hardCodedIDs = entitySet.getValues(referenceComp.getColumnName());
				reference.getRunTimeApp(refForm.getAppID()).getForm(refForm.getFormID()).getEntitySet().addEntities(entities);
				valObj.getPKs().addAll(hardCodedPKs);
				ExpressionUtil.addValuesVsPks(entitySet, referenceComp.getColumnName(), valObj, reference);
				valObj.getLookupFieldValues().addAll(hardCodedIDs);
			}
		} else if (functionName.equalsIgnoreCase("clear")) {
			valObj.getPKs().clear();
			valObj.getLookupFieldValues().clear();
		} else if (functionName.equalsIgnoreCase("removeAll")) {
			Iterator iter = ids.iterator();
			List<Long> pkVals = valObj.getPKs();
			while (iter.hasNext()) {
				Object id = iter.next();
				if (valuesVsPks.containsKey(id)) {
					pkVals.remove(valuesVsPks.get(id));
				}
			}
			valObj.getLookupFieldValues().removeAll(ids);
		} else if (functionName.equalsIgnoreCase("removeElement")) {
			boolean hasMoreOccurance = valObj.getLookupFieldValues().indexOf(arg) < valObj.getLookupFieldValues().lastIndexOf(arg);
			if (!hasMoreOccurance) {
				Iterator iter = ids.iterator();
				List<Long> pkVals = valObj.getPKs();
				while (iter.hasNext()) {
					Long id = (Long)iter.next();
					if (valuesVsPks.containsKey(id)) {
						pkVals.remove(valuesVsPks.get(id));
					}
				}
			}
			valObj.getLookupFieldValues().remove(arg);
		} else if (functionName.equalsIgnoreCase("remove")) {
			// Removes by position: the element at that index is looked up, follows the same
			// single-occurrence PK rule, and is returned. An empty list or an index not below the
			// size is filed as an error first.
			int index=new Long(arg.toString()).intValue();
			if(valObj.getLookupFieldValues().isEmpty())
				reference.getResultant().fileError(102, "invalidValueExp", "functionappiledonNullErr", 	new String[] { functionName }, functionExpression.getLine());
			else if(valObj.getLookupFieldValues().size()<= index)
				reference.getResultant().fileError(102, "indexOutOfBoundsExcep", "indexGreaterMessage", new String[]{arg.toString()}, functionExpression.getLine());
			ids = new ArrayList();
			arg = valObj.getLookupFieldValues().get(index);
			ids.add(arg);
			boolean hasMoreOccurance = valObj.getLookupFieldValues().indexOf(arg) < valObj.getLookupFieldValues().lastIndexOf(arg);
			if (!hasMoreOccurance) {
				List<Long> pkVals = valObj.getPKs();
				Iterator<Object> iter = ids.iterator();
				while (iter.hasNext()) {
					Object id = iter.next();
					if (valuesVsPks.containsKey(id)) {
						pkVals.remove(valuesVsPks.get(id));
					}
				}
			}
			returnval = valObj.getLookupFieldValues().remove(index);
		} else if (functionName.equalsIgnoreCase("sort")) {
			// The argument must be a Boolean; false sorts descending. The PK list is rebuilt from
			// the distinct sorted values, and a copy of the sorted values is returned.
			if (arg != null && !(boolean) arg) {
				Collections.sort(valObj.getLookupFieldValues(), Collections.reverseOrder());
			} else {
				Collections.sort((List) valObj.getLookupFieldValues());
			}
			returnval = new ArrayList(valObj.getLookupFieldValues());
			List pks = new ArrayList();
			for (Object pk : valObj.getLookupFieldValues().stream().distinct().collect(Collectors.toList())) {
				pks.add(valuesVsPks.get(pk));
			}
			valObj.getPKs().clear();
			valObj.getPKs().addAll(pks);
		}
		if (reference.getRunTimeForm() != null) {
			RunTimeForm liveForm = reference.getRunTimeForm();
			NView nview = null;
			try {
				nview = reference.getSymbolTable().getNView(liveForm.getFormID());
			} catch (Exception e) {
				LOGGER.log(Level.INFO,e.getMessage(),e);
			}
			// The PK list is written to the current record's relation column only when the form
			// has this component, the record has that column and the value is not the old-value
			// snapshot.
			if (nview.hasNViewComp(lookupComp.getComponentID()) && reference.getRunTimeForm().getCurrentEntity().hasColumn(lookupComp.getRelTableName()) && !valObj.isOldValue()) {
				reference.getRunTimeForm().getCurrentEntity().addOrUpdateColumn(lookupComp.getRelTableName(), valObj.getPKs());
			}
			// A plain variable holding this lookup gets the lookup values when it has none yet, or
			// null when they are empty.
			if(functionExpression.getFirstChildExpression() != null && !(functionExpression.getFirstChildExpression().getExpression() instanceof ReferenceIDExpression) && !(functionExpression.getFirstChildExpression().getExpression() instanceof DotExpression) &&  reference.getWfResult().hasVariable(((NoChildExpression)functionExpression.getFirstChildExpression().getExpression()).getText())) {
				NoChildExpression noChildExpression = (NoChildExpression)functionExpression.getFirstChildExpression().getExpression();
				ValueInterface variableObj = reference.getWfResult().getValueObject(noChildExpression.getText());
				if(variableObj.getLookupFieldValues() == null)
				{
					LOGGER.log(Level.SEVERE, "Enters 'if' check :: variableObj.getLookupFieldValues() == null");
					variableObj.setLookupFieldValues(valObj.getLookupFieldValues().isEmpty()?null:valObj.getLookupFieldValues());
				}
			}
		}
		return returnval;
	}
	private static HashMap<String, Object> entityToHashMap(ValueInterface valObj, ExecutionReferencer referencer) {

		Entity currentEntity = getEntity(valObj, referencer);
		NView nview = valObj.getReferenceForm();
		return entityToHashMap(currentEntity, nview, referencer);
	}
	/**
	 * The value is either the record itself or a list whose first element is its PK, resolved in
	 * the referenced form's entity set.
	 */
	private static Entity getEntity(ValueInterface valObj ,ExecutionReferencer referencer)
	{
		Object returnValue = valObj.getValue();
		if(returnValue instanceof Entity)
		{
			LOGGER.log(Level.SEVERE, "value inside ValueObject is instanceof Entity::: value = {0}", new Object[] {returnValue.toString()});
			return (Entity)returnValue;
		}
		Long pk = (Long) ((List)valObj.getValue()).get(0);
		NView nviewObj = valObj.getReferenceForm();
		RunTimeForm runTimeFormObj = referencer.getRunTimeApp(nviewObj.getAppID()).getForm(nviewObj.getFormID());
		return runTimeFormObj.getEntitySet().getEntity(pk);
	}
	
	/**
	 * Keys are component link names. Notes components and components without a column are skipped.
	 */
	public static HashMap<String, Object> entityToHashMap(Entity currentEntity, NView nview, ExecutionReferencer referencer) {
		List<NViewComponent> comps= nview.getNViewComponents();
		HashMap resultMap = new HashMap();
		for (NViewComponent nviewComp : comps) {			
			String compName = nviewComp.getLinkName();
			
			if(!nviewComp.isNotesComponent()) {
				if(nviewComp.getColumnName() == null) {
					continue;
				}
				
				//look up component showing null otherthanPickList
				if((nviewComp.isLookup() || (nviewComp.isSelectComponent() && !nviewComp.isInlineComponent()) ))
				{
					List<Entity> entities = new ArrayList<Entity>();
					entities.add(currentEntity);
					Object value = null;
					try
					{
						value = ExpressionUtil.getValue(ExpressionUtil.getLookupEntity(nviewComp.getRefNView(), nviewComp, entities, false, false, referencer), nviewComp.getColumnName());
					}catch(Exception e)
					{
						LOGGER.log(Level.INFO,e.getMessage(),e);
					}
					Object relValue = currentEntity.getValue(nviewComp.getRelTableName());
					if(!nviewComp.isLookup() && ("".equals(relValue) || relValue==null || (relValue instanceof List && ((List)relValue).isEmpty())) )
					{
						resultMap.put(compName,relValue);
					}
					else
					{
						resultMap.put(compName, value);
					}
				}
				else if(nviewComp.isGroupField()) {
					//Handling for GroupField component 

					List<Entity> entities = new ArrayList<Entity>();
					entities.add(currentEntity);
					//Composite column name
					String columnName = nviewComp.getColumnName();
					Map compositeMap = new HashMap();
					//to read proper composite column value
					if(currentEntity.getValue(columnName)!=null)
					{
						Entity compositeEntity = ExpressionUtil.getCompositeFieldEntities(entities, nviewComp, false, referencer).get(0);
						List<NViewComponent> groupComponents = nviewComp.getGroupComponents();
						for(NViewComponent groupComponent : groupComponents) {
							Object value = compositeEntity.getValue(groupComponent.getColumnName());
							if(value!=null)
							{
								compositeMap.put(groupComponent.getLinkName(),value);
							}
						}
					}
					resultMap.put(compName,compositeMap);
				}
				else
				{
					resultMap.put(compName,referencer.getExternal().getHandledValue(nviewComp,currentEntity.getValue(nviewComp.getColumnName())));
				}
			}
		}
		return resultMap;
	}

	/**
	 * Maps component id to record value, reading the relation column when one is set and the plain
	 * column otherwise, and only for columns the record has.
	 */
	private static HashMap<Long, Object> getCompIdVsValue(NView refNView,Entity entity)
	{
		HashMap<Long, Object> formComps = new HashMap<Long, Object>();
		List<NViewComponent> formCompBeans = refNView.getNViewComponents();
		for(NViewComponent formComp: formCompBeans)
		{
			String columnName = (formComp.getRelTableName()!=null ? formComp.getRelTableName() : formComp.getColumnName());
			if(entity.hasColumn(columnName))
			{
				formComps.put(formComp.getComponentID() , entity.getValue(columnName));
			}
		}
		return formComps;
	}
	/**
	 * A named connection: argument wins and ends the scan. Otherwise the last constant literal is
	 * used. Example: ("a", "conn1") gives conn1. An empty or "\"\"" name returns null, and the
	 * result has its quotes removed.
	 */
	public static String extractConnectionName(DelugeExpression[] arguments) {
    if (arguments == null || arguments.length == 0) {
        return null;
    }

    // Named connection ( connection: ... )
    String connectionFromNamed = null;
    // Last string literal (fallback)
    String lastStringLiteral = null;

    for (int i = 0; i < arguments.length; i++) {
        DelugeExpression arg = arguments[i];

        // Track last ConstantExpression (string literal)
        if (arg instanceof ConstantExpression) {
            lastStringLiteral = ((ConstantExpression) arg).getText();
        }
        // Check for named argument
        else if (arg instanceof KeyValuePairExpression) {
            KeyValuePairExpression kvp = (KeyValuePairExpression) arg;
            DelugeExpression keyNode = kvp.getKey();
            DelugeExpression valueNode = kvp.getValue();
            if (keyNode != null && valueNode != null) {
                if ("connection".toLowerCase().equals(keyNode.toString())) {
                    connectionFromNamed = valueNode.toString();
                    break; // found named — stop scanning
                }
            }
        }
    }

    // Prefer named connection if available
    String connectionName = connectionFromNamed != null ? connectionFromNamed : lastStringLiteral;

    if (connectionName == null || connectionName.isEmpty() || "\"\"".equals(connectionName)) {
        LOGGER.log(Level.SEVERE, "connection is empty");
        return null;
    }

    return ConstantsUtil.removeQuotes(connectionName);
}
}
