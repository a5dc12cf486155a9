/*
 * Evaluates one function or task call node from a parsed script tree and returns its value. When
 * the newer function engine accepts the call, that engine runs it. Otherwise getFunctionDetail
 * classifies the name. getArgumentDetails then evaluates the applied variable and the arguments
 * into a RunTimeArg of cast values and types. execute dispatches the call to one of four targets:
 * a configured integration function, an invoke action, a method called by reflection on a builtin,
 * XML, URL or cypher helper, or a user-defined function run in a child ExecutionReferencer. After
 * a builtin call, follow-up checks update special variables and enforce string and collection size
 * limits; URL and packaged calls are then counted against their call limits. The static
 * DRE_SPECIFIC flag picks between two strategies for argument typing, custom-function execution
 * and limit accounting.
 */
package com.zoho.deluge.execute;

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
import com.zoho.deluge.file.File;
import com.zoho.deluge.function.DelugeFunctionUtil;
import com.zoho.deluge.function.DelugeFunctions;
import com.zoho.deluge.function.FunctionDetailInterface;
import com.zoho.deluge.function.RunTimeArg;
import com.zoho.deluge.limitation.ExecutionLimits;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.RunTimeApp;
import com.zoho.deluge.livedata.SpecialVariable;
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
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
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
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.SizeLimitExceededException;

import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;
import org.json.JSONObject;

/**
 * Function to evaluate function parameter
 */
public class EvalFunction {

    /**
     * The owning expression evaluator. Every method here reaches through it for the execution
     * reference (symbol table, workflow result, external hooks, restrictions), for expression
     * evaluation and type casting, and for filing errors.
     */
    private EvalExpression evalExpr = null;
    static Logger logger = Logger.getLogger(EvalFunction.class.getName());

    /**
     * Key under which the length of an over-long string result is attached as a custom log entry.
     * execute adds it just before one log call and removes it right after.
     */
    public static final String C_STRINGLENGTH = "_c_stringlength";

    /**
     * 2 * 1024 * 1024 = 2,097,152. A cypher-function argument whose file size or string length is
     * above this has its size band and the call time logged by printContentLengthLogger.
     */
    private static final Integer LIMITATION_TO_PRINT_LOGGER = 2*1024*1024;

    private static final String ENCRYPTION_CONTENT_LENGTH = "_c_encryption_contentlength";
    private static final String ENCRYPTION_EXECUTION_TIME = "_c_encryption_executiontime";
    /**
     * 1.048576e+6 equals 1024 * 1024 = 1,048,576. So TWOMB_LIMIT is 2,097,152, FIVEMB_LIMIT is
     * 5,242,880 and TENMB_LIMIT is 10,485,760. All are Double values compared against long sizes
     * in printContentLengthLogger.
     */
    public static final Double ONE_MB =1.048576e+6;
    public static final Double TWOMB_LIMIT = 2*ONE_MB;
    public static final Double FIVEMB_LIMIT = 5*ONE_MB;
    public static final Double TENMB_LIMIT = 10*ONE_MB;

    /*
     * Results of toString longer than this (400 KB) are logged.
    */
    public static final Integer TO_STRING_LOGGER = 400*1024;
    /**
     * Read once when the class loads. When true: task sort names are renamed, argument types go
     * through typecasting with PossibleAppliedDataTypes, user functions run through
     * executeCustomFunction, and limits follow the first branch of throwUrlLimitError.
     */
    private static final Boolean DRE_SPECIFIC = ClientServiceFactory.getInstance().isDRESpecific();

    public EvalFunction(EvalExpression evalExpr) {
        this.evalExpr = evalExpr;
    }

    /**
     * function adding to differentiate the task function and normal function
     */
    public Object execute(CommonTree functionTree) {
        // Non-task entry point. The name is matched against builtin functions rather than builtin
        // tasks, and the task-only renaming of sort names later in execute does not apply.
        return execute(functionTree, Boolean.FALSE.booleanValue());
    }

    /**
     * executing function parameter, argument in function tree
     *
     * @return value object
     */
    public Object execute(CommonTree functionTree, boolean isTask) {
        // Parses the call tree into a FunctionTreeInteractor and asks the function engine for a
        // matching engine. A FunctionException there is only logged and leaves the engine null,
        // which sends the call down the legacy path below. When an engine is found and reports
        // execution enabled, the whole call goes to executeInFunctionEngineFlow and nothing else
        // in this method runs.
        FunctionTreeFunctionsExtractor functionsExtractor = new FunctionTreeFunctionsExtractor(functionTree, evalExpr.getReference());
        functionsExtractor.parseFunctionTree();
        FunctionTreeInteractor<ExecutionReferencer> functionTreeInteractor = functionsExtractor.getFunctionTreeInteractor();
        FunctionEngine functionEngine = null;
        WebhookLogger webhookLogger=null;

        try {
            functionEngine = evalExpr.getReference().getFunctionEngine().getEngine(functionTreeInteractor, false);
        } catch (FunctionException e1) {
            logger.log(Level.SEVERE, "--new engine execution logger---" , e1);
        }
        if (functionEngine != null && functionEngine.isExecutionEnabled()) {
            return executeInFunctionEngineFlow(functionTree, functionTreeInteractor);
        }

        // Legacy path. The name is classified before arguments are read because the packaged,
        // cypher and invoke-action flags change how getArgumentDetails treats the applied variable
        // and the arguments.
        Object returnVal = null;
        InvokeActionInterface invokeActionInterface=evalExpr.reference.getInvokeActionInterface();
        HashMap<String, Object> functionDetails = getFunctionDetail(functionTree, isTask);
        // Lowercased here. Later comparisons in this method against mixed-case literals therefore
        // either lowercase the literal too or use equalsIgnoreCase.
        String functionName = ((String) functionDetails.get("FUNCTION_NAME")).toLowerCase();
        // Cypher functions count as packaged for argument collection. Their applied variable is
        // therefore skipped by getArgumentDetails unless DRE_SPECIFIC is set.
        boolean isPackagedFunc = (Boolean) functionDetails.get("IS_PACKEDFUNC") || (Boolean) functionDetails.get("IS_CYPHERFUNC");
        boolean isInvokeAction = (Boolean) functionDetails.get("IS_INVOKE_ACTION");
        RunTimeArg argDetail = getArgumentDetails(functionTree, isPackagedFunc, isTask, isInvokeAction);

        // Initialize invoke action data structures.
        InvokeAction invokeAction = new InvokeAction();
        // Empty defaults for calls that are not invoke actions. If resolution below fails and
        // filing the error does not end the call, the ordering loop simply finds no elements.
        List<ActionElementsBean> actionElements = new ArrayList<>();
        Map<String, Object> invokeActionArgs = new HashMap<>();
        String completeFunctionName = ""; // Default value
        String connectionName = ""; // Default value

        if (isInvokeAction) {
            // Extract connection name before processing.
            connectionName = extractConnectionName((CommonTree) functionTree.getFirstChildWithType(33));
            // Resolve invoke action elements and arguments.
            try {
                // For an invoke action the lowercased name is a numeric action id. Long.valueOf
                // turns it into the key for the complete action string. That string selects the
                // action's elements for the connection. The raw arguments are then mapped to
                // element names using entry 2 of the array from getDelugeServiceAndVersion. Any
                // failure is logged and filed as error 149 with the function name.
                completeFunctionName = invokeActionInterface.getInvokeActionString(Long.valueOf(functionName));
                actionElements = invokeActionInterface.getActionElements(connectionName, completeFunctionName);
                invokeActionArgs = invokeAction.getInvokeActionArgs(actionElements, argDetail.getArgs(),invokeActionInterface.getDelugeServiceAndVersion(completeFunctionName)[2]);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while validating arguments", e);
                ErrorConstants.fileError(149, "invokeActionExecutionException", "invokeActionExecutionException", new String[] { functionName }, functionTree.getLine());
            }

            // Processing arguments for ordering.
            Map<String, Object> orderedArguments = new LinkedHashMap<>();
            List<ActionElementsBean> newActionElements = new ArrayList<>();

            // Rebuilds the arguments in the order the action declares its elements and drops
            // elements with no supplied value. Example: elements [a, b, c] with supplied {c, a}
            // give ordered arguments {a, c} and elements [a, c].
            for (int actEleInd = 0; actEleInd < actionElements.size(); actEleInd++) {
                ActionElementsBean param = actionElements.get(actEleInd);
                String paramName = param.getName();

                if (invokeActionArgs.containsKey(paramName)) {
                    orderedArguments.put(paramName, invokeActionArgs.get(paramName));
                    newActionElements.add(param);
                }
            }
            invokeActionArgs = orderedArguments;
            // If no supplied name matched any element, the full element list is kept instead of an
            // empty one.
            actionElements = (newActionElements.size() > 0) ? newActionElements : actionElements;
        }
        // The child of type 31 holds an explicit applied variable when present. It decides where
        // needAppliedVar reads the applied name, and whether the call counts as static during
        // argument validation.
        CommonTree appliedVarTree = (CommonTree) functionTree.getFirstChildWithType(31);
        // Runs before dispatch, so a subform insert or clear blocked by data-access restrictions
        // is rejected before the call's value is computed.
        evalSubformTask(functionTree, functionName);
        // Builtin, URL, cypher, packaged and invoke-action calls are handled in this branch. Only
        // names that getFunctionDetail marked custom reach the user-function branch at the end.
        if (!(Boolean) functionDetails.get("IS_CUSTOM")) {
            Object classInstance = null;
            SymbolTable symTable = evalExpr.getReference().getSymbolTable();
            // Format settings come from the script's symbol table. Without a symbol table, date
            // format and time zone are null and the 24-hour flag defaults to true.
            String dateFormat = (symTable != null) ? symTable.getDateFormat() : null;
            String timeZone = (symTable != null) ? symTable.getTimeZone() : null;
            Boolean is24HrFormat = symTable != null? symTable.is24HrFormat(): true;
            boolean isPlatformintegrationFunc=false;
            boolean isPushNotificationIntegrationFunc=false;
            // The URL restriction is checked first, with the uppercased name and category
            // URLFUNCTION. The from-service header is set only when the execution details carry a
            // current product name; the custom header source then adds its own headers. A webhook
            // logger is opened here and written in the finally block after the call.
            if ((Boolean) functionDetails.get("IS_URLFUNCTION")) {
                evalExpr.getReference().getExecutionRestrictions().validateRestrictFunction(functionName.toUpperCase(),"URLFUNCTION",null,functionTree.getLine());
                Map delugeExecutionDetails = evalExpr.getReference().getSystemProperties().getDelugeExecutionDetails();

                Map<String, String> productDetailsMap = new HashMap<>();
                // set the X-ZOHO-FROMSERVICE header
                if (delugeExecutionDetails.containsKey("CURRENT_PRODUCTNAME")) {
                    productDetailsMap.put("X-ZOHO-FROMSERVICE", delugeExecutionDetails.get("CURRENT_PRODUCTNAME").toString());
                    DelugeHeaderInterface delugeheaders=(DelugeHeaderInterface) delugeExecutionDetails.get("customHeaders");
                    delugeheaders.fillHeaders(productDetailsMap);
                }
		ClientInterface clientInterface = evalExpr.getReference().getClientInterface();
                webhookLogger= evalExpr.getReference().getResultant().addWebhookLogger(Category.INVOKE_URL,null,functionTree.getLine(),null);
                classInstance = new EvaluateUrlFunction(productDetailsMap,clientInterface.getWhitelistedURLs(),evalExpr,delugeExecutionDetails ,clientInterface.getServiceTeamHeaders(),evalExpr.getReference().getExternal().loadAndGetBuiltInLimitations(),webhookLogger);
            } else if ((Boolean) functionDetails.get("IS_CYPHERFUNC")) {
                classInstance = new CypherFunctions(evalExpr.getReference().getExternal(),evalExpr.getReference().getClientInterface());
            } else if ((Boolean) functionDetails.get("IS_PACKEDFUNC")) {
                logger.log(Level.SEVERE,"packedfunc check");
            } else if (BuiltInFunctions.isXMLFunction(functionName)) {
                classInstance = new EvaluateXmlFunction(dateFormat,timeZone,evalExpr.getReference().getExternal().getTimeZone(), is24HrFormat);
            } else {
                classInstance = new EvalBuiltInFunction(dateFormat, timeZone, evalExpr.getReference().getExternal().getTimeZone(), evalExpr.getReference().getExternal().isListBracketsNeeded(),
                        evalExpr.getReference().getDatatypeFactory(), is24HrFormat,evalExpr.getReference().getExternal().loadAndGetBuiltInLimitations());
            }
            // Builtin and XML calls must have a non-empty applied name. It comes from the text of
            // the explicit applied-variable child, or else from the first child's text. An empty
            // name is filed as error 102 with invalidValueExp.
            boolean needAppliedVar =!(Boolean) functionDetails.get("IS_URLFUNCTION") && !(Boolean) functionDetails.get("IS_PACKEDFUNC") && !(Boolean) functionDetails.get("IS_CYPHERFUNC");
            if(needAppliedVar){
                String appliedVar = (appliedVarTree != null && appliedVarTree.getChildCount() != 0) ? appliedVarTree.getChild(0).toStringTree().trim() : functionTree.getChild(0).getText();
                if (appliedVar == null || appliedVar.equals("")) {
                    evalExpr.fileError(102, "invalidValueExp", "invalidValueDetail", functionTree.getLine());
                }
            }
            // For a URL that isCreatorURL accepts, postUrl gets a header map in slot 2. If slot 2
            // is empty, a new map is added and the count grows by one. If slot 2 holds a Boolean,
            // it moves to slot 3 and a map takes its place. Example: postUrl(url, body, true)
            // becomes postUrl(url, body, {}, true) with four arguments.
            if(functionName.equalsIgnoreCase("postUrl") && argDetail.getArgValue(0)!= null ) {
                try {
                    String urlString = (String) argDetail.getArgValue(0);
                    if(evalExpr.getReference().getExternal().isCreatorURL(urlString)) {
                        if (argDetail.getArgValue(2) == null) {
                            argDetail.addArgValue(2, new TSHashMap());
                            argDetail.addArgType(2, DataTypes.DelugeType.MAP);
                            argDetail.setTotalArg(argDetail.getTotalArg() + 1);
                        }
                        else if(argDetail.getArgValue(2) instanceof Boolean) {
                            argDetail.addArgValue(3, argDetail.getArgValue(2));
                            argDetail.addArgType(3, argDetail.getArgType(2));
                            argDetail.addArgValue(2, new TSHashMap());
                            argDetail.addArgType(2, DataTypes.DelugeType.MAP);
                            argDetail.setTotalArg(argDetail.getTotalArg() + 1);
                        }
                        // The header map in slot 2 receives the app-chaining header. Any exception
                        // in this block is logged, and the call continues without the header.
                        TSHashMap headerMap = (TSHashMap)argDetail.getArgValue(2);
                        evalExpr.getReference().getExternal().setAppChainingHeader(evalExpr.getReference(), headerMap, urlString);
                    }
                }
                catch (Exception ex){
                    logger.log(Level.SEVERE,"Exception while adding X-ZOHO-APP-INFO to Invokeurl map :: ",ex);}
            }
            int argCnt = argDetail.getTotalArg();
            // classArgs mirrors the evaluated argument types for the method lookup. Example: three
            // arguments give a length of 3. A packaged call gets length 4, with index 3 set to
            // Map.class after the loop.
            Class[] classArgs = ((Boolean) functionDetails.get("IS_PACKEDFUNC")) ? new Class[(argCnt + 1)] : new Class[argCnt];
            if (argCnt > 0) {
                List<DelugeType> argTypes = argDetail.getArgsTypes();
                // Slot 0 holds the applied value. Its type fills classArgs[0] and also serves as
                // appliedType when each later argument is validated.
                String appliedType = argTypes.get(0).toString();
                classArgs[0] = argTypes.get(0).getJavaType();
                // An applied form entity is handled here without reflection. toMap converts the
                // whole record. insert and clear on a subform field go to the external subform
                // task, whose result is null. Any other list task goes to valObjectListTasks with
                // the second argument, or with null when there is none.
                if (appliedType.equalsIgnoreCase(DataTypes.DelugeType.NVIEW.getTypeAsString())) {
                    ValueInterface valObj = (ValueInterface) argDetail.getArgsValues()[0];
                    NViewComponent nviewComp = valObj.getNViewComponent();
                    if (functionName.equals("toMap".toLowerCase())) {
                        return evalExpr.entityToHashMap(valObj);
                    }
                    if (nviewComp!=null && nviewComp.isSubForm() && (functionName.equals("insert".toLowerCase()) || functionName.equals("clear".toLowerCase()))) {
                        Object vals = argDetail.getArgsValues().length > 1 ? argDetail.getArgsValues()[1] : null;
                        evalExpr.getReference().getExternal().evalSubFormTask(evalExpr.getReference(),functionName, valObj, (List)vals, functionTree, null);
                        return null;
                    } else if (DelugeFunctions.getListTaskDetail().containsKey(functionName.toUpperCase())) {
                        Object vals = argDetail.getArgsValues().length > 1 ? argDetail.getArgsValues()[1] : null;
                        return evalExpr.valObjectListTasks(functionName, valObj, vals, functionTree);
                    }
                }

                // A first child of type 815 is a component id in the current form. For a list task
                // on a multi-select, non-lookup component, the external update replaces normal
                // dispatch. Any exception here is logged at INFO, and dispatch continues as usual.
                if (functionTree.getChild(0).getType()==815 && DelugeFunctions.getListTaskDetail().containsKey(functionName.toUpperCase())) {
                    try {
                        NView form = evalExpr.reference.getSymbolTable().getNView(evalExpr.reference.getRunTimeForm().getFormID());
                        NViewComponent nviewComp = form.getNViewCompDetail(Long.parseLong(functionTree.getChild(0).toString()));

                        if (nviewComp.isMultiSelectComponent() && !nviewComp.isLookup()) {
                            Object value = evalExpr.getReference().getExternal().updateMultiSelectCheckBoxComponent(evalExpr.reference, functionName, nviewComp, argDetail, evalExpr.reference.getRunTimeApp(nviewComp.getRefNView().getAppID()), evalExpr.reference.getRunTimeForm());
                            return value;
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, e.getMessage());
                    }
                }

                // A call counts as static only when it has an explicit applied-variable child, is
                // not a task, and is neither packaged nor cypher. Runtime argument validation
                // receives this flag.
                boolean isStatic = appliedVarTree != null && ! isTask && !(Boolean) functionDetails.get("IS_PACKEDFUNC") && !(Boolean) functionDetails.get("IS_CYPHERFUNC");
                // Each pass validates argument argInd+1 against the applied type and records that
                // argument's Java type. The last pass does nothing. Example: argCnt 3 validates
                // indexes 1 and 2 and fills classArgs[1] and classArgs[2]. Validators are tried in
                // this order: cypher, URL, invoke action, then the general runtime check.
                for (int argInd = 0; argInd < argCnt; argInd++) {
                    if ((argInd + 1) < argCnt) {
                        String argType = argTypes.get(argInd + 1).toString();
                        if (FunctionsUtil.isCypherFunction(functionName)) {
                            DelugeFunctionUtil.validateCypherFuncArgs(functionName, appliedType, argType, argInd, argCnt, functionTree);
                        } else if (FunctionsUtil.isWebHookFunction(functionName)) {
                            DelugeFunctionUtil.validateUrlFuncArgs(functionName, appliedType, argType, argInd, argCnt, functionTree);
                        } else if (isInvokeAction) {
                            try {
                                // Unlike the other validators, the invoke-action check receives
                                // the type at argInd itself, together with the ordered action
                                // elements. A failure is logged and filed as error 149.
                                invokeAction.validateInvokeActionArgs(completeFunctionName, argTypes.get(argInd).toString(), argInd, functionTree.getLine(), actionElements);
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "Exception while validating invokeAction arg datatype", e);
                                ErrorConstants.fileError(149, "invokeActionExecutionException", "invokeActionExecutionException", new String[] { functionName }, functionTree.getLine());
                            }
                        } else {
                            DelugeFunctionUtil.validateRunTimeArgs(functionName, appliedType, argType, argInd, functionTree, isStatic, isTask);
                        }
                        classArgs[(argInd + 1)] = argTypes.get(argInd + 1).getJavaType();
                    }
                }
            }
            if ((Boolean) functionDetails.get("IS_PACKEDFUNC")) {
                classArgs[argCnt] = Map.class;
            }
            try {
                // Three dispatch routes follow, tried in order: a function with configuration in
                // FunctionsConfig, then an invoke action, then a method on the helper instance
                // called by reflection.
                HashMap<String, Object> delugeExecutionDetails = evalExpr.getReference().getSystemProperties().getDelugeExecutionDetails();
                // Configured integration functions receive the argument values as a list, plus
                // three maps: log identity, caller and product details, and data-source settings.
                // They also get the client, datatype factory, connection interface and an optional
                // webhook logger.
                if (FunctionsConfig.isFunctionConfigurationAvailable(functionName)) {
                    logger.log(Level.SEVERE,"--------Integration Function Name------ {0}",functionName);
                    Function function = FunctionsConfig.getFunction(functionName);
                    Map logDetailsMap=new HashMap();
                    logDetailsMap.put("zuid",evalExpr.getReference().getSystemProperties().getAdminZuID());
                    if(evalExpr.getReference().getRunTimeApp() != null){
                        logDetailsMap.put("appId",evalExpr.getReference().getRunTimeApp().getAppID());
                    }
                    logDetailsMap.put("Action","Deluge Script");
                    ClientInterface clientinterface = evalExpr.getReference().getClientInterface();
                    // Caller and product details for the integration. The product keys are copied
                    // only when a current product name is present, and the source category only
                    // when it is non-null. is24HrFormat travels as text, for example "true".
                    Map<String,String> detailsMap = new HashMap();
                    detailsMap.put("adminUserName",evalExpr.getReference().getSystemProperties().getAdminName());
                    detailsMap.put("adminscope",clientinterface.getAdminZUID().toString());
                    if (delugeExecutionDetails.containsKey("CURRENT_PRODUCTNAME")) {
                    detailsMap.put("CURRENT_PRODUCTNAME", delugeExecutionDetails.get("CURRENT_PRODUCTNAME").toString());
                    detailsMap.put("CURRENT_PRODUCT_DISPLAYNAME", delugeExecutionDetails.get("CURRENT_PRODUCT_DISPLAYNAME").toString());
                    detailsMap.put("CURRENT_PRODUCTNUMBER",delugeExecutionDetails.get("CURRENT_PRODUCTNUMBER").toString());
                    detailsMap.put("functionName", delugeExecutionDetails.get("functionName").toString());
                     if(delugeExecutionDetails.get("sourceExecutionCategoryName") != null) {
                         detailsMap.put("sourceExecutionCategoryName", delugeExecutionDetails.get("sourceExecutionCategoryName").toString());
                     }
                    }
                    detailsMap.put("IPAddress",evalExpr.getReference().getSystemProperties().getIPAddress());
                    detailsMap.put("zuid",clientinterface.getIscZuid().toString());
                     detailsMap.put("adminEmailId",evalExpr.getReference().getSystemProperties().getAdminMailID());
                    detailsMap.put("FUNCTIONNAME",function.getFullName());
                    detailsMap.put("is24HrFormat",is24HrFormat+"");
                    String appId = clientinterface.getAppId() != null ? clientinterface.getAppId().toString() : null;
                    detailsMap.put("appid", appId);
                    detailsMap.put("currentScriptAppID",  symTable != null ? symTable.getAppID().toString() : null);
                    detailsMap.put("Action","Deluge Script");

                    Map<String,Object> delugeDataDetailsMap = new HashMap<>();
                    delugeDataDetailsMap.put("enableNestedMapFix",Boolean.TRUE);
                    delugeDataDetailsMap.put("delugeDataSource",evalExpr.getReference().getDelugeDataSource());
                    delugeDataDetailsMap.put("DL_FILE_SIZE_LIMIT",(Integer)evalExpr.getReference().getExternal().loadAndGetBuiltInLimitations().get("DL_FILE_SIZE_LIMIT"));
                    delugeDataDetailsMap.put("reference",evalExpr.getReference());

                    // Replaced by a new integration-task logger when the function has web logging
                    // enabled, otherwise by null. The finally block writes it whenever it is
                    // non-null.
                    webhookLogger = function.getWeblogEnabled() ? evalExpr.getReference().getResultant().addWebhookLogger(Category.INTEGRATION_TASK,null,functionTree.getLine(),function.getService().getName()):null;
                    returnVal = function.execute(argDetail.getArgsValuesAsList(),logDetailsMap,clientinterface,detailsMap, evalExpr.getReference().getDatatypeFactory(),evalExpr.getReference().getConnectionInterface(), delugeDataDetailsMap,webhookLogger);
                    Service service=function.getService();
                    logger.log(Level.SEVERE, "Deluge IntegTask executed for service :: {0}" , service.getName());
                    // Only when the calling app has environments enabled and the service id is 37
                    // is the target app read from argument 1 and checked. The cross-app call is
                    // then logged.
                    boolean isEnvironmentEnabled = appId != null ? evalExpr.getReference().getExternal().isEnvironmentEnabled(Long.parseLong(appId)) : false;
                    if (isEnvironmentEnabled && service.getId() == 37) {
                        String appLinkName = clientinterface.getAppLinkName();
                        String targetAppLinkName = (String) argDetail.getArgValue(1);
                        boolean isEnvironmentEnabledForTargetApp = evalExpr.getReference().getExternal().isEnvironmentEnabled(targetAppLinkName);
                        logger.log(Level.SEVERE, " :: Creator Integration Task {0} executed from {1} and updated in {2}. isEnvironmentEnabled - {3} :: ", new String[]{functionName,appLinkName,targetAppLinkName, Boolean.toString(isEnvironmentEnabledForTargetApp)});
                    }

                    // These two flags keep services 60 and 25 out of the packaged-call limit
                    // accounting after the try block.
                    if(service.getId()  == 60){
                        isPlatformintegrationFunc=true;
                    }
                    if(service.getId()  == 25){
                        isPushNotificationIntegrationFunc=true;
                    }
                }else if(invokeActionInterface.isInvokeAction(functionName)){
                        try {
                            // Values are read in the ordered-element order, so index actEle lines
                            // up with actionElements. Values for field-group or dynamic elements
                            // are cast to STRING and parsed into a JSONObject before being sent.
                            Object[] argVals =invokeActionArgs.values().toArray(new Object[0]);
                            JSONObject args = new JSONObject();
                            for (int actEle = 0; actEle < argVals.length; actEle++) {
                                if(actionElements.get(actEle).getFieldGroup()!=null){
                                    argVals[actEle]= new JSONObject(evalExpr.typeCast(argVals[actEle], DelugeType.STRING).toString());
                                }else if(actionElements.get(actEle).isDynamic()){
                                    argVals[actEle]= new JSONObject(evalExpr.typeCast(argVals[actEle], DelugeType.STRING).toString());
                                }
                                // The element named connection is left out of the payload. The
                                // connection is passed separately as connectionName.
                                if(!actionElements.get(actEle).getName().equals("CONNECTION".toLowerCase()))
                                     args.put(actionElements.get(actEle).getName(), argVals[actEle]);
                            }
                            long start_time = System.currentTimeMillis();
                            returnVal=invokeActionInterface.executeAction(evalExpr.getReference().getRunTimeApp().getAppID(),connectionName,completeFunctionName,args);
                            long end_time = System.currentTimeMillis();
                            long difference = end_time - start_time;
                            logger.log(Level.SEVERE, "Time taken to execute invoke action task :::::::: Time = {0}", new Object[] { difference });
                        }catch(ExecutionException ex){
                            // An ExecutionException without a line (-1) is stamped with this
                            // call's line and rethrown. Any other failure is wrapped as
                            // invokeActionExecutionException naming the function.
                            if(ex.getLine() == -1){
                                ex.setLine(functionTree.getLine());
                            }
                            throw ex;
                        }catch(Exception e){
                            throw ExecutionException.getInstance(1,"invokeActionExecutionException", "invokeActionExecutionException", new String[]{functionName},functionTree.getLine(),e);
                        }
                }else {
                    Object[] argVals = argDetail.getArgsValues();
                    // Packaged and cypher names have their dots turned into underscores to form a
                    // method name. Example: a.b.c becomes a_b_c.
                    functionName = (((Boolean) functionDetails.get("IS_PACKEDFUNC")).booleanValue() || ((Boolean) functionDetails.get("IS_CYPHERFUNC")).booleanValue()) ? functionName.replaceAll("\\.", "_") : functionName;
                    // Sort-related task names on the non-DRE path, and getprefix and getsuffix
                    // unless the old builtin behaviour is on, gain a leading underscore. Example:
                    // sort becomes _sort, getprefix becomes _getprefix.
                    if ((functionName.contains("sort") && isTask && !DRE_SPECIFIC) || (((functionName.equals("getprefix")) || (functionName.equals("getsuffix"))) && !evalExpr.getReference().getExternal().isOldPopBuiltinFunc())) {
                        functionName = "_" + functionName;
                    }
                    // Under DRE_SPECIFIC, task sorts map to other helper methods: sort becomes
                    // sortin and sortkey becomes sortinkey. The name is already lowercase, so
                    // equalsIgnoreCase matches sortKey.
                    if (isTask && DRE_SPECIFIC) {
                        if (functionName.equalsIgnoreCase("sort")) {
                            functionName = "sortin";
                        } else if (functionName.equalsIgnoreCase("sortKey")) {
                            functionName = "sortinkey";
                        }
                    }
                    String serviceName = evalExpr.getReference().getSystemProperties().getServiceName();
                    // Strips the service prefix. Example: with service name svc, svc_lookup
                    // becomes lookup. String.replace removes every occurrence, not only a leading
                    // one.
                    functionName = functionName.replace((serviceName + "_"), "");
                    Method mthd = null;
                    try {
                        // getMethod matches the exact parameter types gathered in classArgs. A
                        // lookup failure is logged and rethrown into the generic catch below,
                        // which logs it and files it as exeExcep.
                        mthd = classInstance.getClass().getMethod(functionName.toLowerCase(), classArgs);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "-----Exception while getting method {0} {1}------",
                                new String[] { functionName.toLowerCase(), argDetail.getArgsTypes().toString() });
                        throw e;
                    }
                    // Only for the general builtin helper and names BuiltInFunctions lists as new
                    // string functions. The arguments go through FunctionsUtil.isSizeExceeded
                    // before the method runs.
                    if (classInstance instanceof EvalBuiltInFunction && BuiltInFunctions.isNewStringFunction(functionName)) {
                        FunctionsUtil.isSizeExceeded(functionName, argVals);
                    }
                    // The elapsed milliseconds are used only by the cypher size logging below.
                    long start_time = System.currentTimeMillis();
                    // Method.invoke wraps any exception the helper throws in
                    // InvocationTargetException. The catch below unwraps it and routes it by type.
                    returnVal = mthd.invoke(classInstance, argVals);
                    long end_time = System.currentTimeMillis();
                    long difference = end_time - start_time;
                    /* Special Variable Updation Starts */
                    Long specialVariableID = null;
                    // A tree with exactly two children whose first child's text parses as a Long
                    // may name a special variable. Non-numeric text is logged at INFO and ignored.
                    if(functionTree.getChildCount() == 2){
                        try {
                            specialVariableID = Long.parseLong(functionTree.getChild(0).getText());
                        } catch (NumberFormatException ex) {
                            logger.log(Level.INFO, "Assumed as Special Vairable But Not a ID");
                        }
                    }

                    // A special variable is written back only when all of these hold: a factory
                    // exists, it knows the id, the function is in BUILTIN_METHODS_FOR_UPDATE, and
                    // the variable is a collection, map or list.
                    if(specialVariableID!=null && evalExpr.getReference().getSpecialVariableFactory() != null && evalExpr.getReference().getSpecialVariableFactory().hasSpecialVariable(specialVariableID)){
                        if(evalExpr.getReference().getSpecialVariableFactory().BUILTIN_METHODS_FOR_UPDATE.contains(functionName.toLowerCase())){
                            SpecialVariable variable = evalExpr.getReference().getSpecialVariableFactory().getSpecialVariable(specialVariableID);
                            if (variable.getSpecialDatatType().equals(DelugeType.COLLECTION) || variable.getSpecialDatatType().equals(DelugeType.MAP)
                                    || variable.getSpecialDatatType().equals(DelugeType.LIST)) {
                                // The label used in denial errors: THIS.VARIABLES maps to Global
                                // Variable, THISAPP.VARIABLES to Application Variable, and
                                // anything else to Page Variable.
                                String variableType = "Page Variable";
                                if(variable.getSpecialType().equalsIgnoreCase("THIS.VARIABLES")){
                                    variableType = "Global Variable";
                                }
                                else if(variable.getSpecialType().equalsIgnoreCase("THISAPP.VARIABLES")){
                                    variableType = "Application Variable";
                                }
                                if(variable.isModifiable()){
                                    try{
                                        // isUpdateRestricted signals a restriction by throwing.
                                        // The exception gets the applied variable's line before
                                        // being rethrown.
                                        evalExpr.getReference().getSpecialVariableFactory().isUpdateRestricted();

                                    }
                                    catch(ExecutionException executeEx){
                                        executeEx.setLine(appliedVarTree.getLine());
                                        throw executeEx;
                                    }
                                    // The new value is argVals[0], the applied collection after
                                    // the builtin ran. A null value is filed as a denial; a
                                    // variable that is not modifiable is denied as well.
                                    Object value = argVals[0];
                                    if(value == null){
                                        ErrorConstants.fileError(139, "specialVariableModificationDenied", "specialVariableNullUpdateDenied", new String[]{variableType,variable.getSpecialVariableName()}, appliedVarTree.getLine());
                                    }
                                    variable.setSpecialValue(value);
                                }
                                else{
                                    ErrorConstants.fileError(139, "specialVariableModificationDenied", "specialVariableModificationDeniedVariableLevelError", new String[]{variableType,variable.getSpecialVariableName()}, appliedVarTree.getLine());
                                }
                            }
                        }
                    }
                    /* Special Variable Updation Ends */

                    if (classInstance instanceof CypherFunctions) {
                        // For cypher calls, each non-null argument is measured: a File by getSize,
                        // anything else by the length of toString. Example: a 3,000,000-character
                        // argument exceeds 2,097,152 and is logged in the 2 MB band as size 2.
                        for (Object result : argDetail.getArgsValues()) {
                            if (result != null) {
                                long size = result instanceof File ? ((File) result).getSize() : result.toString().length();
                                if (size > LIMITATION_TO_PRINT_LOGGER) {
                                    printContentLengthLogger(size, difference);
                                }
                            }
                        }
                    }
                    // A string result longer than 300,000 characters from a new string function
                    // other than isAscii is filed as error 124 (stringBuiltInLimit), with line -1.
                    if(classInstance instanceof EvalBuiltInFunction && returnVal != null && BuiltInFunctions.isNewStringFunction(functionName) && !functionName.toLowerCase().equals("isAscii".toLowerCase())){
                        if (returnVal.toString().length()>300000) {
                            ErrorConstants.fileError(124, "stringBuiltInLimit", "stringBuiltinResultSizeLimitation", new String[]{functionName}, -1);
                        }
                    }
                    if(functionName != null && functionName.equals("matches")){
                        // Each matches call increments a counter on the resultant.
                        evalExpr.getReference().getResultant().matchesIncremental();
                    }
                    Object firstArg = argDetail.getArgValue(0);
                    // After add, addAll, insert, insertall, put or putAll, the applied collection
                    // is checked against the execution collection-size limit. A TSCollection is
                    // unwrapped with getObj first. Reaching the limit throws
                    // CollectionSizeLimitReached at this call's line. The external hook can turn
                    // the check off.
                    if(firstArg!=null && functionName != null && !evalExpr.getReference().getExternal().isCollectionObjectSizeSkipNeeded()){
                        if (functionName.equalsIgnoreCase("add") || functionName.equalsIgnoreCase("addAll") ||
                                functionName.equalsIgnoreCase("insert") || functionName.equalsIgnoreCase("insertall") ||
                                functionName.equalsIgnoreCase("put") || functionName.equalsIgnoreCase("putAll") ) {


                            boolean isColObjSizeExceeded = false;
                            if (firstArg instanceof List || firstArg instanceof Map) {
                                isColObjSizeExceeded = ExecutionLimits.isCollectionObjectSizeLimitReached(firstArg);
                            } else if (firstArg instanceof TSCollection) {
                                isColObjSizeExceeded = ExecutionLimits.isCollectionObjectSizeLimitReached(((TSCollection) firstArg).getObj());
                            }

                            if (isColObjSizeExceeded) {

                                throw ExecutionException.getInstance(1, "CollectionSizeLimitReached", "CollectionSizeLimitReached", functionTree.getLine());
                            }
                        }
                    }
                    // toString results longer than 409,600 characters are logged with the applied
                    // Java type. The log also records whether the source list or map came from an
                    // invoke-url response.
                    if(firstArg!=null && functionName.equalsIgnoreCase("TOSTRING") && ((String)returnVal).length()>TO_STRING_LOGGER){
                        boolean isInvokeUrlRes=false;
                        if(firstArg instanceof TSArrayList){
                            isInvokeUrlRes=((TSArrayList) firstArg).isInvokeUrlRes();
                        }else if(firstArg instanceof TSHashMap){
                            isInvokeUrlRes=((TSHashMap) firstArg).isInvokeUrlRes();
                        }
                        logger.log(Level.SEVERE,":::toString:::EvalFunction:::type::{0}::length:::{1}::isInvokeUrlRes::{2}::",new Object[]{classArgs[0].getName(),((String)returnVal).length(),isInvokeUrlRes});
                    }
                }
                // Strings longer than EvalExpression.STRING_LENGTH are logged. Above
                // errorStringLength, when that is set, they are first filed as error 101 with the
                // limit in the message.
                if(returnVal instanceof String && ((String) returnVal).length()>EvalExpression.STRING_LENGTH){
                    if(EvalExpression.errorStringLength!=null && ((String) returnVal).length()>EvalExpression.errorStringLength){
                        ErrorConstants.fileError(101, "stringlimit", "stringlimitMsg", new String[] {String.valueOf(EvalExpression.errorStringLength)}, -1);
                    }
                    ClientServiceFactory.getInstance().addCustomLogs(C_STRINGLENGTH,((String) returnVal).length());
                    logger.log(Level.SEVERE,"-----String Lenght function----{0}",((String) returnVal).length());
                    ClientServiceFactory.getInstance().removeCustomLogs(C_STRINGLENGTH);
                }
            } catch (ExecutionException ex) {
                // An ExecutionException with a negative line is given this call's line before
                // filing.
                if (ex.getLine() < 0) {
                    ex.setLine(functionTree.getLine());
                }
                evalExpr.fileError(ex);
            } catch (InvocationTargetException itex) {
                logger.log(Level.SEVERE, "-----Invocation Target Exception----", itex);
                try {
                    // The cause is rethrown so it can be routed by type. A DataTypeException
                    // propagates to the caller; execution and function errors are filed with this
                    // call's line. Other runtime exceptions are filed only when caused by
                    // SizeLimitExceededException, and are otherwise logged at INFO and filed as
                    // exeExcep.
                    throw itex.getCause();
                } catch (ExecutionException ex) {
                    ex.setLine(functionTree.getLine());
                    evalExpr.fileError(ex);
                } catch (DataTypeException e) {
                    e.setLineNumber(functionTree.getLine());
                    throw e;
                }catch (FunctionExecutionException ex) {
                    ex.setLineNumber(functionTree.getLine());
                    evalExpr.fileError(ex.getErrorCode(), null, ex.getMessage(), new String[0], functionTree.getLine());
                } catch(RuntimeException exp){
                    // When the cause is SizeLimitExceededException, the configured file size limit
                    // is reported in whole megabytes. Example: 52,428,800 / 1,048,576 = 50.
                    if(exp.getCause() instanceof SizeLimitExceededException){
                        logger.log(Level.SEVERE,"::File size exceeded limit 50MB");
                        int size=(Integer)evalExpr.getReference().getExternal().loadAndGetBuiltInLimitations().get("DL_FILE_SIZE_LIMIT");
                        size = (size/(1024*1024));
                        ErrorConstants.fileError(101, "fileSizeExceeded", "fileSizeExceeded", new String[]{""+size}, functionTree.getLine());
                    }
                    logger.log(Level.INFO,exp.getMessage());
                    ErrorUtil.fileError(ExecutionException.getInstance(1, "exeExcep", "exeExcep", new String[] { exp.getMessage() }, functionTree.getLine()));
                }catch (Exception ex) {
                    // Checked exceptions and other throwables raised by the helper are only logged
                    // here; no error is filed for them.
                    logger.log(Level.SEVERE, "InvocationTargetException :: EvalFunction ", ex);
                } catch (Throwable e) {
                    logger.log(Level.SEVERE, "----------Invocation throwable stat------", e);
                }
            } catch (DataTypeException e) {
                // A DataTypeException is not filed here. It gets this call's line if it has none,
                // and is rethrown to the caller.
                logger.log(Level.SEVERE, "-----DataTypeException while executing function------", e);
                if (e.getLineNumber() < 0) {
                    e.setLineNumber(functionTree.getLine());
                }
                throw e;
            }catch(FunctionConfigException e){
                // A configuration error becomes an ExecutionException that uses the message as
                // both key and text.
                throw ExecutionException.getInstance(1,e.getMessage(), e.getMessage(),functionTree.getLine());
            }catch (FunctionExecutionException ex) {
                ex.setLineNumber(functionTree.getLine());
                evalExpr.fileError(ex.getErrorCode(), null, ex.getMessage(), new String[0], functionTree.getLine());
            } catch (Exception ex) {
                logger.log(Level.SEVERE,"-----Exception while executing function------",ex);
                // Same size-limit reporting as for unwrapped runtime exceptions. Any other
                // exception is filed as exeExcep carrying its message.
                if(ex.getCause() instanceof SizeLimitExceededException){
                    logger.log(Level.SEVERE,"::File size exceeded limit 50MB");
                    int size = (Integer) evalExpr.getReference().getExternal().loadAndGetBuiltInLimitations().get("DL_FILE_SIZE_LIMIT");
                    size = (size/(1024*1024));
                    ErrorConstants.fileError(101, "fileSizeExceeded", "fileSizeExceeded", new String[]{""+size}, functionTree.getLine());
                }
                logger.log(Level.SEVERE, "Exception :: EvalFunction ", ex);
                ErrorUtil.fileError(ExecutionException.getInstance(1, "exeExcep", "exeExcep", new String[] { ex.getMessage() }, functionTree.getLine()));
            }
            finally {
                // Runs on every outcome, so a logger opened for a URL or integration call is
                // written even when the call failed.
                if(webhookLogger!=null) {
                    evalExpr.getReference().getResultant().getLoggers().writeWebhookLogger(webhookLogger);
                }
            }
            // Packaged calls, except services 60 and 25, and every URL-helper call are counted
            // against their call limits after the call, whatever its result.
            if ((((Boolean) functionDetails.get("IS_PACKEDFUNC") && !isPlatformintegrationFunc && !isPushNotificationIntegrationFunc) || classInstance instanceof EvaluateUrlFunction)) {
                throwUrlLimitError(functionTree, functionName);
            }
        } else {
            // User-defined function. Under DRE_SPECIFIC the name is normally a numeric function
            // id.
            if (DRE_SPECIFIC) {
                DelugeFunctionDetails delugeFunctionDetails = null;
                try {
                    // A non-numeric name falls back to the function engine's details for the
                    // tree's identifier. Without an engine, the call is filed as callFuncError and
                    // returns null.
                    Long functionID = Long.valueOf(functionName);
                    delugeFunctionDetails = (DelugeFunctionDetails) evalExpr.getReference().getFunctionEngine().getFunctionDetailsById(functionID);
                } catch (NumberFormatException e) {
                    if (functionEngine == null) {
                        ErrorUtil.fileError(ExecutionException.getInstance(1, "callFuncError", "callFuncError", new String[] { functionTree.getText() }, functionTree.getLine()));
                        return null;
                    }
                    delugeFunctionDetails = (DelugeFunctionDetails) functionEngine.getFunctionDetails(functionTreeInteractor.getFunctionIdentifier());
                }
                try {
                    // Runs the function in a child context. Client tasks the child produced are
                    // copied to this resultant, and the child's return value becomes this call's
                    // value.
                    Resultant resultant = executeCustomFunction(functionTree, delugeFunctionDetails, Arrays.asList(argDetail.getArgsValues()));
                    if (resultant.clientTaskList != null && resultant.clientTaskList.length() > 0) {
                        evalExpr.getResultant().addClientTasks(resultant.clientTaskList);
                    }
                    returnVal = resultant.getResult().getReturnValue();
                } catch (ExecutionException ex) {
                    // A callFuncError naming the called function is attached at the tail of the
                    // exception's root chain. The error then ends with this call site. Example: e
                    // with no root gets root callFuncError(f). If e already has root r1, then r1
                    // gets it instead.
                    ExecutionException root = ExecutionException.getInstance(1, "callFuncError", "callFuncError",
                        new String[] { delugeFunctionDetails.getFunctionIdenttifier().getFullName() }, functionTree.getLine());
                    ExecutionException eex = ex;
                    if (eex.getRootExcep() != null) {
                        ExecutionException parentRoot = eex.getRootExcep();
                        while (parentRoot.getRootExcep() != null) {
                            parentRoot = parentRoot.getRootExcep();
                        }
                            parentRoot.setRootExcep(root);
                    } else {
                        eex.setRootExcep(root);
                    }
                    ErrorUtil.fileError(eex);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception :: EvalFunction ", ex);
                    ExecutionException root = ExecutionException.getInstance(1, "callFuncError", "callFuncError",
                        new String[] { delugeFunctionDetails.getFunctionIdenttifier().getFullName() }, functionTree.getLine());
                    ErrorUtil.fileError(root);
                }
            } else {
                // Non-DRE user functions. The name must be a numeric id here, because Long.valueOf
                // runs outside the try.
                Long functionID = Long.valueOf(functionName);
                FunctionDetailInterface functionDetail = null;
                try {
                    functionDetail = evalExpr.getReference().getExternal().getFunctionDetail(evalExpr.getSymbolTable().getOwnerZUID(), functionID);
                    // The function-call counter is incremented before the call runs, so failed
                    // calls are counted too.
                    evalExpr.getReference().getResultant().functionCallStatementIncremental();
                    returnVal = functionDetail.execute(argDetail, evalExpr.reference).getResult().getReturnValue();
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error Occured in Function ", ex);
                    // The error names the workflow when the detail was loaded, otherwise the raw
                    // id text. Root chaining then works as in the DRE branch.
                    ExecutionException root = ExecutionException.getInstance(1, "callFuncError", "callFuncError",
                        new String[] { functionDetail != null ? functionDetail.getWorkFlowName(evalExpr.getReference()) : functionName }, functionTree.getLine());
                    if (ex instanceof ExecutionException) {
                        ExecutionException eex = (ExecutionException) ex;
                        if (eex.getRootExcep() != null) {
                            ExecutionException parentRoot = eex.getRootExcep();
                            while (parentRoot.getRootExcep() != null) {
                                parentRoot = parentRoot.getRootExcep();
                            }
                                parentRoot.setRootExcep(root);
                        } else {
                            eex.setRootExcep(root);
                        }
                        ErrorUtil.fileError(eex);
                    } else {
                        ErrorUtil.fileError(root);
                    }
                }
            }
        }
        return returnVal;
    }

    /**
     * Engine path. The engine is looked up again with the second argument set to true, and a
     * missing engine is reported as FUNCTION_NOT_EXISTS. Any exception is logged. For
     * FunctionException, ExecutionException and WebhookException an exeExcep with the message is
     * filed before the generic callFuncError. The method returns null when execution does not
     * succeed.
     */
    private Object executeInFunctionEngineFlow(CommonTree functionTree, FunctionTreeInteractor<ExecutionReferencer> functionTreeInteractor) {
        try {
            FunctionEngine functionEngine = evalExpr.getReference().getFunctionEngine().getEngine(functionTreeInteractor, true);
            if (functionEngine == null) {
                logger.log(Level.SEVERE, "--unable to find function in function engine--");
                throw new FunctionException(FunctionException.CommonFunctionExceptionMessages.FUNCTION_NOT_EXISTS, new String[] { functionTree.getText() }, functionTree.getLine());
            }
            return functionEngine.executeFunction(functionTreeInteractor, evalExpr.getReference().getDatatypeFactory());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "--- Exception---", e);
            if (e instanceof FunctionException || e instanceof ExecutionException || e instanceof WebhookException) {
                ExecutionException root = ExecutionException.getInstance(1, "exeExcep", "exeExcep",
                    new String[] { e.getMessage() }, functionTree.getLine());
                ErrorUtil.fileError(root);
            }
            ExecutionException root = ExecutionException.getInstance(1, "callFuncError", "callFuncError",
                new String[] { functionTree.getText() }, functionTree.getLine());
            ErrorUtil.fileError(root);
        }
        return null;
    }

    /**
     * Picks the highest band the length reaches, using integer megabytes. Example: 6,000,000 is at
     * least 5,242,880, so it logs the 5 MB message with size 6,000,000 / 1,048,576 = 5. Lengths
     * below 2,097,152 log only the time.
     */
    private static void printContentLengthLogger(long length, long difference) {
        try{
            if(length>= TENMB_LIMIT){
                logger.log(Level.SEVERE, "The size of the Url string  > 10MB :::::Size ={0}", new Object[] {length/(1024*1024)});
            }
            else if(length>= FIVEMB_LIMIT){
                logger.log(Level.SEVERE, "The size of the Url string  > 5MB :::::Size ={0}", new Object[] {length/(1024*1024)});
            }
            else if(length>= TWOMB_LIMIT){
                logger.log(Level.SEVERE, "The size of the Url string  > 2MB :::::Size ={0}", new Object[] {length/(1024*1024)});
            }
            // The call duration is logged in every case, with or without a band message.
            logger.log(Level.SEVERE, "Timetaken to execute  ::::::::Time ={0}", new Object[] {difference});
        }
        catch (Exception e){logger.log(Level.SEVERE, " :::::Error on getting length::");
        }
    }

    /**
     * Counts one URL, SMS or integration call and lets ErrorUtil.throwLimitError enforce the
     * matching limit code for the execution. Under DRE_SPECIFIC, the counter is chosen from the
     * function's kind.
     */
    private void throwUrlLimitError(CommonTree functionTree, String functionName) {
        ExecutionReferencer referencer = evalExpr.getReference();
        Resultant resultant = referencer.getResultant();

        if (DRE_SPECIFIC) {
            Function function = null;
            if (FunctionsConfig.isFunctionConfigurationAvailable(functionName)) {
                function = FunctionsConfig.getFunction(functionName);
            }
            // Webhook tasks increment the webhook counter and are checked with limit code 12.
            if (FunctionsUtil.WEBHOOK_TASKS.contains(functionName.toLowerCase())) {
                resultant.webhookIncremental();
                ErrorUtil.throwLimitError(referencer, 12, 1, "WebhookCallWarn", functionTree);
            } else if (function != null && function.getFullName().equalsIgnoreCase("zoho.sms.send")) {
                resultant.sendSMSIncremental();
                ErrorUtil.throwLimitError(referencer, 23, 1, "sendSMSTask", functionTree);
            } else if (FunctionsUtil.isIntegrationFunction(functionName)) {

                    resultant.integrationStateIncremental();
                    ErrorUtil.throwLimitError(referencer, 7, 1, "integrationApiTaskWarn", functionTree);
                }
        } else {
            // Otherwise the admin's plan version picks the counter. ExecutionException is stamped
            // with this call's line if it has none, then rethrown. Any other exception is logged
            // and the call proceeds.
            try{
                // Retrieve the plan version associated with the admin's ZUID
                Long adminZUID = evalExpr.getReference().getClientInterface().getAdminZUID();
                String planVersion = ClientServiceFactory.getInstance().getPlanVersion(adminZUID);
                // Report row functions that are counted as integration calls on v1 and v2 plans.
                // contains compares exactly, including case.
                List<String> modifiedFunctions = new ArrayList<>();
                modifiedFunctions.add("reports_createRow");
                modifiedFunctions.add("reports_deleteRow");
                modifiedFunctions.add("reports_updatedata");
                // Throw appropriate error based on the plan version and task types
                String warningMessage = referencer.getExternal().generateURLTaskErrorMessage(functionName);
                // On v1 and v2 plans, getUrl and postUrl count as webhooks with limit code 3.
                // Integration functions, the listed report functions and invoke actions count as
                // integration calls with code 7. Other names are not counted.
                if ("v1".equals(planVersion) || "v2".equals(planVersion)) {
                    if(functionName.equalsIgnoreCase("getUrl")||functionName.equalsIgnoreCase("postUrl")) {
                         resultant.webhookIncremental();
                         ErrorUtil.throwLimitError(referencer, 3, Integer.valueOf(1), warningMessage, functionTree);
                    } else if (FunctionsUtil.isIntegrationFunction(functionName) || (modifiedFunctions.contains(functionName)) || (referencer.getInvokeActionInterface().isInvokeAction(functionName))) {
                        resultant.integrationStateIncremental();
                        ErrorUtil.throwLimitError(referencer, 7, 1, warningMessage, functionTree);
                    }
                }
                else {

                    // On every other plan version, each call that reaches here counts as a webhook
                    // with limit code 12.
                    resultant.webhookIncremental();
                    ErrorUtil.throwLimitError(referencer, 12, 1, warningMessage, functionTree);
                }
            }
            catch(ExecutionException ex){
                if(ex.getLine() == -1){
                    ex.setLine(functionTree.getLine());
                }
                logger.log(Level.SEVERE, "EXCEPTION IN INTEGRATION TASK LIMIT 1", ex);
                throw ex;
            }
            catch(Exception ex){
                logger.log(Level.SEVERE, "EXCEPTION IN INTEGRATION TASK LIMIT ", ex);
            }
        }
    }

    /**
     * Executes a custom function.
     */
    private Resultant executeCustomFunction(CommonTree functionTree, DelugeFunctionDetails functionDetails, List<Object> argVals) throws Exception {
        // Runs a stored user function in a child ExecutionReferencer. The child shares this
        // execution's app, external hooks, interfaces, restrictions and special variables. It uses
        // the function's own connection interface. Recursion, depth, logger size and logging data
        // are carried into the child and merged back afterwards.
        ExecutionReferencer executionReference = evalExpr.getReference();
        ExecutionBeanImpl executor = new ExecutionBeanImpl();
        ExecutionReferencer customReferencer;
        RunTimeApp appBean = executionReference.getRunTimeApp();
        SymbolTable symTable = evalExpr.getSymbolTable();
        customReferencer = ExecutionReferencer.getInstance(symTable, appBean, executionReference.getExternal(), executionReference.getClientInterface(), executionReference.getQueryInterface(), executionReference.getFunctionEngine(), functionDetails.getFunctionEngine().getConnectionInterface(),executionReference.getWebhookEngine(), executionReference.getDatatypeFactory(), null,executionReference.getExecutionRestrictions());
        customReferencer.setExecutionRestrictions(executionReference.getExecutionRestrictions());
        customReferencer.setAsyncFunctionInterface(executionReference.getAsyncFunctionInterface());
        customReferencer.setInvokeActionInterface(executionReference.getInvokeActionInterface());
        // Check for recursive execution.
        Long functionID = functionDetails.getId();
        WorkflowResult workFlowResult = executionReference.getWfResult();
        Long callFunctionID = workFlowResult.getCallFunctionId();
        if (callFunctionID != null && callFunctionID.longValue() == functionID.longValue()) {
            workFlowResult.addFunctionJson(functionID);
            // Current function was already processed, increase count at Id.
            if (workFlowResult.getFunctionJson().get(functionID) >= 75 ) {
                // Recursion limit achieved, throw error.
                throw ExecutionException.getInstance(101, "limitExceedError", "recurFuncWarn", functionTree.getLine());
            }
        }

        // The child records this function as its caller, shares the recursion counts, and sets the
        // declared first return type. It sits one level deeper than this execution, for example
        // depth 2 when this one is at 1.
        customReferencer.getWfResult().setCallFunctionId(functionID);
        customReferencer.getWfResult().setFunctionJson(workFlowResult.getFunctionJson());
        executionReference.getWfResult().addFunctionLoggingJson(functionID);
        customReferencer.getWfResult().setReturnType(functionDetails.getReturnTypes()[0]);
        customReferencer.getWfResult().updateCallFunctionDepth(executionReference.getWfResult().getCallFunctionDepth() + 1);
        customReferencer.getWfResult().updateCallFunctionDepthMax(executionReference.getWfResult().getCallFunctionDepth() + 1);
        // Logger size and the limit-exceeded flag are passed into the child, so nested calls share
        // one logger budget.
        customReferencer.getWfResult().addCurrentLoggerSize(executionReference.getWfResult().getCurrentLoggerSize());
        customReferencer.getWfResult().setLoggerLimitExceeded(executionReference.getWfResult().getLoggerLimitExceeded());
        try {
            // Special variables are shared with the called function.
            customReferencer.setSpecialVariableFactory(executionReference.getSpecialVariableFactory());
            // Executes the function's script text in the child context with the given argument
            // values.
            Resultant resultant = executor.executeFunction(customReferencer, functionDetails.getScriptContent(), null, argVals);
            // Update Resultant logs.
            List<DebugLogger> loggers = resultant.getDebugLoggers();
            // The child's debug loggers are merged under the function's full name. The logger size
            // and limit flag are copied back only when the child produced loggers.
            evalExpr.getResultant().mergeLoggers(resultant, functionDetails.getFunctionIdenttifier().getFullName());
            if (loggers != null && loggers.size() > 0) {
            	executionReference.getWfResult().setCurrentLoggerSize(customReferencer.getWfResult().getCurrentLoggerSize());
                executionReference.getWfResult().setLoggerLimitExceeded(customReferencer.getWfResult().getLoggerLimitExceeded());
            }

            // Record info, function logging data and the deepest call depth reached by the child
            // are merged into this execution.
            Hashtable<String, RecordInfoHolder> recInfo = resultant.getRecordInfo();
            if (recInfo != null) {
                evalExpr.getResultant().mergeRecordInfoHolder(recInfo);
            }

            if(customReferencer.getWfResult().getFunctionLoggingJson() != null) {
                evalExpr.getReference().getWfResult().mergeFunctionLoggingJson(customReferencer.getWfResult().getFunctionLoggingJson());
            }
            if(customReferencer.getWfResult().getCallFunctionDepthMax() > evalExpr.getReference().getWfResult().getCallFunctionDepthMax()) {
                evalExpr.getReference().getWfResult().updateCallFunctionDepthMax(customReferencer.getWfResult().getCallFunctionDepthMax());    
            }            

            return resultant;
        } catch (QueryConstructionException qae) {
            logger.log(Level.INFO, qae.getMessage(),qae);
        } catch (SQLException sqe) {
            logger.log(Level.INFO, sqe.getMessage(),sqe);
        } catch (RecognitionException req) {
            logger.log(Level.INFO, req.getMessage(),req);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "[EvalFunction] [executeCustomFunction] Exception", ex);
            throw ex;
        }
        return null;
    }

    /**
     * Determine the function details for executing.
     */
    private HashMap<String, Object> getFunctionDetail(CommonTree functionTree, boolean isTask) {
        // Classifies the call into a map with the keys FUNCTION_NAME, IS_CUSTOM, IS_URLFUNCTION,
        // IS_PACKEDFUNC, IS_CYPHERFUNC and IS_INVOKE_ACTION, all read by execute.
        HashMap<String, Object> functionDetails = new HashMap();

        String functionName = functionTree.getText();
        String completeFunctionName = FunctionsUtil.getCompleteFunctionName(functionTree);

        // A name is packaged when it is an integration function or has configuration in
        // FunctionsConfig. Packaged, cypher and invoke-action calls carry the complete name; all
        // others keep the tree's own text.
        boolean isPackagedFunction = FunctionsUtil.isIntegrationFunction(completeFunctionName) || FunctionsConfig.isFunctionConfigurationAvailable(completeFunctionName);
        boolean isCypherFunction = FunctionsUtil.isCypherFunction(completeFunctionName);
        // Invoke actions are recognised by the tree's own text rather than by the complete name.
        boolean isInvokeAction = evalExpr.reference.getInvokeActionInterface().isInvokeAction(functionName);
        functionName = (isPackagedFunction || isCypherFunction || isInvokeAction) ? completeFunctionName : functionName;
        functionDetails.put("FUNCTION_NAME", functionName);

        // Tasks are checked against builtin tasks and functions against builtin functions.
        // Anything not found counts as custom, unless it belongs to one of the four special kinds.
        // Example: an unknown name that is a webhook function is not custom.
        boolean isCustom = isTask ? !DelugeFunctionUtil.isBuiltInTask(functionName) : !DelugeFunctionUtil.isBuiltInFunction(functionName);

        boolean isUrlFunction = FunctionsUtil.isWebHookFunction(functionName);
        isCustom = (isPackagedFunction || isUrlFunction || isCypherFunction || isInvokeAction) ? false : isCustom;

        functionDetails.put("IS_CUSTOM", Boolean.valueOf(isCustom));
        functionDetails.put("IS_URLFUNCTION", Boolean.valueOf(isUrlFunction));
        functionDetails.put("IS_PACKEDFUNC", Boolean.valueOf(isPackagedFunction));
        functionDetails.put("IS_CYPHERFUNC", Boolean.valueOf(isCypherFunction));
        functionDetails.put("IS_INVOKE_ACTION", isInvokeAction);

        return functionDetails;
    }

    /**
     * Function to iterate through argument defined in the function tree and fill
     * in bean class
     *
     * @return bean for function argument
     */
    public RunTimeArg getArgumentDetails(CommonTree functionTree, boolean isPackagedFunction, boolean isTask, boolean isInvokeAction) {
        // The first child may carry the applied variable, and the child of type 33 the argument
        // list. Values go into RunTimeArg slots in order, with the applied value at slot 0 when
        // present, and totalArgs counts the slots filled.
        CommonTree appliedVar = (CommonTree) functionTree.getChild(0);
        CommonTree argumentsTree = (CommonTree) functionTree.getFirstChildWithType(33);
        String functionName = functionTree.getText();
        DelugeType dataType = null;
        Object val = null;
        int totalArgs = 0;
        boolean hasAppliedVariable = false;
        RunTimeArg arg = new RunTimeArg();

        CommonTree appliedTree = null;
        // The applied variable is read for every non-packaged call, and under DRE_SPECIFIC for
        // packaged ones too. A type-31 wrapper with children is replaced by its first child.
        if (appliedVar != null && (DRE_SPECIFIC || !isPackagedFunction)) {
            appliedTree = ((appliedVar.getType() == 31) && (appliedVar.getChildCount() > 0)) ? (CommonTree) appliedVar.getChild(0) : appliedVar;

            if ((appliedTree.getType() != 31) && (appliedTree.getType() != 33)) {
                // toDate or toTime on a type-809 applied node with arguments present uses the
                // node's text as a STRING literal with quotes removed. Every other case evaluates
                // the applied expression.
                if (!(functionName.equalsIgnoreCase("toDate") || functionName.equalsIgnoreCase("toTime")) || appliedTree.getType() != 809
                        || argumentsTree == null) {
                    // THIS applied to variables.<group>.<name> reads a special variable. With
                    // three parts the middle part is the group, otherwise the group is $default.
                    // Example: variables.g1.count reads group g1, name count; variables.count
                    // reads $default, count.
                    if (appliedTree.getText().equalsIgnoreCase("THIS")) {
                        CommonTree variableTree = (CommonTree) functionTree.getChild(0).getChild(1).getChild(0);
                        if (variableTree.getText().startsWith("variables")) {
                            String[] data = variableTree.getText().split("\\.");
                            String groupName = "$default";
                            String variableName = data[data.length - 1];
                            if (data.length == 3) {
                                groupName = data[1];
                            }
                            if (evalExpr.getReference().getSpecialVariableFactory() != null && evalExpr.getReference().getSpecialVariableFactory().hasSpecialVariable("THIS.VARIABLES", groupName, variableName)) {
                                SpecialVariable variable = evalExpr.getReference().getSpecialVariableFactory().getSpecialVariable("THIS.VARIABLES", groupName, variableName);
                                val = variable.getSpecialValue();
                            }
                        }
                    } else if (appliedTree.getText().equalsIgnoreCase("THISAPP")) {
                        // THISAPP applied to variables.<id> parses the second dotted part as a
                        // Long id and reads that special variable, if the factory has it.
                        CommonTree variableTree = (CommonTree) functionTree.getChild(0).getChild(1).getChild(0);
                        if (variableTree.getText().startsWith("variables")) {
                            Long variableID = Long.parseLong(variableTree.getText().split("\\.")[1]);
                            if (evalExpr.getReference().getSpecialVariableFactory() != null && evalExpr.getReference().getSpecialVariableFactory().hasSpecialVariable(variableID)) {
                                SpecialVariable variable = evalExpr.getReference().getSpecialVariableFactory().getSpecialVariable(variableID);
                                val = variable.getSpecialValue();
                            }
                        }
                    } else {
                        val = evalExpr.evaluateExpression(appliedTree);
                    }
                } else {
                    val = appliedTree.getText();
                    val = ConstantsUtil.removeQuotes(val.toString());
                    dataType = DelugeType.STRING;
                }
                // A null applied value becomes an empty ArrayList for two cases: clear on a
                // type-815 node, and list functions or tasks outside DRE_SPECIFIC. Null is
                // tolerated for toMap, _toMap, toString, trim, size, contains, isEmpty and isNull.
                // Anything else is filed as functionappiledonNullErr.
                if (val == null) {
                    if(functionName.equalsIgnoreCase("isEmpty")){
                        logger.log(Level.SEVERE,"------null is being passed to isempty function------");
                    }
                    if (((appliedTree.getType() == 815)
                            && functionName.equalsIgnoreCase("clear")) || ((DelugeFunctionUtil.getListFunctions().containsKey(functionName.toUpperCase()) || DelugeFunctions.getListTaskDetail().containsKey(functionName.toUpperCase())) && !DRE_SPECIFIC)) {
                        val = new ArrayList();
                    } else if ((!functionName.equalsIgnoreCase("toMap")) && (!functionName.equalsIgnoreCase("_toMap")) && (!functionName.equalsIgnoreCase("toString"))
                            && (!functionName.equalsIgnoreCase("trim")) && (!functionName.equalsIgnoreCase("size")) && (!functionName.equalsIgnoreCase("contains"))
                            && (!functionName.equalsIgnoreCase("isEmpty")) && (!functionName.equalsIgnoreCase("isNull"))) {
                        evalExpr.fileError(102, "invalidValueExp", "functionappiledonNullErr",
                                new String[] { functionName }, functionTree.getLine());
                    }
                } else if (DataTypes.isDateTime(val) && functionName.equalsIgnoreCase("unixEpoch")) {
                    ErrorConstants.fileError(102, "dataTypError", "argumentsTypeCastErrForBuiltIns",
                            new String[] { functionName,"TEXT" }, functionTree.getLine());
                }
                // A literal type set above is kept; otherwise the type comes from the value and
                // node type. A java.sql.Date typed TIMESTAMP is narrowed to DATE, and time values
                // become TIME.
                dataType = dataType != null ? dataType : DataTypes.getObjectDataType(val, appliedTree.getType());
                if ((val instanceof java.sql.Date) && dataType.equals(DelugeType.TIMESTAMP)) {
                    dataType = DelugeType.DATE;
                } else if (DataTypes.isTime(val)) {
                    dataType = DelugeType.TIME;
                } else if (val instanceof LocalValueObject) {
                    // Form-field values are retyped. Group fields become a LIST of their lookup
                    // values when they hold a collection, else STRING. Collection lookups become
                    // LIST unless the function is a list task or insert. Single lookups take the
                    // data type of the referenced component.
                    if (((ValueInterface) val).getNViewComponent() != null) {
                        NViewComponent valObjComp = ((ValueInterface) val).getNViewComponent();
                        if (valObjComp.isGroupField()) {
                            if (((ValueInterface) val).isCollection()) {
                                dataType = DataTypes.DelugeType.LIST;
                                val = ((ValueInterface) val).getLookupFieldValues();
                            } else {
                                dataType = DataTypes.DelugeType.STRING;
                            }
                        } else if (valObjComp.isLookup()) {
                            if (((ValueInterface) val).isCollection()) {
                                dataType = (DelugeFunctionUtil.isListBuiltInTask(functionName.toUpperCase()) || functionName.equals("insert".toLowerCase())) ? dataType : DataTypes.DelugeType.LIST;
                            } else {
                                NView refNView = valObjComp.getRefNView();
                                dataType = DataTypes.DelugeType.fromStringType(refNView.getNViewCompDetail(valObjComp.getRefNViewComp()).getDataType());
                            }
                        }
                    }
                } else if ((val == null) && ((functionName.equalsIgnoreCase("size")) || (functionName.equalsIgnoreCase("contains")))) {
                    dataType = DelugeType.LIST;
                }

                //TypeCasting
                if (DRE_SPECIFIC) {
                    List<String> possibleDataTypes = DelugeFunctionUtil.PossibleAppliedDataTypes(functionName);
                    logger.log(Level.INFO, ":::::::functionName in EvalFunction:::::: {0}",functionName);
                    logger.log(Level.INFO, ":::::::possibleDataTypes in EvalFunction:::::: {0}",possibleDataTypes);
                    RunTimeArg argTypecasted = typecasting(possibleDataTypes, dataType, val, functionTree, totalArgs, 0, true);
                    if(argTypecasted != null){
                        arg.addArgType(totalArgs, argTypecasted.getArgType(totalArgs));
                        arg.addArgValue(totalArgs, argTypecasted.getArgValue(totalArgs));
	                }
                } else {
                    if(dataType.equals(DataTypes.DelugeType.RESPONSEOBJECT)){
                        // A ResponseObject is typed by its wrapped class name, with TSHashMap
                        // mapped to MAP and STRING used when there is no class, and the wrapped
                        // value is what gets cast and passed on.
                        String responseObjectdataType = ((ResponseObject)val).fetchClass() != null? ((ResponseObject) val).fetchClass().getSimpleName(): String.valueOf(DataTypes.DelugeType.STRING);
                        if(responseObjectdataType.equals(TSHashMap.class.getSimpleName())){
                            dataType = DataTypes.DelugeType.MAP;
                        } else{
                            dataType = DataTypes.DelugeType.fromStringType(responseObjectdataType);
                        }
                        val = ((ResponseObject) val).getObj();
                    }
                    // Outside DRE_SPECIFIC the applied value is cast straight to its derived type;
                    // no list of allowed applied types is consulted.
                    val = evalExpr.typeCast(val, dataType);
                    arg.addArgType(totalArgs, dataType);
	                arg.addArgValue(totalArgs, val);
                }
                // From here on, slot 0 holds the applied value and the argument slots start at 1.
                totalArgs++;
                hasAppliedVariable = true;
            }
        }

        // Each argument is evaluated, typed against the types the function allows, cast, and
        // stored in the next slot. The raw evaluated values, with invoke-action named arguments as
        // key/value entries, are also kept as the args list.
        if (argumentsTree != null) {
            CommonTree nodeTree = null;
            int argCnt = argumentsTree.getChildCount();
            List<String> possibleDataTypes = null;
            ArrayList<Object> argObject = new ArrayList();
            try {
                for (int argInd = 0; argInd < argCnt; argInd++) {

                    // Reset for every argument; it is filled from the applied type's signature
                    // only when an applied variable exists.
                    possibleDataTypes = new ArrayList<>();
                    List<DelugeType> argTypes = null;
                    List<DelugeType> urlargTypes = null;
                    // At this point dataType and val still hold the previous argument's values.
                    // For argInd 1 with an applied variable, this check therefore looks at
                    // argument 0.
                    if (functionName.equals("addBusinessHour") && argInd == 1 && dataType == DelugeType.DECIMAL) {
                        logger.log(Level.SEVERE, "addbusinesshour builtin is used with noOfHours as decimal value : {0} ", new Object[] { val });
                    }
                    // Allowed types for this index come from the applied type. When the function
                    // is not valid for that type but is valid for STRING, the applied value is
                    // recast to STRING in slot 0, and STRING's signature is used.
                    if(hasAppliedVariable){
						if (isTask) {
							argTypes = DelugeFunctionUtil.getTaskArgTypes(functionName, arg.getArgType(0).getTypeAsString(), argInd);
						} else if (DelugeFunctionUtil.isValidFunction(functionName, arg.getArgType(0).getTypeAsString(), functionTree)) {
							argTypes = DelugeFunctionUtil.getArgTypes(functionName, arg.getArgType(0).getTypeAsString(), argInd, Boolean.FALSE.booleanValue());
						} else if (DelugeFunctionUtil.isValidFunction(functionName, DataTypes.DelugeType.STRING.toString(), functionTree)) {
							argTypes = DelugeFunctionUtil.getArgTypes(functionName, DataTypes.DelugeType.STRING.toString(), argInd, Boolean.FALSE.booleanValue());
							val = evalExpr.typeCast(arg.getArgValue(0), DataTypes.DelugeType.STRING);
							arg.addArgType(0, DataTypes.DelugeType.STRING);
							arg.addArgValue(0, val);
						}
						if (argTypes != null) {
							for (DelugeType j : argTypes) {
								possibleDataTypes.add(j.toString());
							}
						}
					}
                    // When the signature accepts ARRAY, the whole argument list is evaluated as
                    // one collection value. argInd is then set to argCnt, so this becomes the
                    // loop's last pass.
                    if ((argTypes != null) && argTypes.contains(DelugeType.ARRAY)) {
                        nodeTree = argumentsTree;
                        val = evalExpr.evaluateColVal(argumentsTree);
                        argInd = argCnt;
                    } else if( argumentsTree.getChild(argInd).getType() == 13 && DRE_SPECIFIC){
                        ErrorConstants.fileError(102, "KeyValNotAllowed", "KeyValNotAllowedMessage", new String[]{functionName}, functionTree.getLine());
                    }else {
                        nodeTree = (CommonTree) argumentsTree.getChild(argInd);
                        // For invoke actions, a key/value argument is evaluated from its value
                        // node and recorded as an entry keyed by the name text. Later typing in
                        // this pass sees only the evaluated value.
                        if(isInvokeAction && nodeTree.getType() == 13){
                            String key = nodeTree.getChild(0).getText();
                            nodeTree = (CommonTree) nodeTree.getChild(1);
                            val = evalExpr.evaluateExpression(nodeTree);
                            argObject.add(new AbstractMap.SimpleEntry(key, val));
                        }else {
                            val = evalExpr.evaluateExpression(nodeTree);
                            argObject.add(val);
                        }
                        // Collection results are wrapped in a TSCollection over the same
                        // underlying object.
                        if (val instanceof Collection) {
                            val = new TSCollection(((Collection) val).getObj());
                        }
                    }

                    // Form-field arguments are reduced to plain values. A group field gives its
                    // first lookup value, or an empty string when there is none. A non-collection
                    // single- or multi-select lookup gives its first lookup value. Other lookups
                    // give the whole lookup list.
                    if (val instanceof LocalValueObject) {
                        ValueInterface value = (ValueInterface) val;
                        if (value.getNViewComponent() != null) {
                            if (value.getNViewComponent().isGroupField()) {
                                val = ((value.getLookupFieldValues() != null) && value.getLookupFieldValues().size() > 0) ? value.getLookupFieldValues().get(0) : new String("");
                            }
                            if (value.getNViewComponent().isLookup()) {
                                val = (value.getLookupFieldValues() != null) && (value.getNViewComponent().isSingleSelectComponent() || value.getNViewComponent().isMultiSelectComponent())
                                        && !(value.isCollection()) ? value.getLookupFieldValues().get(0) : value.getLookupFieldValues();
                            }
                        }
                    }

                    dataType = DataTypes.getObjectDataType(val, nodeTree.getType());
                    // When the signature allows OBJECT, the argument is typed OBJECT whatever its
                    // value.
                    dataType = possibleDataTypes.contains("OBJECT") ? DataTypes.DelugeType.OBJECT : dataType;

                    if (DRE_SPECIFIC) {
                        if (!hasAppliedVariable && !DelugeFunctionUtil.isUrlFunction(functionName)) {
                            // Without an applied variable, argument 0 acts as the applied value,
                            // so its allowed types are the function's applied types. Later builtin
                            // arguments use signature index argInd - 1; integration functions keep
                            // argInd. Example: a builtin's argument 2 reads signature index 1.
                            if ((argInd == 0) && !FunctionsUtil.isIntegrationFunction(functionName)) {
                                if (!hasAppliedVariable) {
                                    if (DataTypes.isDateTime(val) && functionName.equalsIgnoreCase("unixEpoch")) {
                                        ErrorConstants.fileError(102, "dataTypError", "argumentsTypeCastErrForBuiltIns",
                                                new String[] { "DATE-TIME", "TEXT",
                                                        functionName },
                                                functionTree.getLine());
                                    }
                                }
                                possibleDataTypes = DelugeFunctionUtil.PossibleAppliedDataTypes(functionName);
                            } else if ((DelugeFunctionUtil.isBuiltInFunction(functionName))
                                    || (FunctionsUtil.isIntegrationFunction(functionName))) {
                                argTypes = DelugeFunctionUtil.getArgTypes(functionName, null, (FunctionsUtil.isIntegrationFunction(functionName) ? argInd : (argInd - 1)),
                                        false);
                                for (DelugeType j : argTypes) {
                                    possibleDataTypes.add(j.toString());
                                }
                            }
                        }
                    } else {
                        // Outside DRE_SPECIFIC, a null integration argument takes the first
                        // declared type for that index.
                        if (FunctionsUtil.isIntegrationFunction(functionName) && val == null) {
                            dataType = DelugeFunctionUtil.getArgTypes(functionName, "OBJECT", argInd, Boolean.FALSE.booleanValue()).get(0);
                        } else if (DelugeFunctionUtil.isTimeFunction(functionName) && (val instanceof BigDecimal)) {
                            dataType = DelugeType.BIGINT;
                            val = new Long(((BigDecimal)val).intValueExact());
                        } else if (DataTypes.isTime(val)) {
                            dataType = DelugeType.TIME;
                        } else if (dataType.equals(DataTypes.DelugeType.RESPONSEOBJECT)) {
                            String responseObjectdataType = ((ResponseObject) val).fetchClass() != null ? ((ResponseObject) val).fetchClass().getSimpleName() : String.valueOf(DataTypes.DelugeType.STRING);
                            if (responseObjectdataType.equals(TSHashMap.class.getSimpleName()))
                                dataType = DataTypes.DelugeType.MAP;
                            else
                                dataType = DataTypes.DelugeType.fromStringType(responseObjectdataType);
                        }
                        else {
                            dataType = DataTypes.getObjectDataType(val, nodeTree.getType());
                        }

                        // When the signature has exactly one type, that type wins over the derived
                        // one, with ARRAY turned into OBJECT.
                        dataType = ((argTypes != null) && (argTypes.size() == 1)) ? (argTypes.contains(DelugeType.ARRAY) ? DelugeType.OBJECT : argTypes.get(0))
                                : dataType;
                    }

                    // URL-function arguments whose type is not allowed are cast to each allowed
                    // type in order, and the first non-null, non-empty result is stored. A
                    // mismatch is filed only when the cast to the last type throws, listing the
                    // tried names joined by "/". If every cast returns null or empty without
                    // throwing, no slot is added.
                    if (DelugeFunctionUtil.isUrlFunction(functionName)) {
                        urlargTypes = DelugeFunctionUtil.getUrlFuncArgType(functionName, argInd);
                        String requireddata ="";
                        if (!urlargTypes.contains(dataType)) {
                            for (int i=0;i<urlargTypes.size();i++) {
                                requireddata += urlargTypes.get(i).toString();
                                try {
                                    Object castVal = evalExpr.typeCast(val, urlargTypes.get(i));
                                    if (castVal == null || castVal.equals("")) {
                                        logger.log(Level.SEVERE,"--------Null or empty string addition missing for the function  {0} at index {1}------",new Object[] { functionName, argInd });
                                    } else {
                                        arg.addArgType(totalArgs, urlargTypes.get(i));
                                        arg.addArgValue(totalArgs, castVal);
                                        totalArgs++;
                                        break;
                                    }
                                } catch (ExecutionException|DataTypeException exc) {
                                    if(i == urlargTypes.size()-1) {
                                        if (val instanceof TSArrayList) {
                                            if (((TSArrayList) val).isEmpty() && ((TSArrayList) val).isCollection()) {
                                                if (urlargTypes != null && urlargTypes.contains(DataTypes.DelugeType.MAP)) {
                                                    logger.log(Level.SEVERE, "Map function applied over empty collection for the function {0} at index {1}", new String[]{functionName,String.valueOf(argInd)});
                                                }
                                            }
                                        }
                                        ErrorConstants.fileError(102, "mismatchDataTypeExp", "requireddataTypeErr",new String[] { requireddata,dataType.getTypeAsString(),String.valueOf(argInd+1)},nodeTree.getLine());
                                    }
                                }
                                requireddata +="/";
                            }
                        } else {
                            arg.addArgType(totalArgs, dataType);
                            arg.addArgValue(totalArgs, val);
                            totalArgs++;
                        }
                    } else {
                		// Outside DRE_SPECIFIC: the type is stored first; MAP values pass through
                		// unchanged; other values are cast against the applied variable's value
                		// object when it has a type, else plainly. A cast failure is filed as
                		// dataTypeMismatch.
                		if(!DRE_SPECIFIC) {
                            arg.addArgType(totalArgs, dataType);
                            if (( !DelugeFunctionUtil.isUrlFunction(functionName)) && ( !FunctionsUtil.isIntegrationFunction(functionName))) {
                                if (DataTypes.isDateTime(val) && functionName.equalsIgnoreCase("unixEpoch")) {
                                        ErrorConstants.fileError(102,"dataTypError","argumentsTypeCastErrForBuiltIns",new String[]{FunctionsUtil.getDataTypeText("TIMESTAMP"),"STRING",functionName},functionTree.getLine());
                                }
                            }

                            if (dataType.getTypeAsString().equals(DelugeType.MAP.getTypeAsString())) {
                                arg.addArgValue(totalArgs, val);
                            } else {
                                try {
                                    // The value object is looked up by the applied node's text.
                                    // With a typed value object, getTypeCastedValue may narrow
                                    // list values for list functions.
                                    ValueInterface valObj = evalExpr.reference.getWfResult().getValueObject(appliedVar.toString());
                                    if ((valObj != null) && (valObj.getDataType() != null) && (val != null)) {
                                        val = getTypeCastedValue(val, valObj, functionName, dataType, null, null);
                                    } else {
                                        val = evalExpr.typeCast(val, dataType);
                                    }
                                } catch (Exception ex) {
                                    logger.log(Level.SEVERE, "Error on getting argument details:: ", ex);
                                    evalExpr.fileError(100, "invalidValueExp", "dataTypeMismatch", 
                                            new String[]{dataType.getTypeAsString(), DataTypes.DelugeType.getDataType(val).getTypeAsString()}, functionTree.getLine());
                                }                                
                                arg.addArgValue(totalArgs, val);
                            }
                            totalArgs++;
                        } else if (!DelugeFunctionUtil.isBuiltInFunction(functionName) && !DelugeFunctionUtil.isBuiltInTask(functionName)) {
                            arg.addArgType(totalArgs, dataType);
                            val = typecastVal(val, dataType, functionTree, false, arg, evalExpr.getReference().getDatatypeFactory());
                            arg.addArgValue(totalArgs, val);
                            totalArgs++;
                        } else {
                            // Builtins under DRE_SPECIFIC are cast through typecasting against
                            // this index's allowed types. The result is read back from slot
                            // totalArgs, where typecasting stored it.
                            RunTimeArg argTypecasted = typecasting(possibleDataTypes, dataType, val, functionTree, totalArgs, argInd, false);
                            if(argTypecasted != null){
                                Object appliedVarValue = arg.getArgValue(0);
                                // A key/value argument needs a map to apply to. A non-HashMap
                                // applied value is replaced with a new TSHashMap, and that map is
                                // also stored back into the workflow variable. Converting a
                                // non-empty list for insert is filed as an error unless the
                                // insert-reset behaviour is enabled.
                                if ((val instanceof AbstractMap.SimpleEntry)) {
                                        if (appliedTree != null) {
                                            if(!(appliedVarValue instanceof HashMap)){
                                                if(appliedVarValue instanceof List && !((List)appliedVarValue).isEmpty()){
                                                    logger.log(Level.SEVERE, ":::::::CONVERTING TO MAP:::::::");
                                                    if(functionName.equals("insert")) {
                                                        if(!evalExpr.getReference().getClientInterface().isInsertResetBehaviorEnabled()) {
                                                            ErrorConstants.fileError(100, "IncompatibleDataTypeForCollection", "CollectionTypeIsMap", new String[]{"List", "Key/Value"}, functionTree.getLine());
                                                        }
                                                        logger.log(Level.SEVERE, ":::::::CONVERTING TO MAP INSERT:::::::");
                                                    }
                                                }
                                                appliedVarValue = new TSHashMap();
                                                arg.addArgType(0, DataTypes.DelugeType.MAP);
                                                arg.addArgValue(0, appliedVarValue);
                                                evalExpr.getReference().getWfResult().addVariable(appliedTree.getText(),appliedVarValue,null,DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY);
                                            }
                                        }
                                } else {
                                    // Inserting a plain value into a map applied value is filed as
                                    // IncompatibleDataTypeForCollection, with the value's display
                                    // type.
                                    if (!(val instanceof AbstractMap.SimpleEntry) && (appliedVarValue instanceof HashMap)) {
                                        if(functionName.equalsIgnoreCase("insert")){
                                            DelugeType type = DataTypes.DelugeType.getDataType(val);
                                            ErrorConstants.fileError(100, "IncompatibleDataTypeForCollection", "CollectionTypeIsMap", new String[]{"Key/value", FunctionsUtil.getDataTypeText(type.getDisplayType())}, functionTree.getLine());
                                        }
                                    }
                                }
                                arg.addArgType(totalArgs, argTypecasted.getArgType(totalArgs));
                                    // For get, a ValueInterface in slot 0 of the cast result
                                    // replaces the applied value.
                                    if (argTypecasted.getArgValue(0) instanceof ValueInterface && functionName.equals("get")) {
                                        arg.addArgValue(0, argTypecasted.getArgValue(0));
                                }
                                arg.addArgValue(totalArgs, argTypecasted.getArgValue(totalArgs));
                                totalArgs++;
                            }
                        }
                    }
                }
                // The raw evaluated arguments are stored as they are, before any casting.
                arg.setArgs((List) argObject);
            } catch (Exception ex) {
                // Any failure is logged, with ArithmeticException called out with the line, and
                // rethrown unchanged.
                logger.log(Level.SEVERE, "Error on getting argument details:: ", ex);
                if (ex instanceof ArithmeticException)
                    logger.log(Level.SEVERE, "Exception Occured Argument TypeCast EvalFunction ArithmeticException at line no. {0} :: {1}", new Object[] { functionTree.getLine(), ex.getMessage() });
                else
                    logger.log(Level.SEVERE, "Exception Occured Argument TypeCast EvalFunction at line no. {0} :: {1}", new Object[] { functionTree.getLine(), ex.getMessage() });
                throw ex;
            }
          }
        arg.setTotalArg(totalArgs);
        return arg;
    }

    /**
     * Casts one value to a type the function accepts and returns a RunTimeArg holding only slot
     * totalArgs. A value whose type is already allowed, or any value when OBJECT is allowed, goes
     * through typecastVal. Otherwise each allowed type is tried in turn. When none fits, a type
     * error listing the allowed types is filed.
     */
    public RunTimeArg typecasting(List<String> possibleDataTypes, DelugeType dataType, Object val,CommonTree functionTree,int totalArgs,int argInd, boolean isAppliedVar){
        RunTimeArg argTypeCast= new RunTimeArg();
        boolean typecasted = false;
        String functionName=functionTree.getText();
        Boolean isJSONPath = null;
        Boolean notStartsWithLessthan = null;
        // For get on a non-null value that is not a string starting with "<", the first argument's
        // text is read with its double quotes removed. Unless it starts with "/", STRING is
        // removed from the caller's list. Example: get("/a/b") keeps STRING; get(0) drops it.
        if(functionName.equalsIgnoreCase("get") && val != null && (notStartsWithLessthan = val instanceof String ? !((String) val).startsWith("<"): true)) {
            CommonTree argTree = (CommonTree) functionTree.getFirstChildWithType(33);
            String arg = (argTree != null) ? argTree.getChild(0).getText().replaceAll("\"","").trim() : null;
            isJSONPath = arg != null && arg.startsWith("/");
            if(!isJSONPath) {
                possibleDataTypes.remove("STRING");
            }
        }
        if(!possibleDataTypes.contains(dataType.getTypeAsString())&&!possibleDataTypes.contains("OBJECT")){
            // With several allowed types, each is tried in list order through
            // typeCastAdditionalTypes, and the first success sets the type. For such get calls
            // STRING is skipped. Failures before the last type simply move on.
            if(possibleDataTypes.size()!= 1){
                int j=0;
                for(String i : possibleDataTypes) {
                    if(functionName.equalsIgnoreCase("get") && notStartsWithLessthan != null && notStartsWithLessthan) {
                        if (i.equalsIgnoreCase(DataTypes.DelugeType.STRING.getTypeAsString())) {
                            continue;
                        }
                    }
                    try {
                        j++;
                        val = EvalExpression.typeCastAdditionalTypes(val, DataTypes.DelugeType.fromStringType(i), evalExpr.getReference().getSymbolTable().getDateFormat(), evalExpr.getReference().getExternal().isListBracketsNeeded(), evalExpr.getReference().getDatatypeFactory());
                        dataType = DataTypes.DelugeType.fromStringType(i);
                        typecasted = true;
                        break;
                    } catch(Exception ex) {
                        if(j != possibleDataTypes.size()) {
                            continue;
                        }
                    }
                }
            }else if(FunctionsUtil.isIntegrationFunction(functionName) && possibleDataTypes.get(0).equals(DelugeType.COLLECTION.getTypeAsString()) && !(val instanceof TSCollection)) {
                functionName = FunctionsConfig.getFunction(functionName).getFullName();
            } else {
                // With one allowed type, the value is cast to it directly. A failure is filed as
                // argumentsTypeCastErrForBuiltIns with that type's text.
                try{
                    val = evalExpr.typeCast(val, DataTypes.DelugeType.fromStringType(possibleDataTypes.get(0)));
                    dataType = DataTypes.DelugeType.fromStringType(possibleDataTypes.get(0));
                    typecasted=true;
                }catch(Exception e){
                    logger.log(Level.SEVERE, "Error on typecasting:: ", e);
                    if(val instanceof TSArrayList){
                        if (((TSArrayList) val).isEmpty() && ((TSArrayList) val).isCollection()){
                            if (possibleDataTypes.contains(DataTypes.DelugeType.MAP.getTypeAsString())) {
                                logger.log(Level.SEVERE, "Map function applied over empty collection for the function {0}", new String[]{functionName});
                            }
                        }
                    }
                    ErrorConstants.fileError(102, "dataTypError", "argumentsTypeCastErrForBuiltIns", new String[]{functionName,FunctionsUtil.getDataTypeText(possibleDataTypes.toString())},functionTree.getLine());
                }
            }
            if(!typecasted) {
                if (val instanceof TSArrayList) {
                    if (((TSArrayList) val).isEmpty() && ((TSArrayList) val).isCollection()){
                        if (possibleDataTypes.contains(DataTypes.DelugeType.MAP.getTypeAsString())) {
                            logger.log(Level.SEVERE, "Map function applied over empty collection for the function {0}", new String[]{functionName});
                        }
                    }
                }
                // The caller's list is rewritten in place to display texts before the error
                // message is built.
                ListIterator itr = possibleDataTypes.listIterator();

                while (itr.hasNext())
                    itr.set(FunctionsUtil.getDataTypeText(itr.next().toString()));

                ErrorConstants.fileError(102,"dataTypError","argumentsTypeCastErrForBuiltIns",new String[]{functionName, FunctionsUtil.getDataTypeText(possibleDataTypes.toString())},functionTree.getLine());
            }
        }
        // When ARRAY is allowed, the value is stored uncast and typed OBJECT.
        if(possibleDataTypes.contains(DataTypes.DelugeType.ARRAY.getTypeAsString().toUpperCase())){
            argTypeCast.addArgValue(totalArgs,val);
            argTypeCast.addArgType(totalArgs,DelugeType.OBJECT);
        } else {
            // Values already cast above are not cast a second time.
            val = typecasted ? val : typecastVal(val, dataType, functionTree, isAppliedVar, argTypeCast, evalExpr.getReference().getDatatypeFactory());
            argTypeCast.addArgValue(totalArgs, val);
            argTypeCast.addArgType(totalArgs, dataType);
        }
        return argTypeCast;

    }

    /**
     * Applied values, and arguments whose applied variable has no typed value object, are cast
     * plainly. The others go through getTypeCastedValue. A failure is filed as dataTypeMismatch,
     * and null is returned if filing does not end the call.
     */
    private Object typecastVal(Object val, DelugeType dataType, CommonTree functionTree, Boolean isAppliedVar, RunTimeArg runTimeArg, DatatypeFactory datatypeFactory) {
        try {
            ValueInterface valObj = evalExpr.reference.getWfResult().getValueObject(functionTree.getChild(0).getText());
            if (isAppliedVar || (valObj == null) || (valObj.getDataType() == null)) {
                val = evalExpr.typeCast(val, dataType);
            } else {
                val = getTypeCastedValue(val, valObj, functionTree.getText(), dataType, runTimeArg, datatypeFactory);
            }
            return val;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error on typecasting:: ", ex);
            evalExpr.fileError(100, "invalidValueExp", "dataTypeMismatch", new String[]{dataType.getTypeAsString(), DataTypes.DelugeType.getDataType(val).getTypeAsString()}, functionTree.getLine());
        }
        return null;
    }
    /* A List value is reduced to its first element when dataType is not LIST */
    public Object getTypeCastedValue(Object val, ValueInterface valObj, String functionName, DelugeType dataType, RunTimeArg arg, DatatypeFactory datatypeFactory) {
        // Only list-typed variables used with list functions or tasks are adjusted, except get,
        // remove, sort, sublist and getasstring, which are handled elsewhere.
        if(valObj.getValue() instanceof List) {
            List listfunctions = new ArrayList<>(Arrays.asList("get", "remove", "sort", "subList".toLowerCase(), "getasstring".toLowerCase()));
            if ((DelugeFunctionUtil.isListBuiltInTask(functionName) || DelugeFunctionUtil.isListFunction(functionName)) && !listfunctions.contains(functionName.toLowerCase())) {
                // For a LIST target the value is converted to a list of the variable's declared
                // type. For any other target, the declared type replaces dataType before the final
                // cast.
                DelugeType listType = valObj.getDataType();
                /* listfunctions contain the function name that required seperate processing */
                if (val instanceof List && !dataType.toString().equals(DataTypes.DelugeType.LIST.getTypeAsString())) {
                    val = ((List) val).get(0);
                }
                if (dataType.toString().equals(DataTypes.DelugeType.LIST.getTypeAsString())) {
                    Boolean is24HrFormat = evalExpr.getReference().getSymbolTable() != null ? evalExpr.getReference().getSymbolTable().is24HrFormat(): true;
                    val = DataTypes.getListOfType(val, listType, datatypeFactory, is24HrFormat);
                } else {
                    dataType = listType;
                }
            }
        }
        val = evalExpr.typeCast(val, dataType);
        return val;
    }

    /**
     * Runs when the first child has type 28 and the lowercased name is insert or clear. The
     * field's parse-tree text is parsed as a numeric id and looked up in the variable's reference
     * form. If that field is a subform, the data-access restriction SUBFORM_INSERT or
     * SUBFORM_CLEAR is checked at the call's line.
     */
    public void evalSubformTask(CommonTree functionTree, String functionName){
        CommonTree functionDefTree=(CommonTree)functionTree.getChild(0);
        if(functionDefTree != null && functionDefTree.getType() == 28 && (functionName.equals("insert") || functionName.equals("clear"))){
            CommonTree varDefTree=(CommonTree)functionDefTree.getChild(0);
            String fetVarName =varDefTree.getText();
            CommonTree lookupTree=(CommonTree)varDefTree.getChild(0);
            String fieldLinkName =lookupTree.getText();

            ValueInterface valObj = evalExpr.reference.getWfResult().getValueObject(fetVarName);
            NView fetSymTable = valObj.getReferenceForm();
            NViewComponent fieldDet = (fetSymTable != null) ? fetSymTable.getNViewCompDetail(Long.valueOf(fieldLinkName)) : null;

            String restrictedFunction=(functionName.equals("insert"))? "SUBFORM_INSERT":"SUBFORM_CLEAR";

            if(fieldDet != null && fieldDet.isSubForm()){
                evalExpr.getReference().getExecutionRestrictions().validateDataAccessRestriction(restrictedFunction, functionDefTree.getLine());
            }
        }
    }

    /**
     * Extracts the connection name from the ARGUMENTS node of an invokeAction call.
     * Supports both named syntax (connection:"name") and positional syntax ("name").
     *
     * @param argumentsTree The ARGUMENTS node from the parse tree.
     * @return The connection name string (unwrapped), or null if not found.
     */
    public String extractConnectionName(CommonTree argumentsTree) {
        if (argumentsTree == null) {
            return null;
        }
        String connectionFromNamed = null;
        String lastStringLiteral = null;
        // A named connection argument wins, and the loop stops at the first one. Otherwise the
        // last string literal (type 808) is used. Example: ("a", "b") gives b; ("a",
        // connection:"c") gives c.
        for (int i = 0; i < argumentsTree.getChildCount(); i++) {
            CommonTree argTree = (CommonTree) argumentsTree.getChild(i);
            if (808 == argTree.getType()) {
                // Positional: the last string literal is taken as the connection name
                lastStringLiteral = argTree.getText();
            } else if (13 == argTree.getType()) {
                // Named: connection: "connectionName"
                CommonTree keyNode = (CommonTree) argTree.getChild(0);
                CommonTree valueNode = (CommonTree) argTree.getChild(1);
                if (keyNode != null && valueNode != null) {
                    // The key must be exactly the lowercase text connection; other casings are not
                    // matched.
                    if ("connection".toLowerCase().equals(keyNode.getText())) {
                        connectionFromNamed = valueNode.getText();
                        break;
                    }
                }
            }
        }
        String connectionName = connectionFromNamed != null ? connectionFromNamed : lastStringLiteral;
        // A missing name, an empty one, or a literal made of just two double quotes is logged and
        // returns null. Otherwise the text is passed through removeQuotes.
        if (connectionName == null || connectionName.isEmpty() || "\"\"".equals(connectionName)) {
            logger.log(Level.SEVERE, "connection is empty");
            return null;
        }
        return ConstantsUtil.removeQuotes(connectionName);
    }
}
