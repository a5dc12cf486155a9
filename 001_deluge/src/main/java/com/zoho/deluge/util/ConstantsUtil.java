/*
 * Defines the shared names, type tags and lookup tables for the script engine, and fills them once
 * in static blocks when the class loads. The tables map ZOHO-prefixed system variable names to
 * System-prefixed ones and back, record whether each System variable yields a STRING or a
 * TIMESTAMP, and map the parser's literal expression ids to DelugeType values. The lookup methods
 * upper-case their argument before reading, so the maps keep upper-case keys. A second static
 * block reads a properties file into a read-only map, which getRebrandValForKey serves. All these
 * maps are public static state shared across the process.
 */
package com.zoho.deluge.util;

import com.adventnet.workengine.util.URLUtil;
import com.adventnet.workengine.util.WorkEngineUtil;
import com.zoho.deluge.DataTypes.DelugeType;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConstantsUtil {
    /**
     * Messages from this class are logged under the WorkEngineUtil logger name, not under this
     * class's own name.
     */
    private static Logger                   out = Logger.getLogger(WorkEngineUtil.class.getName());
    public static final String REBRAND_URL = URLUtil.rebrand_URL;
    /**
     * The file name is appended straight after REBRAND_URL with no separator added, so that prefix
     * must already end in one for the path to resolve.
     */
    public static final String WORKENGINEPROPERTIESFILEURL = REBRAND_URL + "workengine.properties";
    /**
     * Has the same value as LIST_TYPE further down, so the two constants compare equal.
     */
    public static final String LIST_DEFAULT_TYPE = "LIST";
    public static final String LIST_DECIMAL_TYPE = "DECIMALLIST";
    public static final String LIST_BIGINT_TYPE = "BIGINTLIST";
    public static final String LIST_STRING_TYPE = "STRINGLIST";
    public static final String LIST_TIMESTAMP_TYPE = "TIMESTAMPLIST";
    public static final String LIST_BOOL_TYPE = "BOOLLIST";
    public static final String LIST_XML_TYPE = "XMLLIST";
    public static final String LIST_MAP_TYPE = "MAPLIST";
    public static final String SHARE_TO_MAILID = "shareTo";
    public static final String IS_SHARE = "isShare";
    public static final String SHARE_TYPE = "shareType";

    public static final String COMP_ID = "CompId";
    public static final String VOID_TYPE = "VOID";

    /**
     * Upper-case ZOHO name to upper-case System name, plus the four date keywords mapped to
     * themselves. This map is not final and is publicly mutable, so any caller that adds an entry
     * changes what isZohoField and getSystemConstForZohoConst answer for every other caller.
     */
    public static HashMap<String, String> zohoFieldsToSys     = new HashMap<>();
    /**
     * Upper-case System name to the type name of its value, either STRING or TIMESTAMP. Its keys
     * are the values of zohoFieldsToSys, which lets the two lookups be chained.
     */
    public static HashMap<String, String> zohoConstants       = new HashMap<>();
    /**
     * Reverse of zohoFieldsToSys: upper-case System name to the ZOHO name in its declared mixed
     * case. The reference is final but the contents can still be changed. The date keywords here
     * are stored lower-case, unlike the other keys.
     */
    public static final HashMap<String, String> SYSTEM_VS_ZOHOVAR   = new HashMap<>();
    public static final String ZOHOPREFIX                     = "ZOHO";
    public static final String ZOHO_LOGIN_USER                = "ZOHO.loginuser";
    public static final String ZOHO_ADMIN_USER                = "ZOHO.adminuser";
    public static final String ZOHO_LOGIN_USER_EMAILID        = "ZOHO.loginuserid";
    public static final String ZOHO_ADMIN_USER_EMAILID        = "ZOHO.adminuserid";
    public static final String ZOHO_CURRENT_DATE              = "ZOHO.currentdate";
    public static final String ZOHO_CURRENT_TIME              = "ZOHO.currenttime";
    public static final String ZOHO_APP_NAME                  = "ZOHO.appname";
    public static final String ZOHO_IPADDRESS                 = "ZOHO.ipaddress";
    public static final String ZOHO_APP_URI                   = "ZOHO.appuri";
    public static final String ZOHO_DEVICE_TYPE               = "ZOHO.device";
    public static final String ZOHO_DOMAIN                    = "ZOHO.domain";
    public static final String ZOHO_DATACENTER                = "ZOHO.datacenter";
    /**
     * These four keywords stand alone with no prefix. The first two maps store them upper-case,
     * while SYSTEM_VS_ZOHOVAR stores them as written here.
     */
    public static final String      NOW       = "now";
    public static final String      TODAY     = "today";
    public static final String      TOMORROW  = "tomorrow";
    public static final String      YESTERDAY = "yesterday";
    public static final String STATUS                    = "status";
    public static final String STATUSCODE                = "status_code";
    public static final String RAW_RESPONSE              = "raw_response";
    public static final String HEADERS                   = "headers";
    public static final String VENDOR                    = "vendor";
    public static final String DATA                      = "data";
    public static final String ERROR                     = "error";
    public static final String USAGE                     = "usage";

    public static final String SYSTEM_LOGIN_USER              = "System.loginuser";
    public static final String SYSTEM_ADMIN_USER              = "System.adminuser";
    public static final String SYSTEM_LOGIN_USER_EMAILID      = "System.loginuserid";
    public static final String SYSTEM_ADMIN_USER_EMAILID      = "System.adminuserid";
    public static final String SYSTEM_CURRENT_DATE            = "System.currentdate";
    public static final String SYSTEM_CURRENT_TIME            = "System.currenttime";
    public static final String SYSTEM_APP_NAME                = "System.appname";
    public static final String SYSTEM_IPADDRESS               = "System.ipaddress";
    public static final String SYSTEM_SERVICE_IPADDRESS       = "System.service.ipaddress";
    public static final String SYSTEM_APP_URI                 = "System.appuri";
    public static final String SYSTEM_LOGIN_EMAILID           = "System.loginmailid";
    public static final String SYSTEM_ADMIN_EMAILID           = "System.adminmailid";
    public static final String SYSTEM_DEVICE_TYPE             = "System.device";
    public static final String SYSTEM_DOMAIN                  = "System.domain";
    public static final String SYSTEM_DATA_CENTER             = "System.datacenter";
    public static final String DELUGE_NL                      = "delugeNL";
    public static final String STRING_TYPE                     = "STRING";
    public static final String TIMESTAMP_TYPE                  = "TIMESTAMP";
    public static final String CURRENT_PRODUCT_DISPLAYNAME     = "CURRENT_PRODUCT_DISPLAYNAME";
    public static final String CURRENT_PRODUCTNAME             = "CURRENT_PRODUCTNAME";
    public static final String CURRENT_PRODUCTNUMBER           = "CURRENT_PRODUCTNUMBER";
    public static final String HEADER_FROMSERVICE = "X-ZOHO-FROMSERVICE";
    public static final String FUNCTION_NAME = "functionName";
    public static final String FUNCTIONID = "functionId";
    public static final String SOURCE_EXECUTION_CATEGORY = "sourceExecutionCategoryName";
    public static final String CONNECTION_ADMINZUID = "connection_adminzuid";
    public static final String AUTHORIZATION = "Authorization";
    public static final String ISCSIGNATURE = "iscsignature";
    public static final String DOT = ".";
    public static final String HEADER_DATA    = "customHeaders";
    public static final String URL            = "url";
    public static final String ZUID = "zuid";
    public static final String CONNECTIONLINKNAME = "connectionLinkName";
    public static final String EXECUTION_DETAILS = "EXECUTION_DETAILS";
    /**
     * Has the same value as URL, so a map keyed by both constants holds only one entry.
     */
    public static final String FILE_TEMPLATE_URL = "url";
    public static final String FILE_TEMPLATE_NAME = "name";
    public static final String FILE_TEMPLATE_CONTENTTYPE = "contenttype";

    /**
     * Each constant carries a numeric code, read through the public, non-final field; SHARE_TASK
     * carries 103.
     */
    public static enum DSCompatibilityException {
        SHARE_TASK(103);
        public int code;

        DSCompatibilityException(int code) {
            this.code = code;
        }
    }
    /**
     * Filled in the static block below; isConstant and getDelugeTypeForConst read it, and an id
     * that is not present gives false or null.
     */
    public static HashMap<Integer, DelugeType>  constantDataType      = new HashMap<>();

    public static final String FLOAT_TYPE = "FLOAT";
    public static final String INT_TYPE        = "INT";
    public static final String DECIMAL_TYPE    = "DECIMAL";
    public static final String BIGINT_TYPE     = "BIGINT";
    public static final String DATE_TYPE       = "DATE";
    public static final String BOOLEAN_TYPE    = "BOOLEAN";
    public static final String LIST_TYPE       = "LIST";
    public static final String MAP_TYPE        = "MAP";
    public static final String XML_TYPE        = "XML";
    public static final String OBJECT_TYPE     = "OBJECT";
    public static final String COLLECTION_TYPE = "COLLECTION";
    public static final String KEYVALUE_TYPE   = "KEYVALUE";
    public static final String CONNECTION_TYPE = "CONNECTION";
    public static final String FILE_TYPE       = "FILE";
    public static final String TIME_TYPE = "TIME";
    public static final String DOT_TYPE = "DOTTYPE";
    /**
     * Runs once at class load, after the field initializers above it, because static initializers
     * run in textual order. The maps must therefore stay declared above this block.
     */
    static
    {
        // Both key and value are upper-cased so that a lookup through toUpperCase matches whatever
        // case the caller used. For example, "zoho.LoginUser" becomes "ZOHO.LOGINUSER", which maps
        // to "SYSTEM.LOGINUSER".
        zohoFieldsToSys.put(ZOHO_LOGIN_USER.toUpperCase(), SYSTEM_LOGIN_USER.toUpperCase());
        zohoFieldsToSys.put(ZOHO_ADMIN_USER.toUpperCase(), SYSTEM_ADMIN_USER.toUpperCase());
        zohoFieldsToSys.put(ZOHO_LOGIN_USER_EMAILID.toUpperCase(), SYSTEM_LOGIN_USER_EMAILID.toUpperCase());
        zohoFieldsToSys.put(ZOHO_ADMIN_USER_EMAILID.toUpperCase(), SYSTEM_ADMIN_USER_EMAILID.toUpperCase());
        zohoFieldsToSys.put(ZOHO_CURRENT_DATE.toUpperCase(), SYSTEM_CURRENT_DATE.toUpperCase());
        zohoFieldsToSys.put(ZOHO_CURRENT_TIME.toUpperCase(), SYSTEM_CURRENT_TIME.toUpperCase());
        zohoFieldsToSys.put(ZOHO_APP_NAME.toUpperCase(), SYSTEM_APP_NAME.toUpperCase());
        zohoFieldsToSys.put(ZOHO_IPADDRESS.toUpperCase(), SYSTEM_IPADDRESS.toUpperCase());
        zohoFieldsToSys.put(ZOHO_APP_URI.toUpperCase(), SYSTEM_APP_URI.toUpperCase());
        // Each keyword maps to itself, so it counts as a ZOHO field and translates unchanged. For
        // example, "today" gives "TODAY".
        zohoFieldsToSys.put(TODAY.toUpperCase(), TODAY.toUpperCase());
        zohoFieldsToSys.put(TOMORROW.toUpperCase(), TOMORROW.toUpperCase());
        zohoFieldsToSys.put(YESTERDAY.toUpperCase(), YESTERDAY.toUpperCase());
        zohoFieldsToSys.put(NOW.toUpperCase(), NOW.toUpperCase());
        zohoFieldsToSys.put(ZOHO_DEVICE_TYPE.toUpperCase(), SYSTEM_DEVICE_TYPE.toUpperCase());
        zohoFieldsToSys.put(ZOHO_DOMAIN.toUpperCase(), SYSTEM_DOMAIN.toUpperCase());
        zohoFieldsToSys.put(ZOHO_DATACENTER.toUpperCase(), SYSTEM_DATA_CENTER.toUpperCase());

        // Chaining the two maps works like this: "ZOHO.currentdate" goes through
        // getSystemConstForZohoConst to give "SYSTEM.CURRENTDATE", and getZohoDataType then
        // returns "TIMESTAMP" for that.
        zohoConstants.put(SYSTEM_LOGIN_USER.toUpperCase(), STRING_TYPE);
        zohoConstants.put(SYSTEM_ADMIN_USER.toUpperCase(), STRING_TYPE);
        zohoConstants.put(SYSTEM_LOGIN_USER_EMAILID.toUpperCase(), STRING_TYPE);
        zohoConstants.put(SYSTEM_ADMIN_USER_EMAILID.toUpperCase(), STRING_TYPE);
        zohoConstants.put(SYSTEM_CURRENT_DATE.toUpperCase(), TIMESTAMP_TYPE);
        zohoConstants.put(SYSTEM_CURRENT_TIME.toUpperCase(), TIMESTAMP_TYPE);
        zohoConstants.put(SYSTEM_APP_NAME.toUpperCase(), STRING_TYPE);
        zohoConstants.put(SYSTEM_IPADDRESS.toUpperCase(), STRING_TYPE);
        zohoConstants.put(SYSTEM_APP_URI.toUpperCase(), STRING_TYPE);
        zohoConstants.put(NOW.toUpperCase(), TIMESTAMP_TYPE);
        zohoConstants.put(TODAY.toUpperCase(), TIMESTAMP_TYPE);
        zohoConstants.put(TOMORROW.toUpperCase(), TIMESTAMP_TYPE);
        zohoConstants.put(YESTERDAY.toUpperCase(), TIMESTAMP_TYPE);
        zohoConstants.put(SYSTEM_DEVICE_TYPE.toUpperCase(), STRING_TYPE);
        zohoConstants.put(SYSTEM_DOMAIN.toUpperCase(), STRING_TYPE);
        zohoConstants.put(SYSTEM_DATA_CENTER.toUpperCase(), STRING_TYPE);


        // parser expression type ids of literal constants
        constantDataType.put(750, DelugeType.BIGINT);
        constantDataType.put(751, DelugeType.DECIMAL);
        constantDataType.put(698, DelugeType.BOOLEAN);
        constantDataType.put(808, DelugeType.STRING);
        constantDataType.put(809, DelugeType.TIMESTAMP);
        constantDataType.put(768, DelugeType.NULL_TYPE);

        // Values keep the declared case of the ZOHO names. For example, "SYSTEM.LOGINUSER" gives
        // back "ZOHO.loginuser".
        SYSTEM_VS_ZOHOVAR.put(SYSTEM_LOGIN_USER.toUpperCase(), ZOHO_LOGIN_USER);
        SYSTEM_VS_ZOHOVAR.put(SYSTEM_ADMIN_USER.toUpperCase(), ZOHO_ADMIN_USER);
        SYSTEM_VS_ZOHOVAR.put(SYSTEM_LOGIN_USER_EMAILID.toUpperCase(), ZOHO_LOGIN_USER_EMAILID);
        SYSTEM_VS_ZOHOVAR.put(SYSTEM_ADMIN_USER_EMAILID.toUpperCase(), ZOHO_ADMIN_USER_EMAILID);
        SYSTEM_VS_ZOHOVAR.put(SYSTEM_CURRENT_DATE.toUpperCase(), ZOHO_CURRENT_DATE);
        SYSTEM_VS_ZOHOVAR.put(SYSTEM_CURRENT_TIME.toUpperCase(), ZOHO_CURRENT_TIME);
        SYSTEM_VS_ZOHOVAR.put(SYSTEM_APP_NAME.toUpperCase(), ZOHO_APP_NAME);
        SYSTEM_VS_ZOHOVAR.put(SYSTEM_IPADDRESS.toUpperCase(), ZOHO_IPADDRESS);
        SYSTEM_VS_ZOHOVAR.put(SYSTEM_APP_URI.toUpperCase(), ZOHO_APP_URI);
        SYSTEM_VS_ZOHOVAR.put(SYSTEM_DEVICE_TYPE.toUpperCase(), ZOHO_DEVICE_TYPE);
        // Key and value are both lower-case here, so a lookup of "TODAY" in this map finds
        // nothing; only "today" matches.
        SYSTEM_VS_ZOHOVAR.put(TODAY, TODAY);
        SYSTEM_VS_ZOHOVAR.put(TOMORROW, TOMORROW);
        SYSTEM_VS_ZOHOVAR.put(YESTERDAY, YESTERDAY);
        SYSTEM_VS_ZOHOVAR.put(NOW, NOW);
        SYSTEM_VS_ZOHOVAR.put(SYSTEM_DOMAIN.toUpperCase(), ZOHO_DOMAIN);
        SYSTEM_VS_ZOHOVAR.put(SYSTEM_DATA_CENTER.toUpperCase(), ZOHO_DATACENTER);

    }

    /**
     * Returns the upper-case System name, or null when the argument is not one of the sixteen
     * keys. A null argument throws NullPointerException at toUpperCase.
     */
    public static String getSystemConstForZohoConst(String zohoconstant) {
        return zohoFieldsToSys.get(zohoconstant.toUpperCase());
    }

    /**
     * Expects a System name or a date keyword in any case; passing a ZOHO name returns null, so
     * translate it with getSystemConstForZohoConst first.
     */
    public static String getZohoDataType(String zohofield) {
        return zohoConstants.get(zohofield.toUpperCase());
    }

    /**
     * The int argument is boxed to Integer for the key check, and it matches only the six ids
     * placed in the static block.
     */
    public static boolean isConstant(int exprType)
    {
        return constantDataType.containsKey(exprType);
    }

    /**
     * Compares case-insensitively, so "IF" and "IfNull" both return true; a null argument throws
     * NullPointerException.
     */
    public static boolean isConditionalStatement(String functionName) {
        functionName = functionName.toLowerCase();
        return functionName.equals("if") || functionName.equals("ifnull");
    }

    /**
     * Order matters: the outer quotes are stripped first, and only then is each backslash-quote
     * turned into a bare double quote. For example, the text "a\"b" in quotes becomes a\"b and
     * then a"b. An escaped single quote is left as it is.
     */
    public static String removeAndreplaceEscapeChar(String str) {
        str = removeQuotes(str);
        str = str.replace("\\\"", "\"");
        return str;
    }

    /**
     * Returns null for an id that is not in constantDataType, so callers should check isConstant
     * first or handle null.
     */
    public static DelugeType getDelugeTypeForConst(int exprType) {
        return constantDataType.get(exprType);
    }

    /**
     * Only the first character is checked; the last character is then dropped whatever it is, so
     * "ab" in quotes gives ab. A lone quote character has a trimmed length of 1, so it is returned
     * unchanged instead of reaching substring(1, 0).
     */
    public static String removeQuotes(String str) {
        if ((str.startsWith("\"") || str.startsWith("'")) && str.trim().length() > 1) {
            str = str.substring(1, str.length() - 1);
        }
        return str;
    }

    /**
     * True for the twelve ZOHO names and the four date keywords in any case; System names return
     * false.
     */
    public static boolean isZohoField(String zohoField)
    {
       return zohoFieldsToSys.containsKey(zohoField.toUpperCase());
    }

    public static final String NAME_FIELD_TYPE = "Name Field";
    public static final String ADDRESS_FIELD_TYPE = "Address Field";
    public static final String NAME_SUB_FIELD_TYPE = "NameField.first_name";
    public static final String ADDRESS_SUB_FIELD_TYPE = "AddressField.address_line_1";
    public static final String NAME_FIELD_TEXT    = "NameField";
    public static final String ADDRESS_FIELD_TEXT = "AddressField";

    /**
     * The aggregate codes run from 55 to 69 with no gaps, so a new code must not reuse any value
     * in that range.
     */
    public static final int AGG_SUM = 55;
    public static final int AGG_AVG = 56;
    public static final int AGG_MAX = 57;
    public static final int AGG_MIN = 58;
    public static final int AGG_COUNT = 59;
    public static final int AGG_COUNTD = 60;
    public static final int AGG_SUMD = 61;
    public static final int AGG_COUNT_DO = 62;
    public static final int AGG_SUM_DO = 63;
    public static final int AGG_AVERAGE_DO = 64;
    public static final int AGG_MAX_DO = 65;
    public static final int AGG_MIN_DO = 66;
    public static final int AGG_NEWCOUNT_DO = 67;
    public static final int AGG_DISTINCT_DO = 68;
    public static final int AGG_MEDIAN_DO = 69;

    /**
     * Assigned once, in the static block below, and read-only from then on.
     */
    private static Map<String,String> defaultWorkEngineProps;

    static{
        // An anonymous HashMap subclass loads the file in its instance initializer, and the result
        // is wrapped as unmodifiable. If opening or reading the file fails, the failure is only
        // logged at INFO and class loading still succeeds. Because putAll comes after load, such a
        // failure leaves the map empty, and every lookup then returns null.
        defaultWorkEngineProps = Collections.unmodifiableMap(new HashMap<String, String>(){
            {
                try{
                    Properties temp = new Properties();
                    // try-with-resources closes the stream even when load throws.
                    try (FileInputStream fis = new FileInputStream(new File(WORKENGINEPROPERTIESFILEURL))) {
                        temp.load(fis);
                    }
                    // The raw cast is needed because Properties is a Map of Object to Object; load
                    // stores String keys and values, so the entries fit the String map.
                    putAll((Map) temp);
                }
                catch (Exception e)
                {
                    out.log(Level.INFO," WorkEngineUtil Error occured while putting file stream to map ", e);
                }
            }
        });
    }

    /**
     * Returns the same shared instance on every call; calling put on it throws
     * UnsupportedOperationException.
     */
    public static Map<String, String> getDefaultWorkEngineProps() {
        return defaultWorkEngineProps;

    }

    /**
     * Returns null when the key is absent or when the file could not be read at class load.
     */
    public static String getRebrandValForKey(String key)
    {
        return getDefaultWorkEngineProps().get(key);
    }

    /**
     * Each constant carries a readable label that getDescription returns.
     */
    public enum fetchFieldsLoggers {
        FIELD("Field"),
        SUBFORM_SUBFIELD("Subform SubField"),
        LOOKUP_SUBFIELD("Lookup SubField"),
        GROUP_FIELD_SUBFIELD("Group SubField"),
        UNKNOWN_FIELD("Unknown SubField");
        final String description;

        fetchFieldsLoggers(String description) {
            this.description = description;
        }
        public String getDescription() {
            return description;
        }
    }

    /**
     * Unlike the statement kinds below, these values drop the underscore, so RESPONSE_OBJECT holds
     * "RESPONSEOBJECT".
     */
    public static final String RESPONSE_OBJECT = "RESPONSEOBJECT";
    public static final String ZIA_RESPONSE_OBJECT  = "ZIARESPONSEOBJECT";

    /**
     * Each statement-kind value below is spelled exactly like its own constant name; for example,
     * FETCHSTATEMENT holds "FETCHSTATEMENT".
     */
    public static final String FETCHSTATEMENT			 		= "FETCHSTATEMENT";
	public static final String INSERTSTATEMENT           		= "INSERTSTATEMENT";
	public static final String DELETESTATEMENT           		= "DELETESTATEMENT";
	public static final String INVOKEINTEGRATION         		= "INVOKEINTEGRATION";
	public static final String EXECUTESHELLSCRIPT        		= "EXECUTESHELLSCRIPT";
	public static final String INSERTTASK                		= "INSERTTASK";
	public static final String FETCHFIELD                		= "FETCHFIELD";
	public static final String CLIENTTASK                		= "CLIENTTASK";
	public static final String ALERTFUNCTION				    = "ALERTFUNCTION";
	public static final String DELETERECORD                     = "DELETERECORD";
	public static final String FOREACHRECORD                    = "FOREACHRECORD";
    public static final String UPDATESTATEMENT                  = "UPDATESTATEMENT";
    public static final String ATTACHMENTS                      = "ATTACHMENTS";
    public static final String SENDMAIL                         = "SENDMAIL";
    public static final String UPDATERECORD                     = "UPDATERECORD";
    public static final String FETCHFIELDDATA                   = "FETCHFIELDDATA";
    public static final String AGGREGATEFUNCTION                = "AGGREGATEFUNCTION";
    public static final String OPENURLTASK						= "OPENURLTASK";
    public static final String CRITERIA							= "CRITERIA";
 	public static final String SUBFORM_INSERT 			        = "SUBFORM_INSERT";
 	public static final String SUBFORM_CLEAR 			        = "SUBFORM_CLEAR";
 	public static final String ASYNCFUNCTION                    = "ASYNCFUNCTION";
 	public static final String CALLFUNCTION                     = "CALLFUNCTION";
 	public static final String FORMRELATED_FUNCTION             = "FORMRELATED_FUNCTION";
 	public static final String ORGFUNCTION                      = "ORGFUNCTION";
 	public static final String BUILTINFUNCTION   	       	    = "BUILTINFUNCTION";
	public static final String FETCHFUNCTION    	       	    = "FETCHFUNCTION";
	public static final String URLFUNCTION						= "URLFUNCTION";
	public static final String ENCRYPTION_FUNCTION              = "ENCRYPTION_FUNCTION";
	public static final String INTEGRATION_FUNCTION             = "INTEGRATION_FUNCTION";
	public static final String PORTALFUNCTION				    = "PORTALFUNCTION";
	public static final String FETCH_VARIABLE                   = "FETCH_VARIABLE";
	public static final String INLINE_FETCH                     = "INLINE_FETCH";
	public static final int NULL_COMPONENT = -444;

}
