// Stand-in for the script parser's built-in name tables: type names for declarations, form, XML, text, list and map built-ins, client calls and the date filter criteria codes.
package com.zoho.workengine.parser.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class BuiltInFunctions
{
    /**
     * Integration functions known to the engine, keyed by their upper-cased operator. Filled by
     * whoever loads the integration services; empty otherwise.
     */
    public static final Map<String, Object> integrationBuiltInFuncDetail = new HashMap<>();

    // Declared type (upper-cased, as written in a signature) -> internal type name.
    private static final Map<String, String> DECLARED_TYPES = new HashMap<>();
    // Element type -> list type, and back.
    private static final Map<String, String> LIST_OF = new HashMap<>();
    private static final Map<String, String> ELEMENT_OF = new HashMap<>();
    // "<when> <unit>" of a date filter criteria (node 140) -> its code.
    private static final Map<String, Integer> CRITERIA = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    // Function -> {return type, total params, compulsory params, param types}.
    private static final Map<String, Object[]> FORM_FUNCTIONS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    // Task -> {total args, compulsory args}.
    private static final Map<String, Object[]> LIST_TASKS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private static final Map<String, Object[]> MAP_TASKS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    // The functions of the XML evaluator.
    private static final Set<String> XML_FUNCTIONS = caseless("toxml", "toxmllist", "executexpath");
    // Text functions that build a text from a text; the text size limits apply to them.
    private static final Set<String> STRING_FUNCTIONS = caseless("concat", "getalpha", "getalphanumeric", "getprefix",
            "getprefixignorecase", "getsuffix", "getsuffixignorecase", "htmldecode", "htmlencode", "isascii", "left",
            "leftpad", "lower", "ltrim", "mid", "proper", "remove", "removeallalpha", "removeallalphanumeric",
            "removefirstoccurence", "removelastoccurence", "repeat", "replaceall", "replaceallignorecase", "replacefirst",
            "replacefirstignorecase", "reverse", "right", "rightpad", "rtrim", "substring", "subtext", "tolowercase",
            "touppercase", "trim", "upper", "xmldecode", "xmlencode");
    // Calls on a field that the client (browser) carries out.
    private static final Set<String> CLIENT_CALL_FUNCTIONS = caseless("select", "deselect", "selectall", "deselectall");
    private static final Set<String> BLUEPRINT_FUNCTIONS = caseless("thisapp.blueprint.changestage", "thisapp.blueprint.executetransition");

    static
    {
        String[][] declared = {
            { "STRING", "STRING" }, { "TEXT", "STRING" },
            { "INT", "BIGINT" }, { "BIGINT", "BIGINT" }, { "LONG", "BIGINT" }, { "NUMBER", "BIGINT" },
            { "FLOAT", "DECIMAL" }, { "DECIMAL", "DECIMAL" },
            { "BOOL", "BOOLEAN" }, { "BOOLEAN", "BOOLEAN" },
            { "DATE", "DATE" }, { "DATETIME", "TIMESTAMP" }, { "TIMESTAMP", "TIMESTAMP" }, { "TIME", "TIME" },
            { "MAP", "MAP" }, { "KEYVALUE", "MAP" }, { "COLLECTION", "COLLECTION" },
            { "LIST", "LIST" }, { "LIST:STRING", "STRINGLIST" }, { "LIST:INT", "BIGINTLIST" },
            { "LIST:FLOAT", "DECIMALLIST" }, { "LIST:DATE", "TIMESTAMPLIST" }, { "LIST:BOOL", "BOOLLIST" },
            { "LIST:MAP", "MAPLIST" }, { "LIST:XML", "XMLLIST" },
            { "XML", "XML" }, { "FILE", "FILE" }, { "CONNECTION", "CONNECTION" }, { "OBJECT", "OBJECT" } };
        for (String[] pair : declared) {
            DECLARED_TYPES.put(pair[0], pair[1]);
        }
        String[][] lists = { { "OBJECT", "LIST" }, { "STRING", "STRINGLIST" }, { "BIGINT", "BIGINTLIST" },
            { "BOOLEAN", "BOOLLIST" }, { "DECIMAL", "DECIMALLIST" }, { "TIMESTAMP", "TIMESTAMPLIST" },
            { "MAP", "MAPLIST" }, { "XML", "XMLLIST" } };
        for (String[] pair : lists) {
            LIST_OF.put(pair[0], pair[1]);
            ELEMENT_OF.put(pair[1], pair[0]);
        }
        LIST_OF.put("DATE", "TIMESTAMPLIST");
        LIST_OF.put("KEYVALUE", "MAPLIST");

        // 376..396 as the executors switch on them: a window of n units back or ahead, the whole
        // previous, next or current unit, and the single unit n units ago.
        CRITERIA.put("last days", 376);
        CRITERIA.put("last weeks", 377);
        CRITERIA.put("last months", 378);
        CRITERIA.put("last years", 379);
        CRITERIA.put("last day", 376);
        CRITERIA.put("last week", 380);
        CRITERIA.put("last month", 381);
        CRITERIA.put("last year", 382);
        CRITERIA.put("next days", 383);
        CRITERIA.put("next weeks", 384);
        CRITERIA.put("next months", 385);
        CRITERIA.put("next years", 386);
        CRITERIA.put("next day", 383);
        CRITERIA.put("next week", 387);
        CRITERIA.put("next month", 388);
        CRITERIA.put("next year", 389);
        CRITERIA.put("this week", 390);
        CRITERIA.put("this month", 391);
        CRITERIA.put("this year", 392);
        CRITERIA.put("ago days", 393);
        CRITERIA.put("ago weeks", 394);
        CRITERIA.put("ago months", 395);
        CRITERIA.put("ago years", 396);
        CRITERIA.put("ago day", 393);
        CRITERIA.put("ago week", 394);
        CRITERIA.put("ago month", 395);
        CRITERIA.put("ago year", 396);

        FORM_FUNCTIONS.put("getFieldValue", new Object[] { "OBJECT", 1, 1, new String[] { "STRING" } });
        FORM_FUNCTIONS.put("getFieldNames", new Object[] { "STRINGLIST", 0, 0, new String[0] });

        LIST_TASKS.put("add", new Object[] { 1, 1 });
        LIST_TASKS.put("addAll", new Object[] { 1, 1 });
        LIST_TASKS.put("remove", new Object[] { 1, 1 });
        LIST_TASKS.put("removeElement", new Object[] { 1, 1 });
        LIST_TASKS.put("removeAll", new Object[] { 1, 1 });
        LIST_TASKS.put("clear", new Object[] { 0, 0 });
        LIST_TASKS.put("sort", new Object[] { 1, 0 });
        MAP_TASKS.put("put", new Object[] { 2, 1 });
        MAP_TASKS.put("putAll", new Object[] { 1, 1 });
        MAP_TASKS.put("remove", new Object[] { 1, 1 });
        MAP_TASKS.put("clear", new Object[] { 0, 0 });
    }

    private static Set<String> caseless(String... names)
    {
        Set<String> set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        set.addAll(Arrays.asList(names));
        return set;
    }

    private BuiltInFunctions()
    {
    }

    // ---- declared types

    /** True when a parameter type is a built-in type (not a form name). */
    public static boolean isUserDefinedArgType(String declaredType)
    {
        return declaredType != null && DECLARED_TYPES.containsKey(declaredType.toUpperCase());
    }

    /** The internal type of a parameter's declared type ("int" -> BIGINT, "date" -> DATE); null for a form name. */
    public static String getDelugeArgType(String declaredType)
    {
        return declaredType == null ? null : DECLARED_TYPES.get(declaredType.toUpperCase());
    }

    /** The internal type of a declared return type, dates as TIMESTAMP, as values are typed; null when unknown. */
    public static String getDelugeReturnType(String declaredType)
    {
        if (declaredType == null) {
            return null;
        }
        String upper = declaredType.toUpperCase();
        if (upper.equals("VOID")) {
            return "VOID";
        }
        String type = DECLARED_TYPES.get(upper);
        return "DATE".equals(type) ? "TIMESTAMP" : type;
    }

    /** The return type as the signature shows it: as getDelugeReturnType, but a date stays DATE. */
    public static String getDelugeReturnTypeForDisplay(String declaredType)
    {
        if (declaredType == null) {
            return null;
        }
        String upper = declaredType.toUpperCase();
        return upper.equals("VOID") ? "VOID" : DECLARED_TYPES.get(upper);
    }

    /** The list type holding values of the given type (STRING -> STRINGLIST); LIST for any other. */
    public static String getListType(String elementType)
    {
        String listType = elementType == null ? null : LIST_OF.get(elementType.toUpperCase());
        return listType == null ? "LIST" : listType;
    }

    /** The type of the values of a list type (STRINGLIST -> STRING, LIST -> OBJECT); any other type is its own element type. */
    public static String getListElementType(String listType)
    {
        String elementType = listType == null ? null : ELEMENT_OF.get(listType.toUpperCase());
        return elementType == null ? listType : elementType;
    }

    // ---- functions and tasks

    /** Functions on the current form (or a record variable): getFieldValue, getFieldNames. */
    public static boolean isFormRelatedFunction(String functionName)
    {
        return functionName != null && FORM_FUNCTIONS.containsKey(functionName);
    }

    /** {return type, total parameters, compulsory parameters, parameter types}, or null. */
    public static Object[] getBuiltInFunctionDetail(String functionName, boolean isTask)
    {
        return functionName == null ? null : FORM_FUNCTIONS.get(functionName);
    }

    public static boolean isXMLFunction(String functionName)
    {
        return functionName != null && XML_FUNCTIONS.contains(functionName);
    }

    public static boolean isNewStringFunction(String functionName)
    {
        return functionName != null && STRING_FUNCTIONS.contains(functionName);
    }

    public static boolean isBuiltInFunction(String functionName)
    {
        return isFormRelatedFunction(functionName) || isXMLFunction(functionName) || isNewStringFunction(functionName);
    }

    public static boolean isListBuiltInTask(String functionName)
    {
        return functionName != null && LIST_TASKS.containsKey(functionName);
    }

    public static boolean isMapBuiltInTask(String functionName)
    {
        return functionName != null && MAP_TASKS.containsKey(functionName);
    }

    public static boolean isBuiltInTask(String functionName)
    {
        return isListBuiltInTask(functionName) || isMapBuiltInTask(functionName);
    }

    /** {total arguments, compulsory arguments} of a list or map task, or null. */
    public static Object[] getBuiltInTaskDetail(String functionName)
    {
        if (isListBuiltInTask(functionName)) {
            return LIST_TASKS.get(functionName);
        }
        return isMapBuiltInTask(functionName) ? MAP_TASKS.get(functionName) : null;
    }

    /** Calls on a field carried out by the client: select, deselect, selectall, deselectall. */
    public static boolean isClientCallFunction(String functionName)
    {
        return functionName != null && CLIENT_CALL_FUNCTIONS.contains(functionName);
    }

    public static boolean isBlueprintRelatedFunc(String completeFunctionName)
    {
        return completeFunctionName != null && BLUEPRINT_FUNCTIONS.contains(completeFunctionName);
    }

    /** Portal user functions; this stand-in knows of none, so portal calls are reported as unknown functions. */
    public static boolean isPortalFunction(String completeFunctionName)
    {
        return false;
    }

    // ---- date filter criteria (node 140: "<field> in last 3 days", "... this month", "... 2 weeks ago")

    /** True for "<when> <unit>" of a known date filter, e.g. "last days", "this month", "ago weeks" (any case). */
    public static boolean isValidCriteria(String criteria)
    {
        return criteria != null && CRITERIA.containsKey(normalize(criteria));
    }

    /** The code (376..396) of a date filter; null when unknown. */
    public static Integer getBuiltInInt(String criteria, String unused)
    {
        return criteria == null ? null : CRITERIA.get(normalize(criteria));
    }

    private static String normalize(String criteria)
    {
        return criteria.trim().replaceAll("\\s+", " ");
    }
}
