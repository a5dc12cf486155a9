/*
 * Holds the string names of the scripting language's built-in functions and tasks, and answers
 * case-insensitive questions about them: whether a name is a list type, URL, file, org, cipher,
 * webhook, aggregate or integration function. Static initializers fill the shared tables
 * aggregateOperators, paramTypes, listConstructors, WEBHOOK_TASKS and ORG_FUNC_LIST once at class
 * load, and the lookups read only those tables and the constants. A second group converts data:
 * org.json and Gson trees become nested HashMaps and ArrayLists, and text becomes lists or maps
 * through TSArrayList and TSHashMap, with most failures filed through ErrorConstants.fileError
 * rather than thrown. The remaining helpers build dotted function names from an ANTLR tree, test
 * the shape of date text and map type names to DataTypes.DelugeType.
 */
package com.zoho.deluge.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.function.DelugeFunctions;
import com.zoho.workengine.parser.util.BuiltInFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONArray;
import org.json.JSONObject;

public class FunctionsUtil {
  private static final Logger LOGGER = Logger.getLogger(FunctionsUtil.class.getName());
  /**
   * Maps an uppercased list type name such as "STRINGLIST" to its operator code. It is filled in
   * the last static block, and isList and isListDataType read it. "XMLLIST" and the "{}" form have
   * no entry here.
   */
  public static HashMap<String, Integer> listConstructors = new HashMap<String, Integer>();
  /**
   * Operator codes for the list constructors, stored as the values of listConstructors. Code 1107
   * is declared but has no entry in that map.
   */
  public static final int LIST_DEFAULT_CONSTRUCTOR_OPR = 1101;
  public static final int LIST_STRING_CONSTRUCTOR_OPR = 1102;
  public static final int LIST_BIGINT_CONSTRUCTOR_OPR = 1103;
  public static final int LIST_DECIMAL_CONSTRUCTOR_OPR = 1104;
  public static final int LIST_DATE_CONSTRUCTOR_OPR = 1105;
  public static final int LIST_BOOL_CONSTRUCTOR_OPR = 1106;
  public static final int LIST_FLOWERLIST_CONSTRUCTOR_OPR = 1107;
  public static final int LIST_MAP_CONSTRUCTOR_OPR = 1110;

  /**
   * Constructor spellings as written in scripts. getListDataType compares them after uppercasing,
   * so "List:String" and "list:string" both resolve to "STRINGLIST".
   */
  public static final String LIST_DEFAULT_CONSTRUCTOR = "list";
  public static final String LIST_STRING_CONSTRUCTOR = "list:string";
  public static final String LIST_BIGINT_CONSTRUCTOR = "list:int";
  public static final String LIST_DECIMAL_CONSTRUCTOR = "list:float";
  public static final String LIST_DATE_CONSTRUCTOR = "list:date";
  public static final String LIST_BOOL_CONSTRUCTOR = "list:bool";
  public static final String LIST_MAP_CONSTRUCTOR = "list:map";
  /**
   * Has no branch in getListDataType, so passing "{}" there returns null.
   */
  public static final String LIST_FLOWERLIST_CONSTRUCTOR = "{}";
  public static final String LIST_XML_CONSTRUCTOR = "list:xml";
  
 
  /**
   * Key used for a file name by integration calls. Nothing in this class reads it.
   */
  public static final String INTEGRATION_UTIL_FILENAME = "filename";
  
  /**
   * Aggregate names are already uppercase, and aggregateOperators stores them uppercased, so
   * isAggregateFunction accepts any case. The maximum and minimum aggregates are spelled "MAXIMUM"
   * and "MINIMUM", so "MAX" is not an aggregate here.
   */
  public static final String AGG_COUNT = "COUNT";
  public static final String AGG_SUM = "SUM";
  public static final String AGG_AVG = "AVG";
  public static final String AGG_MAX = "MAXIMUM";
  public static final String AGG_MIN = "MINIMUM";
  public static final String AGG_DISTINCT = "DISTINCT";
  public static final String AGG_MEDIAN = "MEDIAN";

  /**
   * Names of the org-level user, role and profile functions. The last static block copies them
   * uppercased into ORG_FUNC_LIST, which isOrgFunction searches.
   */
  public static final String ADMIN_USER_NAMES = "app.adminUserNames";
  public static final String ADMIN_EMAIL_IDS = "app.adminEmailIds";
  public static final String LOGIN_USER_NAME = "app.loginUserName";
  public static final String LOGIN_USER_EMAIL_ID = "app.loginUserEmailId";
  public static final String LOGIN_USER_ROLE = "app.loginUserRole";
  public static final String LOGIN_USER_PROFILE = "app.loginUserProfile";
  public static final String IS_USER_IN_ROLE = "app.isUserInRole";
  public static final String IS_USER_IN_PROFILE = "app.isUserInProfile";
  public static final String EMAIL_ID_FOR_USER = "app.emailIdForUser";
  public static final String ROLE_FOR_USER = "app.roleForUser";
  public static final String PROFILE_FOR_USER = "app.profileForUser";
  public static final String USERS = "app.users";
  public static final String ROLES = "app.roles";
  public static final String PROFILES = "app.profiles";
  public static final String USER_EMAIL_IDS = "app.userEmailIds";

  /**
   * Type-check function names. Apart from IS_BLANK and IS_NULL's siblings, several are also keys
   * in paramTypes, stored uppercased.
   */
  public static final String IS_BLANK = "isBlank";
  public static final String IS_DATE = "isDate";
  public static final String IS_NULL = "isNull";
  public static final String IS_NUMBER = "isNumber";
  public static final String IS_TEXT = "isText";

  public static final String TO_DATE = "toDate";
  public static final String TO_TIME = "toTime";

  public static final String DATE_VALUE = "dateValue";
  
  
  
  
  /**
   * Uppercased aggregate name to integer operator code, filled in the second static block. The map
   * is public and mutable, so a later put changes what isAggregateFunction reports.
   */
  public static HashMap<String, Integer> aggregateOperators = new HashMap<String, Integer>();
  
  /**
   * Starts as a mutable ArrayList and is replaced by an unmodifiable view once the last static
   * block has added every name. Any add after class load throws UnsupportedOperationException.
   */
  public static List<String> ORG_FUNC_LIST = new ArrayList<String>();
  
  /**
   * Per uppercased function name, a map from zero-based argument index to the type names accepted
   * at that index. For example, "MAX" maps to indexes 0 and 1, each accepting "BIGINT" or
   * "DECIMAL".
   */
  public static HashMap<String, HashMap<Integer, String[]>> paramTypes = new HashMap<String, HashMap<Integer, String[]>>();
  
  /**
   * Names of the text functions. Some share their string with other groups, for example REMOVE,
   * MAP_REMOVE, MAP_TASK_REMOVE and LIST_TASK_REMOVE_INDEX are all "remove", so the name alone
   * cannot tell which kind of call is meant.
   */
  public static final String CONCATENATE = "concat";
  public static final String SUB_STRING = "subString";
  public static final String CONTAINS = "contains";
  public static final String ENDS_WITH = "endsWith";
  public static final String EQUALS_IGNORE_CASE = "equalsIgnoreCase";
  public static final String GET_ALPHA = "getAlpha";
  public static final String GET_ALPHA_NUMERIC = "getAlphaNumeric";
  public static final String GET_OCCURENCE_COUNT = "getOccurenceCount";
  public static final String GET_PREFIX = "getPrefix";
  public static final String GET_SUFFIX = "getSuffix";
  public static final String INDEX_OF = "indexOf";
  public static final String LAST_INDEX_OF = "lastIndexOf";
  public static final String LENGTH = "length";
  public static final String REMOVE = "remove";
  public static final String REMOVE_ALL_ALPHA = "removeAllAlpha";
  public static final String REMOVE_ALL_ALPHA_NUMERIC = "removeAllAlphaNumeric";
  public static final String REMOVE_FIRST_OCCURENCE = "removeFirstOccurence";
  public static final String REMOVE_LAST_OCCURENCE = "removeLastOccurence";
  public static final String REPLACE_ALL = "replaceAll";
  public static final String REPLACE_FIRST = "replaceFirst";
  public static final String STARTS_WITH = "startsWith";
  public static final String STARTSWITH_IGNORECASE = "startsWithignorecase";
  public static final String TO_LOWERCASE = "toLowerCase";
  public static final String TO_UPPERCASE = "toUpperCase";
  public static final String TRIM = "trim";
  public static final String TO_STRING = "toString";
  public static final String MATCHES = "matches";
  public static final String TEXT = "text";
  public static final String LEFT = "left";
  public static final String RIGHT = "right";
  public static final String PROPER = "proper";
  public static final String CONTAINS_IGNORECASE = "containsIgnoreCase";
  public static final String NOT_CONTAINS = "notContains";
  public static final String ENDSWITH_IGNORECASE = "endsWithIgnoreCase";
  public static final String FIND = "find";
  public static final String LEFTPAD = "leftpad";
  public static final String MID = "mid";
  public static final String RIGHTPAD = "rightpad";
  public static final String LEN = "len";
   
   /**
    * Conversion function names. TO_MAP and MAP_TOMAP hold the same text.
    */
   public static final String TO_LIST = "toList";
   public static final String TO_XML_LIST = "toXmlList";
    public static final String TO_JSON_LIST = "toJSONList";
    public static final String GET_JSON = "getJSON";
   public static final String TO_MAP = "toMap";
   public static final String TO_XML = "toXml";
   public static final String EXECUTE_XPATH = "executeXPath";
   
   /**
    * Map task names. Note the spellings "containKey" and "containValue", which are what a
    * comparison against these constants will match.
    */
   public static final String MAP_GET = "get";
   public static final String MAP_REMOVE = "remove";
   public static final String MAP_TASK_REMOVE = "remove";
   public static final String MAP_SIZE = "size";
   public static final String MAP_TASK_PUT = "put";
   public static final String MAP_PUTALL = "putAll";
   public static final String MAP_CONTAINS_KEY = "containKey";
   public static final String MAP_CONTAINS_VALUE = "containValue";
   public static final String MAP_TASK_CLEAR = "clear";
   public static final String MAP_KEYS = "keys";
   public static final String MAP_SORT_KEYS = "sortKey";
   public static final String MAP_ISEMPTY = "isEmpty";
   public static final String MAP_TOMAP = "toMap";
   
   /**
    * List task names. The "remove" and "clear" values repeat those of the map tasks.
    */
   public static final String LIST_TASK_ADD = "add";
   public static final String LIST_TASK_REMOVE_INDEX = "remove";
   public static final String LIST_TASK_REMOVEELEMENT = "removeElement";
   public static final String LIST_TASK_ADDALL = "addAll";
   public static final String LIST_TASK_REMOVEALL = "removeAll";
   public static final String LIST_TASK_CLEAR = "clear";
   public static final String LIST_TASK_SORT = "sort";

   public static final String COLLECTION_TASK_INSERT = "insert";

    /**
     * File task names, stored lowercase. isFileFunction compares them uppercased, so scripts may
     * use any case.
     */
    public static final String FILE_TASK_SET_FILE_NAME = "setfilename";

    public static final String FILE_TASK_SET_MULTIPART_FIELD_NAME = "setparamname";

    public static final String FILE_TASK_SET_FILE_MIME_TYPE = "setfiletype";

    public static final String FILE_TASK_SET_FILE_CHARSET = "setcharset";
    
    public static final String FILE_TASK_GET_FILE_NAME = "getfilename";

    public static final String FILE_TASK_GET_FILE_SIZE = "getfilesize";

    public static final String FILE_TASK_GET_FILE_CONTENT = "getfilecontent";

    public static final String FILE_TASK_GET_FILE_TYPE = "getfiletype";
   
   /**
    * Collection function names. GET, SORT, SIZE and IS_EMPTY repeat the text of the map and list
    * task constants.
    */
   public static final String GET = "get";
   public static final String SORT = "sort";
   public static final String DISTINCT = "distinct";
   public static final String INTERSECT = "intersect";
   public static final String SIZE = "size";
   public static final String MEDIAN = "median";
   public static final String IS_EMPTY = "isEmpty";
   public static final String SUB_LIST = "subList";
   public static final String GET_AS_STRING = "getAsString";
   
   /**
    * Math function names. Several are keys in paramTypes with their accepted argument types.
    */
   public static final String ABS = "abs";
   public static final String ACOS = "acos";
   public static final String ASIN = "asin";
   public static final String ATAN = "atan";
   public static final String COS = "cos";
   public static final String EXP = "exp";
   public static final String LOG = "log";
   public static final String MAX = "max";
   public static final String MIN = "min";
   public static final String POWER = "power";
   public static final String ROUND = "round";
   public static final String SIN = "sin";
   public static final String SQRT = "sqrt";
   public static final String TAN = "tan";
   public static final String TO_LONG = "toLong";
   public static final String TO_DECIMAL = "toDecimal";
   public static final String CEIL = "ceil";
   public static final String FLOOR = "floor";
   public static final String TO_HEX = "toHex";
   
   /**
    * Date-part accessor names.
    */
   public static final String GET_DAY = "getDay";
   public static final String GET_MONTH = "getMonth";
   public static final String GET_YEAR = "getYear";
   public static final String GET_DAY_OF_WEEK = "getDayOfWeek";
   public static final String GET_DAY_OF_YEAR = "getDayOfYear"; 
   public static final String GET_WEEK_OF_YEAR = "getWeekOfYear";
   public static final String GET_HOUR = "getHour";
   public static final String GET_SECONDS = "getSeconds";
   public static final String GET_MINUTES = "getMinutes";
     
   /**
    * Date arithmetic names. Note that ADD_BUSSINESS_DAY holds "addBusinessday" with a lowercase d.
    */
   public static final String ADD_DAY = "addDay";
   public static final String ADD_MONTH =  "addMonth";
   public static final String ADD_YEAR = "addYear";
   public static final String ADD_WEEK = "addWeek";
   public static final String SUB_DAY = "subDay";
   public static final String SUB_MONTH = "subMonth";
   public static final String SUB_WEEK = "subWeek";
   public static final String ADD_HOUR = "addHour";
   public static final String ADD_MINUTES = "addMinutes";
   public static final String ADD_SECONDS = "addSeconds";
   public static final String SUB_HOUR = "subHour";
   public static final String SUB_MINUTES = "subMinutes";
   public static final String SUB_SECONDS = "subSeconds";
   public static final String ADD_BUSSINESS_DAY = "addBusinessday";
   public static final String SUB_YEAR = "subYear";
   public static final String HOURS_BETWEEN = "hoursBetween";
   public static final String MONTHS_BETWEEN = "monthsBetween";
   public static final String YEARS_BETWEEN = "yearsBetween";
   public static final String DAY = "day";
   public static final String DAYS360 = "days360";
   public static final String EOMONTH = "eomonth";
   public static final String HOUR = "hour";
   public static final String MINUTE = "minute";
   public static final String SECOND = "second";
   public static final String MONTH = "month";
   public static final String YEAR = "year";
   public static final String WEEKDAY = "weekday";
   public static final String TO_START_OF_MONTH = "toStartOfMonth";
   public static final String TO_START_OF_WEEK = "toStartOfWeek";
   public static final String EDATE = "edate";
   public static final String  WORKDAY = "workday";
   
   /**
    * URL task names. isUrlFunction accepts all seven, while WEBHOOK_TASKS holds every one except
    * URL_OPEN and URL_ENCODE.
    */
   public static final String URL_GET = "getUrl";
   public static final String URL_POST = "postUrl";
   public static final String URL_PUT = "putUrl";
   public static final String URL_DELETE = "deleteUrl";
   public static final String URL_ENCODE = "encodeUrl";
   public static final String URL_OPEN = "openUrl";
   public static final String INVOKE_URL = "invokeUrl";
   
   public static final String SEND_SMS = "zoho.sms.send";

   /**
    * Lowercased webhook task names, read by isWebHookFunction. It is wrapped as unmodifiable, so
    * the set cannot grow at run time.
    */
   public static final List<String> WEBHOOK_TASKS;

    static {
        // The names are lowercased here because isWebHookFunction lowercases its input before
        // calling contains. Storing them in any other case would make every lookup miss.
        List<String> tmp = new ArrayList<>();
        tmp.add(URL_GET.toLowerCase()); tmp.add(URL_POST.toLowerCase()); tmp.add(URL_PUT.toLowerCase()); tmp.add(URL_DELETE.toLowerCase());tmp.add(INVOKE_URL.toLowerCase());
        WEBHOOK_TASKS = Collections.unmodifiableList(tmp);
    }
   /**
    * Names of the encoding, hashing and keyed-encryption tasks checked by isCipherFunction. The
    * subset with a key is recognised by isAesEncryptionFunc.
    */
   public static final String URL_BASE64ENCODE = "zoho.encryption.base64Encode";
   public static final String URL_BASE64DECODE = "zoho.encryption.base64Decode";
   public static final String URL_BASE64DECODETOFILE = "zoho.encryption.base64DecodeToFile";
   public static final String URL_ENCODER = "zoho.encryption.urlEncode";
   public static final String URL_DECODER = "zoho.encryption.urlDecode";
   public static final String URL_SHA512 = "zoho.encryption.SHA512";
   
   public static final String URL_HMACSHA1 = "zoho.encryption.hmacsha1";
   public static final String URL_HMACSHA256 = "zoho.encryption.hmacsha256";
   
   public static final String AES_ENCODER = "zoho.encryption.aesEncode";
   public static final String AES_DECODER = "zoho.encryption.aesDecode";
   
   public static final String AES_ENCODER128 = "zoho.encryption.aesEncode128";
   public static final String AES_DECODER128 = "zoho.encryption.aesDecode128";
   
   public static final String MD5 = "zoho.encryption.md5";
   public static final String SHA256 = "zoho.encryption.sha256";
   
	public static final String GET_ALL = "GETALL";
	
	/**
	 * java.text date-format pattern with a 24-hour hour field, so 1 PM is written "13:00:00".
	 */
	public static final String TIME_FORMAT = "HH:mm:ss";

	/**
	 * Date patterns in java.text date-format syntax, where "MMM" is a short month name, "MMMM" a
	 * full one and "E" a weekday. The array is public and not final, so its contents can be
	 * changed by any caller.
	 */
	public static String dateFormatList[] =  {"yyyy-MM-dd","yy-MM-dd","MM-dd-yy","MM.dd.yy","MM/dd/yy","MM/dd/yyyy","MM-dd-yyyy","MM.dd.yyyy","dd/MM/yy","dd-MM-yy","dd.MM.yy","dd/MM/yyyy","dd-MM-yyyy","dd.MM.yyyy",
   	                                    "yy/MM/dd","yy.MM.dd","yyyy/MM/dd","yyyy.MM.dd","dd-MMM-yy","dd-MMMM-yy","dd-MMM-yyyy","dd-MMMM-yyyy","dd MMM yy","dd MMM,yy","dd MMMM yy","dd MMMM,yy",
   	                                    "dd MMM yyyy","dd MMM,yyyy","dd MMMM yyyy","dd MMMM,yyyy","MMM dd,yy","MMM dd yy","MMMM dd,yy","MMMM dd yy","MMM dd,yyyy","MMM dd yyyy",
   	                                    "MMMM dd,yyyy","MMMM dd yyyy","E,MMM dd,yyyy","E,MMMM dd,yyyy"};
   
   
   
   /**
    * Integration task names grouped by service prefix. Several appear both with and without a
    * leading underscore on the last segment, as distinct constants.
    */
   public static final String URL_PEOPLECREATE = "zoho.people.create";
   public static final String URL_PEOPLEUPDATE = "zoho.people.update";
   public static final String URL_PEOPLEGETRECORDS = "zoho.people.getRecords";
   public static final String URL_PEOPLEGETRECORDBYID = "zoho.people.getRecordById";
   public static final String URL_CREATEINVOICE = "zoho.invoice._createinvoice"; 
   public static final String URL_CREATE_INVOICE = "zoho.invoice.createinvoice"; 
   public static final String URL_CREATEINVOICEDRAFT = "zoho.invoice._createdraft"; 
   public static final String URL_CREATE_INVOICEDRAFT = "zoho.invoice.createdraft"; 
   public static final String URL_CREATEINVOICECUSTOMER = "zoho.invoice._createcustomer"; 
   public static final String URL_CREATE_INVOICECUSTOMER = "zoho.invoice.createcustomer"; 
   public static final String URL_GETINVOICEINFO = "zoho.invoice.getInvoiceInfo"; 
   public static final String URL_GETINVOICES   = "zoho.invoice._getInvoices"; 
   public static final String URL_GETINVOICESWITHRANGE = "zoho.invoice.getInvoices";
   public static final String URL_CREATEPAYMENT  =  "zoho.invoice.createpayment";
   public static final String URL_CREATEESTIMATE   =  "zoho.invoice.createestimate";
   public static final String URL_CREATEEXPENSE  =   "zoho.invoice.createexpense";
   public static final String URL_CREATEEXPENSECATEGORY   =  "zoho.invoice.createexpensecategory";
   public static final String URL_ADDITEMS   = "zoho.invoice.additems"; 
   public static final String URL_GETITEMS   = "zoho.invoice.getitems"; 
   public static final String URL_SEARCHITEMS   =   "zoho.invoice.searchitems";
   public static final String URL_GAPPUSERS   =  "zoho.gapps.users";
   public static final String URL_GAPPS_CREATEEVENT = "zoho.gapps.createEvent"; 
   public static final String URL_GAPPS_CREATEEVENTS = "zoho.gapps.createEvents"; 
   public static final String URL_CREATEEVENT = "zoho.calendar.createEvent"; 
   public static final String URL_CREATEREPORTSROW = "zoho.reports.createRow"; 
   public static final String URL_DELETEREPORTSROW = "zoho.reports.deleteRow"; 
   public static final String URL_UPDATEREPORTSDATA = "zoho.reports.updatedata"; 
   public static final String URL_RECRUITADDRECORD = "zoho.recruit._addRecord"; 
   public static final String URL_RECRUITGETRECORDS = "zoho.recruit._getRecords"; 
   public static final String URL_RECRUITSEARCHRECORDS = "zoho.recruit._searchRecords"; 
   public static final String URL_RECRUITUPDATERECORD = "zoho.recruit._updateRecord"; 
   public static final String URL_RECRUITGETRECORDBYID = "zoho.recruit._getRecordById"; 
   public static final String URL_RECRUITUPLOADDOC = "zoho.recruit._uploadDocument"; 
   public static final String URL_CRM__CREATE = "zoho.crm._create";
   public static final String URL_CRM_GETRECORDS  = "zoho.crm.getRecords"; 
   public static final String URL_CRM_SEARCHRECORDS = "zoho.crm.searchRecords"; 
   public static final String URL_CRM_SEARCHRECORDSBYPDC = "zoho.crm.searchRecordsByPDC"; 
   public static final String URL_CRM_CREATE= "zoho.crm.create"; 
   public static final String URL_CRM_UPDATE = "zoho.crm.updateRecord"; 
   public static final String URL_CRM_RELATEDRECORDS = "zoho.crm.getRelatedRecords"; 
   public static final String URL_CRM_GETRECORDSBYID = "zoho.crm.getRecordById"; 
   public static final String URL_CRM_ATTACHFILE = "zoho.crm.attachFile"; 
   public static final String URL_CRM_GETORGVARIABLE = "zoho.crm.getOrgVariable"; 
   public static final String URL_CRM_INVOKECONNECTOR = "zoho.crm.invokeConnector"; 
   public static final String URL_CRM_BUSINESSVARDVIEW = "zoho.crm._businessCardView"; 
   public static final String URL_CRM_SLASHCOMMANDS = "zoho.crm._slashCommands"; 
   public static final String URL_PROJECTS_GETRECORDS = "zoho.projects.getRecords"; 
   public static final String URL_PROJECTS_GETPROJECTDETAILS = "zoho.projects.getProjectDetails"; 
   public static final String URL_PROJECTS_GETRECORDBYID = "zoho.projects.getRecordById"; 
   public static final String URL_PROJECTS_CREATE = "zoho.projects.create"; 
   public static final String URL_PROJECTS_UPDATE = "zoho.projects.update"; 
   public static final String URL_PROJECTS_ASSOCIATELOGS = "zoho.projects.associateLogs"; 
   public static final String URL_PROJECTS_UPDATEASSOCIATELOGS = "zoho.projects.updateAssociateLogs"; 
   public static final String URL_RECRUITS_ADDRECORD = "zoho.recruit.addRecord";   
   public static final String URL_RECRUITS_GETRECORDS = "zoho.recruit.getRecords"; 
   public static final String URL_RECRUITS_SEARCHRECORDS = "zoho.recruit.searchRecords"; 
   public static final String URL_RECRUITS_UPDATERECORDS = "zoho.recruit.updateRecord"; 
   public static final String URL_RECRUITS_GETRECORDBYID = "zoho.recruit.getRecordById"; 
   public static final String URL_RECRUITS_UPLOADDOCUMENT = "zoho.recruit.uploadDocument"; 
   public static final String URL_RECRUITS_UPLOADFILE = "zoho.recruit.uploadFile" ; 
    static{
      // Keys are uppercased again here although the constants are already uppercase, which keeps
      // the map consistent with the uppercase lookup in isAggregateFunction.
      aggregateOperators.put(AGG_COUNT.toUpperCase(), 67);
      aggregateOperators.put(AGG_SUM.toUpperCase(), 63);
      aggregateOperators.put(AGG_AVG.toUpperCase(), 64);
      aggregateOperators.put(AGG_MAX.toUpperCase(), 65);
      aggregateOperators.put(AGG_MIN.toUpperCase(), 66);
      aggregateOperators.put(AGG_DISTINCT.toUpperCase(), 68);
      aggregateOperators.put(AGG_MEDIAN.toUpperCase(), 69);
      
      // A new map is created before each function. Reusing one map would make every paramTypes
      // entry point at the same table and show the last function's argument types.
      HashMap<Integer, String[]> params = new HashMap<Integer, String[]>();
      params.put(0, new String[]{"STRING", "LIST"});
      paramTypes.put(IS_BLANK.toUpperCase(), params);

      params = new HashMap<Integer, String[]>();
      params.put(0, new String[]{"BIGINT", "DECIMAL", "STRING", "TIMESTAMP"});
      paramTypes.put(IS_NULL.toUpperCase(), params);
      
      params = new HashMap<Integer, String[]>();
      params.put(0, new String[]{"STRING", "TIMESTAMP"});
      paramTypes.put(IS_DATE.toUpperCase(), params);

      params = new HashMap<Integer, String[]>();
      params.put(0, new String[]{"STRING", "BIGINT", "DECIMAL"});
      paramTypes.put(IS_NUMBER.toUpperCase(), params);

      params = new HashMap<Integer, String[]>();
      params.put(0, new String[]{"STRING", "BIGINT", "DECIMAL"});
      paramTypes.put(IS_TEXT.toUpperCase(), params);

      params = new HashMap<Integer, String[]>();
      params.put(0, new String[]{"BIGINT", "DECIMAL", "TIMESTAMP"});
      paramTypes.put(TEXT.toUpperCase(), params);

      params = new HashMap<Integer, String[]>();
      params.put(0, new String[]{"BIGINT", "DECIMAL"});
      paramTypes.put(ABS.toUpperCase(), params);

      params = new HashMap<Integer, String[]>();
      params.put(0, new String[]{"BIGINT", "DECIMAL"});
      paramTypes.put(COS.toUpperCase(), params);

      params = new HashMap<Integer, String[]>();
      params.put(0, new String[]{"BIGINT", "DECIMAL"});
      paramTypes.put(EXP.toUpperCase(), params);

      params = new HashMap<Integer, String[]>();
      params.put(0, new String[]{"BIGINT", "DECIMAL"});
      paramTypes.put(LOG.toUpperCase(), params);
      
      // MAX and MIN are the only entries with a second argument index. Every other entry lists
      // types for index 0 alone.
      params = new HashMap<Integer, String[]>();
      params.put(0, new String[]{"BIGINT", "DECIMAL"});
      params.put(1, new String[]{"BIGINT", "DECIMAL"});
      paramTypes.put(MAX.toUpperCase(), params);

      params = new HashMap<Integer, String[]>();
      params.put(0, new String[]{"BIGINT", "DECIMAL"});
      params.put(1, new String[]{"BIGINT", "DECIMAL"});
      paramTypes.put(MIN.toUpperCase(), params);

      params = new HashMap<Integer, String[]>();
      params.put(0, new String[]{"BIGINT", "DECIMAL"});
      paramTypes.put(POWER.toUpperCase(), params);

      params = new HashMap<Integer, String[]>();
      params.put(0, new String[]{"BIGINT", "DECIMAL"});
      paramTypes.put(ROUND.toUpperCase(), params);

      params = new HashMap<Integer, String[]>();
      params.put(0, new String[]{"BIGINT", "DECIMAL"});
      paramTypes.put(SIN.toUpperCase(), params);

      params = new HashMap<Integer, String[]>();
      params.put(0, new String[]{"BIGINT", "DECIMAL"});
      paramTypes.put(SQRT.toUpperCase(), params);

      params = new HashMap<Integer, String[]>();
      params.put(0, new String[]{"BIGINT", "DECIMAL"});
      paramTypes.put(TAN.toUpperCase(), params);

      params = new HashMap<Integer, String[]>();
      params.put(0, new String[]{"BIGINT", "DECIMAL", "STRING", "TIMESTAMP"});
      paramTypes.put(TO_STRING.toUpperCase(), params);

      params = new HashMap<Integer, String[]>();
      params.put(0, new String[]{"BIGINT", "DECIMAL", "STRING"});
      paramTypes.put(TO_LONG.toUpperCase(), params);

      params = new HashMap<Integer, String[]>();
      params.put(0, new String[]{"BIGINT", "DECIMAL", "STRING"});
      paramTypes.put(TO_DECIMAL.toUpperCase(), params);

      params = new HashMap<Integer, String[]>();
      params.put(0, new String[]{"STRING", "TIMESTAMP"});
      paramTypes.put(DATE_VALUE.toUpperCase(), params);

      params = new HashMap<Integer, String[]>();
      params.put(0, new String[]{"STRING", "TIMESTAMP"});
      paramTypes.put(TO_TIME.toUpperCase(), params);
  }
    
    static {
        
      
      // Keys are the uppercase type names, not the "list:..." spellings, so
      // isListDataType("list:string") is false while isListDataType("stringlist") is true.
      listConstructors.put("LIST",
              LIST_DEFAULT_CONSTRUCTOR_OPR);
      listConstructors.put("STRINGLIST",
              LIST_STRING_CONSTRUCTOR_OPR);
      listConstructors.put("BIGINTLIST",
              LIST_BIGINT_CONSTRUCTOR_OPR);
      listConstructors.put("BOOLLIST",
              LIST_BOOL_CONSTRUCTOR_OPR);
      listConstructors.put("DECIMALLIST",
              LIST_DECIMAL_CONSTRUCTOR_OPR);
      listConstructors.put("MAPLIST",
              LIST_MAP_CONSTRUCTOR_OPR);
      listConstructors.put("TIMESTAMPLIST",
              LIST_DATE_CONSTRUCTOR_OPR);
       
      // Each name is uppercased so that isOrgFunction, which uppercases its input, matches any
      // case.
      ORG_FUNC_LIST.add(ADMIN_USER_NAMES.toUpperCase());
      ORG_FUNC_LIST.add(ADMIN_EMAIL_IDS.toUpperCase());
      ORG_FUNC_LIST.add(LOGIN_USER_NAME.toUpperCase());
      ORG_FUNC_LIST.add(LOGIN_USER_EMAIL_ID.toUpperCase());
      ORG_FUNC_LIST.add(LOGIN_USER_ROLE.toUpperCase());
      ORG_FUNC_LIST.add(LOGIN_USER_PROFILE.toUpperCase());
      ORG_FUNC_LIST.add(IS_USER_IN_ROLE.toUpperCase());
      ORG_FUNC_LIST.add(IS_USER_IN_PROFILE.toUpperCase());
      ORG_FUNC_LIST.add(EMAIL_ID_FOR_USER.toUpperCase());
      ORG_FUNC_LIST.add(ROLE_FOR_USER.toUpperCase());
      ORG_FUNC_LIST.add(PROFILE_FOR_USER.toUpperCase());
      ORG_FUNC_LIST.add(USERS.toUpperCase());
      ORG_FUNC_LIST.add(ROLES.toUpperCase());
      ORG_FUNC_LIST.add(PROFILES.toUpperCase());
      ORG_FUNC_LIST.add(USER_EMAIL_IDS.toUpperCase());
      // The wrap has to come after the last add, because adding to the unmodifiable view would
      // throw.
      ORG_FUNC_LIST = Collections.unmodifiableList(ORG_FUNC_LIST);
    }

    /**
     * Turns a constructor spelling into its type name, ignoring case. For example "list:float"
     * becomes "LIST:FLOAT", which matches LIST_DECIMAL_CONSTRUCTOR and returns "DECIMALLIST". Any
     * other text, including "{}" and a type name like "STRINGLIST", returns null, and a null input
     * throws NullPointerException.
     */
    public static String getListDataType(String listType) {
    listType = listType.toUpperCase();
    if (listType.equals(LIST_DEFAULT_CONSTRUCTOR.toUpperCase()))
      return "LIST";
    if (listType.equals(LIST_STRING_CONSTRUCTOR.toUpperCase()))
      return "STRINGLIST";
    if (listType.equals(LIST_BIGINT_CONSTRUCTOR.toUpperCase()))
      return "BIGINTLIST";
    if (listType.equals(LIST_BOOL_CONSTRUCTOR.toUpperCase()))
      return "BOOLLIST";
    if (listType.equals(LIST_DECIMAL_CONSTRUCTOR.toUpperCase()))
      return "DECIMALLIST";
    if (listType.equals(LIST_MAP_CONSTRUCTOR.toUpperCase()))
      return "MAPLIST";
    if (listType.equals(LIST_DATE_CONSTRUCTOR.toUpperCase()))
      return "TIMESTAMPLIST";
    if (listType.equals(LIST_XML_CONSTRUCTOR.toUpperCase()))
      return "XMLLIST";
    return null;
  }

  
  /**
   * True when the name is "COLLECTION", an uppercase type key of listConstructors, a constructor
   * spelling whose type name is such a key, or "XMLLIST". For example "list:int" resolves to
   * "BIGINTLIST", which is a key, so the result is true.
   */
  public static boolean isList(String listType) {
    listType = listType.toUpperCase();
    String typeList = getListDataType(listType);
    return listType.equals("COLLECTION")||listConstructors.containsKey(listType.toUpperCase()) || (typeList != null && listConstructors.containsKey(typeList))|| listType.equals("XMLLIST");
  }

  /**
   * Checks only the type-name keys of listConstructors, after uppercasing.
   */
  public static boolean isListDataType(String listType) {
   listType = listType.toUpperCase();
    return listConstructors.containsKey(listType);
  }
  /**
   * Accepts getUrl, postUrl, openUrl, putUrl, deleteUrl and invokeUrl in any case. encodeUrl is
   * not included.
   */
  public static boolean isUrlFunction(String functionName) {
      functionName = functionName.toUpperCase();
      if (functionName.equals(URL_GET.toUpperCase()) || functionName.equals(URL_POST.toUpperCase())||functionName.equals(URL_OPEN.toUpperCase())||functionName.equals(URL_PUT.toUpperCase())||functionName.equals(URL_DELETE.toUpperCase())
          ||functionName.equals(INVOKE_URL.toUpperCase())) {
        return true;
      }
      return false;
    }

  /**
   * True for any of the eight file task names, compared uppercased.
   */
  public static boolean isFileFunction(String functionName) {
    functionName = functionName.toUpperCase();
    if (functionName.equals(FILE_TASK_GET_FILE_TYPE.toUpperCase()) || functionName.equals(FILE_TASK_SET_FILE_NAME.toUpperCase())
    || functionName.equals(FILE_TASK_GET_FILE_NAME.toUpperCase()) || functionName.equals(FILE_TASK_GET_FILE_SIZE.toUpperCase())
    || functionName.equals(FILE_TASK_GET_FILE_CONTENT.toUpperCase()) || functionName.equals(FILE_TASK_SET_FILE_MIME_TYPE.toUpperCase())
    || functionName.equals(FILE_TASK_SET_FILE_CHARSET.toUpperCase()) || functionName.equals(FILE_TASK_SET_MULTIPART_FIELD_NAME.toUpperCase())) {
      return true;
    }
    return false;
  }
  
  /**
   * Looks the uppercased name up in ORG_FUNC_LIST, for example "app.users" becomes "APP.USERS",
   * which is present.
   */
  public static boolean isOrgFunction(String functionName) {
    functionName = functionName.toUpperCase();
    return ORG_FUNC_LIST.contains(functionName.toUpperCase());

  }

  /**
   * True for the fourteen base64, URL-encoding, hash, HMAC and AES task names, compared
   * uppercased.
   */
  public static boolean isCipherFunction(String functionName) {
      functionName = functionName.toUpperCase();
      if (functionName.equals(URL_BASE64DECODETOFILE.toUpperCase())||functionName.equals(URL_BASE64ENCODE.toUpperCase())||functionName.equals(URL_BASE64DECODE.toUpperCase())||functionName.equals(URL_ENCODER.toUpperCase())
         ||functionName.equals(URL_DECODER.toUpperCase())||functionName.equals(URL_SHA512.toUpperCase())||functionName.equals(URL_HMACSHA1.toUpperCase())||functionName.equals(URL_HMACSHA256.toUpperCase())
         ||functionName.equals(AES_ENCODER.toUpperCase())||functionName.equals(AES_DECODER.toUpperCase())||functionName.equals(AES_ENCODER128.toUpperCase())||functionName.equals(AES_DECODER128.toUpperCase())
         ||functionName.equals(MD5.toUpperCase())||functionName.equals(SHA256.toUpperCase())) {
        return true;
      }
      return false;
    }
  
  /**
   * Same result as isCipherFunction for every input.
   */
  public static boolean isCypherFunction(String functionName) {
    return isCipherFunction(functionName);
  }

  /**
   * The keyed encryption tasks: AES encode/decode (128 too) and the HMAC signatures. Ignores case.
   */
  public static boolean isAesEncryptionFunc(String functionName) {
    // The last name is written as a literal because this class has no constant for it.
    // isCipherFunction does not list it, so that name passes this check but not that one.
    functionName = functionName.toUpperCase();
    return functionName.equals(AES_ENCODER.toUpperCase()) || functionName.equals(AES_DECODER.toUpperCase())
        || functionName.equals(AES_ENCODER128.toUpperCase()) || functionName.equals(AES_DECODER128.toUpperCase())
        || functionName.equals(URL_HMACSHA1.toUpperCase()) || functionName.equals(URL_HMACSHA256.toUpperCase())
        || functionName.equals("zoho.encryption.hmacsha512".toUpperCase());
  }

  /**
   * The inline field alert, alert(field, message). Ignores case.
   */
  public static boolean isAlertFunction(String functionName) {
    // equalsIgnoreCase returns false for null, so a null name gives false rather than throwing.
    return "alert".equalsIgnoreCase(functionName);
  }

  /**
   * The webhook tasks of WEBHOOK_TASKS. Ignores case.
   */
  public static boolean isWebHookFunction(String functionName) {
    // The input is lowercased to match the lowercase entries. A null name throws
    // NullPointerException.
    return WEBHOOK_TASKS.contains(functionName.toLowerCase());
  }

  /**
   * Files error 124 when a text argument is longer than 300000 characters, the limit of a text
   * function's result.
   */
  public static boolean isSizeExceeded(String functionName, Object[] argVals) {
    // Only String arguments are measured. Other objects and null elements are skipped, and a null
    // array throws NullPointerException.
    for (Object argVal : argVals) {
      if (argVal instanceof String && ((String) argVal).length() > 300000) {
        // The error is filed once, for the first oversize argument, and the method returns right
        // away without checking the rest.
        ErrorConstants.fileError(124, "stringBuiltInLimit", "stringBuiltinArgSizeLimitation", new String[]{functionName}, -1);
        return true;
      }
    }
    return false;
  }

  /**
   * "app.ns.fn" from a function node whose first child is the app-name node (type 31): one child
   * gives the namespace, two give the app and, from the second's first child, the namespace.
   */
  public static String getCompleteFunctionName(CommonTree functionTree) {
    // Both parts default to null, so a tree without an app-name child yields the bare function
    // text.
    String appName = null, namespace = null;
    CommonTree appNameVar = (CommonTree) functionTree.getChild(0);
    // The 31 check reads the first child's ANTLR token type. Trees whose first child has another
    // type get no app or namespace.
    if (appNameVar != null && appNameVar.getType() == 31) {
      if (appNameVar.getChildCount() == 1) {
        namespace = appNameVar.getChild(0).getText();
      } else if (appNameVar.getChildCount() > 1) {
        // With two or more children only the first two are read. If the second has no child of its
        // own, the namespace stays null and the result is "app.fn".
        appName = appNameVar.getChild(0).getText();
        if (appNameVar.getChild(1).getChildCount() > 0) {
          namespace = appNameVar.getChild(1).getChild(0).getText();
        }
      }
    }
    // The function's own name is the node's text, for example node "send" with namespace child
    // "ns" gives "ns.send".
    return getCompleteFunctionName(appName, namespace, functionTree.getText());
  }

  /**
   * The function name prefixed by the namespace and then the app, each when given: "app.ns.fn".
   */
  public static String getCompleteFunctionName(String appName, String namespace, String functionName) {
    // A null namespace is simply left out, for example ("a", null, "f") gives "a.f" and (null,
    // "n", "f") gives "n.f".
    String completeFunctionName = namespace != null ? namespace + "." + functionName : functionName;
    return appName != null ? appName + "." + completeFunctionName : completeFunctionName;
  }

  /**
   * Matches the keys of aggregateOperators after uppercasing, so "sum" is an aggregate and "max"
   * is not.
   */
  public static boolean isAggregateFunction(String functionName) {
    functionName = functionName.toUpperCase();
    return aggregateOperators.containsKey(functionName);
  }

  public static boolean isIntegrationFunction(String functionName) {
    // The lowercased name is first looked up in an alias table, and if found it is replaced by the
    // mapped value. Otherwise the original name is kept as given, and both cases are uppercased
    // before the lookup on the next line.
    functionName = DelugeFunctions.integrationFuncNameVsOper.getOrDefault(functionName.toLowerCase(), functionName);
    return BuiltInFunctions.integrationBuiltInFuncDetail.containsKey(functionName.toUpperCase());
  }

  /**
   * Copies an org.json object into a raw HashMap, turning nested objects into maps and nested
   * arrays into lists through jsonArrayToList. Other values, including org.json's null marker, are
   * stored as returned by get.
   */
  public static HashMap jsonObjectToMap(JSONObject json) {
    HashMap map = new HashMap<>();
    Iterator it = json.keys();
    String tempKey;
    Object tempObj = null;
    while (it.hasNext()) {
      tempKey = (String) it.next();
      // Reset for each key, so a value that failed to convert is stored as null rather than as the
      // previous key's value.
      tempObj = null;
      try {
        if (json.get(tempKey) instanceof JSONObject) {
          tempObj = jsonObjectToMap(json.getJSONObject(tempKey));
        } else if (json.get(tempKey) instanceof JSONArray) {
          tempObj = jsonArrayToList(json.getJSONArray(tempKey));
        } else {
          tempObj = json.get(tempKey);
        }
      }catch (Exception e){
          ErrorConstants.fileError(102,"invalidJsonExcep","jsonStringError", new String[0], -1);
      }

      map.put(tempKey, tempObj);
    }
    return map;
  }
    /**
     * Parses text as a list by wrapping it in brackets, for example "1,2" becomes "[1,2]", a
     * two-element list. A null input or a parse failure is caught, logged, filed as error 102 and
     * gives an empty mutable ArrayList.
     */
    public static List tolist(String input) {
        try {
            // The input is trimmed first, so the brackets hug the content.
            input = "[" + input.trim() + "]";
            List retList = TSArrayList.getInstance(input);
            // a list input is wrapped to "[[...]]"; unwrap the single nested list
            if (retList != null && retList.size() == 1 && retList.get(0) instanceof List) {
                retList = (List) retList.get(0);
            }
            return retList;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "--ERROR on tolist conversion {0}", input);
            ErrorConstants.fileError(102,"invalidJsonExcep","jsonStringError", new String[0], -1);
            return new ArrayList();
        }
   
  }

  /**
   * Converts an org.json array element by element, recursing into nested arrays and objects.
   * Declared to throw because get, called outside the try, can throw.
   */
  public static List jsonArrayToList(JSONArray jsonObj) throws Exception {
    List retList = new ArrayList();
    Object tempObj = null;
    int eachElement = 0;
    while (eachElement < jsonObj.length()) {
      // The raw element is assigned before conversion, so if a conversion fails the unconverted
      // JSONArray or JSONObject is added in its place after the error is filed.
      tempObj = jsonObj.get(eachElement);
      try {
        if (tempObj instanceof JSONArray) {
          tempObj = jsonArrayToList(jsonObj.getJSONArray(eachElement));
        } else if (tempObj instanceof JSONObject) {
          tempObj = jsonObjectToMap(jsonObj.getJSONObject(eachElement));
        }
      }catch (Exception ex){
          ErrorConstants.fileError(102,"invalidJsonExcep","jsonStringError", new String[0], -1);
      }

      retList.add(tempObj);
      eachElement++;
    }
    return retList;
  }
  
  /**
   * Same as tomap(input, false).
   */
  public static Map tomap(String input) {
	  return tomap(input, false);
  }

  /**
   * Parses text as a map through TSHashMap, passing the flag through unchanged. Any exception is
   * logged, filed as error 102 and replaced by an empty HashMap, so callers never see the failure
   * directly.
   */
  public static Map tomap(String input, boolean ignoreToMapException) {
      try {
          return TSHashMap.getInstance(input, ignoreToMapException);
      } catch (Exception ex) {
          LOGGER.log(Level.SEVERE, "--ERROR on toMap converstion. Value is :::");
          ErrorConstants.fileError(102,"invalidJsonExcep","jsonStringError", new String[0], -1);
          return new HashMap();
      }
  }
  
  /**
   * Splits on the delimiter as literal text, since Pattern.quote keeps characters such as "." or
   * "|" from acting as regex. For example "a.b.c" with "." gives [a, b, c]. String.split drops
   * trailing empty pieces, so "a,b,," with "," gives [a, b]. The result is copied into an
   * ArrayList so it can grow, unlike the fixed-size Arrays.asList view.
   */
  public static List tolist(String input, String delimiter) {
      return new ArrayList(Arrays.asList(input.split(Pattern.quote(delimiter))));
  }

    /**
     * Checks only the shape of the text, not calendar validity, so "99/99/9999" matches type 1.
     * Input is lower-cased before matching, so month and weekday names are case-insensitive. The
     * period pattern (type 9) needs at least one period such as "2d", so an empty string or ":"
     * alone returns false. Every pattern is recompiled on each call.
     */
    public static boolean isDateString(String dateStr) {
        if (dateStr == null) {
            return false;
        }

        List<String> formats = new ArrayList<>();
        String dateExp = "(\\d{1,2})";//Day / Month
        String monthExp = "([a-z]{3,9})";//Month (Text)
        String dateExp1 = "(\\d{1,})";//Day for date period
        String weekdayExp = "((mon|tue|wed|thu|fri|sat|sun),)";//Weekday
        String yearExp = "(\\d{2,4})";//Year
        // The optional time is a space or whitespace character followed by hours, then optional
        // minutes and seconds, for example " 9", " 9:30" or " 9:30:15".
        String timeExp = "([\\s ]\\d{1,2}(:\\d{1,2}(:\\d{1,2})?)?)?";//Time (Optional)
        String splitter1 = "[./-]";
        String splitter2 = "[- ]";
        String splitter3 = "[\\s ]";
        String splitter4 = "[:]";

        //date formats// format type 1 to 8
        formats.add("^"+dateExp+splitter1+dateExp+splitter1+yearExp+timeExp+"$");//type 1 MM.dd.yyyy
        // Type 1 also accepts day-first text, because both leading fields are the same
        // one-or-two-digit pattern. For example "31/12/2020 10:30" and "12.31.20" both match. Type
        // 2 matches "2020-01-15".
        formats.add("^"+yearExp+splitter1+dateExp+splitter1+dateExp+timeExp+"$");//type 2 yyyy.MM.dd
        // monthExp takes any three to nine letters, so "05-abc-2020" matches type 3 as well as "05
        // jan 2020".
        formats.add("^"+dateExp+splitter2+monthExp+splitter2+yearExp+timeExp+"$");//type 3 dd MMM yyyy
        formats.add("^"+monthExp+splitter2+dateExp+splitter2+yearExp+timeExp+"$");//type 4 MMM dd yyyy
        formats.add("^"+monthExp+splitter3+dateExp+","+yearExp+timeExp+"$");//type 5 MMMM dd,yyyy
        formats.add("^"+dateExp+splitter3+monthExp+","+yearExp+timeExp+"$");//type 6 dd MMMM,yyyy
        // The weekday prefix is optional and needs its comma, for example "mon,jan 5,2020" matches
        // type 7, and "jan 5,2020" matches it too.
        formats.add("^"+weekdayExp+"?"+monthExp+splitter3+dateExp+","+yearExp+timeExp+"$");//type 7 E,MMMM dd,yyyy
        formats.add("^"+weekdayExp+"?"+dateExp+splitter3+monthExp+","+yearExp+timeExp+"$");//type 8 E,dd MMMM,yyyy
        //date period// format type 9
        formats.add("^(?=.*\\d)((" + dateExp1 + "[w])|(" + dateExp1 + "[d])|(" + dateExp1 + "[h])|(" + dateExp1 + "[m])|(" + dateExp1 + "[s])|[:])*$");//type 9 1w, 2d, 3h, 4m, 5s
        // anyMatch stops at the first pattern that matches. String.matches compiles each regex
        // again and must match the whole lowercased text.
        return formats.stream().anyMatch(regex -> dateStr.toLowerCase().matches(regex));
    }
  
  /**
   * Gson counterpart of jsonObjectToMap. JSON null becomes a Java null, nested objects and arrays
   * recurse, and every other primitive is stored as its getAsString text, so the number 5 becomes
   * "5" and true becomes "true".
   */
  static HashMap gson_jsonObjectToMap(JsonObject json) {
    HashMap map = new HashMap<>();
    String tempKey;
    Object tempObj = null;
    for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
      tempKey = entry.getKey();
      // Reset per entry, so a JSON null or a failed conversion stores null for that key.
      tempObj = null;
      try {
          if (!entry.getValue().isJsonNull()){
              if (entry.getValue().isJsonObject()) {
                  tempObj = gson_jsonObjectToMap(entry.getValue().getAsJsonObject());
              } else if (entry.getValue().isJsonArray()) {
                  tempObj = gson_jsonArrayToList(entry.getValue().getAsJsonArray());
              } else {
                  tempObj = entry.getValue().getAsString();
              }
          }
      }catch (Exception e) {
        LOGGER.log(Level.SEVERE, "gson_jsonObjectToMap tempKey ::{0}:: value :: {1}", new Object[]{tempKey, entry.getValue()});
        e.printStackTrace();
        ErrorConstants.fileError(102,"invalidJsonExcep","jsonStringError", new String[0], -1);
      }
      map.put(tempKey, tempObj);
    }
    return map;
  }

  /**
   * Gson array to list, recursing into objects and arrays. Any other element, including primitives
   * and JSON null, is added as the JsonElement itself, not turned into a String as
   * gson_jsonObjectToMap does.
   */
  public static List gson_jsonArrayToList(JsonArray jsonArray) throws Exception {
    List retList = new ArrayList();
    try{
    Object tempObj = null;
    int eachElement = 0;
    while (eachElement < jsonArray.size()) {
      tempObj = jsonArray.get(eachElement);
        if (tempObj instanceof JsonObject) {
          tempObj = gson_jsonObjectToMap((JsonObject) tempObj);
        } else if (tempObj instanceof JsonArray) {
          tempObj = gson_jsonArrayToList((JsonArray) tempObj);
        }
      retList.add(tempObj);
      eachElement++;
    }
   }catch (Exception ex) {
       ex.printStackTrace();
       ErrorConstants.fileError(102,"invalidJsonExcep","jsonStringError", new String[0], -1);
   }
    return retList;
  }

    /**
     * The array flag is checked first, so an array of any element type gives ARRAY. The type name
     * is then uppercased, so "long" maps to BIGINT. A name starting with the LIST type's text
     * gives LIST, and any other name goes to fromStringType.
     */
    public static DataTypes.DelugeType getDelugeParamType(String dataType, boolean isArray) {
        dataType = dataType.toUpperCase();
        if (isArray) {
            return DataTypes.DelugeType.ARRAY;
        } else if (dataType.startsWith(DataTypes.DelugeType.LIST.getTypeAsString())) {
            return DataTypes.DelugeType.LIST;
        } else if (dataType.equals("LONG")) {
            return DataTypes.DelugeType.BIGINT;
        } else if (dataType.equals("DECIMAL")) {
            return DataTypes.DelugeType.DECIMAL;
        } else {
            return DataTypes.DelugeType.fromStringType(dataType);
        }
    }
    /**
     * Looks up a display text for the uppercased type name in ErrorConstants.dataTypeValue. If
     * there is no entry, the input comes back unchanged in its original case.
     */
    public static String getDataTypeText(String dataType) {
        if (ErrorConstants.dataTypeValue.containsKey(dataType.toUpperCase())) {
            return ErrorConstants.dataTypeValue.get(dataType.toUpperCase());
        }
        return dataType;
        
    }

   

}
