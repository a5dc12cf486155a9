/*
 * Holds the numeric error codes used when raising ExecutionException, an ErrorType enum that links
 * some of those codes to message keys, and fileError helpers that build and throw the exception.
 * It also holds a map from internal data-type names to user-facing labels and message-level
 * numbers. Message keys resolve against a properties file loaded once in a static block; if that
 * load fails the properties stay empty and ErrorType.getType returns null.
 */
package com.zoho.deluge.error;

import com.adventnet.workengine.util.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;

public class ErrorConstants {

    /**
     * Codes are plain ints compared by value; only those that also appear in an ErrorType constant
     * can be mapped back to a type by getErrorType.
     */
    public static final int DATA_TYPE_ERROR_INT = 100;
    public static final int LIMIT_ERROR_INT = 101;
    public static final int BUILT_IN_FUNCTION_INT = 102;
    public static final int INVALID_CONDITION_INT = 103;
    public static final int SQL_ERROR_INT = 104;
    public static final int INVALID_STATEMENT_INT = 105;
    public static final int CLIENT_TASK_INT= 106;
    public static final int SHARE_EXCEPTION_INT= 107;
    public static final int UNSHARE_EXCEPTION_INT= 108;
    public static final int INSERT_STATE_EXCEP_INT= 109;
    public static final int DYNAMIC_CRITERIA_ERR_INT= 110;
    public static final int FETCH_STATE_EXCEP_INT= 111;
    public static final int LOOKUP_VALUE_NOT_EXIST = 112;
    public static final int TERMINATE_WORKFLOW_INT = 113;
    public static final int FORM_NOT_FOUND_INT = 114;
    public static final int UNPARSABLE_DATE_INT = 115;
    public static final int UPDATE_STATE_EXCEP_INT = 116; 
    public static final int DELETE_STATE_EXCEP_INT = 117; 
    public static final int PARAM_MISMATCH_INT = 118;
    public static final int MAIL_EXCEP_INT = 119;
    public static final int UNPARSABLE_STRING = 120;
    public static final int EXPRESSION_ERROR_INT = 121;
    public static final int AES_ALGORITHM_ERROR = 122;
    public static final int CONNECTION_ERROR_INT = 123;
    public static final int STRING_SIZE_LIMITATION = 124;
    public static final int DATE_TIME_LIMITATION = 125;
    public static final int REQUEST_SET_LIMT_REACHED_ERROR = 126;
    public static final int REQUEST_ENTITY_ERROR_INT = 127;
    public static final int NESTED_MAP_LIST_EXP = 128;
    public static final int SHA256_ALGORITHM_ERROR = 129;
    public static final int KEY_SIZE_ERROR = 130;
    public static final int THROWS_EXP = 131;
    public static final int PUSH_NOTIFICATION_ERROR_INT = 132;
    public static final int TIME_LIMIT_ERROR = 133;
    public static final int BLUEPRINT_TASK_ERROR_INT = 134;
    public static final int JWS_ENCODING_ERROR = 135;
    public static final int JWS_DECODING_ERROR = 136;
    public static final int JWE_ENCRYPTION_ERROR = 137;
    public static final int JWE_DECRYPTION_ERROR = 138;
    public static final int INVOKE_API_TASK_ERROR = 139;
    public static final int SERVER_DOWN_ERROR = 140;
    public static final int SUBFORM_ADDROW_ERROR_INT= 999;

    public static final int SPECIAL_VARIABLE_ERROR = 139;
    public static final int UPDATE_STATEMENT_EXCEP_INT = 140;
    public static final int UNSUPPORTED_TASK_ERROR_INT = 141;
    public static final int FILE_SIZE_ERROR_INT = 142;
    public static final int ZIA_TASK_ERROR = 143;
    public static final int NON_PORTAL_ACCOUNT_EXCEPTION_INT = 144;
    public static final int ZIA_TASK_FILE_TYPE_ERROR = 145;
    public static final int ZIA_TASK_FILE_SIZE_ERROR = 146;
    public static final int ASYNC_FUNCTION_EXECUTION_ERROR = 146;
    public static final int TRIGGER_AI_AGENT_EXECUTION_ERROR = 148;
    public static final int INVALID_URI_EXCEPTION_INT = 149;
    public static final int INVOKE_ACTION_EXECUTION_ERROR = 149;

    public enum ErrorType
    {
        /**
         * Each constant keeps its int code and a properties key, not the text itself; the text is
         * looked up again on every getType call.
         */
        DATA_TYPE_ERROR(DATA_TYPE_ERROR_INT, "dataTypError"), LIMIT_ERROR(LIMIT_ERROR_INT, "limitExceedError"), BUILT_IN_FUNCTION(BUILT_IN_FUNCTION_INT, "BuiltInError"), INVALID_CONDITION(
                INVALID_CONDITION_INT, "invalidCriteria"), SQL_ERROR(SQL_ERROR_INT, "sqlError"),

        INVALID_STATEMENT(INVALID_STATEMENT_INT, "invalidState"), UNSHARE_EXCEPTION(UNSHARE_EXCEPTION_INT, "unShareTaskErr"), SHARE_EXCEPTION(SHARE_EXCEPTION_INT,
                        "shareTaskErr"), DYNAMIC_CRITERIA_ERR(DYNAMIC_CRITERIA_ERR_INT, "dynamicCriErr"), FETCH_EXCEPTION(FETCH_STATE_EXCEP_INT, "fetchExcepErr"),

        INSERT_STATE_EXCEPTION(INSERT_STATE_EXCEP_INT, "insertStateError"), TERMINATE_WF_EXCEPTION(TERMINATE_WORKFLOW_INT, "terminateError"), FORM_NOT_FOUND_EXCEPTION(
                FORM_NOT_FOUND_INT, "formNotError"),

        CLIENT_TASK(CLIENT_TASK_INT, "invalidClientStateDet"), UNPARSABLE_DATE(UNPARSABLE_DATE_INT, "unParsableDateError"), PARAM_MISMATCH(PARAM_MISMATCH_INT, "paramMisMatchError"),

        MAIL_EXCEP(MAIL_EXCEP_INT, "mailUnsentError"), UPDATE_STATE_EXCEP(UPDATE_STATE_EXCEP_INT, "updateTaskError"), REQUEST_ENTITY_ERROR(REQUEST_ENTITY_ERROR_INT, "requestEntityError"),
    	CONNECTION_ERROR(CONNECTION_ERROR_INT, "connectionValidationError"), 
    	PUSH_NOTIFICATION_ERROR(PUSH_NOTIFICATION_ERROR_INT,"pushNotificationError"),
            BLUEPRINT_TASK_ERROR(BLUEPRINT_TASK_ERROR_INT, "blueprintTaskError"),
            /**
             * Reuses the "sqlError" key, so it shows the same text as SQL_ERROR under a different
             * code.
             */
            SUBFORM_ADDROW_ERROR(SUBFORM_ADDROW_ERROR_INT, "sqlError"),
            INVALID_URI_ERROR(INVALID_URI_EXCEPTION_INT,"invalidURIError");

        int errorCode = -1;
        String errorType = null;

        ErrorType(int code, String type)
        {
            errorCode = code;
            errorType = type;
        }

        public int getCode()
        {
            return errorCode;
        }

        public String getType()
        {
            // Returns null when the key is missing from the loaded properties, which includes the
            // case where loading failed.
            return prop.getProperty(errorType);
        }

        /**
         * Linear scan over values() in declaration order, returning the first constant whose code
         * matches or null when none does; for example 141 (UNSUPPORTED_TASK_ERROR_INT) has no
         * constant and yields null.
         */
        public static ErrorType getErrorType(int code)
        {
            ErrorType[] errArr=ErrorType.values();
            for (ErrorType errType : errArr)
            {
                if(errType.getCode()==code)
                {
                    return errType;
                }
            }
            return null;
        }
    }

    /**
     * Each fileError overload is declared void but always throws an unchecked ExecutionException,
     * so a caller inside a non-void method still needs its own return or throw after the call to
     * satisfy the compiler. This form passes no cause key and no placeholders.
     */
    public static void fileError(int errorCode,String message,int lineNo)
    {
        throw ExecutionException.getInstance(errorCode, null, null, message,null,  lineNo);
    }

    /**
     * The cause string becomes the exception's cause key, resolved later by
     * ExecutionException.getErrorCause through the same properties file.
     */
    public static void fileError(int errorCode,String cause,String message,int lineNo)
    {
        throw ExecutionException.getInstance(errorCode, cause, null, message,null,  lineNo);
    }
    /**
     * Passes the Throwable on as the exception's Java cause; with no placeholder array the message
     * template is returned without substitution.
     */
    public static void fileError(int errorCode,String causeKey, String message,int lineNo,Throwable cause)
    {
        throw ExecutionException.getInstance(errorCode, causeKey, message,lineNo,cause);
    }

    /**
     * messageArr fills the {0}, {1}, ... slots of the message template when getMessage is first
     * called.
     */
    public static void fileError(int errorCode,String cause,String message,String[] messageArr,int lineNo)
    {
        throw ExecutionException.getInstance(errorCode, cause, null, message,messageArr,  lineNo);
    }

    public static void fileError(int errorCode,String causeKey, String message,String[] messageArr,int lineNo,Throwable cause)
    {
        throw ExecutionException.getInstance(errorCode, causeKey, null, message,messageArr,lineNo,cause);
    }
    /**
     * Maps internal type names to labels for error text, e.g. "BIGINT" becomes "NUMBER" and
     * "TIMESTAMP" becomes "DATE-TIME", while CONNECTION is shown as TEXT. The map is public and
     * mutable, so an entry added elsewhere affects every later lookup.
     */
    public static HashMap<String, String> dataTypeValue = new HashMap<String, String>();
    static
    {
        dataTypeValue.put("BIGINT", "NUMBER");
        dataTypeValue.put("STRING", "TEXT");
        dataTypeValue.put("TIMESTAMP", "DATE-TIME");
        dataTypeValue.put("DECIMAL", "DECIMAL");
        dataTypeValue.put("BOOLEAN", "TRUE/FALSE");
        dataTypeValue.put("MAP", "KEY-VALUE");
        dataTypeValue.put("LIST", "LIST");
        dataTypeValue.put("CONNECTION", "TEXT");
    }
    /**
     * Declared before the static block that fills it, so textual initialization order guarantees
     * the object exists when load runs.
     */
    static Properties prop = new Properties();
    static final String EXCEPTION_URL = URLUtil.rebrand_URL;
    /**
     * The path is the rebrand prefix and the file name joined by plain concatenation, with no
     * separator added here.
     */
    private static final String EXCEPTIONFILEURL = EXCEPTION_URL + "executionExceptions.properties";
    /**
     * Message levels, numbered separately from the error codes above.
     */
    public static final int ERROR = 1;
    public static final int LOGGER = 2;
    public static final int WARNING = 3;
    public static final int MESSAGE = 4;

    /**
     * A missing or unreadable file is only printed as a stack trace; class loading still succeeds.
     * ExecutionException loads the same file into its own Properties.
     */
    static
    {
        try {
        File f = new File(EXCEPTIONFILEURL);
        try (FileInputStream in = new FileInputStream(f)) {
            prop.load(in);
        }
        } catch (Exception e) {
          e.printStackTrace();
        }
    }

}
