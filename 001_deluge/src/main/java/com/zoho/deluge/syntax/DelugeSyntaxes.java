/*
 * Turns statement descriptions into script source text by filling string templates. Templates mix
 * angle-bracket placeholders such as <CONDITION> with optional segments wrapped in the OPT_OPEN
 * and OPT_CLOSE markers. getSyntaxDef substitutes a details map into a template, and
 * getProperStatement drops optional segments whose placeholder stayed unfilled and strips the
 * leftover markers. Per-statement passes in getSyntaxDef then delete whole field lines whose value
 * was not supplied, and addTerminatorAndLineBreaks finishes a statement with ";" and "\n". The
 * operator tables built in the static block drive isBracketNeeded and the operator tests.
 * iterateWorkFlow renders one visual-builder task JSON, building fetch and aggregate statements
 * here and handing every other task to a StatementValidator, with a DelugeSyntaxes instance as the
 * template provider.
 */
package com.zoho.deluge.syntax;

import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.deluge.DataTypes.DelugeType;
import com.zoho.deluge.bean.VisualBuilderBeanObject.VisualBlockJSONKeys;
import com.zoho.deluge.util.StatementInitiator;
import com.zoho.deluge.validate.statements.StatementValidator;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.symbolTable.SymbolTable;
import com.zoho.workengine.parser.util.OperatorConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DelugeSyntaxes {

	/**
	 * Placeholder tokens. getSyntaxDef replaces every occurrence of a details-map key with that
	 * key's value by literal text replacement, so a placeholder is filled only when the map key is
	 * exactly the same string, angle brackets included.
	 */
	public static final String VARIABLE = "<VARIABLE>";
	public static final String APPLIEDVAR = "<APPLIEDVAR>";
	public static final String VARIABLE1 = "<VARIABLE1>";
	public static final String VARIABLE2 = "<VARIABLE2>";
	public static final String APPNAME = "<APPNAME>";
	public static final String FORMLINKNAME = "<FORMLINKNAME>";
	public static final String SERVICENAME = "<SERVICENAME>";
	public static final String PATH = "<PATH>";
	public static final String FIELDLINKNAME = "<FIELDLINKNAME>";
	public static final String FETCHFIELDLINKNAME = "<FETCHFIELDLINKNAME>";
	public static final String FETCHLOOKUPFIELDLINKNAME = "<FETCHLOOKUPFIELDLINKNAME>";
	public static final String SORTVALUE = "<SORTVALUE>";
	public static final String FROM_RANGE = "<FROM_RANGE>";
	public static final String TO_RANGE = "<TO_RANGE>";
	public static final String VALUE = "<VALUE>";
	public static final String KEY = "<KEY>";
	public static final String CONDITION = "<CONDITION>";
	public static final String WORKFLOW = "<WORKFLOW>";
	public static final String EXPRESSION = "<EXPRESSION>";
	public static final String WORKFLOW_1 = "<WORKFLOW_1>";
	public static final String NAMESPACE = "<NAMESPACE>";
	public static final String FUNCTION = "<FUNCTION>";
	public static final String PARAMETERS = "<PARAMETERS>";
	public static final String SHARETYPE = "<SHARETYPE>";
	public static final String COMPTYPE = "<COMPTYPE>";
	public static final String FROMVALUE = "<FROMVALUE>";
	public static final String TOVALUE = "<TOVALUE>";
	public static final String CCVALUE = "<CCVALUE>";
	public static final String BCCVALUE = "<BCCVALUE>";
	public static final String REPLYTOVALUE = "<REPLYTOVALUE>";
	public static final String SUBJECTVALUE = "<SUBJECTVALUE>";
	public static final String MESSAGEVALUE = "<MESSAGEVALUE>";
	public static final String ATTACHMENTVALUE = "<ATTACHMENTVALUE>";
	public static final String CONTYPEVALUE = "<CONTYPEVALUE>";
	public static final String LANGUAGEVALUE = "<LANGUAGEVALUE>";
	public static final String TRIMVALUE = "<TRIMVALUE>";
	public static final String COMPONENT = "<COMPONENT>";
	public static final String KEYVALUE = "<KEYVALUE>";
	public static final String URLVALUE = "<URLVALUE>";
	public static final String HTTP_TYPE = "<HTTPTYPE>";
	public static final String HEADERVALUE = "<HEADERVALUE>";
	public static final String ISDETAILED = "<ISDETAILED>";
	public static final String FILES = "<FILES>";
	public static final String FILE_NAME = "<FILE_NAME>";
	public static final String ARGUMENTS = "<ARGUMENTS>";
	public static final String INVOKEURL_CONTENT_TYPE = "<CONTENT_TYPE>";
	public static final String INVOKEINTEG_BODY_TYPE = "<BODY_TYPE>";
	public static final String INVOKEINTEG_BODY = "<BODY>";
	public static final String RESPONSE_DECODING = "<RESPONSE_DECODING>";
	public static final String RESPONSE_FORMAT = "<RESPONSE_FORMAT>";
	public static final String CONNECTIONS = "<CONNECTIONS>";
	public static final String VERSION = "<VERSION>";
	public static final String USERACCESS = "<USERACCESS>";
	public static final String MAPVARIABLE = "<MAPVARIABLE>";
	public static final String WINDOWTYPE = "<WINDOWTYPE>";
	public static final String XMLVARIABLE = "<XMLVARIABLE>";
	public static final String RETURNTYPE = "<RETURNTYPE>";
	/**
	 * The placeholder text is "<FUCTIONNAME>", and FUNCTIONDECL_SYNTAX spells it the same way, so
	 * this constant and that template must change together or the function name is never
	 * substituted.
	 */
	public static final String FUNCTIONNAME = "<FUCTIONNAME>";
	public static final String PAGENAME = "<PAGENAME>";
	public static final String DISPLAY_NAME = "<DISPLAY_NAME>";

	public static final String REF_NVIEW = "REF_NVIEW";
	public static final String LOOKUP_VAR = "<LOOKUP_VAR>";

	/**
	 * Markers around an optional template segment. getProperStatement deletes a wrapped segment
	 * whose content is still a bare placeholder after substitution, then removes every leftover
	 * marker while keeping the content of the segments that were filled.
	 */
	public static final String OPT_OPEN = "#ZC_DEL_O[[";
	public static final String OPT_CLOSE = "]]C_DEL_ZC#";
	/**
	 * A details key that getSyntaxDef checks for fetch-style templates; only the String value
	 * "true" switches the output to the getAll() form. FETSYN is the slot in FETCHALL_SYNTAX that
	 * receives the fetch text.
	 */
	public static final String FETCHALL = "FETCHALL";
	public static final String GETALL = "getAll";
	public static final String FETSYN = "<FETCH_SYNTAX>";
	public static final String HOST = "<HOST>";

	public static final String PORT = "<PORT>";
	public static final String TITLE = "<TITLE>";

	public static final String MESSAGE_VALUE = "<MESSAGE>";
	public static final String ACTION_VALUE = "<ACTION>";

	/**
	 * These hold the same text as FILES and PARAMETERS, so both constants address one placeholder
	 * and a details key under either name fills it.
	 */
	public static final String FILES_VALUE = "<FILES>";
	public static final String CONTEXT_VALUE = "<CONTEXT>";
	public static final String PARAMETERS_VALUE = "<PARAMETERS>";
	public static final String VENDOR_VALUE = "<VENDOR>";
	public static final String MODEL_VALUE = "<MODEL>";

	public static final String NAME = "<NAME>";
	public static final String QUERY = "<QUERY>";

	/**
	 * Punctuation used to assemble statements. STATEMENTTERMINATOR and LINEBREAK are the strings
	 * that getStatementWithTerminator and getStatementWithLineBreak append.
	 */
	public static final String SPACE = " ";
	public static final String ASSIGNMENTOPR = "=";
	public static final String COMMA = ",";
	public static final String DOT = ".";
	public static final String COLON = ":";
	public static final String HYPHEN = "-";
	public static final String OPENSQUAREBRACKET = "[";
	public static final String CLOSESQUAREBRACKET = "]";
	public static final String OPENBRACKET = "(";
	public static final String CLOSEBRACKET = ")";
	public static final String CURLYBRACEOPEN = "{";
	public static final String CURLYBRACECLOSE = "}";
	public static final String STATEMENTTERMINATOR = ";";
	public static final String LINEBREAK = "\n";
	public static final String TABSPACE = "\t";

	/**
	 * Delimiter that getStringForId places on both sides of an iteration id.
	 */
	public static final String SEPERATOR = "-|-";

	/**
	 * Indentation placeholder. getSyntaxDef prepends its value to the whole statement, and the
	 * value also fills the optional indentation slots before inner lines. The line-removal passes
	 * rebuild that same prefix to find lines to delete.
	 */
	public static final String ADDITIONAL_SPACE = "<ADDITIONAL_SPACE>";
	public static final String WORKFLOW_INDENT = "<WORKFLOW_INDENT>";

	/**
	 * An optional indentation slot that disappears completely when no ADDITIONAL_SPACE value is
	 * supplied.
	 */
	public static final String OPT_ADDITIONAL_SPACE = OPT_OPEN + ADDITIONAL_SPACE + OPT_CLOSE;
	public static final String PAGE_OPEN = "<%";
	public static final String PAGE_CLOSE = "%>";

	/**
	 * Criteria wrapped in square or round brackets; for example, SQCRITERIA with CONDITION "ID >
	 * 5" becomes "[ID > 5]".
	 */
	public static final String SQCRITERIA = "[" + CONDITION + "]";
	public static final String BRCRITERIA = "(" + CONDITION + ")";

	/**
	 * One "field=value" line that ends in a newline; FIELDS is the same line with a leading tab.
	 * getFieldSyntax fills FIELDASSIGNMENT.
	 */
	public static final String FIELDASSIGNMENT = FIELDLINKNAME + ASSIGNMENTOPR + VALUE + LINEBREAK;
	public static final String FIELDS = TABSPACE + FIELDASSIGNMENT;
	public static final String NAMEFIELDSEPERATOR = SPACE;
	public static final String ADDRESSFIELDSEPERATOR = COMMA;
	public static final String THISAPP = "thisapp";

	public static final String QUOTES = "\"";
	public static final String TAG_ARG = "<TAG>";
	public static final String TAG = "tag";
	public static final String CALLFUNCTION = "<CALL_FUNCTION>";
	/**
	 * Task names. iterateWorkFlow compares taskName case-insensitively with FETCH_STATEMENT.
	 * getSyntaxDef compares the PARENT_TYPE entry of statementMap with ASSIGNMENT_STATEMENT to
	 * decide whether to leave out the leading indentation.
	 */
	public static final String CALLFUNCTION_STATEMENT = "CallFunction";
	public static final String ASSIGNMENT_STATEMENT = "Assignment";
	public static final String ALERT_STATEMENT = "Alert";
	public static final String DEBUGGER_STATEMENT = "Info";
	public static final String SUCCESS_MESSAGE_TASKNAME = "SuccessMessage";
	public static final String RELOAD = "Reload";	
	public static final String ADD_CLIENT_TASK = "AddTask";
	public static final String APPEND_CLIENT_TASK = "AppendTask";
	public static final String SENDSMS_STATEMENT = "SendSMS";
	public static final String SENDMAIL_STATEMENT = "SendMail";
	public static final String PUSH_NOTIFICATION_STATEMENT = "PushNotification";
	public static final String OPEN_URL_STATEMENT = "OpenURL";
	public static final String SHARE_STATEMENT = "ShareTask";
	public static final String UNSHARE_STATEMENT = "UnShareTask";
	public static final String DELETE_RECORDS = "DeleteRecords";
	public static final String UPDATE_RECORDS = "UpdateRecord";
	public static final String UPDATE_MULTI_COLUMN = "UpdateMultiColumn";
	public static final String USER_FUNCTION = "UserDefinedFunction";
	public static final String CLIENT_CANCEL_SUBMIT = "CancelSubmit";
	public static final String CLIENT_CANCEL_DELETE = "CancelDelete";
	public static final String RETURN_STATEMENT = "Return";
	public static final String COMMENT_STATEMENT = "Comment";
	public static final String INSERT_STATEMENT = "InsertRecord";
	public static final String FETCH_STATEMENT = "FetchRecords";
	public static final String ELSE_STATEMENT = "Else";
	public static final String ELSE_IF_STATEMENT = "ElseIf";
	
	public static final String IF_STATEMENT = "If";
	public static final String ELSE_IF_BLOCK = "ElseIfBlock";
	public static final String ELSE_BLOCK = "ElseBlock";
	
	public static final String EXECUTEXPATH = "ExecuteXPath";

	/**
	 * AGGREGATE_FUNCTION serves both as the task name that iterateWorkFlow recognises and as the
	 * visual JSON key from which generateAggregateStatementfromJSON reads the aggregate function.
	 */
	public static final String AGGREGATE_FUNCTION = "aggregateFunction";
	public static final String INREGRATION_FUNCTION = "IntegrationFunction";
	public static final String ZIA_FUNCTION = "ZiaFunction";
	public static final String INVOKE_ACTION = "InvokeAction";
	
	public static final String ORG_FUNCTION = "OrgFunction";
	public static final String ENCRYPTION_FUNCTION = "EncryptFunction";

	public static final String EACH_INDEX_ITERATION = "EachIndexIteration";
	public static final String EACH_ELEMENT_ITERATION = "EachElementIteration";
	public static final String EACH_RECORD_ITERATION = "EachRecordIteration";
	public static final String FUNCTION_SIGN = "FunctionSign";
	public static final String SCRIPT_LET = "ScriptLet";
	public static final String EMBED_FORM_VIEW = "Embed_Form_View";
	public static final String EMBED_WIDGET = "Embed_Widget";
	public static final String HTML_EXPRESSION = "HTML_Expr";
	public static final String THROWS = "throws";

	/**
	 * JSON keys. In the visual JSON read by this class, each field is an object whose text sits
	 * under EXPR_VAL ("value"); for example, formLinkName: {value: "Orders"}.
	 */
	public static final String TAB_LEVEL_SPACE = "levelSpace";
	public static final String TAB_LEVEL = "level";
	public static final String TASK_NAME = "taskName";
	public static final String DATATYPEINSTANCE = "dataTypeInstance";
	public static final String FIELDNAME = "fieldName";
	public static final String SCRIPT_EXP = "scriptExpression";
	public static final String VARIABLE_NAME = "variableName";
	public static final String EXPR_VAL = "value";
	public static final String EMBED_ATTR = "embedAttr";

	public static final String TYPE = "type";
	public static final String DATATYPE = "dataType";
	public static final String VARIABLE_TYPE = "variableType";
	public static final String VARIABLE_CONSTANT = "variable";
	public static final String CONSTANT = "constant";
	public static final String EXPRESSION_VAL = "expression";
	public static final String PATHVAL = "path";
	public static final String VALUE_TYPE = "valueType";
	public static final String SYSTEM_FIELD = "systemField";
	public static final String STATIC = "static";
	public static final String ITERATION_OBJECT = "iterationObject";
	public static final String REFERRED_VARIABLES = "referredVariables";
	public static final String FORM_LINK_NAME = "formLinkName";
	public static final String CRITERIA_DISPLAY = "criteria";
	public static final String FETVARNAME = "fetVarName";
	public static final String NAMESPACE_DISPLAY = "nameSpace";
	public static final String FUNCTION_NAME = "functionName";
	public static final String PARAMS = "params";
	public static final String FIELDSLIST = "fieldsList";
	public static final String FROM_ADDRESS = "fromAddress";
	public static final String TO_ADDRESS = "toAddress";
	public static final String CC_ADDRESS = "ccAddress";
	public static final String BCC_ADDRESS = "bccAddress";
	public static final String SUBJECT = "subject";
	public static final String MESSAGE = "message";
	public static final String REPLYTO = "replyTo";
	public static final String ATTACHMENTS = "attachments";
	public static final String LANGUAGE = "language";
	public static final String CONTENT_TYPE = "contentType";
	public static final String TRIM_TAGS = "trimTags";
	public static final String STATEMENTS = "statements";
	public static final String LINE = "line";
	public static final String START_RANGE = "startRange";
	public static final String END_RAGE = "endRange";
	public static final String SORT = "sort";
	public static final String PARAM_NAME = "paramName";
	public static final String PARAM_TYPE = "paramType";
	public static final String DEFAULTVALUE = "defaultValue";
	public static final String FUNCTION_RETURN = "returnType";
	public static final String PARAM_DEFAULT_VAL = "paramDefaultVal";
	public static final String TRY_CATCH = "recover";
	public static final String TRY_BLOCK = "tryBlock";
	public static final String CATCH_BLOCK = "catchBlock";
	public static final String PARENT_TYPE = "parentType";
	public static final String TRYSTATEMENT = "tryStatement";
	public static final String CATCHSTATEMENT = "catchStatement";

	public static final String NAME_TEXT = "name";
	public static final String QUERY_TEXT = "query";
	public static final String PARAMETERS_TEXT = "parameters";

	public static final String CLIENT_TASK = "clientTask";
	public static final String CONDITIONAL_TASK = "conditionalTask";
	public static final String BUILT_IN_TASK = "builtInTask";
	public static final String BLUEPRINT_TASK = "blueprintTask";
	public static final String ZOHO_ML_TASK = "AI_Task";
	public static final String ZOHO_CONSTANT = "zohoConstant";
	public static final String USER_DEFINED_VAR = "user-defined";
	public static final String HOST_VAL = "host";
	public static final String PORT_VAL = "port";
	public static final String STATEMENT_MAP = "statementMap";
	public static final String VISUAL_JSON = "visualJSON";
	public static final String IS_EXPRESSION = "isExpression";
	public static final String BODY_VAL = "body";
	public static final String HEADER = "header";
	public static final String IS_DETAILED = "isDetailed";
	public static final String SDPOD = "sdpod";
	public static final String FUNCTION_TYPE = "functionType";
	public static final String FILE_VAL = "files";
	public static final String TITLE_VAL = "title";
	public static final String RESPONSE_DECODING_VAL = "responseDecoding";
	public static final String RESPONSE_FORMAT_VAL = "responseFormat";
	public static final String URL = "url";
	public static final String HTTPTYPE = "httpType";
	public static final String MAIL_STATEMENT = "MailStatement";
	public static final String STATEMENT = "statement";
	public static final String ARGUMENTS_VAL = "ARGUMENTS";
	public static final String ENVIRONMENT = "environment";
	public static final String LINK_NAME = "linkname";
	public static final String VARIABLES = "variables";
	public static final String INPUT_PREFIX = "input";
	public static final String THISAPP_VARIABLES_PREFIX = "thisapp.variables";
	public static final String INPUT_TAG = "ZC_INPUT";
	public static final String INPUT_CRI_TAG = "ZC_CRI_INPUT";
	public static final String FTP_TASK_TEXT = "ftp";
	public static final String ASYNC_TEXT = "async";
	/**
	 * Keys of the fetch visual JSON. sortBy is an array whose entries hold a field object and an
	 * optional sortOrder object, and fromIndex and toIndex supply the range bounds.
	 */
	public static final String FIELDS_TO_FETCH = "fieldsToFetch";
	public static final String FROM = "from";
	public static final String TO = "to";
	public static final String FIELDS_VAL = "fields";
	public static final String SORT_ORDER = "sortOrder";
	public static final String SORT_BY = "sortBy";
	public static final String FROM_INDEX = "fromIndex";
	public static final String TO_INDEX = "toIndex";
	public static final String APPLIED_FIELD = "appliedField";
	public static final String FIELD_VAL = "field";
	public static final String COLLECTION_VARIABLE = "collectionVariable";
	public static final String LIST_OBJECT = "listObject";
	public static String row = "row";

	public static final String FORM = "form";
	public static final String VIEW = "view";
	public static final String SERVICE = "service";
	public static final String FORMCOMPONENT = "formcomponent";
	public static final String REPORT = "report";
	public static final String SECTION = "section";
	public static final String FILE = "file";
	public static final String TEMPLATE = "template";
	public static final String USED_FUNCTIONS = "function";
	public static final String USED_INTEGRATION_FUNCTIONS = "integrationFunctions";
	public static final String CONNECTION = "connection";
	public static final String THIS = "this";

	public static final String OLD = "old";
	public static final String ROW = "row";
	public static final String WORK_FLOW = "workflow";
	public static final String STAGE = "stage";
	public static final String TRANSITION = "transition";
	public static final String PAGE_VARIABLE = "pageVariable";
	public static final String SPECIAL_VARIABLE = "specialVariable";
	public static final String BATCH_VARIABLE = "batchVariable";
	public static final String RETURN = "return";
	public static final String CONTINUE = "continue";
	public static final String BREAK = "break";
	public static final String INFO = "info";
	public static final String ALERT = "alert";
	public static final String SUCCESS_MESSAGE = "success message";
	public static final String URL_OPEN = "openUrl";
	public static final String IN_OPR = "in";
	public static final String AS = "as";

	/**
	 * Tags that mark references inside generated text. All thirteen tags listed here match
	 * OP_TAGS_REGEX.
	 */
	public static final String OP_FIELD_TAG = "<-$$$ZC_FIELD$$$->";
	public static final String OP_PAGE_COMP_TAG = "<-$$$ZC_PAGE_COMPONENT$$$->";
	public static final String OP_SECTION_TAG = "<-$$$ZC_SECTION$$$->";
	public static final String OP_FUNCTION_TAG = "<-$$$ZC_FUNCTION$$$->";
	public static final String OP_TEMPLATE_TAG = "<-$$$ZC_TEMPLATE$$$->";
	public static final String OP_CONNECTION_TAG = "<-$$$ZC_CONNECTION$$$->";
	public static final String OP_INTEGRATION_TASK_TAG = "<-$$$ZC_INTEGRATION$$$->";
	public static final String OP_BLUEPRINT_WORKFLOW_TAG = "<-$$$ZC_BLUEPRINT_WORKFLOW$$$->";
	public static final String OP_STAGE_TAG = "<-$$$ZC_STAGE$$$->";
	public static final String OP_TRANSITION_TAG = "<-$$$ZC_TRANSITION$$$->";
	public static final String OP_PAGE_VARIABLE_TAG = "<-$$$ZC_PAGE_VARIABLE$$$->";
	public static final String OP_APP_VARIABLE_TAG = "<-$$$ZC_APP_VARIABLE$$$->";
	public static final String OP_INVOKE_ACTION_TAG = "<-$$$ZC_INVOKE_ACTION$$$->";
	/**
	 * Group 1 captures the fixed prefix, group 2 the kind and group 3 the fixed suffix; for
	 * OP_FIELD_TAG, group 2 is "FIELD". A new tag kind must be added to the alternation or it will
	 * not match.
	 */
	public static final String OP_TAGS_REGEX = "(<-\\$\\$\\$ZC_)(PAGE_COMPONENT|FIELD|SECTION|FUNCTION|TEMPLATE|CONNECTION|INTEGRATION|BLUEPRINT_WORKFLOW|STAGE|TRANSITION|PAGE_VARIABLE|APP_VARIABLE|INVOKE_ACTION)(\\$\\$\\$->)";

	/**
	 * Client task names that getClientTaskType looks up in clientTask by exact, case-sensitive
	 * name.
	 */
	public static final String CLIENT_HIDE_TASK = "hide";
	public static final String CLIENT_SHOW_TASK = "show";
	public static final String CLIENT_ENABLE_TASK = "enable";
	public static final String CLIENT_DISABLE_TASK = "disable";
	public static final String CLIENT_FOCUS_TASK = "focus";
	public static final String CLIENT_SELECT_TASK = "select";
	public static final String CLIENT_DESELECT_TASK = "deselect";
	public static final String CLIENT_SELECT_ALL_TASK = "selectall";
	public static final String CLIENT_DESELECT_ALL_TASK = "deselectall";
	public static final String CLIENT_INSERTROW_TASK = "insertrow";
	public static final String CLIENT_CLEAR_TASK = "clear";
	public static final String ADDTOPICKLIST = "add";
	public static final String APPENDTOPICKLIST = "append";

	public static final String CLIENT_JSALERT = "alert";
	public static final String CLIENT_SETVARIABLE = "setvariable";
	public static final String CLIENT_RELOAD = "reload";

	/**
	 * Arithmetic operator ranks used by isBracketNeeded. A child operator is bracketed when its
	 * rank is greater than the parent's rank; "%" and "/" share rank 0, and "+" and "-" share rank
	 * 2.
	 */
	private static Map<String, Integer> operatorStack = new HashMap<>();
	/**
	 * The logical operators in rank order, with "||" at index 0 and "&&" at index 1.
	 * isBracketNeeded compares list positions, so reordering the list changes the bracketing.
	 */
	private static List<String> logicalStack = new ArrayList<>();
	/**
	 * Relational operators stored in upper case; isRelationOpr upper-cases its argument before the
	 * lookup, so "in" and "is_not" are both found.
	 */
	private static List<String> relationalStack = new ArrayList<>();
	/**
	 * Maps a client task name to its numeric task code; "add" and "append" share one code, and an
	 * unknown name yields null.
	 */
	private static Map<String, Integer> clientTask = new HashMap<>();
	/**
	 * Read once when the class loads. When true, isBracketNeeded swaps the roles of the two
	 * logical operators in its rank comparison.
	 */
	private static boolean isDRESpecific = ClientServiceFactory.getInstance().isDRESpecific();

	// Syntaxes
	private static final String IF_SYNTAX = "if(<CONDITION>)\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#{\n#ZC_DEL_O[[<WORKFLOW>]]C_DEL_ZC##ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#}";
	private static final String ELSEIF_SYNTAX = "else if(<CONDITION>)\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#{\n#ZC_DEL_O[[<WORKFLOW>]]C_DEL_ZC##ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#}";
	private static final String ELSE_SYNTAX = "else\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#{\n#ZC_DEL_O[[<WORKFLOW>]]C_DEL_ZC##ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#}";
	/**
	 * Inline forms that yield one of two values; they have no optional segments, so every
	 * placeholder needs a details entry.
	 */
	private static final String CONDITIONALIF_SYNTAX = "if(<CONDITION>,<VARIABLE1>,<VARIABLE2>)";
	private static final String IFNULL_SYNTAX = "ifnull(<VARIABLE1>,<VARIABLE2>)";
	private static final String SETVARIABLE_SYNTAX = "<VARIABLE> = <VALUE>";
	private static final String RETURN_SYNTAX = "return <VALUE>";
	private static final String COMMENT_SYNTAX = "<VALUE>";
	private static final String FOREACHINDEX_SYNTAX = "for each index <VARIABLE> in <VALUE>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#{\n#ZC_DEL_O[[<WORKFLOW>]]C_DEL_ZC##ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#}";
	private static final String GETURL_SYNTAX = "<VARIABLE>=getUrl(<URLVALUE>,<HEADERVALUE>,<ISDETAILED>)";
	private static final String POSTURL_SYNTAX = "<VARIABLE>=postUrl(<URLVALUE>,<MAPVARIABLE>,<HEADERVALUE>,<ISDETAILED>)";
	private static final String OPENURL_SYNTAX = "openUrl(<URLVALUE>,<WINDOWTYPE>,<PARAMETERS>)";
	private static final String EXECUTEXPATH_SYNTAX = "<VARIABLE>=<XMLVARIABLE>.executeXPath(<VALUE>)";
	/**
	 * One-line fragments of SENDMAIL_SYNTAX. getSyntaxDef uses them as regular-expression
	 * patterns, prefixed with the indentation, to delete the line of a field that was not
	 * supplied. Their text must match the template line character for character, including the
	 * space before the colon.
	 */
	private static final String CC_SYNTAX = "cc:<CCVALUE>\n";
	private static final String BCC_SYNTAX = "bcc :<BCCVALUE>\n";
	private static final String REPLY_TO_SYNTAX = "reply to :<REPLYTOVALUE>\n";
	private static final String LANGUAGE_SYNTAX = "language :<LANGUAGEVALUE>\n";
	private static final String CONTENT_TYPE_SYNTAX = "content type :<CONTYPEVALUE>\n";
	private static final String TRIM_TAG_SYNTAX = "trim tags :<TRIMVALUE>\n";
	private static final String ATTACHMENT_SYNTAX = "Attachments :<ATTACHMENTVALUE>\n";
	/**
	 * Optional lines are double wrapped: the outer marker pair holds the whole line and the inner
	 * pair its indentation. getProperStatement only strips those markers, because the outer
	 * content is not a bare placeholder, so a missing field's line survives until the sendmail
	 * pass removes it.
	 */
	private static final String SENDMAIL_SYNTAX = "sendmail\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#[\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tfrom :<FROMVALUE>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tto :<TOVALUE>\n#ZC_DEL_O[[#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tcc:<CCVALUE>\n]]C_DEL_ZC##ZC_DEL_O[[#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tbcc :<BCCVALUE>\n]]C_DEL_ZC##ZC_DEL_O[[#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\treply to :<REPLYTOVALUE>\n]]C_DEL_ZC##ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tsubject :<SUBJECTVALUE>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tmessage :<MESSAGEVALUE>\n#ZC_DEL_O[[#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tlanguage :<LANGUAGEVALUE>\n]]C_DEL_ZC##ZC_DEL_O[[#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tcontent type :<CONTYPEVALUE>\n]]C_DEL_ZC##ZC_DEL_O[[#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\ttrim tags :<TRIMVALUE>\n]]C_DEL_ZC##ZC_DEL_O[[#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tAttachments :<ATTACHMENTVALUE>\n]]C_DEL_ZC##ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#]";
	/**
	 * Keywords that getSyntaxDef finds with contains on the raw template before substitution, so
	 * any template holding one of these texts selects the matching line-removal pass.
	 */
	public static final String INVOKE_API_TEXT = "invokeapi";
	private static final String FROM_SYNTAX = "from:<FROMVALUE>\n";
	private static final String CONNECTION_SYNTAX = "connection:<CONNECTIONS>\n";
	private static final String PUSHNOTIFICATION_SYNTAX = "pushNotification\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#[\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tto:<TOVALUE>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\ttitle:<TITLE>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tmessage:<MESSAGEVALUE>\n]";
	public static final String INVOKE_URL_TEXT = "invokeurl";
	public static final String INVOKE_INTEG_TEXT = "invokeintegration";
	public static final String TRIGGER_AI_AGENT_TEXT = "triggerAIAgent";
	public static final String SDPOD_INVOKE_URL_TEXT = "zoho.sdp.invokeurl";
	/**
	 * Line fragments shared by the invokeurl, invokeapi, invokeintegration, ftp, sftp, zia and
	 * triggerAIAgent templates. Like CC_SYNTAX, each one is a removal pattern for a field line
	 * whose key is absent.
	 */
	private static final String SERVICE_SYNTAX = "service :<SERVICENAME>\n";
	private static final String PATH_SYNTAX = "path :<PATH>\n";
	private static final String TYPE_SYNTAX = "type :<HTTPTYPE>\n";
	private static final String PARAMETER_SYNTAX = "parameters:<PARAMETERS>\n";
	private static final String HEADER_SYNTAX = "headers:<HEADERVALUE>\n";
	private static final String IS_DETAILED_SYNTAX = "detailed:<ISDETAILED>\n";
	private static final String FILES_SYNTAX = "files:<FILES>\n";
	private static final String INVOKEURL_CONTENT_TYPE_SYNTAX = "content-type:<CONTENT_TYPE>\n";
	private static final String INVOKEINTEG_BODY_TYPE_SYNTAX = "body-type:<BODY_TYPE>\n";
	private static final String INVOKEINTEG_BODY_SYNTAX = "body:<BODY>\n";
	private static final String RESPONSE_DECODING_SYNTAX = "response-decoding:<RESPONSE_DECODING>\n";
	private static final String RESPONSE_FORMAT_SYNTAX = "response-format:<RESPONSE_FORMAT>\n";
	private static final String HOST_SYNTAX = "host :<HOST>\n";
	private static final String PORT_SYNTAX = "port :<PORT>\n";
	private static final String ACTION_SYNTAX = "action :<ACTION>\n";
	private static final String QUERY_SYNTAX = "query:<QUERY>\n";
	private static final String NAME_SYNTAX = "name:<NAME>\n";
	/**
	 * Every field line is present in the template, and getSyntaxDef removes those whose key is
	 * absent. For example, details with only URLVALUE and HTTP_TYPE leave just the url and type
	 * lines between the brackets.
	 */
	private static final String INVOKE_URL_SYNTAX = "invokeurl\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#[\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\turl :<URLVALUE>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tservice :<SERVICENAME>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tpath :<PATH>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\ttype :<HTTPTYPE>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tparameters:<PARAMETERS>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tbody:<BODY>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\theaders:<HEADERVALUE>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tdetailed:<ISDETAILED>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tfiles:<FILES>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tconnection:<CONNECTIONS>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tcontent-type:<CONTENT_TYPE>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tresponse-decoding:<RESPONSE_DECODING>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tresponse-format:<RESPONSE_FORMAT>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#]";
	private static final String INVOKE_API_SYNTAX = "invokeapi\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#[\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tservice :<SERVICENAME>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tpath :<PATH>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\ttype :<HTTPTYPE>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tparameters:<PARAMETERS>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tbody:<BODY>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\theaders:<HEADERVALUE>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tconnection:<CONNECTIONS>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tresponse-format:<RESPONSE_FORMAT>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tresponse-decoding:<RESPONSE_DECODING>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#]";
	public static final String ZIA_COMPLETE_TEXT = "ZiaComplete";
	public static final String PROMPT = "prompt";
	public static final String ACTION = "action";
	public static final String ZIA_TEXT = "zia";
	public static final String ZIA_FILES = "files";
	public static final String CONTEXT = "context";
	public static final String VENDOR = "vendor";
	public static final String MODEL = "model";
	/**
	 * getSyntaxDef removes the message, context, vendor and model lines of this template using
	 * pattern text written inline in the zia pass, not through shared fragment constants.
	 */
	private static final String ZIA_TASK_SYNTAX = "zia\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#[\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tmessage:<MESSAGE>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tfiles:<FILES>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tcontext:<CONTEXT>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tparameters:<PARAMETERS>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tvendor:<VENDOR>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tmodel:<MODEL>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#]";
	public static final String TRIGGER_AI_AGENT_TASK_SYNTAX = "triggerAIAgent\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#[\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tname:<NAME>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tquery:<QUERY>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tparameters:<PARAMETERS>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tfiles:<FILES>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#]";
	/**
	 * The ftp and sftp templates differ only in their first word. Because "sftp" contains "ftp",
	 * getSyntaxDef runs the ftp line-removal pass for both.
	 */
	private static final String FTP_TASK_SYNTAX = "ftp\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#[\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\taction :<ACTION>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\thost :<HOST>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tport :<PORT>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tpath :<PATH>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tfiles:<FILES>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tconnection:<CONNECTIONS>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#]";
	public static final String SFTP_TASK_TEXT = "sftp";
	private static final String SFTP_TASK_SYNTAX = "sftp\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#[\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\taction :<ACTION>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\thost :<HOST>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tport :<PORT>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tpath :<PATH>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tfiles:<FILES>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tconnection:<CONNECTIONS>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#]";
	private static final String INVOKE_INTEG_SYNTAX = "invokeintegration\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#[\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\turl :<URLVALUE>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tservice :<SERVICENAME>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tpath :<PATH>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\ttype :<HTTPTYPE>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tparameters:<PARAMETERS>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\theaders:<HEADERVALUE>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tbody-type:<BODY_TYPE>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tbody:<BODY>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tresponse-format:<RESPONSE_FORMAT>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tconnection:<CONNECTIONS>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#]";
	/**
	 * Only the from and connection lines are optional in getSyntaxDef; the to and message lines
	 * always stay in the output.
	 */
	private static final String SENDSMS_SYNTAX = "sendsms\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#[\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tfrom:<FROMVALUE>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tto :<TOVALUE>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tmessage:<MESSAGEVALUE>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tconnection:<CONNECTIONS>\n]";
	public static final String EXECUTE_SHELLSCRIPT_TEXT = "executeShellScript";
	private static final String FILE_SYNTAX = "file:<FILE_NAME>\n";
	private static final String ARGUMENTS_SYNTAX = "arguments :<ARGUMENTS>\n";
	/**
	 * Both the file line and the arguments line are removed when their keys are absent.
	 */
	private static final String EXECUTE_SHELLSCRIPT_SYNTAX = "executeShellScript\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#[\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tfile:<FILE_NAME>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\targuments :<ARGUMENTS>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#]";
	private static final String CALLFUNCTION_SYNTAX = "function:<CALL_FUNCTION>\n";
	private static final String TAG_SYNTAX = "tag:<TAG>\n";
	/**
	 * Only the tag line is optional; the function line always stays.
	 */
	private static final String ASYNC_FUNCTION_SYNTAX = "async\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#[\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\tfunction:<CALL_FUNCTION>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#\ttag:<TAG>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#]";
	/**
	 * Each clause is its own optional segment, so details holding only SORTVALUE "Name" render as
	 * " sort by Name".
	 */
	private static final String SORT_RANGE_SYNTAX = "#ZC_DEL_O[[ sort by <SORTVALUE>]]C_DEL_ZC##ZC_DEL_O[[ range from <FROM_RANGE>]]C_DEL_ZC##ZC_DEL_O[[ to <TO_RANGE>]]C_DEL_ZC#";
	/**
	 * This template contains <FORMLINKNAME> followed directly by the optional criteria segment, so
	 * isFetchSyntax accepts it. isFetchSyntax also accepts DELETE_SYNTAX,
	 * UPDATE_MULTI_COLUMN_SYNTAX, AGGREGATE_SYNTAX and FETCH_SYNTAX.
	 */
	private static final String FORM_OBJ_CRITERIA = "<FORMLINKNAME>#ZC_DEL_O[[[<CONDITION>]]]C_DEL_ZC#";
	/**
	 * Holds a single field line. getSyntaxDef recognises this template with equals against
	 * getInsertSyntax, so it must be passed unmodified.
	 */
	private static final String INSERT_SYNTAX = "insert into <FORMLINKNAME>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#[\n\t<FIELDLINKNAME>=<VALUE>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#]";
	private static final String UPDATE_MULTI_COLUMN_SYNTAX = "update <FORMLINKNAME>#ZC_DEL_O[[[<CONDITION>]]]C_DEL_ZC##ZC_DEL_O[[ sort by <SORTVALUE>]]C_DEL_ZC##ZC_DEL_O[[ range from <FROM_RANGE>]]C_DEL_ZC##ZC_DEL_O[[ to <TO_RANGE>]]C_DEL_ZC#\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#[\n\t<FIELDLINKNAME>=<VALUE>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#]";
	private static final String DELETE_SYNTAX = "delete from <FORMLINKNAME>#ZC_DEL_O[[[<CONDITION>]]]C_DEL_ZC#";
	private static final String FOREACH_SYNTAX = "for each #ZC_DEL_O[[<LOOKUP_VAR>]]C_DEL_ZC# <VARIABLE> in <EXPRESSION>\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#{\n#ZC_DEL_O[[<WORKFLOW>]]C_DEL_ZC##ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#}";
	/**
	 * Clause order: criteria, then the field path, then sort, range start and range end.
	 * getSyntaxDef deletes the placeholder of each clause that is absent before substitution runs.
	 */
	private static final String FETCH_SYNTAX = "<FORMLINKNAME>#ZC_DEL_O[[[<CONDITION>]]]C_DEL_ZC##ZC_DEL_O[[.<FETCHFIELDLINKNAME>.<FETCHLOOKUPFIELDLINKNAME>]]C_DEL_ZC##ZC_DEL_O[[ sort by <SORTVALUE>]]C_DEL_ZC##ZC_DEL_O[[ range from <FROM_RANGE>]]C_DEL_ZC##ZC_DEL_O[[ to <TO_RANGE>]]C_DEL_ZC#";
	/**
	 * The fetch text replaces <FETCH_SYNTAX>; when the fetch has a sort or range start, the text
	 * is bracketed first.
	 */
	private static final String FETCHALL_SYNTAX = "<FETCH_SYNTAX>.getAll()";
	private static final String UPDATE_SYNTAX = "<VARIABLE>.<FIELDLINKNAME>=<VALUE>";
	private static final String AGGREGATE_SYNTAX = "<FORMLINKNAME>#ZC_DEL_O[[[<CONDITION>]]]C_DEL_ZC#.<FUNCTION>(#ZC_DEL_O[[<FIELDLINKNAME>]]C_DEL_ZC#)";
	private static final String HIDE_SYNTAX = "hide <FIELDLINKNAME>";
	private static final String SHOW_SYNTAX = "show <FIELDLINKNAME>";
	private static final String ENABLE_SYNTAX = "enable <FIELDLINKNAME>";
	private static final String DISABLE_SYNTAX = "disable <FIELDLINKNAME>";
	private static final String FOCUS_SYNTAX = "focus <FIELDLINKNAME>";
	private static final String ADDITEM_SYNTAX = "<FIELDLINKNAME>:ui.add(<VALUE>)";
	private static final String APPENDITEM_SYNTAX = "<FIELDLINKNAME>:ui.append(<VALUE>)";
	private static final String CLEARITEM_SYNTAX = "clear <FIELDLINKNAME>";
	private static final String ALERT_SYNTAX = "alert <VALUE>";
	private static final String INFO_SYNTAX = "info <VALUE>";
	private static final String THROWS_SYNTAX = "throws <VALUE>";
	private static final String RELOAD_SYNTAX = "reload";
	private static final String SUCCESSMSG_SYNTAX = "success message <VALUE>";
	private static final String CANCELSUBMIT_SYNTAX = "cancel submit";
	private static final String CANCELDELETE_SYNTAX = "cancel delete";
	/**
	 * The optional segment "<COMPONENT>," ends in a comma, which the pattern in getProperStatement
	 * allows, so an unfilled component vanishes together with its comma.
	 */
	private static final String SHARE_SYNTAX = "<SHARETYPE> <COMPTYPE>(#ZC_DEL_O[[<COMPONENT>,]]C_DEL_ZC#<VALUE>)";
	public static final String BREAK_SYNTAX = "break";
	public static final String CONTINUE_SYNTAX = "continue";
	private static final String TRY_SYNTAX = "try \n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#{\n#ZC_DEL_O[[<WORKFLOW>]]C_DEL_ZC##ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#}";
	private static final String CATCH_SYNTAX = "catch (<VARIABLE>)\n#ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#{\n#ZC_DEL_O[[<WORKFLOW_1>]]C_DEL_ZC##ZC_DEL_O[[<ADDITIONAL_SPACE>]]C_DEL_ZC#}";
	/**
	 * The anchored HTML patterns must match the whole string. Without the DOTALL flag, "." does
	 * not match line terminators, so markup spread over several lines does not match.
	 */
	public static final String FORM_REPORT_PATTERN = "^<div(\\s)*elName='zc-component'(.)*>(.)*</div>$";
	public static final String WIDGET_PATTERN = "^<iframe(\\s)*name='zohoview'(.)*>(.)*</iframe>$";
	/**
	 * Example: with APPLIEDVAR "name", FUNCTION "len" and no PARAMETERS, the result is
	 * "name.len()"; the trailing dot disappears with an unfilled APPLIEDVAR.
	 */
	private static final String FUNCTION_SYNTAX = "#ZC_DEL_O[[<APPLIEDVAR>.]]C_DEL_ZC#<FUNCTION>(#ZC_DEL_O[[<PARAMETERS>]]C_DEL_ZC#)";
	/**
	 * PAGE_EXPR closes the page script with "%>", emits the expression on its own line, and
	 * reopens with "<%". PAGE_SCRIPT_LET instead wraps the expression in "<%=" and "%>".
	 */
	private static final String PAGE_EXPR = "%>\n<EXPRESSION>\n<%";
	private static final String PAGE_SCRIPT_LET = "<%=<EXPRESSION>%>";
	/**
	 * The namespace is optional together with its dot, and the parameter list is optional inside
	 * the brackets.
	 */
	private static final String FUNCTIONDECL_SYNTAX = "<RETURNTYPE> #ZC_DEL_O[[<NAMESPACE>.]]C_DEL_ZC#<FUCTIONNAME>(#ZC_DEL_O[[<PARAMETERS>]]C_DEL_ZC#)\n{\n#ZC_DEL_O[[<WORKFLOW>]]C_DEL_ZC#}";
	private static final String WORKFLOW_PAGE_SYNTAX = "htmlpage <PAGENAME>(#ZC_DEL_O[[<PARAMETERS>]]C_DEL_ZC#)\n#ZC_DEL_O[[displayname=<DISPLAY_NAME>]]C_DEL_ZC#\ncontent\n<%{\n#ZC_DEL_O[[<WORKFLOW>]]C_DEL_ZC#\n}%>";
	// statement types that are not followed by a statement terminator
	private static final Set<Integer> BLOCK_STATEMENT;

	static {

		// Ranks: "%" and "/" are 0, "*" is 1, and "+" and "-" are 2.
		operatorStack.put("%", 0);
		operatorStack.put("/", 0);
		operatorStack.put("*", 1);
		operatorStack.put("+", 2);
		operatorStack.put("-", 2);
		clientTask.put(DelugeSyntaxes.CLIENT_HIDE_TASK, 10);
		clientTask.put(DelugeSyntaxes.CLIENT_SHOW_TASK, 11);
		clientTask.put(DelugeSyntaxes.CLIENT_ENABLE_TASK, 14);
		clientTask.put(DelugeSyntaxes.CLIENT_DISABLE_TASK, 15);
		clientTask.put(DelugeSyntaxes.CLIENT_FOCUS_TASK, 16);
		clientTask.put(DelugeSyntaxes.CLIENT_SELECT_TASK, 1001);
		clientTask.put(DelugeSyntaxes.CLIENT_DESELECT_TASK, 1002);
		clientTask.put(DelugeSyntaxes.CLIENT_SELECT_ALL_TASK, 1003);
		clientTask.put(DelugeSyntaxes.CLIENT_DESELECT_ALL_TASK, 1004);
		clientTask.put(DelugeSyntaxes.CLIENT_CLEAR_TASK, 9);
		clientTask.put(DelugeSyntaxes.ADDTOPICKLIST, 1005);
		clientTask.put(DelugeSyntaxes.APPENDTOPICKLIST, 1005);
		clientTask.put(DelugeSyntaxes.CLIENT_JSALERT, 1302);
		clientTask.put(DelugeSyntaxes.CLIENT_SETVARIABLE, 12);
		clientTask.put(DelugeSyntaxes.CLIENT_RELOAD, 1);
		clientTask.put(DelugeSyntaxes.CLIENT_INSERTROW_TASK, 13);
		
		// Insertion order defines the logical ranks compared in isBracketNeeded.
		logicalStack.add("||");
		logicalStack.add("&&");

		relationalStack.add("<");
		relationalStack.add(">");
		relationalStack.add(">=");
		relationalStack.add("<=");
		relationalStack.add("=");
		relationalStack.add("==");
		relationalStack.add("!=");
		relationalStack.add("IS_NOT");
		relationalStack.add("NOT_IN");
		relationalStack.add("IN");
		relationalStack.add("IS");
		
		// The tables are wrapped only after they are filled, so any later put or add throws
		// UnsupportedOperationException.
		operatorStack = Collections.unmodifiableMap(operatorStack);
		logicalStack = Collections.unmodifiableList(logicalStack);
		relationalStack = Collections.unmodifiableList(relationalStack);

		// The set is built in a local variable because the final field BLOCK_STATEMENT can be
		// assigned only once, as an unmodifiable view.
		Set<Integer> blockStatements = new HashSet<>();
		blockStatements.add(5);
		blockStatements.add(9);
		blockStatements.add(10);
		blockStatements.add(20);
		blockStatements.add(21);
		blockStatements.add(462);
		blockStatements.add(735);
		blockStatements.add(210);
		blockStatements.add(192);
		blockStatements.add(45);
		blockStatements.add(92);
		blockStatements.add(87);
		blockStatements.add(225);
		blockStatements.add(310);
		BLOCK_STATEMENT = Collections.unmodifiableSet(blockStatements);
	}

	/**
	 * Returns the numeric code for a client task name; for example, "hide" gives 10, and a name in
	 * another letter case, such as "Hide", gives null.
	 */
	public static Integer getClientTaskType(String functionName) {
		return clientTask.get(functionName);
	}

	/**
	 * Compares the given link name with the symbol table's app link name after every "-" in the
	 * latter becomes "_". For example, the current app "my-app" matches "my_app" but not "my-app";
	 * both arguments must be non-null.
	 */
	public static boolean isCurrentApplication(SymbolTable symbolTable, String appLinkName) {

		String currentAppLinkName = symbolTable.getAppLinkName();
		currentAppLinkName = currentAppLinkName.replaceAll("-", "_");
		return appLinkName.equals(currentAppLinkName);
	}

	/**
	 * Renders a template with no statementMap, so the indentation prefix is never skipped.
	 */
	public String getSyntaxDef(String syntax, HashMap<String, Object> details) {
		return getSyntaxDef(syntax, details, null);
	}

	/**
	 * Renders a template in a fixed order: trim fetch clauses, substitute placeholders, strip
	 * markers, prepend indentation, then run the line-removal pass for the detected statement
	 * kind. details must be non-null, because it is dereferenced after substitution without a
	 * check.
	 */
	public String getSyntaxDef(String syntax, HashMap<String, Object> details, HashMap<String, Object> statementMap) {
		// The sendmail, insert, zia and triggerAIAgent checks use equals with the exact template,
		// while the others use contains on keywords, so a modified sendmail template skips its
		// pass.
		boolean isSendMail = syntax.equals(this.getSendMailSyntax());
		boolean isInsertTask =  syntax.equals(this.getInsertSyntax());
		boolean isInvokeUrl = syntax.contains(INVOKE_URL_TEXT) || syntax.contains(SDPOD_INVOKE_URL_TEXT);
		boolean isInvokeAPI= syntax.contains(INVOKE_API_TEXT);
		boolean isFtpTask = syntax.contains(FTP_TASK_TEXT);
		boolean isInvokeIntegUrl = syntax.contains(INVOKE_INTEG_TEXT);
		boolean isSendSms = syntax.contains(this.getSendSMSSyntax());
		boolean isExecuteShellScript = syntax.contains(EXECUTE_SHELLSCRIPT_TEXT);
		boolean isAsyncFunction = syntax.contains(ASYNC_TEXT);
		boolean isZiaTask = syntax.equals(this.getZiaSyntax());
		boolean isTriggerAIAgent = syntax.equals(TRIGGER_AI_AGENT_TASK_SYNTAX);
	
		// Trimming must run before substitution, because it searches for the placeholder text that
		// substitution would replace.
		if (isFetchSyntax(syntax)) {
			if (!details.containsKey(DelugeSyntaxes.FETCHFIELDLINKNAME)) {
				// The leading "." is a regex wildcard; here it matches the literal dot before the
				// placeholder in FETCH_SYNTAX, so the path step disappears with it.
				syntax = syntax.replaceAll(".<FETCHFIELDLINKNAME>", "");
			}
			if (!details.containsKey(DelugeSyntaxes.FETCHLOOKUPFIELDLINKNAME)) {
				syntax = syntax.replaceAll(".<FETCHLOOKUPFIELDLINKNAME>", "");
			}
			if (!details.containsKey(DelugeSyntaxes.CONDITION)) {
				// The literal replace leaves an empty marker pair, which getProperStatement later
				// strips. For example, "Orders" with no CONDITION renders as plain "Orders".
				syntax = syntax.replace("[<CONDITION>]", "");
			}
			if (!details.containsKey(DelugeSyntaxes.FROM_RANGE)) {
				syntax = syntax.replaceAll(" range from <FROM_RANGE>", "");
			}
			if (!details.containsKey(DelugeSyntaxes.TO_RANGE)) {
				syntax = syntax.replaceAll(" to <TO_RANGE>", "");
			}
			if (!details.containsKey(DelugeSyntaxes.SORTVALUE)) {
				syntax = syntax.replaceAll(" sort by <SORTVALUE>", "");
			}
			// The value must be the String "true"; a Boolean true fails equals.
			// generateFetchStatementfromJSON stores the value as text for this reason.
			if (details.containsKey(DelugeSyntaxes.FETCHALL) && details.get(DelugeSyntaxes.FETCHALL).equals("true")) {
				// A sort or range start gets brackets around the fetch so that getAll applies to
				// the whole expression. For example, "(Orders[ID > 5] sort by Name).getAll()" is
				// produced, whereas with no sort or range the result is "Orders[ID > 5].getAll()".
				if (details.containsKey(DelugeSyntaxes.FROM_RANGE) || details.containsKey(DelugeSyntaxes.SORTVALUE)) {
					syntax = DelugeSyntaxes.FETCHALL_SYNTAX.replaceAll(DelugeSyntaxes.FETSYN, "(" + syntax + ")");
				} else {
					syntax = DelugeSyntaxes.FETCHALL_SYNTAX.replaceAll(DelugeSyntaxes.FETSYN, syntax);
				}
			}
		}
		// Each key is replaced literally with StringUtils.replace, not as a regex. HashMap order
		// is unspecified, so whether a value that contains another placeholder's text is replaced
		// again depends on that order.
		if (details != null) {
			Iterator<String> keys = details.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				// String concatenation turns a null value into the text "null" and a non-String
				// value into its toString.
				String value = details.get(key) + "";
				syntax = StringUtils.replace(syntax, key, value);
			}
		}
		// This runs after substitution, so only segments whose placeholder received no value still
		// match the removal pattern.
		syntax = getProperStatement(syntax);
		// The ADDITIONAL_SPACE value goes at the very start of the statement; it must be a String,
		// because the later passes cast it.
		if (details.containsKey(ADDITIONAL_SPACE)) {
			// For insert, invokeurl, invokeapi, triggerAIAgent and zia templates, no prefix is
			// added when statementMap marks the parent as an assignment statement; with a null
			// statementMap the prefix is always added.
			boolean skipSpace = (isInsertTask || isInvokeUrl || isInvokeAPI || isTriggerAIAgent || isZiaTask)&& statementMap != null && statementMap.containsKey(PARENT_TYPE) && statementMap.get(PARENT_TYPE).equals(ASSIGNMENT_STATEMENT);
			if(!skipSpace) {
				syntax = details.get(ADDITIONAL_SPACE) + syntax;
			}
		}

		// Example: with ADDITIONAL_SPACE "\t" and no CCVALUE, the cc line has become
		// "\t\tcc:<CCVALUE>\n", and the pattern built from "\t", a tab and CC_SYNTAX deletes
		// exactly that line.
		if (isSendMail) {
			String defaultSpaceVal = details.containsKey(DelugeSyntaxes.ADDITIONAL_SPACE)
					? (String) details.get(DelugeSyntaxes.ADDITIONAL_SPACE)
					: "";
			// The expected line prefix is the statement indentation plus the one tab that every
			// field line in these templates carries.
			defaultSpaceVal = defaultSpaceVal + DelugeSyntaxes.TABSPACE;

			if (!details.containsKey(DelugeSyntaxes.CCVALUE)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.CC_SYNTAX, "");
			}
			if (!details.containsKey(DelugeSyntaxes.BCCVALUE)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.BCC_SYNTAX, "");
			}
			if (!details.containsKey(DelugeSyntaxes.REPLYTOVALUE)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.REPLY_TO_SYNTAX, "");
			}
			if (!details.containsKey(DelugeSyntaxes.LANGUAGEVALUE)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.LANGUAGE_SYNTAX, "");
			}
			if (!details.containsKey(DelugeSyntaxes.CONTYPEVALUE)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.CONTENT_TYPE_SYNTAX, "");
			}
			if (!details.containsKey(DelugeSyntaxes.TRIMVALUE)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.TRIM_TAG_SYNTAX, "");
			}
			if (!details.containsKey(DelugeSyntaxes.ATTACHMENTVALUE)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.ATTACHMENT_SYNTAX, "");
			}
		}
		// The invokeurl, invokeintegration and invokeapi templates share one pass. A line absent
		// from a given template simply finds no match.
		if (isInvokeUrl || isInvokeIntegUrl || isInvokeAPI) {
			String defaultSpaceVal = details.containsKey(DelugeSyntaxes.ADDITIONAL_SPACE)
					? (String) details.get(DelugeSyntaxes.ADDITIONAL_SPACE)
					: "";
			defaultSpaceVal = defaultSpaceVal + DelugeSyntaxes.TABSPACE;

			if (!details.containsKey(DelugeSyntaxes.URLVALUE)) {
				syntax = syntax.replaceAll(defaultSpaceVal + "url :<URLVALUE>\n", "");
			}
			if (!details.containsKey(DelugeSyntaxes.SERVICENAME)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.SERVICE_SYNTAX, "");
			}
			if (!details.containsKey(DelugeSyntaxes.PATH)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.PATH_SYNTAX, "");
			}
			if (!details.containsKey(DelugeSyntaxes.HTTP_TYPE)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.TYPE_SYNTAX, "");
			}
			if (!details.containsKey(DelugeSyntaxes.PARAMETERS)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.PARAMETER_SYNTAX, "");
			}
			if (!details.containsKey(DelugeSyntaxes.HEADERVALUE)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.HEADER_SYNTAX, "");
			}
			if (!details.containsKey(DelugeSyntaxes.INVOKEINTEG_BODY_TYPE)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.INVOKEINTEG_BODY_TYPE_SYNTAX, "");
			}
			if (!details.containsKey(DelugeSyntaxes.INVOKEINTEG_BODY)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.INVOKEINTEG_BODY_SYNTAX, "");
			}
			if (!details.containsKey(DelugeSyntaxes.ISDETAILED)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.IS_DETAILED_SYNTAX, "");
			}
			if (!details.containsKey(DelugeSyntaxes.FILES)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.FILES_SYNTAX, "");
			}
			if (!details.containsKey(DelugeSyntaxes.CONNECTIONS)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.CONNECTION_SYNTAX, "");
			}
			if (!details.containsKey(DelugeSyntaxes.INVOKEURL_CONTENT_TYPE)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.INVOKEURL_CONTENT_TYPE_SYNTAX, "");
			}
			if (!details.containsKey(DelugeSyntaxes.RESPONSE_DECODING)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.RESPONSE_DECODING_SYNTAX, "");
			}
			if (!details.containsKey(DelugeSyntaxes.RESPONSE_FORMAT)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.RESPONSE_FORMAT_SYNTAX, "");
			}
		}
		// Only the connection and from lines are candidates for removal here.
		if (isSendSms) {
			String defaultSpaceVal = details.containsKey(DelugeSyntaxes.ADDITIONAL_SPACE)
					? (String) details.get(DelugeSyntaxes.ADDITIONAL_SPACE)
					: "";
			defaultSpaceVal = defaultSpaceVal + DelugeSyntaxes.TABSPACE;
			if (!details.containsKey(DelugeSyntaxes.CONNECTIONS)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.CONNECTION_SYNTAX, "");
			}
			if (!details.containsKey(DelugeSyntaxes.FROMVALUE)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.FROM_SYNTAX, "");
			}
		}
		// Removes the file and arguments lines when their placeholder keys are absent.
		if (isExecuteShellScript) {
			String defaultSpaceVal = details.containsKey(DelugeSyntaxes.ADDITIONAL_SPACE)
					? (String) details.get(DelugeSyntaxes.ADDITIONAL_SPACE)
					: "";
			defaultSpaceVal = defaultSpaceVal + DelugeSyntaxes.TABSPACE;
			if (!details.containsKey(DelugeSyntaxes.FILE_NAME)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.FILE_SYNTAX, "");
			}
			if (!details.containsKey(DelugeSyntaxes.ARGUMENTS)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.ARGUMENTS_SYNTAX, "");
			}
		}	
		
		// Presence is tested under the plain keys MESSAGE, FILE_VAL, CONTEXT, VENDOR and MODEL,
		// together with the placeholder key PARAMETERS.
		if (isZiaTask) {
			String defaultSpaceVal = details.containsKey(DelugeSyntaxes.ADDITIONAL_SPACE)
					? (String) details.get(DelugeSyntaxes.ADDITIONAL_SPACE)
					: "";
			defaultSpaceVal = defaultSpaceVal + DelugeSyntaxes.TABSPACE;
			if (!details.containsKey(MESSAGE)) {
				syntax = syntax.replaceAll(defaultSpaceVal + "message:<MESSAGE>\n", "");
			}
			if (!details.containsKey(FILE_VAL)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.FILES_SYNTAX, "");
			}
			if (!details.containsKey(CONTEXT)) {
				syntax = syntax.replaceAll(defaultSpaceVal + "context:<CONTEXT>\n", "");
			}
			if (!details.containsKey(DelugeSyntaxes.PARAMETERS)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.PARAMETER_SYNTAX, "");
			}
			if (!details.containsKey(VENDOR)) {
				syntax = syntax.replaceAll(defaultSpaceVal + "vendor:<VENDOR>\n", "");
			}
			if (!details.containsKey(MODEL)) {
				syntax = syntax.replaceAll(defaultSpaceVal + "model:<MODEL>\n", "");
			}
		}
		
		// This pass also runs for sftp templates, because they contain "ftp". The action line is
		// tested under ACTION_VALUE, "<ACTION>".
		if (isFtpTask) {
			String defaultSpaceVal = details.containsKey(DelugeSyntaxes.ADDITIONAL_SPACE)
					? (String) details.get(DelugeSyntaxes.ADDITIONAL_SPACE)
					: "";
			defaultSpaceVal = defaultSpaceVal + DelugeSyntaxes.TABSPACE;
			if (!details.containsKey(DelugeSyntaxes.ACTION_VALUE)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.ACTION_SYNTAX, "");
			}
			if (!details.containsKey(DelugeSyntaxes.HOST)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.HOST_SYNTAX, "");
			}
			if (!details.containsKey(DelugeSyntaxes.PORT)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.PORT_SYNTAX, "");
			}
			if (!details.containsKey(DelugeSyntaxes.PATH)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.PATH_SYNTAX, "");
			}
			if (!details.containsKey(DelugeSyntaxes.FILES)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.FILES_SYNTAX, "");
			}
			if (!details.containsKey(DelugeSyntaxes.CONNECTIONS)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.CONNECTION_SYNTAX, "");
			}
		}
		
		// Only the tag line is removable here, and it is tested under TAG_ARG, "<TAG>".
		if (isAsyncFunction) {
			String defaultSpaceVal = details.containsKey(DelugeSyntaxes.ADDITIONAL_SPACE)
					? (String) details.get(DelugeSyntaxes.ADDITIONAL_SPACE)
					: "";
			defaultSpaceVal = defaultSpaceVal + DelugeSyntaxes.TABSPACE;
			if (!details.containsKey(DelugeSyntaxes.TAG_ARG)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.TAG_SYNTAX, "");
			}
		}
		
		// Removes the name, query, parameters and files lines of the triggerAIAgent template when
		// their keys are absent.
		if (isTriggerAIAgent) {
			String defaultSpaceVal = details.containsKey(DelugeSyntaxes.ADDITIONAL_SPACE)
					? (String) details.get(DelugeSyntaxes.ADDITIONAL_SPACE)
					: "";
			defaultSpaceVal = defaultSpaceVal + DelugeSyntaxes.TABSPACE;
			if (!details.containsKey(DelugeSyntaxes.NAME)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.NAME_SYNTAX, "");
			}
			if (!details.containsKey(DelugeSyntaxes.QUERY)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.QUERY_SYNTAX, "");
			}
			if (!details.containsKey(DelugeSyntaxes.PARAMETERS)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.PARAMETER_SYNTAX, "");
			}
			if (!details.containsKey(DelugeSyntaxes.FILES)) {
				syntax = syntax.replaceAll(defaultSpaceVal + DelugeSyntaxes.FILES_SYNTAX, "");
			}
		}
		
		return syntax;
	}

	/**
	 * Appends ";" unless the type code is in BLOCK_STATEMENT or equals 813 (the isNotComment
	 * test), then always appends "\n". For example, type 5 turns "x" into "x\n", and type 1 turns
	 * it into "x;\n".
	 */
	public String addTerminatorAndLineBreaks(int type, String str) {
		boolean needStatementTerminator = !BLOCK_STATEMENT.contains(type);
		boolean isNotComment = type != 813;

		if (needStatementTerminator && isNotComment) {
			str = this.getStatementWithTerminator(str);
		}
		str = this.getStatementWithLineBreak(str);
		return str;
	}

	/**
	 * Always appends both ";" and "\n", whatever the statement type.
	 */
	public String getSyntaxWithBreakTerminator(String str) {
		str = this.getStatementWithTerminator(str);
		str = this.getStatementWithLineBreak(str);
		return str;
	}

	public String getStatementWithTerminator(String statement) {
		return statement + getStatementTerminator();
	}

	public String getStatementWithLineBreak(String statement) {
		return statement + getLineBreak();
	}

	/**
	 * Removes unfilled optional segments, then all remaining markers. For example, "#ZC_DEL_O[[[ID
	 * > 5]]]C_DEL_ZC#" becomes "[ID > 5]", because the closing pattern takes only the last two
	 * "]".
	 */
	public static String getProperStatement(String statement) {
		// Matches a marker pair holding only optional whitespace, one <word> placeholder and an
		// optional trailing "." or ",". A filled segment such as " sort by Name" no longer
		// contains <...> and is kept.
		statement = Pattern
				.compile("#ZC_DEL_O\\[\\[" + "\\s*" + "<\\w+>" + "\\s*(\\.|,)?" + "]]C_DEL_ZC#")
				.matcher(statement).replaceAll("");
		// The markers are stripped only after the unfilled segments are gone; otherwise the
		// segment boundaries would be lost.
		statement = Pattern.compile("#ZC_DEL_O\\[\\[").matcher(statement).replaceAll("");
		statement = Pattern.compile("\\]\\]C_DEL_ZC#").matcher(statement).replaceAll("");
		return statement;
	}

	/**
	 * Decides whether a child expression with operator opr needs brackets under a parent with
	 * rootOpr. For example, root "*" with child "+" gives true (2 > 1), root "+" with child "*"
	 * gives false, and root "-" with child "+" gives true (equal ranks, "-" root).
	 */
	public static boolean isBracketNeeded(String rootOpr, String opr) {
		int rootInd = -1, oprInd = -1;
		// Only rootOpr is checked for being logical; a non-logical child gets index -1, so the
		// result is false. With isDRESpecific, root "&&" and child "||" compare as 0 against 1 and
		// get brackets.
		if (isLogicalOpr(rootOpr)) {
			rootInd = !isDRESpecific ? logicalStack.indexOf(rootOpr) : logicalStack.indexOf(opr);
			oprInd = !isDRESpecific ? logicalStack.indexOf(opr) : logicalStack.indexOf(rootOpr);
		} else {
			// A relational or unknown operator gets rank -1, so no bracket is requested.
			rootInd = isArthimaticOperator(rootOpr) ? operatorStack.get(rootOpr) : -1;
			oprInd = isArthimaticOperator(opr) ? operatorStack.get(opr) : -1;
		}
		// When both ranks are known, the result is true if the child ranks higher, or if the ranks
		// are equal and the root is "-", or if the root is "/". Root "/" with child "%" (0 and 0)
		// therefore gives true.
		return (rootInd >= 0 && oprInd >= 0)
				? oprInd > rootInd ? true : oprInd == rootInd && rootOpr.equals("-") || rootOpr.equals("/")
				: false;
	}

	/**
	 * True when the template contains <FORMLINKNAME> followed immediately by the optional
	 * [<CONDITION>] segment; fetch, delete, multi-column update, aggregate and FORM_OBJ_CRITERIA
	 * templates all qualify.
	 */
	private boolean isFetchSyntax(String syntax) {
		return syntax.contains(DelugeSyntaxes.FORMLINKNAME + DelugeSyntaxes.OPT_OPEN + OPENSQUAREBRACKET
				+ DelugeSyntaxes.CONDITION + DelugeSyntaxes.CLOSESQUAREBRACKET + DelugeSyntaxes.OPT_CLOSE);
	}

	/**
	 * For example, id 42 yields "-|-42-|-" and a null id yields "-|-null-|-".
	 */
	public static String getStringForId(Long iterationId) {
		return DelugeSyntaxes.SEPERATOR + iterationId + DelugeSyntaxes.SEPERATOR;
	}
	
	/**
	 * Indents one tab deeper than tabSpace and fills FIELDASSIGNMENT literally. For example,
	 * "Name", "\"A\"" and "\t" yield "\t\tName=\"A\"\n".
	 */
	public String getFieldSyntax(String fieldName,String value,String tabSpace){
		tabSpace = tabSpace+this.getTabSpace();
		String fieldSyntax = this.getFieldAssignment();
		fieldSyntax = fieldSyntax.replace(DelugeSyntaxes.FIELDLINKNAME,fieldName);
		fieldSyntax = fieldSyntax.replace(DelugeSyntaxes.VALUE, value);
		fieldSyntax = tabSpace+fieldSyntax;
		return fieldSyntax;
	}
	
	/**
	 * Looks up the upper-cased name with DelugeType.fromStringType and returns its display type in
	 * lower case. An unknown name comes back lower-cased unchanged, and null input throws a
	 * NullPointerException.
	 */
	public static String getDelugeReturnType(String dataType) {
		dataType = dataType.toUpperCase();
		DelugeType delugeType = DelugeType.fromStringType(dataType);
		if (delugeType != null) {
			dataType = delugeType.getDisplayType();
		}
		return dataType.toLowerCase();
	}

	/**
	 * The test ignores letter case, because the input is upper-cased first; for example,
	 * "list:xml" matches "LIST:XML". OperatorConstants.isDelugeType is consulted before the fixed
	 * names.
	 */
	public static boolean isDelugeParamType(String dataType) {
		dataType = dataType.toUpperCase();
		return (OperatorConstants.isDelugeType(dataType) || dataType.equals("DATE") || dataType.equals("INT")
				|| dataType.equals("FLOAT") || dataType.equals("BOOL") 
				|| dataType.equals("list:xml".toUpperCase())
				|| dataType.equals("DECIMAL") || dataType.equals("FILE"));
	}
	
	/**
	 * Maps the two underscore forms to spaced keywords and lower-cases everything else. For
	 * example, "NOT_IN" becomes "not in", "IN" becomes "in", and "==" is unchanged.
	 */
	public static String getOperator(String opr) {
		if(opr.equals("IS_NOT")) {
			return "is not";
		} else if(opr.equals("NOT_IN")){
			return "not in";
		}
		return opr.toLowerCase(); 
	}
	
	/**
	 * The lookup ignores letter case because of the upper-casing, so "is" and "IS" both match.
	 */
	public static boolean isRelationOpr(String opr) {
		 return relationalStack.contains(opr.toUpperCase());
	}
	
	/**
	 * An exact, case-sensitive match against "||" and "&&".
	 */
	public static boolean isLogicalOpr(String opr) {
		return logicalStack.contains(opr);
	}

	/**
	 * Only the five ranked arithmetic operators qualify.
	 */
	public static boolean isArthimaticOperator(String opr) {
		return operatorStack.containsKey(opr);
	}
	
	public String getStatementTerminator(){
		return STATEMENTTERMINATOR;
	}
	
	public String getFieldAssignment(){
		return FIELDASSIGNMENT;
	}
	
	public String getLineBreak(){
		return LINEBREAK;
	}
	
	/**
	 * getSyntaxDef compares a template with this returned constant using equals, and it does the
	 * same for getSendMailSyntax and getZiaSyntax, so callers must pass these strings unchanged.
	 */
	public String getInsertSyntax() {
		return INSERT_SYNTAX;
	}
	
	public String getMultiUpdateSyntax() {
		return UPDATE_MULTI_COLUMN_SYNTAX;
	}
	
	public String getSpace(){
		return SPACE;
	}
	
	public String getTabSpace(){
		return TABSPACE;
	}
	
	public String getAssignmentopr() {
		return ASSIGNMENTOPR;
	}
	
	public String getLinebreak() {
		return LINEBREAK;
	}
	
	public String getIfSyntax() {
		return IF_SYNTAX;
	}
	
	public String getElseIfSyntax() {
		return ELSEIF_SYNTAX;
	}
	
	public String getElseSyntax() {
		return ELSE_SYNTAX;
	}
	
	public String getConditionalIfSyntax() {
		return CONDITIONALIF_SYNTAX;
	}
	
	public String getIfNullSyntax() {
		return IFNULL_SYNTAX;
	}
	
	public String getSetVariableSyntax(){
		return SETVARIABLE_SYNTAX;
	}
	
	public String getReturnSyntax(){
		return RETURN_SYNTAX;
	}
	
	/**
	 * Plain "return" with no value, unlike RETURN_SYNTAX, which needs <VALUE>.
	 */
	public String getEmptyReturnSyntax(){
		return "return";
	}
	
	public String getCommentSyntax(){
		return COMMENT_SYNTAX;
	}
	
	public String getForEachIndexSyntax(){
		return FOREACHINDEX_SYNTAX;
	}
	
	public String getGetUrlSyntax(){
		return GETURL_SYNTAX;
	}
	
	public String getPostUrlSyntax(){
		return POSTURL_SYNTAX;
	}
	
	public String getOpenUrlSyntax(){
		return OPENURL_SYNTAX;
	}
	
	public String getExecuteXpathSyntax(){
		return EXECUTEXPATH_SYNTAX;
	}
	
	public String getSendMailSyntax(){
		return SENDMAIL_SYNTAX;
	}
	
	public String getInvokeUrlSyntax() {
		return INVOKE_URL_SYNTAX;	
	}
	
	public String getInvokeIntegSyntax() {
		return INVOKE_INTEG_SYNTAX;	
	}
	
	public String getExecuteShellScriptSyntax() {
		return EXECUTE_SHELLSCRIPT_SYNTAX;	
	}
	
	public String getDeleteSyntax(){
		return DELETE_SYNTAX;
	}
	
	public String getForEachSyntax(){
		return FOREACH_SYNTAX;
	}
	
	public String getFetchSyntax() {
		return FETCH_SYNTAX;
	}
	
	public String getUpdateSyntax(){
		return UPDATE_SYNTAX;
	}
	
	public String getAggregateSyntax(){
		return AGGREGATE_SYNTAX;
	}
	
	public String getHideSyntax(){
		return HIDE_SYNTAX;
	}
	
	public String getShowSyntax(){
		return SHOW_SYNTAX;
	}
	
	public String getEnableSyntax(){
		return ENABLE_SYNTAX;
	}
	
	public String getDisableSyntax(){
		return DISABLE_SYNTAX;
	}
	
	public String getFocusSyntax() {
		return FOCUS_SYNTAX;
	}
	
	public String getAddItemSyntax() {
		return ADDITEM_SYNTAX;
	}
	
	public String getAppendItemSyntax() {
		return APPENDITEM_SYNTAX;
	}
	
	public String getClearItemSyntax() {
		return CLEARITEM_SYNTAX;
	}
	
	public String getAlertSyntax() {
		return ALERT_SYNTAX;
	}
	
	public String getInfoSyntax() {
		return INFO_SYNTAX;
	}
	
	public String getThrowsSyntax() {
		return THROWS_SYNTAX;
	}
	
	public String getReloadSyntax() {
		return RELOAD_SYNTAX;
	}

	public String getSuccessMsgSyntax() {
		return SUCCESSMSG_SYNTAX;
	}
	
	public String getCancelSubmitSyntax() {
		return CANCELSUBMIT_SYNTAX;
	}
	
	public String getCancelDeleteSyntax() {
		return CANCELDELETE_SYNTAX;
	}
	
	public String getShareSyntax() {
		return SHARE_SYNTAX;
	}
	
	public String getFunctionSyntax() {
		return FUNCTION_SYNTAX;
	}
	
	public String getWorkflowPageSyntax(){
		return WORKFLOW_PAGE_SYNTAX;
	}
	
	public String getPageScriptLet() {
		return PAGE_SCRIPT_LET;
	}
	
	public String getPageExpression() {
		return PAGE_EXPR;
	}
	
	public String getFunctionDeclSyntax(){
		return FUNCTIONDECL_SYNTAX;
	}
	
	public String getBreakSyntax() {
		return BREAK_SYNTAX;
	}
	
	public String getContinueSyntax() {
		return CONTINUE_SYNTAX;
	}
	
	public String getTrySyntax() {
		return TRY_SYNTAX;
	}
	
	public String getCatchSyntax() {
		return CATCH_SYNTAX;
	}
	
	/**
	 * getSyntaxDef detects sendsms by checking whether the template contains this entire string.
	 */
	public String getSendSMSSyntax() {
		return SENDSMS_SYNTAX;
	}

	public String getPushNotificationSyntax() {
		return PUSHNOTIFICATION_SYNTAX;
	}
	
	public String getAsyncFunctionSyntax() {
		return ASYNC_FUNCTION_SYNTAX;
	}
	
	public String getInvokeApiSyntax() {
		return INVOKE_API_SYNTAX;	
	}
	
	public String getZiaSyntax(){
		return ZIA_TASK_SYNTAX;
	}
	
	public String getTriggerAIAgentSyntax() {
		return TRIGGER_AI_AGENT_TASK_SYNTAX;
	}
	
	public String getFtpTaskSyntax() {
		return FTP_TASK_SYNTAX;
	}
	
	public String getSftpTaskSyntax() {
		return SFTP_TASK_SYNTAX;
	}
	
	/**
	 * Pairs each filter operation with a numeric code and an operator text. Some constants share a
	 * code or text: EQUALS and EQUAL share 18, LESS_THAN and BEFORE share 20 and "<", and
	 * GREATER_THAN and AFTER share 21 and ">".
	 */
	public enum FilterOperation {

		SELECT(0, "SELECT"), EQUALS(18, "=="), EQUAL(18, "="),
		NOT_EQUAL(19, "!="), LESS_THAN(20, "<"),
		BEFORE(20, "<"), GREATER_THAN(21, ">"),
		AFTER(21, ">"),
		LESS_EQUAL(22, "<="), GREATER_EQUAL(23, ">="),
		STARTS_WITH(24, "STARTSWITH"), ENDS_WITH(25, "ENDSWITH"),
		CONTAINS(26, "CONTAINS"), NOT_CONTAINS(27, "NOT_CONTAINS"),
		LIKE(28, "LIKE"),

		NOT_EMPTY(30, "NOT_EMPTY"), YESTERDAY(31, "IS YESTERDAY"), TODAY(32, "IS TODAY"),
		TOMORROW(33, "IS TOMORROW"),

		LAST_7_DAYS(34, "LAST_7_DAYS"), LAST_30_DAYS(35, "LAST_30_DAYS"),
		LAST_60_DAYS(36, "LAST_60_DAYS"), LAST_90_DAYS(37, "LAST_90_DAYS"),
		LAST_120_DAYS(38, "LAST_120_DAYS"),

		NEXT_7_DAYS(39, "NEXT_7_DAYS"), NEXT_30_DAYS(40, "NEXT_30_DAYS"),
		NEXT_60_DAYS(41, "NEXT_60_DAYS"), NEXT_90_DAYS(42, "NEXT_90_DAYS"),
		NEXT_120_DAYS(43, "NEXT_120_DAYS"),

		LAST_MONTH(44, "LAST_MONTH"), THIS_MONTH(45, "THIS_MONTH"),
		NEXT_MONTH(46, "NEXT_MONTH"),

		CURR_PREV_MONTH(47, "CURRENT_PREVIOUS_MONTH"), CURR_NEXT_MONTH(48, "CURRENT_NEXT_MONTH"),
		TRUE(49, "TRUE"), FALSE(50, "FALSE"), LAST_YEAR(51, "LAST_YEAR"),
		CURRENT_YEAR(52, "CURRENT_YEAR"),
		NEXT_YEAR(53, "NEXT_YEAR"), PREVIOUS_2_YEAR(54, "PREVIOUS_2_YEAR"),
		NEXT_2_YEAR(55, "NEXT_2_YEAR"), CURRENT_PREVIOUS_YEAR(56, "CURRENT_PREVIOUS_YEAR"),
		CURRENT_NEXT_YEAR(57, "CURRENT_NEXT_YEAR"), BETWEEN(58, "BETWEEN"),

		THIS_WEEK(59, "THIS_WEEK"), LAST_WEEK(60, "LAST_WEEK"),
		NEXT_WEEK(61, "NEXT_WEEK"), CURRENT_PREVIOUS_WEEK(62, "CURRENT_PREVIOUS_WEEK"),
		CURRENT_NEXT_WEEK(63, "CURRENT_NEXT_WEEK"),

		LAST_N_DAYS(64, "LAST_N_DAYS"), NEXT_N_DAYS(65, "NEXT_N_DAYS"),
		LAST_N_WEEK(66, "LAST_N_WEEK"), NEXT_N_WEEK(67, "NEXT_N_WEEK"),
		LAST_N_MONTH(68, "LAST_N_MONTH"), NEXT_N_MONTH(69, "NEXT_N_MONTH"),

		LAST_N_YEAR(70, "LAST_N_YEAR"), NEXT_N_YEAR(71, "NEXT_N_YEAR"),

		LAST_N_WEEKS(73, "LAST_N_WEEKS"), NEXT_N_WEEKS(74, "NEXT_N_WEEKS"),
		LAST_N_MONTHS(75, "LAST_N_MONTHS"),
		LAST_N_YEARS(76, "LAST_N_YEARS"), NEXT_N_MONTHS(77, "NEXT_N_MONTHS"),
		NEXT_N_YEARS(78, "NEXT_N_YEARS"), N_DAYS_AGO(79, "N_DAYS_AGO"),
		N_WEEKS_AGO(80, "N_WEEKS_AGO"),
		N_MONTHS_AGO(81, "N_MONTHS_AGO"),
		N_YEARS_AGO(82, "N_YEARS_AGO"),

		ISADMIN(100, "ISADMIN"), ISLOGIN(101, "ISLOGIN"),

		ISNULL(102, "IS NULL"), ISNOTNULL(103, "IS NOT NULL");

		private final int value;
		private final String operator;
		/**
		 * Reverse lookups filled once in the static block below; both keep the first constant
		 * declared for a shared key.
		 */
		private static final Map<String, FilterOperation> OPERATOR_TO_ENUM = new HashMap<>();
		private static final Map<Integer, FilterOperation> VALUE_TO_ENUM = new HashMap<>();

		FilterOperation(int value, String op) {
			this.value = value;
			this.operator = op;
		}

		public int getValue() {
			return value;
		}

		public String getOperator() {
			return operator;
		}

		static {
			// Enum constants are built before this block runs, and putIfAbsent keeps the earliest
			// constant. As a result, value 18 maps back to "==" (EQUALS), while "=" still maps to
			// 18, so "=" round-trips to "==".
			for (FilterOperation fo : FilterOperation.values()) {
				OPERATOR_TO_ENUM.putIfAbsent(fo.operator, fo);
				VALUE_TO_ENUM.putIfAbsent(fo.value, fo);
			}
		}

		/**
		 * Exact, case-sensitive lookup of the operator text; for example, "<" gives 20 and "IS
		 * NULL" gives 102. Unknown text throws PopulateException.
		 */
		public static int getValueByOperator(String op) throws Exception {
			FilterOperation fo = OPERATOR_TO_ENUM.get(op);
			if (fo == null) {
				throw new PopulateException("unSupportedCriteriaBuilder");
			}
			return fo.value;
		}

		/**
		 * Codes without a constant, such as 29 or 72, throw PopulateException.
		 */
		public static String getOperatorByValue(int value) throws Exception {
			FilterOperation fo = VALUE_TO_ENUM.get(value);
			if (fo == null) {
				throw new PopulateException("unSupportedCriteriaBuilder");
			}
			return fo.operator;
		}
	}
	
	/**
	 * System variable names paired with the data type text returned by DelugeType.getTypeAsString.
	 */
	public enum SystemVariable {
		ADMIN_USER("zoho.adminuser", DelugeType.STRING.getTypeAsString()),
		ADMIN_USER_ID("zoho.adminuserid", DelugeType.STRING.getTypeAsString()),
		LOGIN_USER("zoho.loginuser", DelugeType.STRING.getTypeAsString()),
		LOGIN_USER_ID("zoho.loginuserid", DelugeType.STRING.getTypeAsString()),
		APP_NAME("zoho.appname", DelugeType.STRING.getTypeAsString()),
		APP_URI("zoho.appuri", DelugeType.STRING.getTypeAsString()),
		IP_ADDRESS("zoho.ipaddress", DelugeType.STRING.getTypeAsString()),
		CURRENT_DATE("zoho.currentdate", DelugeType.TIMESTAMP.getTypeAsString()),
		CURRENT_TIME("zoho.currenttime", DelugeType.TIMESTAMP.getTypeAsString()),
		DEVICE_TYPE("zoho.device.type", DelugeType.STRING.getTypeAsString());
		
		private String zohoSystemVariable;
		private String datatype;
	
		SystemVariable( String zohoSystemVariable,String datatype) {
				this.zohoSystemVariable = zohoSystemVariable;
				this.datatype = datatype;
		}
	
		private String getZohoSystemVariable() {
			return zohoSystemVariable;
		}
		
		/**
		 * A linear scan with a case-insensitive comparison; the first match is returned, and null
		 * is returned when nothing matches.
		 */
		public static SystemVariable getZohoSystemVariableObj(String zohoSystemVariable) {
			for(SystemVariable property : SystemVariable.values()) {
				if(property.getZohoSystemVariable().equalsIgnoreCase(zohoSystemVariable)) {
					return property;
				}
			}
			return null;
		}
		
		public static boolean isZohoSystemVariable(String zohoSystemVariable) {
			return (getZohoSystemVariableObj(zohoSystemVariable)!=null);
		}
		/**
		 * Returns null for an unknown name, in the same way as getZohoSystemVariableObj.
		 */
		public static String getDataType(String zohoSysVar) {
			SystemVariable sysVar = SystemVariable.getZohoSystemVariableObj(zohoSysVar);
			if(sysVar != null) {
				return sysVar.datatype;
			}
			else {
				return null;
			}
		}
	}
	
	/**
	 * "isnull" and "isnotnull" in any letter case become "IS NULL" and "IS NOT NULL", the spelling
	 * that FilterOperation uses. Anything else is upper-cased; for example, "contains" becomes
	 * "CONTAINS".
	 */
	public static String getVisualJSONCriteriaOperator(String opr) {
		if(opr.equalsIgnoreCase("ISNULL")) {
			return "IS NULL";
		} else if(opr.equalsIgnoreCase("ISNOTNULL")) {
			return "IS NOT NULL";
		}
		return opr.toUpperCase();
	}

	/**
	 * Case-insensitive match against the STARTSWITH, ENDSWITH, CONTAINS and NOT_CONTAINS operator
	 * texts.
	 */
	public static boolean isFunctionalOperator(String op) {
		return FilterOperation.STARTS_WITH.getOperator().equalsIgnoreCase(op)
				|| FilterOperation.ENDS_WITH.getOperator().equalsIgnoreCase(op)
				|| FilterOperation.CONTAINS.getOperator().equalsIgnoreCase(op)
				|| FilterOperation.NOT_CONTAINS.getOperator().equalsIgnoreCase(op);
	}
	
	/**
	 * Builds a one-line marker comment; empty or null description and summary parts are left out,
	 * and values are inserted as given. For example, ("b1", "d", null, "\t") yields
	 * \t###BlockID:"b1", Description:"d"###.
	 */
	public static String generateSystemGeneratedComments(String blockID, String description, String summary, String tabSpace){
		StringBuilder commentBuilder = new StringBuilder();
		commentBuilder.append(tabSpace).append("###BlockID:\"").append(blockID).append("\"");
		if(description != null && !description.isEmpty()) {
			commentBuilder.append(", Description:\"").append(description).append("\"");
		}
		if(summary != null && !summary.isEmpty()) {
			commentBuilder.append(", Summary:\"").append(summary).append("\"");
		}
		commentBuilder.append("###");
		return commentBuilder.toString();
	}
	
	/**
	 * Renders one task JSON into script text that ends with "\n" and returns it in a new
	 * StringBuilder. The text comes from the local fetch or aggregate generator, from the raw
	 * expression of a script-expression task, or from the task's StatementValidator.
	 */
	public StringBuilder iterateWorkFlow(JSONObject taskJSON, String tabSpace, Boolean isFirstTime) throws Exception{
		StringBuilder wfBuffer = new StringBuilder();
		String workflowString;
		DelugeSyntaxes template = new DelugeSyntaxes();
		
		// Nested calls go one tab deeper. isFirstTime is unboxed, so a null value throws a
		// NullPointerException.
		tabSpace = tabSpace + 
				(!isFirstTime ? template.getTabSpace() : "");
		
		String taskName = taskJSON.get(TASK_NAME).toString();
		// Fetch and aggregate tasks read only the visualJSON object, and the task name is matched
		// case-insensitively.
		if (taskName.equalsIgnoreCase(FETCH_STATEMENT)) {
			workflowString = generateFetchStatementfromJSON(
					taskJSON.getJSONObject(VisualBlockJSONKeys.VISUAL_JSON.getKey()), template, tabSpace);
		} else if (taskName.equalsIgnoreCase(AGGREGATE_FUNCTION)) {
			workflowString = generateAggregateStatementfromJSON(
					taskJSON.getJSONObject(VisualBlockJSONKeys.VISUAL_JSON.getKey()), template, tabSpace);
		} else {
			// StatementInitiator supplies the validator for the task name, and that validator
			// receives this call's template and indentation to render the statement.
			StatementInitiator initiator = StatementInitiator.getInstance();
			StatementValidator statement = initiator.getStatementInstance(taskName);
			// For a script expression, the text is read from visualJSON.value.value and used
			// verbatim, without the validator.
			if (taskJSON.has(VisualBlockJSONKeys.VB_TASK_NAME.getKey()) && taskJSON
					.getString(VisualBlockJSONKeys.VB_TASK_NAME.getKey()).equals(DelugeSyntaxes.SCRIPT_EXP)) { 
				// Script Expression Visual JSON Format is different from others
				workflowString = taskJSON
						.getJSONObject(VisualBlockJSONKeys.VISUAL_JSON.getKey()).getJSONObject(DelugeSyntaxes.EXPR_VAL).getString(EXPR_VAL);
			} else {
				workflowString = statement.generateScriptfromJSON(taskJSON, template, tabSpace); 
			}
		}
		// Only a line break is added here; no terminator is appended.
		workflowString = template.getStatementWithLineBreak(workflowString);
		wfBuffer.append(workflowString);
		return wfBuffer;
		
	}
	
	/**
	 * Collects the fetch parts from the visual JSON into placeholder-keyed details and renders
	 * FETCH_SYNTAX. For example, Orders, "ID > 5", sort [A, B desc] and range 1 to 10 yield
	 * "Orders[ID > 5] sort by A,B desc range from 1 to 10".
	 */
	public String generateFetchStatementfromJSON(JSONObject valueJSON,DelugeSyntaxes template, String tabSpace) throws Exception {
		HashMap<String, Object> fetchDetail = new HashMap<>();
		String sortOrder,sortStr;
		
		// formLinkName and criteria are required; org.json's getJSONObject throws JSONException
		// when either is missing.
		fetchDetail.put(FORMLINKNAME, valueJSON.getJSONObject(FORM_LINK_NAME).getString(EXPR_VAL));
		// The criteria value is stored with its JSON type and is turned into text only during
		// substitution.
		fetchDetail.put(CONDITION, valueJSON.getJSONObject(CRITERIA_DISPLAY).get(EXPR_VAL));

		// Builds a comma-separated sort list in array order.
		if (valueJSON.has(SORT_BY)) {
			JSONArray sortFields = valueJSON.getJSONArray(SORT_BY);
			StringBuilder sortStrBuffer = new StringBuilder();
			for (int i = 0; i < sortFields.length(); i++) {
				JSONObject sortObj = sortFields.getJSONObject(i);
				// A sort order is written only when it is not "asc" in any letter case. For
				// example, {field: B, sortOrder: desc} gives "B desc", while {field: A, sortOrder:
				// ASC} gives "A".
				sortOrder = sortObj.has(SORT_ORDER)
						&& !sortObj.getJSONObject(SORT_ORDER).get(EXPR_VAL).toString().equalsIgnoreCase("asc")
								? SPACE.concat(sortObj.getJSONObject(SORT_ORDER).getString(EXPR_VAL))
								: "";
				sortStrBuffer.append(sortObj.getJSONObject(FIELD_VAL).getString(EXPR_VAL).concat(sortOrder));
				// A comma goes between entries but not after the last one.
				if (i + 1 < sortFields.length()) {
					sortStrBuffer.append(DelugeSyntaxes.COMMA);
				}
			}
			sortStr = sortStrBuffer.toString();
			// An empty sortBy array adds no SORTVALUE, so the sort clause is trimmed away.
			if (!sortStr.isEmpty()) {
				fetchDetail.put(DelugeSyntaxes.SORTVALUE, sortStr);
			}
		}

		if (valueJSON.has(FROM_INDEX)) {
			fetchDetail.put(DelugeSyntaxes.FROM_RANGE, valueJSON.getJSONObject(FROM_INDEX).get(EXPR_VAL));
		}
		if (valueJSON.has(TO_INDEX)) {
			fetchDetail.put(DelugeSyntaxes.TO_RANGE, valueJSON.getJSONObject(TO_INDEX).get(EXPR_VAL));
		}
		if (valueJSON.has(FIELDS_TO_FETCH)) {
			fetchDetail.put(DelugeSyntaxes.FETCHFIELDLINKNAME, valueJSON.getJSONObject(FIELDS_TO_FETCH).get(EXPR_VAL));
		}
		// The JSON key here is the placeholder text "<FETCHLOOKUPFIELDLINKNAME>" itself.
		if (valueJSON.has(DelugeSyntaxes.FETCHLOOKUPFIELDLINKNAME)) {
			fetchDetail.put(DelugeSyntaxes.FETCHLOOKUPFIELDLINKNAME,
					valueJSON.getJSONObject(DelugeSyntaxes.FETCHLOOKUPFIELDLINKNAME).getString(EXPR_VAL));
		}
		// Stored as text so that getSyntaxDef's equals("true") check matches both a JSON boolean
		// and a JSON string.
		if (valueJSON.has("fetchAll")) {
			fetchDetail.put("FETCHALL", valueJSON.getJSONObject("fetchAll").get(EXPR_VAL).toString());
		}
		// Uses the two-argument getSyntaxDef, so no statementMap is involved.
		return template.getSyntaxDef(template.getFetchSyntax(), fetchDetail);
	}
	
	/**
	 * Renders AGGREGATE_SYNTAX from the visual JSON. For example, Orders, "ID > 5",
	 * aggregateFunction "sum" and appliedField "Amount" yield "Orders[ID > 5].sum(Amount)".
	 */
	public String generateAggregateStatementfromJSON(JSONObject valueJSON,DelugeSyntaxes template, String tabSpace) throws Exception {
		HashMap<String, Object> fetchDetail = new HashMap<>();
		String sortOrder,sortStr;
		
		fetchDetail.put(FORMLINKNAME, valueJSON.getJSONObject(FORM_LINK_NAME).getString(EXPR_VAL));
		fetchDetail.put(CONDITION, valueJSON.getJSONObject(CRITERIA_DISPLAY).get(EXPR_VAL));
		
		if (valueJSON.has(SORT_BY)) {
			JSONArray sortFields = valueJSON.getJSONArray(SORT_BY);
			StringBuilder sortStrBuffer = new StringBuilder();
			for (int i = 0; i < sortFields.length(); i++) {
				JSONObject sortObj = sortFields.getJSONObject(i);
				sortOrder = sortObj.has(SORT_ORDER)
						&& !sortObj.getJSONObject(SORT_ORDER).get(EXPR_VAL).toString().equalsIgnoreCase("asc")
								? SPACE.concat(sortObj.getJSONObject(SORT_ORDER).getString(EXPR_VAL))
								: "";
				sortStrBuffer.append(sortObj.getJSONObject(FIELD_VAL).getString(EXPR_VAL).concat(sortOrder));
				if (i + 1 < sortFields.length()) {
					sortStrBuffer.append(DelugeSyntaxes.COMMA);
				}
			}
			sortStr = sortStrBuffer.toString();
			if (!sortStr.isEmpty()) {
				fetchDetail.put(DelugeSyntaxes.SORTVALUE, sortStr);
			}
		}

		if (valueJSON.has(FROM_INDEX)) {
			fetchDetail.put(DelugeSyntaxes.FROM_RANGE, valueJSON.getJSONObject(FROM_INDEX).get(EXPR_VAL));
		}
		if (valueJSON.has(TO_INDEX)) {
			fetchDetail.put(DelugeSyntaxes.TO_RANGE, valueJSON.getJSONObject(TO_INDEX).get(EXPR_VAL));
		}
		// aggregateFunction is required and fills <FUNCTION>.
		fetchDetail.put(DelugeSyntaxes.FUNCTION,
				valueJSON.getJSONObject(DelugeSyntaxes.AGGREGATE_FUNCTION).get(EXPR_VAL));
		// Without appliedField, the optional segment drops, leaving empty brackets such as
		// ".count()".
		if (valueJSON.has("appliedField")) {
			fetchDetail.put(DelugeSyntaxes.FIELDLINKNAME,
					valueJSON.getJSONObject("appliedField").get(EXPR_VAL));
		}
		// The aggregate template passes isFetchSyntax, so the fetch trimming in getSyntaxDef also
		// runs for it.
		return template.getSyntaxDef(template.getAggregateSyntax(), fetchDetail);
	}
}
