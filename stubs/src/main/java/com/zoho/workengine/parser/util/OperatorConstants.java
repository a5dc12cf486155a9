// Stand-in for the script parser's operator and type constants: operator codes of the lexer's token types, result types of operators, constant types and reserved names.
package com.zoho.workengine.parser.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.antlr.runtime.tree.CommonTree;

public class OperatorConstants
{
    // Operator codes.
    private static final int ADD = 1;
    private static final int SUB = 2;
    private static final int MUL = 3;
    private static final int DIV = 4;
    private static final int MOD = 5;

    // Token types of the parser.
    private static final int MINUS = 747;
    private static final int PLUS = 748;
    private static final int ASSIGN = 749;
    private static final int OR = 752;
    private static final int AND = 753;
    private static final int STAR = 756;
    private static final int SLASH = 757;
    private static final int PERCENT = 758;
    private static final int RELATIONAL = 807;
    private static final int IN = 354;
    private static final int NOT_IN = 86;
    private static final int IS_NOT = 85;
    private static final int IS = 766;
    private static final int INT_LITERAL = 750;
    private static final int DECIMAL_LITERAL = 751;
    private static final int BOOLEAN_LITERAL = 698;
    private static final int STRING_LITERAL = 808;
    private static final int DATE_LITERAL = 809;
    private static final int NULL_LITERAL = 768;

    /** Put in place of a user that matched no one, so a criteria on it matches no record. */
    public static final String INVALID_USER_NAME = "-1";
    /** Put in place of an option that matched no id, so a criteria on it matches no record. */
    public static final Long INVALID_OPTION_ID = Long.valueOf(-1L);

    private static final Set<String> DELUGE_TYPES = new HashSet<>(Arrays.asList(
            "STRING", "BIGINT", "DECIMAL", "BOOLEAN", "TIMESTAMP", "DATE", "TIME", "MAP", "KEYVALUE",
            "LIST", "STRINGLIST", "BIGINTLIST", "DECIMALLIST", "BOOLLIST", "TIMESTAMPLIST", "MAPLIST", "XMLLIST",
            "COLLECTION", "OBJECT", "NULLTYPE", "XML", "FILE", "CONNECTION", "RESPONSEOBJECT"));
    private static final Set<String> GROUP_FIELD_TYPES = new HashSet<>(Arrays.asList("Name Field", "Address Field"));
    private static final Set<String> SYSTEM_FIELDS = caseless("ID", "Added_User", "Added_Time", "Modified_User",
            "Modified_Time", "Added_User_IP_Address", "Modified_User_IP_Address");
    private static final Set<String> RESERVED_FETCH_KEYWORDS = caseless("INPUT", "OLD", "ZOHO", "ROW", "THIS");
    private static final Set<String> CLIENT_TASKS = caseless("select", "deselect", "selectall", "deselectall");
    private static final Set<String> WEEK_DAYS = caseless("monday", "tuesday", "wednesday", "thursday", "friday",
            "saturday", "sunday", "mon", "tue", "wed", "thu", "fri", "sat", "sun");
    private static final Set<String> LIST_TYPES = new HashSet<>(Arrays.asList(
            "LIST", "STRINGLIST", "BIGINTLIST", "DECIMALLIST", "BOOLLIST", "TIMESTAMPLIST", "MAPLIST", "XMLLIST"));
    private static final String TIME_PATTERN = "\\d{1,2}:\\d{2}(:\\d{2})?(\\s*[AaPp][Mm])?";

    // Workflow action codes.
    private static final Set<Integer> FORM_ACTIONS = new HashSet<>(Arrays.asList(1, 2, 3, 5, 6, 10, 11, 12, 13, 14, 15, 16, 21, 22, 23, 24, 25, 51));
    // Actions that run on a stored record, whose fields are in scope (those that also get "formdata").
    private static final Set<Integer> RECORD_ACTIONS = new HashSet<>(Arrays.asList(2, 6, 13, 16, 22));
    // Subform row actions, where "row" is a new record.
    private static final Set<Integer> SUBFORM_ACTIONS = new HashSet<>(Arrays.asList(21, 23, 24));

    private static Set<String> caseless(String... names)
    {
        Set<String> set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        set.addAll(Arrays.asList(names));
        return set;
    }

    private OperatorConstants()
    {
    }

    // ---- operators

    /** The operator code (1 add, 2 sub, 3 mul, 4 div, 5 mod) of an operator token type; -1 for any other type. */
    public static int getOperatorForLexerType(int tokenType)
    {
        switch (tokenType) {
            case PLUS:
                return ADD;
            case MINUS:
                return SUB;
            case STAR:
                return MUL;
            case SLASH:
                return DIV;
            case PERCENT:
                return MOD;
            default:
                return -1;
        }
    }

    public static boolean isArithmeticOperator(int operator)
    {
        return operator >= ADD && operator <= MOD;
    }

    public static boolean isArithmeticOperatorForLexerType(int tokenType)
    {
        return isArithmeticOperator(getOperatorForLexerType(tokenType));
    }

    /** True for the token types of two-operand nodes whose value is true or false. */
    public static boolean isBooleanOpr(int tokenType)
    {
        switch (tokenType) {
            case RELATIONAL:
            case AND:
            case OR:
            case IN:
            case NOT_IN:
            case IS:
            case IS_NOT:
            case ASSIGN:
                return true;
            default:
                return false;
        }
    }

    /**
     * The type of "l op r" for an arithmetic operator code, or null when the operand types do not
     * go together. Numbers give BIGINT, or DECIMAL once a decimal or a division is involved; text
     * joins with anything under +, and repeats under * with a number; date-times add up and
     * subtract to a number of milliseconds; an OBJECT operand makes the result OBJECT.
     */
    public static String findExprDataType(int operator, String lType, String rType, CommonTree expressionTree)
    {
        if (!isArithmeticOperator(operator) || lType == null || rType == null) {
            return null;
        }
        if (lType.equals("OBJECT") || rType.equals("OBJECT")) {
            return "OBJECT";
        }
        boolean lNum = isNumeric(lType);
        boolean rNum = isNumeric(rType);
        if (lNum && rNum) {
            if (operator == DIV || lType.equals("DECIMAL") || rType.equals("DECIMAL")) {
                return "DECIMAL";
            }
            return "BIGINT";
        }
        boolean lDate = isDate(lType);
        boolean rDate = isDate(rType);
        switch (operator) {
            case ADD:
                if (isString(lType) || isString(rType)) {
                    return "STRING";
                }
                if (lDate && rDate) {
                    return "TIMESTAMP";
                }
                return null;
            case SUB:
                return (lDate && rDate) ? "BIGINT" : null;
            case MUL:
                if ((isString(lType) && rType.equals("BIGINT")) || (lType.equals("BIGINT") && isString(rType))) {
                    return "STRING";
                }
                return ((lDate && rNum) || (lNum && rDate)) ? "BIGINT" : null;
            case DIV:
                return ((lDate && rNum) || (lNum && rDate)) ? "DECIMAL" : null;
            default:
                return null;
        }
    }

    // ---- constants

    /** The type of a literal token (750 BIGINT, 751 DECIMAL, 698 BOOLEAN, 808 STRING, 809 TIMESTAMP unless it is a time, 768 NULLTYPE); null for anything else. */
    public static String getConstantDataType(int tokenType, String text)
    {
        switch (tokenType) {
            case INT_LITERAL:
                return "BIGINT";
            case DECIMAL_LITERAL:
                return "DECIMAL";
            case BOOLEAN_LITERAL:
                return "BOOLEAN";
            case STRING_LITERAL:
                return "STRING";
            case DATE_LITERAL:
                return isTimeConstant(text) ? null : "TIMESTAMP";
            case NULL_LITERAL:
                return "NULLTYPE";
            default:
                return null;
        }
    }

    private static String unquote(String text)
    {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        if (value.length() > 1 && (value.startsWith("'") || value.startsWith("\""))) {
            value = value.substring(1, value.length() - 1);
        }
        return value.trim();
    }

    /** True for a quoted time of day such as '10:30' or '10:30:15 PM'. */
    public static boolean isTimeConstant(String text)
    {
        String value = unquote(text);
        return value != null && value.matches(TIME_PATTERN);
    }

    /** True for a week day name ('Monday', 'mon'), which date functions take as it is. */
    public static boolean isWeekBuiltInDateFmt(String text)
    {
        String value = unquote(text);
        return value != null && WEEK_DAYS.contains(value);
    }

    /**
     * Reads a date constant in the application's date format, with or without a time of day (or
     * a time of day alone when isTime), in the application's time zone (the default one when the
     * application has none). Throws ParseException when the text does not fit.
     */
    public static Date getDateFromConstant(String text, String dateFormat, String appTimeZone, String defaultTimeZone, boolean isTime) throws ParseException
    {
        String value = unquote(text);
        String zone = appTimeZone != null ? appTimeZone : defaultTimeZone;
        List<String> patterns = isTime
                ? Arrays.asList("HH:mm:ss", "HH:mm", "hh:mm:ss a", "hh:mm a")
                : Arrays.asList(dateFormat + " HH:mm:ss", dateFormat + " HH:mm", dateFormat + " hh:mm:ss a", dateFormat + " hh:mm a", dateFormat);
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            if (zone != null) {
                format.setTimeZone(TimeZone.getTimeZone(zone));
            }
            java.text.ParsePosition position = new java.text.ParsePosition(0);
            Date date = format.parse(value, position);
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        throw new ParseException(value, 0);
    }

    /** A THIS.<name> constant; the script language this stands in for has none besides THIS.VARIABLES, which callers treat apart. */
    public static boolean isThisFieldConstant(String name)
    {
        return false;
    }

    public static String getThisFieldConstantType(String name)
    {
        return null;
    }

    // ---- type names

    /** True for the built-in type names; false for form names and group field types. */
    public static boolean isDelugeType(String type)
    {
        return type != null && DELUGE_TYPES.contains(type.toUpperCase());
    }

    /** True for the group field types (name, address). */
    public static boolean isGroupField(String type)
    {
        return GROUP_FIELD_TYPES.contains(type);
    }

    public static boolean isNumeric(String type)
    {
        return "BIGINT".equalsIgnoreCase(type) || "DECIMAL".equalsIgnoreCase(type);
    }

    public static boolean isDate(String type)
    {
        return "TIMESTAMP".equalsIgnoreCase(type) || "DATE".equalsIgnoreCase(type) || "TIME".equalsIgnoreCase(type);
    }

    public static boolean isString(String type)
    {
        return "STRING".equalsIgnoreCase(type);
    }

    public static boolean isBoolean(String type)
    {
        return "BOOLEAN".equalsIgnoreCase(type);
    }

    /**
     * True when a value of type found may be passed where declared is expected although the names
     * differ: a number for a decimal, a date for a date-time and back, any list or collection for
     * a list, a collection or key-value for a map.
     */
    public static boolean skipAssignCombination(String declared, String found)
    {
        if (declared == null || found == null) {
            return false;
        }
        String d = declared.toUpperCase();
        String f = found.toUpperCase();
        if (d.equals("DECIMAL") && f.equals("BIGINT")) {
            return true;
        }
        if ((d.equals("DATE") && f.equals("TIMESTAMP")) || (d.equals("TIMESTAMP") && f.equals("DATE"))) {
            return true;
        }
        if (LIST_TYPES.contains(d) && (f.equals("COLLECTION") || (d.equals("LIST") && LIST_TYPES.contains(f)) || f.equals("LIST"))) {
            return true;
        }
        return d.equals("MAP") && (f.equals("KEYVALUE") || f.equals("COLLECTION"));
    }

    // ---- reserved names

    /** The fields every form has, which scripts may read but not set. */
    public static boolean isSystemField(String fieldName)
    {
        return fieldName != null && SYSTEM_FIELDS.contains(fieldName);
    }

    /** The names a fetch path may start from: INPUT, OLD, ZOHO, ROW, THIS. */
    public static boolean isSystemReservedFetKeyWord(String name)
    {
        return name != null && RESERVED_FETCH_KEYWORDS.contains(name);
    }

    /** The client tasks called on a field (select, deselect, selectall, deselectall). */
    public static boolean isClientTask(String functionName)
    {
        return functionName != null && CLIENT_TASKS.contains(functionName);
    }

    // ---- workflow action codes

    /** Actions that belong to a form (as opposed to functions, pages and schedules). */
    public static boolean isFormAction(int workFlowAction)
    {
        return FORM_ACTIONS.contains(workFlowAction);
    }

    /** Actions that run on a stored record, whose fields the script reads directly. */
    public static boolean doBasedWorkflow(int workFlowAction)
    {
        return RECORD_ACTIONS.contains(workFlowAction);
    }

    /** Subform row actions, where "row" is a new record. */
    public static boolean isNewNViewAction(int workFlowAction)
    {
        return SUBFORM_ACTIONS.contains(workFlowAction);
    }
}
