/*
 * Builds an in-memory registry of built-in and integration function signatures from XML descriptor
 * files, and renders that registry as a grouped JSON catalog. A static initializer parses the main
 * descriptor, turns each function element into a FunctionDetail through getFuncDetInstance, and
 * hands it to addFunction. addFunction files each entry under its upper-cased name in one of many
 * static maps, chosen by the entry's static flag, applied type and task flag.
 * readIntegrationService then loads every integration descriptor in the same directory into the
 * packaged map and records full-name-to-operator aliases. Callers read the live maps through the
 * getters, or call getCompleteFuncJson to group the entries by applied type.
 */
package com.zoho.deluge.function;

import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.workengine.util.URLUtil;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.DataTypes.DelugeType;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.workengine.services.config.Function;
import com.zoho.workengine.services.config.FunctionsConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static com.zoho.deluge.DataTypes.DelugeType.BIGINT;
import static com.zoho.deluge.DataTypes.DelugeType.BOOLEAN;
import static com.zoho.deluge.DataTypes.DelugeType.COLLECTION;
import static com.zoho.deluge.DataTypes.DelugeType.DECIMAL;
import static com.zoho.deluge.DataTypes.DelugeType.FILE;
import static com.zoho.deluge.DataTypes.DelugeType.LIST;
import static com.zoho.deluge.DataTypes.DelugeType.MAP;
import static com.zoho.deluge.DataTypes.DelugeType.NVIEW;
import static com.zoho.deluge.DataTypes.DelugeType.OBJECT;
import static com.zoho.deluge.DataTypes.DelugeType.RESPONSEOBJECT;
import static com.zoho.deluge.DataTypes.DelugeType.STRING;
import static com.zoho.deluge.DataTypes.DelugeType.TIME;
import static com.zoho.deluge.DataTypes.DelugeType.TIMESTAMP;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

/**
 * All registries are static fields filled once during class initialization and shared by every
 * caller. The getters hand out the live HashMap objects, so anything a caller puts or removes is
 * seen by every later lookup.
 */
public class DelugeFunctions {

    // hashmap -> functionName, FunctionDetail
    private static HashMap<String, FunctionDetail> stringFunctionDetails = new HashMap<>();
    /**
     * Each registry is keyed by the function name upper-cased in addFunction, so lookups must
     * upper-case too. A later entry with the same name replaces the earlier one in that map.
     */
    private static HashMap<String, FunctionDetail> integralFunctionDetails = new HashMap<>();
    private static HashMap<String, FunctionDetail> timeFunctionDetails = new HashMap<>();
    private static HashMap<String, FunctionDetail> listFunctionDetails = new HashMap<>();
    private static HashMap<String, FunctionDetail> collectionFunctionDetails = new HashMap<>();

    /**
     * staticFunctionDetails receives every entry added with isStatic true, whatever its applied
     * type. packagedFunctionDetails receives entries whose applied type is null, which includes
     * every function loaded by readIntegrationService, plus entries that match no other category
     * and do not carry OBJECT.
     */
    private static HashMap<String, FunctionDetail> fileFunctionDetails = new HashMap<>();
    private static HashMap<String, FunctionDetail> mapFunctionDetails = new HashMap<>();
    private static HashMap<String, FunctionDetail> staticFunctionDetails = new HashMap<>();
    private static HashMap<String, FunctionDetail> commonFunctionDetails = new HashMap<>();
    private static HashMap<String, FunctionDetail> packagedFunctionDetails = new HashMap<>();
    private static HashMap<String, FunctionDetail> formRelatedFunctionDetails = new HashMap<>();
    private static HashMap<String, FunctionDetail> xmlFunctionDetails = new HashMap<>();
    private static HashMap<String, FunctionDetail> aggregateFunctionDetails = new HashMap<>();

    /**
     * Task maps hold entries whose FunctionDetail reports isTask(), kept apart from the plain
     * function maps of the same applied type. isTask(String) consults the list, collection and map
     * task maps directly.
     */
    private static HashMap<String, FunctionDetail> listTaskDetails = new HashMap<>();
    private static HashMap<String, FunctionDetail> collectionTaskDetails = new HashMap<>();
    private static HashMap<String, FunctionDetail> responseObjectTaskDetails = new HashMap<>();
    private static HashMap<String, FunctionDetail> fileTaskDetails = new HashMap<>();
    private static HashMap<String, FunctionDetail> mapTaskDetails = new HashMap<>();

    private static HashMap<String, FunctionDetail> deprecatedFunctionDetails = new HashMap<>();

    /**
     * Keys are lower-cased integration full names, plus any allowedFunctionName alias. Values are
     * the operator strings those functions are registered under in packagedFunctionDetails, which
     * lets isPackagedFunctionDetails turn a dotted name into its registry key.
     */
    public static Map<String, String> integrationFuncNameVsOper = new HashMap<>();
    
    /**
     * Lower-cased system variable name mapped to the type text from ConstantsUtil. It is refilled
     * on every getCompleteFuncJson call, and repeated names simply overwrite.
     */
    private static HashMap<String, String> zohoVariableList = new HashMap<>();
    /**
     * Every descriptor path is the rebrand directory prefix with a file name appended by plain
     * concatenation. The prefix must therefore already end with a path separator for these files
     * to resolve.
     */
    private static final String EXCEPTION_URL = URLUtil.rebrand_URL;
    private static final String EXCEPTIONFILEURL = EXCEPTION_URL + "BuiltInFunctions.xml";
    private static final String XMLCATEGORY = EXCEPTION_URL + "BuiltInCategory.xml";
    private static final String INTEGRAION_URL = EXCEPTION_URL + "integration_services.xml";
    private static JSONArray completeFuncArray = new JSONArray();
    private static ArrayList<String> default_nodelist = new ArrayList<String>();
    private static final Logger LOGGER = Logger.getLogger(DelugeFunctions.class.getName());
    static final String FNVSCATEGORY_SEPARATOR = "_SEP_";


    /**
     * Runs once on first use of the class. If opening or parsing the descriptor fails, the error
     * is printed and no built-in functions are loaded, but readIntegrationService still runs
     * afterwards. A failure inside the inner try skips only that one function and is logged at
     * INFO.
     */
    static
    {
    	// These classes are reflection targets. FunctionsUtil supplies string constants named by
    	// the name attribute, DelugeType supplies the enum constants named in type attributes, and
    	// QueryConstants supplies the integer fields named by queryConstants.
    	Class builtInFunctionsClass = FunctionsUtil.class;
        Class delugeTypeClass = DelugeType.class;
        Class queryConstantsClass = QueryConstants.class;

        try {

            // Upper-cased list type name. Any type text that starts with it is collapsed to
            // exactly this value before lookup, so every list variant maps to the plain list type.
            String listType = DataTypes.DelugeType.LIST.getTypeAsString().toUpperCase();
            File f = new File(EXCEPTIONFILEURL);

            // The builder comes from SecurityUtil. normalize() merges adjacent text nodes so that
            // getTextContent on example elements returns one piece of text.
            DocumentBuilder dBuilder = SecurityUtil.getDocumentBuilder();
            Document doc = dBuilder.parse(f);
            doc.getDocumentElement().normalize();
            // getElementsByTagName searches all descendants. A function element at any depth is
            // picked up, in document order.
            NodeList functionsNodeList = doc.getElementsByTagName("function");

            for (int i = 0; i < functionsNodeList.getLength(); i++)
			{
                Node functionNode = functionsNodeList.item(i);
                if (functionNode.getNodeType() == Node.ELEMENT_NODE)
				{
                    Element functionElement = (Element) functionNode;
                    String fname = functionElement.getAttribute("name");
                    String appliedTypes = functionElement.getAttribute("appliedType");
                    List<DataTypes.DelugeType> appliedTypesList = new ArrayList<>();
                    
					// appliedType is either a single DelugeType constant name or a braced,
					// comma-separated list. For example "{STRING,LIST}" is cut to "STRING,LIST"
					// and split into two constants. The parts are not trimmed, so a space after a
					// comma becomes part of the field name passed to getField.
					if(appliedTypes!="" && appliedTypes.indexOf("{")==0) {
                    	appliedTypes = appliedTypes.substring(1,appliedTypes.indexOf("}"));
                    	String[] appliedTypesArray = appliedTypes.split(",");
                    	for(int z=0;z<appliedTypesArray.length;z++)
                    	{
                    		// getField throws for an unknown constant name. This lookup, like the
                    		// one below, sits outside the per-function try, so such an error
                    		// reaches the outer catch and ends the loop for every function that
                    		// follows.
                    		appliedTypesList.add((DataTypes.DelugeType)delugeTypeClass.getField(appliedTypesArray[z]).get(DelugeType.class));
                    	}
                    	
                    }
                    else if(appliedTypes!="") {
                    	appliedTypesList.add((DataTypes.DelugeType) delugeTypeClass.getField(appliedTypes).get(DelugeType.class));
                    }

                    String returnType = functionElement.getAttribute("returnType");
                    String queryConstants = functionElement.getAttribute("queryConstants");
                    String description = functionElement.getAttribute("description");
                    String retIsApply = functionElement.getAttribute("retIsApply");
                    String isTask = functionElement.getAttribute("isTask");
                    // parseBoolean treats anything other than a case-insensitive "true" as false,
                    // including a missing attribute. The deprecated flag below is case-sensitive
                    // instead.
                    boolean isStatic = Boolean.parseBoolean(functionElement.getAttribute("isStatic"));
                    Boolean isDeprecated = functionElement.getAttribute("deprecated") == null ? false : functionElement.getAttribute("deprecated").equals("true");
                    String crudOperation = functionElement.getAttribute("operation");
                    
                    // Only counts arguments marked mandatory="true". Consumers such as
                    // getCompleteFuncJson treat the first mandatory arguments by position as
                    // required, so the descriptor has to list required arguments first.
                    int mandatory = 0;

                    HashMap<Integer, List<DelugeType>> argTypesList = new HashMap<>();
                    List<String> argKeyList = new ArrayList<>();
                    List<String> argNameList = new ArrayList<>();
                    // Only the first args element is used. Its arg children are indexed in order,
                    // and that index ties together the type list, key list and name list.
                    NodeList argsNodes = functionElement.getElementsByTagName("args");
                    if(argsNodes!=null && argsNodes.getLength()>0) {
                        Node argsNode = argsNodes.item(0);
                        if (argsNode.getNodeType() == Node.ELEMENT_NODE)
                        {
                            Element argsNodeElem = (Element) argsNode;
                            NodeList args = argsNodeElem.getElementsByTagName("arg");
                            // j is the argument position. It becomes the key of argTypesList and
                            // matches the positions of argKeyList and argNameList, which are
                            // appended in the same iteration.
                            for (int j = 0; j < args.getLength(); j++)
                            {
                                Node argNode = args.item(j);
                                if (argNode.getNodeType() == Node.ELEMENT_NODE)
                                {
                                    Element arg = (Element) argNode;

                                    // A missing isArray attribute gives empty text, and
                                    // Boolean.valueOf of that is false.
                                    String isArrayVal = arg.getAttribute("isArray");
                                    boolean isArray = isArrayVal != null ? Boolean.valueOf(isArrayVal).booleanValue() : false;

                                    String type = arg.getAttribute("type");
                                    String isMandatory = arg.getAttribute("mandatory");
                                    String key = arg.getAttribute("key");
                                    String argName = arg.getAttribute("name");

                                    // A type attribute may list alternatives separated by "|". For
                                    // example "STRING|BIGINT" yields two entries for this
                                    // position, and each is resolved through
                                    // FunctionsUtil.getDelugeParamType.
                                    String[] types = type.split("\\|");
                                    List<DataTypes.DelugeType> argTypes = new ArrayList<>();
                                    for(int argTypeInd=0; argTypeInd < types.length; argTypeInd++){
                                        String eachType = types[argTypeInd].toUpperCase();
                                        // When isArray is true, every alternative is replaced by
                                        // the ARRAY type text. Otherwise any list-prefixed type is
                                        // collapsed to the plain list type.
                                        eachType = isArray ? DataTypes.DelugeType.ARRAY.getTypeAsString() : (eachType.startsWith(listType) ? listType : eachType);
                                        argTypes.add(FunctionsUtil.getDelugeParamType(eachType, false));
                                    }
                                    argTypesList.put(j, argTypes);
                                    argKeyList.add(key);
                                    argNameList.add(argName);
                                    if (isMandatory.equals("true"))
                                    {
                                        mandatory++;
                                    }
                                }
                            }
                        }
                    }
                    // The text of the first example element becomes the example. Without one it
                    // stays an empty string rather than null.
                    String example = new String();
                    NodeList exampleNodeList = functionElement.getElementsByTagName("example");
                    if(exampleNodeList != null && exampleNodeList.getLength() > 0){
                        Node exampleNode = exampleNodeList.item(0);
                        if (exampleNode.getNodeType() == Node.ELEMENT_NODE)
                        {
                            Element exampleElem = (Element) exampleNode;
                            example = exampleElem.getTextContent();
                        }
                    }
                    
                    // mickeyOpr becomes the value of the static int field of QueryConstants named
                    // by queryConstants, and stays 0 when no such name is given.
                    int mickeyOpr = 0;
                    if (queryConstants != "")
                    {
                        mickeyOpr = (Integer) queryConstantsClass.getField(queryConstants).get(QueryConstants.class);
                    }

                    // Missing retIsApply or isTask attributes leave these flags false. Otherwise
                    // they follow parseBoolean.
                    boolean isReturnIsApplied = false;
                    if (!retIsApply.isEmpty())
                    {
                        isReturnIsApplied = Boolean.parseBoolean(retIsApply);
                    }
                    boolean isTaskIns = false;
                    if (!isTask.isEmpty())
                    {
                        isTaskIns = Boolean.parseBoolean(isTask);
                    }

                    try {

                        // The name attribute is not the function name itself. It names a String
                        // constant on FunctionsUtil, and that constant's value is used. An unknown
                        // name throws here and only this function is skipped.
                        String fNameInstance = (fname!="" ? (String) builtInFunctionsClass.getField(fname).get(String.class): null);

                        // A null applied type later sends the entry to packagedFunctionDetails,
                        // unless it is flagged static.
                        AppliedType appliedTypesListInstance = (appliedTypesList.size() != 0 ? getAppliedIns(appliedTypesList) : null);
                        // returnType must be the exact name of a DelugeType constant. Unlike
                        // argument types it is not upper-cased here.
                        DelugeType returnTypeInstance = (returnType != "" ? (DelugeType) delugeTypeClass.getField(returnType).get(DelugeType.class) : null);

                        ArgTypes argTypesListInstance = (argTypesList.size() != 0 ? getArgTypeIns(argTypesList) : null);
                        description = (description != "" ? description : null);
                        // isStatic decides whether addFunction files the entry only in
                        // staticFunctionDetails or routes it by applied type.
                        addFunction(getFuncDetInstance(fNameInstance , appliedTypesListInstance , returnTypeInstance , mandatory , argTypesListInstance , mickeyOpr , isTaskIns, description, Boolean.valueOf(isReturnIsApplied),argKeyList,crudOperation,example ,argNameList, null, isDeprecated),isStatic);

                    } catch (Exception e) {
                        // Only the exception message is logged, without a stack trace.
                        LOGGER.log(Level.INFO, e.getMessage());
                    }
                }
            }            
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Integration descriptors load after the built-in ones. Their entries are keyed by
        // operator, so a matching name in the packaged map would replace a built-in packaged
        // entry.
        readIntegrationService();
    }
    /**
     * Scans the rebrand directory for regular files whose names start with "integration_" and
     * loads each one's services/service/function elements. Every function is registered under its
     * operator attribute, with no applied type and as non-static, so all of them land in
     * packagedFunctionDetails. One catch wraps the whole scan, so the first exception stops all
     * remaining files and functions.
     */
    private static void readIntegrationService()
    {
        try {
            Class delugeTypeClass = DataTypes.DelugeType.class;
            String listType = DataTypes.DelugeType.LIST.getTypeAsString().toUpperCase();
            File dir = new File(URLUtil.rebrand_URL);

            File files[] = dir.listFiles();
            // listFiles gives no guaranteed order. When two files define the same operator,
            // whichever is processed last wins.
            for (File f : files)
            {
                if (f.isFile() && f.getName().startsWith("integration_"))
                {
                    DocumentBuilder dBuilder = SecurityUtil.getDocumentBuilder();
                    Document doc = dBuilder.parse(f);
                    doc.getDocumentElement().normalize();
                    
                    NodeList servicesList = doc.getElementsByTagName("services");
                    
                    for(int index=0;index< servicesList.getLength();index++)
                    {
                        
                        Element services = (Element) servicesList.item(index);
                        
                        NodeList serviceList = services.getElementsByTagName("service");
                        

                        for (int eachServiceInd = 0; eachServiceInd < serviceList.getLength(); eachServiceInd++) 
                        {
                            Element eachService = (Element) serviceList.item(eachServiceInd);
    
                            // allowed-values blocks are collected once per service and shared by
                            // every function and parameter inside that service.
                            NodeList allowedValuesList = eachService.getElementsByTagName("allowed-values");
    
                            NodeList functionsList = eachService.getElementsByTagName("function");
    
                            for (int functionInd = 0; functionInd < functionsList.getLength(); functionInd++) 
                            {
                                Element eachFunction = (Element) functionsList.item(functionInd);
    
                                // fullname is used only for the alias map. The operator attribute
                                // becomes the registry key and the FunctionDetail's name.
                                String functionName = eachFunction.getAttribute("fullname");
                                String returnType = eachFunction.getAttribute("return");
                                String operator = eachFunction.getAttribute("operator");
                                String description = eachFunction.getAttribute("description");
                                Boolean isDeprecated = eachFunction.getAttribute("deprecated") == null ? false : eachFunction.getAttribute("deprecated").equals("true");
                                String allowedFunctionName = eachFunction.getAttribute("allowedFunctionName");
                                // The return type is upper-cased and list variants are collapsed
                                // before the getField lookup. An unknown name throws and aborts
                                // the scan.
                                returnType = returnType.toUpperCase();
                                returnType = returnType.startsWith(listType) ? listType : returnType;
    
                                DataTypes.DelugeType returnTypeInstance = (returnType != "" ? (DataTypes.DelugeType) delugeTypeClass.getField(returnType).get(DataTypes.DelugeType.class) : null);
                            
                                HashMap<Integer, List<DataTypes.DelugeType>> argTypesList = new HashMap<>();
                                List<String> argKeyList = new ArrayList<>();
                                List<String> argNameList = new ArrayList<>();
                                List<List<String>> modulesList = new ArrayList<List<String>>();
    
                                int mandatory = 0;
                                // param elements are indexed in document order. Their positions
                                // line up argTypesList, argKeyList, argNameList and modulesList.
                                NodeList paramsList = eachFunction.getElementsByTagName("param");
                                if(paramsList != null && paramsList.getLength() > 0) 
                                {
    
                                    for(int argInd = 0; argInd < paramsList.getLength(); argInd++) 
                                    {
                                        Element eachParam = (Element) paramsList.item(argInd);
    
                                        String type = eachParam.getAttribute("type");
                                        String isMandatory = eachParam.getAttribute("ismandatory");
                                        String key = eachParam.getAttribute("key");
                                        String name = eachParam.getAttribute("name");
                                        List<String> modules = new ArrayList<String>();
                                        // The allowed-values attribute names a child tag inside
                                        // the service's allowed-values blocks. For example,
                                        // allowed-values="kinds" gathers the text of every value
                                        // element under every kinds element in those blocks into
                                        // this parameter's list.
                                        String allowedValues = eachParam.getAttribute("allowed-values");
    
                                        if (allowedValues != null && allowedValues != "")
                                        {
                                            for (int allowedInd = 0; allowedInd < allowedValuesList.getLength(); allowedInd++)
                                            {
                                                Element tempAllowedElem = (Element)allowedValuesList.item(allowedInd);
                                                NodeList tempModulesList = tempAllowedElem.getElementsByTagName(allowedValues);
    
                                                for (int moduleInd = 0; moduleInd < tempModulesList.getLength(); moduleInd++)
                                                {
                                                    Element tempModule = (Element)tempModulesList.item(moduleInd);
                                                    NodeList tempValueList = tempModule.getElementsByTagName("value");
    
                                                    for (int tempValInd = 0; tempValInd < tempValueList.getLength(); tempValInd++)
                                                    {
                                                        Element moduleVal = (Element) tempValueList.item(tempValInd);
                                                        modules.add(moduleVal.getTextContent());
                                                    }
                                                }
    
                                            }
                                        }
    
                                        // A list is added for every parameter, even an empty one,
                                        // so modulesList.get(i) always refers to parameter i.
                                        modulesList.add(modules);            
                                        argKeyList.add(key);
                                        argNameList.add(name);
    
                                        // Alternatives separated by "|" are handled as in the
                                        // built-in loader, but there is no isArray handling here.
                                        String[] types = type.split("\\|");
                                        List<DataTypes.DelugeType> argTypes = new ArrayList<>();
                                        for(int argTypeInd=0; argTypeInd < types.length; argTypeInd++){
                                            String eachType = types[argTypeInd].toUpperCase();
                                            eachType = eachType.startsWith(listType) ? listType : eachType;
                                            argTypes.add(FunctionsUtil.getDelugeParamType(eachType, false));
                                        }
                                        argTypesList.put(argInd, argTypes);
                                        if (isMandatory.equals("true"))
                                        {
                                            mandatory++;
                                        }
                                    }
                                }
    
                                // Descriptions are handled as in the built-in loader, while
                                // crudOperation and example are always empty for integration
                                // functions.
                                ArgTypes argTypesListInstance = (argTypesList.size() != 0 ? getArgTypeIns(argTypesList) : null);
                                description = (description != "" ? description : null);
                                String crudOperation = "";
                                String example = "";
                                // The alias map is keyed in lower case, and
                                // isPackagedFunctionDetails lower-cases its argument before
                                // looking it up.
                                integrationFuncNameVsOper.put(functionName.toLowerCase(), operator);

                                if(allowedFunctionName != null && !allowedFunctionName.isEmpty())
                                {
                                    integrationFuncNameVsOper.put(allowedFunctionName.toLowerCase(), operator);
                                }
                                // Argument order matches the FunctionDetail constructor. Passing a
                                // null applied type and isStatic false is what sends the entry to
                                // packagedFunctionDetails.
                                addFunction(getFuncDetInstance(operator , null , returnTypeInstance , mandatory , argTypesListInstance , 0 , false, description, Boolean.valueOf(false),argKeyList, crudOperation,example, argNameList, modulesList, isDeprecated),false);
                            }                   
                        }                     
                    }
                }
            }
        } 
        catch (Exception ex)
        {
            ex.printStackTrace();

        }
    }
    /**
     * Builds a new map on every call, unconnected to the registries. Each lower-cased URL function
     * name maps to an array with one list of accepted types per argument position. For example,
     * getUrl takes a STRING first, a BOOLEAN or MAP second, and a BOOLEAN third.
     */
    public static Map<String, Object[]> getUrlFunctionDetails() {

        Map<String, Object[]> urlFunctionArgMap = new HashMap<>();
        urlFunctionArgMap.put("getUrl".toLowerCase(), new Object[]{Arrays.asList(STRING), Arrays.asList(BOOLEAN, MAP), Arrays.asList(BOOLEAN)});
        urlFunctionArgMap.put("postUrl".toLowerCase(), new Object[]{Arrays.asList(STRING), Arrays.asList(STRING, MAP), Arrays.asList(BOOLEAN, MAP), Arrays.asList(BOOLEAN)});
        urlFunctionArgMap.put("putUrl".toLowerCase(), new Object[]{Arrays.asList(STRING), Arrays.asList(STRING, MAP), Arrays.asList(BOOLEAN, MAP), Arrays.asList(BOOLEAN)});
        urlFunctionArgMap.put("deleteUrl".toLowerCase(), new Object[]{Arrays.asList(STRING), Arrays.asList(STRING, MAP), Arrays.asList(BOOLEAN, MAP), Arrays.asList(BOOLEAN)});
        urlFunctionArgMap.put("encodeUrl".toLowerCase(), new Object[]{Arrays.asList(STRING)});
        urlFunctionArgMap.put("openUrl".toLowerCase(), new Object[]{Arrays.asList(STRING), Arrays.asList(STRING), Arrays.asList(STRING)});
        urlFunctionArgMap.put("invokeUrl".toLowerCase(), new Object[]{Arrays.asList(STRING), Arrays.asList(STRING), Arrays.asList(STRING, MAP, BOOLEAN), Arrays.asList(BOOLEAN, MAP), Arrays.asList(BOOLEAN)});
        return urlFunctionArgMap;
    }
    
    //Functions related to Various Datatypes can be fetched in hashmap format using following methods.
    public static List<HashMap<String,FunctionDetail>> getAllFunctionDetails(){
        // Returns the live maps in a fixed order. staticFunctionDetails and
        // deprecatedFunctionDetails are not in the list, so a scan over it never sees entries that
        // were only registered as static.
        List<HashMap<String,FunctionDetail>> allFunctionMap=new ArrayList<>();
        allFunctionMap.add(stringFunctionDetails);
        allFunctionMap.add(integralFunctionDetails);
        allFunctionMap.add(timeFunctionDetails);
        allFunctionMap.add(mapFunctionDetails);
        allFunctionMap.add(listFunctionDetails);
        allFunctionMap.add(commonFunctionDetails);
        allFunctionMap.add(packagedFunctionDetails);
        allFunctionMap.add(formRelatedFunctionDetails);
        allFunctionMap.add(xmlFunctionDetails);
        allFunctionMap.add(mapTaskDetails);
        allFunctionMap.add(listTaskDetails);
        allFunctionMap.add(collectionTaskDetails);
        allFunctionMap.add(collectionFunctionDetails);
        allFunctionMap.add(aggregateFunctionDetails);
        allFunctionMap.add(fileFunctionDetails);
        allFunctionMap.add(fileTaskDetails);
        allFunctionMap.add(responseObjectTaskDetails);
        return allFunctionMap;
    }

    /**
     * Like every getter below, this returns the registry map itself, not a copy.
     */
    public static HashMap<String,FunctionDetail> getStaticFunctionDetails(){
        return staticFunctionDetails;
    }
    
    public static HashMap<String,FunctionDetail> getResponseObjectTaskDetail(){
        return responseObjectTaskDetails;
    }

    public static HashMap<String,FunctionDetail> getStringFunctionDetails(){
        return stringFunctionDetails;
    }

    /**
     * The number registry is stored in integralFunctionDetails, which receives entries applied to
     * BIGINT or DECIMAL.
     */
    public static HashMap<String,FunctionDetail> getNumberFunctionDetails(){
        return integralFunctionDetails;
    }

    public static HashMap<String,FunctionDetail> getTimeFunctionDetails(){
        return timeFunctionDetails;
    }

    public static HashMap<String,FunctionDetail> getListFunctionDetails(){
        return listFunctionDetails;
    }

    public static HashMap<String,FunctionDetail> getFileFunctionDetails(){
        return fileFunctionDetails;
    }

    public static HashMap<String,FunctionDetail> getMapFunctionDetails(){
        return mapFunctionDetails;
    }

    public static HashMap<String,FunctionDetail> getCommonFunctionDetails(){
        return commonFunctionDetails;
    }

    public static HashMap<String,FunctionDetail> getFormRelatedFunctionDetails(){
        return formRelatedFunctionDetails;
    }
    public static HashMap<String,FunctionDetail> getXmlFunctionDetails(){
        return xmlFunctionDetails;
    }

    public static HashMap<String,FunctionDetail> getAggregateFunctionDetails(){
        return aggregateFunctionDetails;
    }

    public static HashMap<String,FunctionDetail> getCollectionFunctionDetails(){
        return collectionFunctionDetails;
    }

    public static HashMap<String, FunctionDetail> getPackagedFunctionDetails(){
        return packagedFunctionDetails;
    }

    /**
     * Translates a dotted integration name or alias to its operator key through the lower-cased
     * alias map, or keeps the name unchanged if it is unknown. It then upper-cases the result to
     * match the registry key. For example, a full name registered with operator "op" is found as
     * "OP". A null name throws.
     */
    public static boolean isPackagedFunctionDetails(String functionName){
        functionName = integrationFuncNameVsOper.getOrDefault(functionName.toLowerCase(), functionName);
        return getPackagedFunctionDetails().containsKey(functionName.toUpperCase());
    }

    public static HashMap<String,FunctionDetail> getListTaskDetail(){
        return listTaskDetails;
    }
    
    public static HashMap<String,FunctionDetail> getFileTaskDetail(){
        return fileTaskDetails;
    }

    public static HashMap<String,FunctionDetail> getMapTaskDetail(){
        return mapTaskDetails;
    }

    public static HashMap<String,FunctionDetail> getCollectionTaskDetail(){
        return collectionTaskDetails;
    }

    public static HashMap<String,FunctionDetail> getDeprecatedFunctionDetails(){
        return deprecatedFunctionDetails;
    }

    /**
     * Matches list, collection and map tasks by upper-cased name, or names that FunctionsUtil
     * classifies as webhook or file functions. fileTaskDetails and responseObjectTaskDetails are
     * not consulted here.
     */
    public static boolean isTask(String functionName){
        functionName=functionName.toUpperCase();
        return (listTaskDetails.containsKey(functionName) || collectionTaskDetails.containsKey(functionName) || mapTaskDetails.containsKey(functionName) || FunctionsUtil.isWebHookFunction(functionName) || FunctionsUtil.isFileFunction(functionName));
    }
    
    //  Methods which used to create an instance for AppliedType class.
	public static  AppliedType getAppliedIns(DelugeType... delugeTypes){

        return new AppliedType(delugeTypes);
    }

    public static AppliedType getAppliedIns(List<DelugeType> delugeType){
        return new AppliedType(delugeType);
    }

    // Methods which used to create an instance for ArgTypes class.
    public static ArgTypes getArgTypeIns(DelugeType... delugeTypes){

        return new ArgTypes(delugeTypes);
    }

    public static ArgTypes getArgTypeIns(List<DelugeType> delugeTypes) {

        return new ArgTypes(delugeTypes);
    }
    /**
     * A single ArgTypes accepting BIGINT or DECIMAL, built through the two-argument ArgTypes
     * constructor.
     */
    public static ArgTypes getNumericArgTypes() {
        List<DelugeType> numericTypes = new ArrayList<>();
        numericTypes.add(BIGINT);
        numericTypes.add(DECIMAL);
        ArgTypes argTypes =  new ArgTypes(1, numericTypes);
        return argTypes;
    }
    
    /**
     * Always files the entry in staticFunctionDetails, whatever its applied type.
     */
    public static void addStaticFunction(FunctionDetail details) {
        addFunction(details, TRUE);
    }

    public static ArgTypes getArgTypeIns(HashMap<Integer,List<DelugeType>> argTypes){


        return new ArgTypes(argTypes);
    }

    /**
     * An AppliedType covering both numeric types. isNumeric relies on getType() alone.
     */
    public static AppliedType getNumericTypes(){
        return getAppliedIns(BIGINT,DECIMAL);
    }


    /**
     * Adds a non-static entry, so it is routed by its applied type.
     */
    public static void addFunction(FunctionDetail details){
        addFunction(details,FALSE);
    }

    //Methods which used to add given functionDetail instance into respective Hash map Based on the functionDetail instance's appliedTypes.
    public static void addFunction(FunctionDetail details, boolean isStatic){
        // Checks run in a fixed order and the first match wins. A multi-type entry covering STRING
        // and LIST, for example, goes only to the string map. A task flag matters only for
        // collection, list, file and map types. An applied type that matches no category and lacks
        // OBJECT falls through to packagedFunctionDetails. A null function name throws on
        // toUpperCase.
        AppliedType appliedType=details.getAppliedType();
        String functionName = details.getFunctionName().toUpperCase();
        if(isStatic) {
            staticFunctionDetails.put(functionName, details);
        }else if(appliedType==null){
            packagedFunctionDetails.put(functionName,details);
        }else if(isString(appliedType)){
            stringFunctionDetails.put(functionName,details);
        }else if(isNumeric(appliedType)){
            integralFunctionDetails.put(functionName,details);
        }else if(isTimeStamp(appliedType) || isTime(appliedType)){
            timeFunctionDetails.put(functionName,details);
        }else if(isCollection(appliedType)){
            if(details.isTask()) {
                collectionTaskDetails.put(functionName, details);
            }else{
                collectionFunctionDetails.put(functionName,details);
            }
        }
        else if(isList(appliedType)){
            if(details.isTask()) {
                listTaskDetails.put(functionName, details);
            }else{
                listFunctionDetails.put(functionName,details);
            }
        }else if(isFile(appliedType)){
            if(details.isTask()) {
                fileTaskDetails.put(functionName, details);
            }else{
                fileFunctionDetails.put(functionName,details);
            }
        }else if(isMap(appliedType)){
            if(details.isTask()) {
                mapTaskDetails.put(functionName, details);
            }else{
                mapFunctionDetails.put(functionName,details);
            }
        } else if (isNView(appliedType)) {
            aggregateFunctionDetails.put(functionName, details);
        }
        else if (isResponseObject(appliedType)) {
        	responseObjectTaskDetails.put(functionName, details);
        }
        else if(!isUnknown(appliedType)){
            packagedFunctionDetails.put(functionName,details);
        }
        // This check is separate from the chain above. Any applied type containing OBJECT also
        // lands in commonFunctionDetails: {STRING,OBJECT} goes to both the string map and the
        // common map, while OBJECT alone lands only in the common map.
        if(appliedType != null && isUnknown(appliedType)){
            commonFunctionDetails.put(functionName, details);
        }
    }

    /**
     * Unlike the other predicates, an exception here, such as a null applied type, is printed and
     * treated as no match.
     */
    public static boolean isString(AppliedType appliedType){
        try
        {
            if(appliedType.isMultiType()){
                return  appliedType.hasType(STRING);
            }
            return  appliedType.getType().equals(STRING);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Matches on getType() alone, as BIGINT or DECIMAL, with no separate multi-type branch.
     */
    public static boolean isNumeric(AppliedType appliedType){
        return (appliedType.getType().equals(BIGINT) || appliedType.getType().equals(DECIMAL));
    }

    /**
     * The predicates from here on share one pattern. A multi-type applied type matches if it
     * contains the type. Otherwise its single type must be equal. A null applied type throws.
     */
    public static boolean isTimeStamp(AppliedType appliedType){
        if(appliedType.isMultiType()){
            return  appliedType.hasType(TIMESTAMP);
        }
        return  (appliedType.getType().equals(TIMESTAMP)) ;
    }
    
    public static boolean isTime(AppliedType appliedType) {
    	if(appliedType.isMultiType()){
    		return  appliedType.hasType(TIME);
    	} 
    	
    	return  (appliedType.getType().equals(TIME)) ;
    }
    
    /**
     * OBJECT is the marker addFunction uses to copy an entry into commonFunctionDetails and to
     * keep it out of the packaged fallback.
     */
    public static boolean isUnknown(AppliedType appliedType){
        if(appliedType.isMultiType()){
            return  appliedType.hasType(OBJECT);
        }
        return  (appliedType.getType().equals(OBJECT)) ;
    }

    public static boolean isMap(AppliedType appliedType){
        if(appliedType.isMultiType()){
            return  appliedType.hasType(MAP);
        }
        return  (appliedType.getType().equals(MAP)) ;
    } 

    public static boolean isList(AppliedType appliedType){
        if(appliedType.isMultiType()){
            return  appliedType.hasType(LIST);
        }
        return  !appliedType.isMultiType() && (appliedType.getType().equals(LIST)) ;
    }

    public static boolean isCollection(AppliedType appliedType) {
        if(appliedType.isMultiType()){
            return  appliedType.hasType(COLLECTION);
        }
        return  (appliedType.getType().equals(COLLECTION)) ;
    }
    
    public static boolean isResponseObject(AppliedType appliedType) {
        if(appliedType.isMultiType()){
            return  appliedType.hasType(RESPONSEOBJECT);
        }
        return  (appliedType.getType().equals(RESPONSEOBJECT)) ;
    }
    

    public static boolean isFile(AppliedType appliedType){
        if(appliedType.isMultiType()){
            return  appliedType.hasType(FILE);
        }
        return  !appliedType.isMultiType() && appliedType.getType().equals(FILE);
    }
    
    public static boolean isNView(AppliedType appliedType){
        if(appliedType.isMultiType()){
            return  appliedType.hasType(NVIEW);
        }
        return  (appliedType.getType().equals(NVIEW)) ;
    }
    
    //Internally used method for creating an instance for functionDetail class with particular instance values.
    private static FunctionDetail getFuncDetInstance(String functionName, AppliedType appliedType, DelugeType returnType, int compulsoryArgs, ArgTypes argType , int mickeyOpr , boolean isTask,String description,Boolean isReturnSameAsApply,List<String> argKeys, String crudOperation,String example, List<String> argNameList, List<List<String>> modulesList, Boolean isDeprecated){

        // The arguments are passed in the FunctionDetail constructor's order. modulesList is null
        // for built-in functions and a list per parameter for integration functions.
        return new FunctionDetail(functionName,appliedType,returnType,compulsoryArgs,argType,mickeyOpr, isTask,description,isReturnSameAsApply, argKeys, crudOperation,example, argNameList, modulesList, isDeprecated);
    }
    
    /**
     * Resolves the name to its system constant and then to a type text through ConstantsUtil,
     * storing it under the lower-cased name. Re-adding a name overwrites its earlier entry.
     */
    public static void addToZohoVariableList(String variableName)
    {
    	zohoVariableList.put(variableName.toLowerCase(),ConstantsUtil.getZohoDataType(ConstantsUtil.getSystemConstForZohoConst(variableName)));
    }
    /**
     * Linear search over group objects, returning the index of the first group whose appliedType
     * array has the same size as mylist and contains all its entries, or -1 if none does. Order
     * does not matter: ["LIST","STRING"] matches a group holding ["STRING","LIST"].
     */
    public static int isAppliedTypeInJson(JSONArray myJsonArr,List<String> mylist) throws JSONException
	{

		for (int i = 0; i < myJsonArr.length(); i++)
		{
			JSONObject myJsonObj = myJsonArr.getJSONObject(i);
			JSONArray appliedTypeJsonArr = (JSONArray) (myJsonObj.get("appliedType"));
			List<String> appliedTypes = new ArrayList<>();
			for (int j = 0; j < appliedTypeJsonArr.length(); j++)
			{
				appliedTypes.add((String) appliedTypeJsonArr.get(j));
			}
			if (appliedTypes.size() == mylist.size() && appliedTypes.containsAll(mylist))
			{
				return i;
			}
		}
		return -1;
	}
    /**
     * Same catalog, without the actions group.
     */
    public static JSONArray getCompleteFuncJson() throws JSONException {
    	return getCompleteFuncJson(null);
    }
    // methods to fetch similar kind of functions together.
    public static JSONArray getCompleteFuncJson(JSONArray actionsArray) throws JSONException
	{
		// hashmap -> functionName, FunctionDetail
		List<HashMap<String, FunctionDetail>> functionHashMaps = new ArrayList<>();
        // The grouped part of the catalog is built from these twelve maps only. Packaged entries
        // are rendered separately below, while the static, common, file, file-task and
        // response-object maps are not part of the output.
        functionHashMaps.add(stringFunctionDetails);
		functionHashMaps.add(integralFunctionDetails);
		functionHashMaps.add(timeFunctionDetails);
		functionHashMaps.add(listFunctionDetails);
		functionHashMaps.add(collectionFunctionDetails);
		functionHashMaps.add(mapFunctionDetails);
		functionHashMaps.add(formRelatedFunctionDetails);
		functionHashMaps.add(xmlFunctionDetails);
		functionHashMaps.add(aggregateFunctionDetails);
		functionHashMaps.add(listTaskDetails);
		functionHashMaps.add(collectionTaskDetails);
		functionHashMaps.add(mapTaskDetails);

		JSONArray myJsonArr = new JSONArray();
		for (HashMap<String, FunctionDetail> functionHashMap : functionHashMaps)
		{
			for (FunctionDetail funcDetails : functionHashMap.values())
			{
				// json object to store function detail(functionName, args, returnd, description, defintion, example)
				JSONObject funcJsonObj = new JSONObject();
				funcJsonObj.put("functionName", funcDetails.getFunctionName());
				funcJsonObj.put("returnType", funcDetails.getReturnType());
				funcJsonObj.put("description", funcDetails.getDescription());
				funcJsonObj.put("example", funcDetails.getExample());
				JSONArray argsJsonArr = null;
				// mandatory counts down once per argument, so the first
				// getCompleteFuncJson-reported compulsory count of arguments are flagged
				// mandatory. For example, with 2 compulsory arguments and 3 arguments the flags
				// are true, true, false.
				int mandatory = funcDetails.getCompulsoryArgs();

				ArgTypes args = funcDetails.getArgumentTypes();
				String definition = "";
				String tooltipDefinition = "";
                String argToolTip = "";
				if (args != null)
				{
					argsJsonArr = new JSONArray();
					List<String> argKeys = funcDetails.getArgKeys();
					List<String> argNames = funcDetails.getArgNames();
					// i advances inside the body. argKeys and argNames must have at least as many
					// entries as there are argument positions.
					for (int i = 0; i < args.getArgTypes().size();)
					{
						String key = argKeys.get(i);
						String name = argNames.get(i);
						// Only the first alternative type of each position is shown in the
						// catalog.
						DelugeType dataType = args.getArgTypes().get(i).get(0);
						JSONObject argsJsonObj = new JSONObject(); // to add arguments in arguments array.
						argsJsonObj.put("dataType", dataType);
						boolean isMandatory = (mandatory > 0);
						argsJsonObj.put("mandatory", isMandatory);
						argsJsonObj.put("key", key);
                        argsJsonObj.put("name", name);
						mandatory--;
						i++;

						argsJsonArr.put(argsJsonObj);
						// The definition lists only mandatory arguments, using the key or, when
						// the key is empty, the data type. For example, keys "text" and "index"
						// with one compulsory argument give "<text>, ", which becomes "(<text>)"
						// below.
						if (isMandatory)
						{
						    definition += "<" + (key != "" ? key : dataType) + ">, ";
						}
						// Optional arguments are prefixed with " ? " in both tooltip strings. The
						// tooltip shows type and key, while argToolTip shows names only.
						tooltipDefinition += (!isMandatory ? " ? " : "") + dataType + " " + key + ", ";
                        argToolTip += (!isMandatory ? " ? " : "") + name + " , ";

					}
				}

				// Each piece ends in ", ", so that pair is cut off before the parentheses are
				// added. Anything shorter than 3 characters means no mandatory argument was seen,
				// and the definition becomes "()".
				if (definition.length() >= 3)
				{
					definition = "(" + definition.substring(0, definition.length() - 2) + ")";
				}
				else
				{
					definition = "()";
				}

				// With no arguments at all, the tooltip becomes "()" and argToolTip stays empty in
				// this grouped section.
				if (tooltipDefinition.length() >= 3)
				{
					tooltipDefinition = "(" + tooltipDefinition.substring(0, tooltipDefinition.length() - 2) + ")";
                    argToolTip = "(" + argToolTip.substring(0, argToolTip.length() - 2) + ")";
				}
				else
				{
					tooltipDefinition = "()";
                    argToolTip = "";
				}

				funcJsonObj.put("args", argsJsonArr);
				funcJsonObj.put("definition", definition);
				funcJsonObj.put("tooltipDefinition", tooltipDefinition);

                funcJsonObj.put("argToolTip", argToolTip);

				// The group key is "STATIC" for a null applied type. Otherwise it is the string
				// form of each applied type, so multi-type entries group only with entries that
				// have the same set of types.
				AppliedType appliedType = funcDetails.getAppliedType();
				List<String> mylist = new ArrayList<>();
				if (appliedType == null)
				{
					mylist.add("STATIC");
				}
				else if (appliedType.isMultiType())
				{
					List<DelugeType> tempList = appliedType.getAppliedTypes();
					for (DelugeType tempType : tempList)
					{
						mylist.add(tempType.toString());
					}
				}
				else
				{
					mylist.add(appliedType.getType().toString());
				}
				// Each function joins an existing group with the same applied-type set, or starts
				// a new one. Groups appear in the order their first member is met while iterating
				// the HashMaps, which has no fixed order.
				int preIndex = isAppliedTypeInJson(myJsonArr, mylist);
				if (preIndex >= 0)
				{
					JSONObject groupObject = myJsonArr.getJSONObject(preIndex);
					JSONArray funcJsonArr = (JSONArray) groupObject.get("functions");
					funcJsonArr.put(funcJsonObj);
				}
				else
				{
					JSONObject groupObject = new JSONObject();
					JSONArray funcJsonArr = new JSONArray();
					funcJsonArr.put(funcJsonObj);
					JSONArray appliedTypeJsonArr = new JSONArray();
					for (String types : mylist)
					{
						appliedTypeJsonArr.put(types);
					}
					groupObject.put("appliedType", appliedTypeJsonArr);
					groupObject.put("functions", funcJsonArr);
					myJsonArr.put(groupObject);
				}
			}
		}
		// Packaged entries are nested by the dotted full name from FunctionsConfig rather than
		// listed flat. The registry name, an operator for integrations, is only used to look that
		// configuration up.
		JSONObject integrationFuncJson = new JSONObject();
		JSONObject serviceProviderObject = new JSONObject();
		for (FunctionDetail funcDetails : packagedFunctionDetails.values())
		{
			JSONObject funcJsonObj = new JSONObject();
            Function functionDetail = FunctionsConfig.getFunction(funcDetails.getFunctionName());
            String functionName = functionDetail.getFullName();
            // Org functions, and full names that do not split into exactly three dot-separated
            // parts, are left out. A name like "a.b.c" is kept and placed at a → b → c.
            if(FunctionsUtil.isOrgFunction(functionName))
            {
                continue;
            }
            String[] integrationFunction = functionName.split("\\.");
            if(integrationFunction.length != 3)
            {
                continue;
            }
            funcJsonObj.put("functionName", functionName);
            funcJsonObj.put("returnType", funcDetails.getReturnType());
            funcJsonObj.put("description", funcDetails.getDescription());

			// The deprecated flag is written only when true, so consumers must treat a missing key
			// as not deprecated.
			if (funcDetails.isDeprecated())
			{
				funcJsonObj.put("deprecated", funcDetails.isDeprecated());
			}
			String definition = "";
			String tooltipDefinition = "";
            String argToolTip = "";
			// Integration entries carry an empty operation and so get no operation key. Built-in
			// packaged entries keep the XML operation attribute.
			if (!funcDetails.getCrudOperation().equals(""))
			{
				funcJsonObj.put("operation", funcDetails.getCrudOperation());
			}

			List<String> argKeys = funcDetails.getArgKeys();
			List<String> argNames = funcDetails.getArgNames();
			int i = 0;
			JSONArray argsJsonArr = null;
			int mandatory = funcDetails.getCompulsoryArgs();
			ArgTypes args = funcDetails.getArgumentTypes();
			List<List<String>> modulesList = funcDetails.getModulesList();
			// Argument rendering mirrors the grouped section. The differences are per-argument
			// module lists, " , " separators, and argToolTip showing type plus name.
			if (args != null)
			{
				argsJsonArr = new JSONArray();
				while (i < args.getArgTypes().size())
				{
					String key = argKeys.get(i);
					String name = argNames.get(i);
					DelugeType dataType = args.getArgTypes().get(i).get(0);

					boolean isMandatory = (mandatory > 0);
					JSONObject argsJsonObj = new JSONObject(); // to add arguments in arguments array.
					argsJsonObj.put("dataType", dataType);
					argsJsonObj.put("mandatory", isMandatory);
					argsJsonObj.put("key", key);
					argsJsonObj.put("name", name);

					// modulesList holds one list per parameter, so index i picks this argument's
					// allowed values. An empty list gives an empty modules array.
					if (modulesList != null && modulesList.size() > 0)
					{
						argsJsonObj.put("modules", new JSONArray(modulesList.get(i)));
					}

					argsJsonArr.put(argsJsonObj);

					mandatory--;
					i++;

					// The JSON argument keeps its original key. Only the definition and tooltip
					// text below use the name when the trimmed name is "module".
					if ("module".equals(name.trim()))
					{
						key = name;
					}

					if (isMandatory)
					{
						definition += "<" + (key != "" ? key : dataType) + ">, ";
					}
					tooltipDefinition += (!isMandatory ? " ? " : "") + dataType + " " + key + " , ";
                    argToolTip += (!isMandatory ? " ? " : "") + dataType + " " + name + " , ";
				}
			}

			// As above, no mandatory argument gives "()". Here an empty argToolTip also becomes
			// "()".
			if (definition.length() >= 3)
			{
				definition = "(" + definition.substring(0, definition.length() - 2) + ")";
			}
			else
			{
				definition = "()";
			}

			if (tooltipDefinition.length() >= 3)
			{
				tooltipDefinition = "(" + tooltipDefinition.substring(0, tooltipDefinition.length() - 2) + ")";
                argToolTip = "(" + argToolTip.substring(0, argToolTip.length() - 2) + ")";
			}
			else
			{
				tooltipDefinition = "()";
                argToolTip = "()";
			}

			funcJsonObj.put("args", argsJsonArr);
			funcJsonObj.put("definition", definition);
			funcJsonObj.put("tooltipDefinition", tooltipDefinition);

            funcJsonObj.put("argToolTip", argToolTip);

			JSONObject serviceJson = new JSONObject();
			JSONObject moduleJson = new JSONObject();
            // Splits the full name again on dots and nests funcJsonObj under provider, then
            // service, in serviceProviderObject.
            completeFunctionJSON(functionDetail.getFullName().split("\\."), serviceProviderObject, funcJsonObj);
		}
		// org.json parses the text "[package]" leniently into a one-element array holding the
		// string package, which labels this group.
		integrationFuncJson.put("appliedType", new JSONArray("[package]"));
		integrationFuncJson.put("functions", serviceProviderObject);
		myJsonArr.put(integrationFuncJson);

		// Each action object must have function_name, otherwise getString throws a JSONException
		// out of this method. Its return type is always reported as RESPONSEOBJECT, and its args
		// come from field_type, name and is_mandatory.
		if (actionsArray != null) {
			JSONObject actionsGroupJson = new JSONObject();
			JSONObject actionsProviderJson = new JSONObject();
			for (int actionIndex = 0; actionIndex < actionsArray.length(); actionIndex++) {
				JSONObject actionDetailJson = actionsArray.getJSONObject(actionIndex);
				JSONObject actionFuncJson = new JSONObject();

				String actionFunctionName = actionDetailJson.getString("function_name");

				actionFuncJson.put("functionName", actionFunctionName);
				actionFuncJson.put("description", actionDetailJson.optString("description", null));
				actionFuncJson.put("deprecated", actionDetailJson.optBoolean("deprecated", false));
				actionFuncJson.put("returnType", "RESPONSEOBJECT");

				String actionDefinition = "";
				String actionTooltipDefinition = "";
				String actionArgToolTip = "";

				JSONArray actionArgsArray = actionDetailJson.optJSONArray("args");
				JSONArray actionArgsJsonArr = null;

				if (actionArgsArray != null) {
					actionArgsJsonArr = new JSONArray();

					for (int argIndex = 0; argIndex < actionArgsArray.length(); argIndex++) {
						JSONObject argDetailObj = actionArgsArray.getJSONObject(argIndex);
						String argName = argDetailObj.optString("name");
						String argDataType = argDetailObj.optString("field_type");
						boolean isArgMandatory = argDetailObj.optBoolean("is_mandatory", false);

						JSONObject argJson = new JSONObject();
						argJson.put("name", argName);
						argJson.put("dataType", argDataType);
						argJson.put("mandatory", isArgMandatory);

						actionArgsJsonArr.put(argJson);

						// Only mandatory action arguments enter the definition, and they are shown
						// by field type alone.
						if (isArgMandatory) {
							actionDefinition += "<" + argDataType + ">, ";
						}

						actionTooltipDefinition += (!isArgMandatory ? " ? " : "") + argDataType + " , ";
						actionArgToolTip += (!isArgMandatory ? " ? " : "") + argDataType + " " + argName + " , ";
					}
				}

				if (actionArgsJsonArr == null) {
					actionArgsJsonArr = new JSONArray();
				}

				// Add connection_linkname (Optional)
				JSONObject connectionArgJson = new JSONObject();
				// An optional connection_linkname STRING argument is appended after every action's
				// own arguments. Because of it the action tooltips are never empty and always keep
				// their last argument.
				connectionArgJson.put("name", "connection_linkname");
				connectionArgJson.put("dataType", DataTypes.DelugeType.STRING.getTypeAsString());
				connectionArgJson.put("mandatory", false);
				actionArgsJsonArr.put(connectionArgJson);
				actionTooltipDefinition += " ? " + DataTypes.DelugeType.STRING.getTypeAsString() + " , ";
				actionArgToolTip += " ? " + DataTypes.DelugeType.STRING.getDisplayType() + " connection_linkname , ";

				// Same trimming as above: cut the trailing separator pair and wrap in parentheses,
				// or use "()" when no mandatory argument exists.
				if (actionDefinition.length() >= 3) {
					actionDefinition = "(" + actionDefinition.substring(0, actionDefinition.length() - 2) + ")";
				} else {
					actionDefinition = "()";
				}

				if (actionTooltipDefinition.length() >= 3) {
					actionTooltipDefinition = "(" + actionTooltipDefinition.substring(0, actionTooltipDefinition.length() - 2) + ")";
					actionArgToolTip = "(" + actionArgToolTip.substring(0, actionArgToolTip.length() - 2) + ")";
				} else {
					actionTooltipDefinition = "()";
					actionArgToolTip = "()";
				}

				actionFuncJson.put("args", actionArgsJsonArr);
				actionFuncJson.put("definition", actionDefinition);
				actionFuncJson.put("tooltipDefinition", actionTooltipDefinition);
				actionFuncJson.put("argToolTip", actionArgToolTip);

                // Actions nest by every dot-separated part of function_name. A name without dots
                // becomes a direct key of actionsProviderJson.
                completeFunctionJSON(actionFunctionName.split("\\."), actionsProviderJson, actionFuncJson);
			}
			actionsGroupJson.put("appliedType", new JSONArray("[actions]"));
			actionsGroupJson.put("functions", actionsProviderJson);
			myJsonArr.put(actionsGroupJson);
        }
        
        // Re-registering on every call keeps the constants group in step with ConstantsUtil. Map
        // keys are unique, so each variable appears once in the output, in unspecified order.
        addToZohoVariableList("ZOHO.loginuser");
        addToZohoVariableList("ZOHO.adminuser");
        addToZohoVariableList("ZOHO.adminuser");
        addToZohoVariableList("ZOHO.loginuserid");
        addToZohoVariableList("ZOHO.adminuserid");
        addToZohoVariableList("ZOHO.currentdate");
        addToZohoVariableList("ZOHO.currenttime");
        addToZohoVariableList("ZOHO.appname");
        addToZohoVariableList("ZOHO.ipaddress");
        addToZohoVariableList("ZOHO.appuri");
        JSONObject constantsJson = new JSONObject();
        JSONArray constantsJsonArr = new JSONArray();
        for(Map.Entry<String, String> myentry : zohoVariableList.entrySet() )
        {
        	JSONObject zohoVariablesJson = new JSONObject();
        	zohoVariablesJson.put("name", myentry.getKey());
        	zohoVariablesJson.put("type", myentry.getValue());
        	constantsJsonArr.put(zohoVariablesJson);
        }
        // The constants group is always appended last. Its entries carry name and type instead of
        // function details.
        constantsJson.put("appliedType", new JSONArray("[constants]"));
        constantsJson.put("functions", constantsJsonArr);
        myJsonArr.put(constantsJson);
		return myJsonArr;
    }
    /**
     * Walks the name parts from serviceProviderObject, creating an empty object for each missing
     * intermediate part. The last part is bound to funcJsonObj, replacing any existing entry under
     * that key. For example, ["a","b","c"] sets root.a.b.c. A single part binds directly on the
     * root, and an empty array changes nothing.
     */
    public static void completeFunctionJSON(String[] integrationFunction,JSONObject serviceProviderObject,JSONObject funcJsonObj) throws JSONException{
    	JSONObject complteFunctionDetailsJSON = serviceProviderObject;
    	for(int i=0 ; i < integrationFunction.length;i++){
            String functionName = integrationFunction[i];
            JSONObject tempJson = null;
            if(i == integrationFunction.length-1)
            {
                complteFunctionDetailsJSON.put(functionName, funcJsonObj);
            break;
            }

            // An existing intermediate key is reused, so functions that share a provider and
            // service end up in the same nested object. The cast throws if that key already holds
            // a function object instead of a nested object.
            if(!complteFunctionDetailsJSON.has(functionName))
            {
                tempJson = new JSONObject();
                complteFunctionDetailsJSON.put(functionName,tempJson);
                complteFunctionDetailsJSON = (JSONObject)complteFunctionDetailsJSON.get(functionName);
            }
            else{
                complteFunctionDetailsJSON = (JSONObject)complteFunctionDetailsJSON.get(functionName);
            }
        }
    }
}
