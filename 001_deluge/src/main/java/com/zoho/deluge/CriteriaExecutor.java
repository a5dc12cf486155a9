/*
 * Evaluates boolean criteria strings against a map of named values. parseCriteria turns the text
 * into an ANTLR tree, and evaluateCriteria walks it: it negates, short-circuits AND/OR, sends
 * relative-date filter nodes to evaluateFilterCriteria, and compares two operands once
 * evaluateExpression has reduced each to a Java value. evaluateExpression works on a value stack:
 * leaves push constants, map entries or system date values, and binary nodes push both children,
 * then pop the right before the left. Function nodes go through evaluateFunction, which builds a
 * typed argument list with getArgumentDetails and calls the matching EvalBuiltInFunction method by
 * reflection. The value map, format, time zones and limits are instance state that every step
 * shares, and each evaluateCriteria call replaces the value map, so every nested lookup reads the
 * map of the latest call.
 */
package com.zoho.deluge;

import com.zoho.deluge.execute.EvalBuiltInFunction;
import com.zoho.deluge.function.DelugeFunctionUtil;
import com.zoho.deluge.function.RunTimeArg;
import com.zoho.deluge.query.QueryUtil;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.datatype.DatatypeFactoryImpl;
import com.zoho.workengine.parser.grammar.ApplicationParser;
import com.zoho.workengine.parser.grammar.ExpressionLexer;
import com.zoho.workengine.parser.tool.ANTLRCaseInSensitiveStringStream;
import com.zoho.workengine.parser.util.BuiltInFunctions;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;

public class CriteriaExecutor {

    /**
     * Date and time format string passed to every constant conversion, type cast and
     * EvalBuiltInFunction instance this class creates; every constructor sets it.
     */
    public String userFormat;
    /**
     * Forwarded unchanged to conversions, casts and built-in functions; null unless a constructor
     * or setter supplies them.
     */
    public String fromTimeZone, toTimeZone;
    /**
     * Starts as true and nothing in this class changes it; it goes to constant parsing, argument
     * casts and each EvalBuiltInFunction, while the applied-variable cast in getArgumentDetails
     * passes a literal true instead.
     */
    public Boolean is24HrFormat = true;
    /**
     * Read only for the dotted system-field form in evaluateExpression, under the key "System."
     * plus the field name; while null, those fields evaluate to null. Only the constructor taking
     * a HashMap fills it.
     */
    public HashMap<String, Object> systemVariables = null;
    /**
     * Only stored and returned by its accessors; the getter unboxes it, so the setter must run
     * before the getter.
     */
    public Boolean isExternalListBracketsNeeded;
    /**
     * Variable values for the current evaluation, keyed by name. Leaf lookups, the today, now,
     * tomorrow and yesterday values, and input fields all read it, so it must be set before
     * evaluateExpression(String) meets a non-constant name.
     */
    public HashMap<String, Object> values = null;
    /**
     * Handed to every EvalBuiltInFunction this class creates; starts as an empty map, and
     * setBuiltInLimitations replaces the reference rather than adding entries.
     */
    public Map<String, Object> builtInTasksLimitaion = new HashMap<String, Object>();
    /**
     * Only stored and returned; no evaluation step here reads it, and constant leaves use
     * DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY instead.
     */
    public DatatypeFactory datatypeFactory;

    public String getUserFormat() {
        return userFormat;
    }

    public void setUserFormat(String userFormat) {
        this.userFormat = userFormat;
    }

    /**
     * Called at the start of each private evaluateCriteria, so the map passed last is the one
     * every nested lookup reads.
     */
    public void setValueMap(HashMap<String, Object> values) {
        this.values = values;
    }

    public String getFromTimeZone() {
        return fromTimeZone;
    }

    public void setFromTimeZone(String fromTimeZone) {
        this.fromTimeZone = fromTimeZone;
    }

    public String getToTimeZone() {
        return toTimeZone;
    }

    public void setToTimeZone(String toTimeZone) {
        this.toTimeZone = toTimeZone;
    }

    public void setisExternalListBracketsNeeded(boolean isExternalListBracketsNeeded) {
        this.isExternalListBracketsNeeded = isExternalListBracketsNeeded;
    }

    public boolean isExternalListBracketsNeeded() {
        return this.isExternalListBracketsNeeded;
    }

    public DatatypeFactory getDatatypeFactory() {
        return datatypeFactory;
    }

    /**
     * Each constructor sets only the fields it takes; the others keep their declared defaults, so
     * time zones, system variables and the value map start as null and is24HrFormat as true.
     */
    public CriteriaExecutor(String userFormat) {
        this.userFormat = userFormat;
    }

    public CriteriaExecutor(String userFormat, DatatypeFactory datatypeFactory) {
        this.userFormat = userFormat;
        this.datatypeFactory = datatypeFactory;
    }

    public CriteriaExecutor(String userFormat, HashMap<String, Object> systemProps) {
        this.userFormat = userFormat;
        this.systemVariables = systemProps;
    }

    public CriteriaExecutor(String userFormat, String fromTimeZone) {
        this.userFormat = userFormat;
        this.fromTimeZone = fromTimeZone;
    }

    public CriteriaExecutor(String userFormat, String fromTimeZone, DatatypeFactory datatypeFactory) {
        this.userFormat = userFormat;
        this.fromTimeZone = fromTimeZone;
        this.datatypeFactory = datatypeFactory;
    }

    public CriteriaExecutor(String userFormat, String fromTimeZone, String toTimeZone) {
        this.userFormat = userFormat;
        this.fromTimeZone = fromTimeZone;
        this.toTimeZone = toTimeZone;
    }

    public CriteriaExecutor(String userFormat, String fromTimeZone, String toTimeZone, DatatypeFactory datatypeFactory) {
        this.userFormat = userFormat;
        this.fromTimeZone = fromTimeZone;
        this.toTimeZone = toTimeZone;
        this.datatypeFactory = datatypeFactory;
    }

    /**
     * 
     * method to set Builtin Task limitations
     * 
     */
    public void setBuiltInLimitations(Map<String, Object> limitations) {
        builtInTasksLimitaion = limitations;
    }

    /**
     * Method takes a criteria expression to evaluate the result.
     * 
     * @param expression
     * @param values
     * @return true / false.
     * @throws Exception
     */
    public boolean evaluateCriteria(String expression, HashMap<String, Object> values) throws Exception {
        // The text is parsed again on every call, because no tree is kept between calls; the given
        // map becomes the instance's value map through the private overload.
        CommonTree boolTree = parseCriteria(expression);
        return evaluateCriteria(boolTree, values);
    }

    /**
     * Parses a criteria expression and returns the parse tree for the same.
     * 
     * @param criteriaExpression
     *            - Criteria expression to parse
     * @return - The parse tree for the criteria expression
     * @throws RecognitionException
     */
    private CommonTree parseCriteria(String criteriaExpression) throws RecognitionException {

        // Input goes through the case-insensitive string stream before lexing; the parser starts
        // at its booleanExpression rule, and the tree of that rule's result is returned.
        ExpressionLexer expLex = new ExpressionLexer(new ANTLRCaseInSensitiveStringStream(criteriaExpression));
        CommonTokenStream tokenStream = new CommonTokenStream(expLex);
        ApplicationParser expParser = new ApplicationParser(tokenStream);
        CommonTree workflowTree = expParser.booleanExpression().getTree();
        return workflowTree;
    }

    /**
     * Method converts the supplied datetime value to just date (by setting time
     * to zero).
     * 
     * @param time
     * @return
     */
    public Timestamp setTimeToZero(Timestamp time) {

        // Calendar.getInstance uses the JVM default time zone, so midnight here is midnight in
        // that zone, not in fromTimeZone or toTimeZone. Example: 14:35:12.250 on some day becomes
        // 00:00:00.000 on that same day; a new Timestamp is returned and the argument is left
        // unchanged.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time.getTime());
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        return new Timestamp(cal.getTimeInMillis());
    }

    private boolean evaluateFilterCriteria(CommonTree boolTree) throws Exception {

        // The texts of the first two children, joined by one space, form the operator phrase that
        // BuiltInFunctions validates and later maps to the integer code used in the switch; a
        // phrase that fails validation makes the whole filter false.
        String criteriaString = boolTree.getChild(0).getText() + " " + boolTree.getChild(1).getText();
        if (BuiltInFunctions.isValidCriteria(criteriaString)) {
            CommonTree argTree = (CommonTree)boolTree.getChild(2);
            // Extracting the count as a Long from the argument
            CommonTree countTree = (CommonTree)argTree.getFirstChildWithType(141);
            // The count is optional and stays null when the argument has no child of that type.
            // When present, its expression is evaluated and the text of the result is parsed with
            // Long.parseLong, so a result such as 2.5 throws NumberFormatException.
            Long count = countTree == null ? null : Long.parseLong(evaluateExpression((CommonTree)countTree.getChild(0)).toString());
            // Extracting the field name as a String from the argument
            CommonTree fieldTree = (CommonTree)argTree.getFirstChildWithType(17);
            // The field node's first child gives the name, which is parsed and evaluated again as
            // an expression string, so it resolves like any other leaf: value map first, then the
            // system date words.
            String fieldName = fieldTree.getChild(0).getText();
            Object fieldValObj = evaluateExpression(fieldName);

            // A date is widened to a Timestamp at midnight, so every window test below compares
            // milliseconds; any other value must already be a Timestamp or the cast throws.
            Timestamp fieldValue = null;
            if (fieldValObj instanceof Date) {
                fieldValue = new Timestamp(((Date)fieldValObj).getTime());
                fieldValue = setTimeToZero(fieldValue);
            } else {
                fieldValue = (Timestamp)fieldValObj;
            }

            // To get the Integer Value of the operator
            Integer oprInt = BuiltInFunctions.getBuiltInInt(criteriaString, null);
            // One helper instance serves every boundary calculation below; it is built from this
            // executor's format, zones, hour style and limits.
            EvalBuiltInFunction evalBuiltinFunc = new EvalBuiltInFunction(userFormat, fromTimeZone, toTimeZone, is24HrFormat, builtInTasksLimitaion);

            // The reference time is whatever the name now evaluates to: a value map entry with
            // that name first, otherwise the leaf rules in evaluateExpression, not the machine
            // clock.
            Timestamp appNow = (Timestamp)evaluateExpression("now");
            // Each case sets a lower-bound and an upper-bound test, and the field matches only
            // when both hold; an operator code with no case leaves both false, so the filter is
            // false.
            boolean result1 = false;
            boolean result2 = false;
            Timestamp start = null;
            Timestamp end = null;

            // For return result
            switch (oprInt) {

                // last n days
                case 376:
                    // The window runs from count days before today's midnight up to, but not
                    // including, today's midnight, so today itself is excluded.
                    start = evalBuiltinFunc.setTimeToZero(appNow);
                    end = evalBuiltinFunc.subday(start, count);
                    result1 = fieldValue.getTime() < start.getTime();
                    result2 = fieldValue.getTime() >= end.getTime();
                    break;
                // last n weeks
                case 377:
                    // The lower bound is the start of the current week moved back count weeks,
                    // while the upper bound is today's midnight, so earlier days of the current
                    // week fall inside the window.
                    start = evalBuiltinFunc.tostartofweek(appNow);
                    end = evalBuiltinFunc.setTimeToZero(appNow);
                    result1 = fieldValue.getTime() < end.getTime();
                    result2 = fieldValue.getTime() >= evalBuiltinFunc.subweek(start, count).getTime();
                    break;
                // last n months
                case 378:
                    // Same shape as the weeks case: from the start of the month count months back,
                    // up to today's midnight; the years case below does the same with years.
                    start = evalBuiltinFunc.tostartofmonth(appNow);
                    start = evalBuiltinFunc.submonth(start, count);
                    end = evalBuiltinFunc.setTimeToZero(appNow);
                    result1 = fieldValue.getTime() < end.getTime();
                    result2 = fieldValue.getTime() >= start.getTime();
                    break;
                // last n years
                case 379:
                    start = evalBuiltinFunc.tostartofyear(appNow);
                    start = evalBuiltinFunc.subyear(start, count);
                    end = evalBuiltinFunc.setTimeToZero(appNow);
                    result1 = fieldValue.getTime() < end.getTime();
                    result2 = fieldValue.getTime() >= start.getTime();
                    break;
                // last week
                case 380:
                    // Covers exactly the previous calendar week, from one week before the start of
                    // this week up to that start; the month and year cases below follow the same
                    // pattern.
                    start = evalBuiltinFunc.tostartofweek(appNow);
                    end = evalBuiltinFunc.subweek(start, new Long(1l));
                    result1 = fieldValue.getTime() < start.getTime();
                    result2 = fieldValue.getTime() >= end.getTime();
                    break;
                // last month
                case 381:
                    start = evalBuiltinFunc.tostartofmonth(appNow);
                    end = evalBuiltinFunc.submonth(start, new Long(1l));
                    result1 = fieldValue.getTime() < start.getTime();
                    result2 = fieldValue.getTime() >= end.getTime();
                    break;
                // last year
                case 382:
                    start = evalBuiltinFunc.tostartofyear(appNow);
                    end = evalBuiltinFunc.subyear(start, new Long(1l));
                    result1 = fieldValue.getTime() < start.getTime();
                    result2 = fieldValue.getTime() >= end.getTime();
                    break;
                // next n days
                case 383:
                    // Starts at tomorrow's midnight so that today is excluded, and runs count days
                    // forward with the end excluded.
                    start = evalBuiltinFunc.setTimeToZero(evalBuiltinFunc.addday(appNow, new Long(1l)));
                    end = evalBuiltinFunc.addday(start, count);
                    result1 = fieldValue.getTime() >= start.getTime();
                    result2 = fieldValue.getTime() < end.getTime();
                    break;
                // next n weeks
                case 384:
                    // The next-n cases begin one period after the start of the current period and
                    // end count periods after that.
                    start = evalBuiltinFunc.addweek(evalBuiltinFunc.tostartofweek(appNow), new Long(1l));
                    result1 = fieldValue.getTime() >= start.getTime();
                    result2 = fieldValue.getTime() < evalBuiltinFunc.addweek(start, count).getTime();
                    break;
                // next n months
                case 385:
                    start = evalBuiltinFunc.addmonth(evalBuiltinFunc.tostartofmonth(appNow), new Long(1l));
                    end = evalBuiltinFunc.addmonth(start, count);
                    result1 = fieldValue.getTime() >= start.getTime();
                    result2 = fieldValue.getTime() < end.getTime();
                    break;
                // next n years
                case 386:
                    start = evalBuiltinFunc.addyear(evalBuiltinFunc.tostartofyear(appNow), new Long(1l));
                    end = evalBuiltinFunc.addyear(start, count);
                    result1 = fieldValue.getTime() >= start.getTime();
                    result2 = fieldValue.getTime() < end.getTime();
                    break;
                // next week
                case 387:
                    // The bounds are one and two weeks after the start of this week, which selects
                    // the whole following week.
                    start = evalBuiltinFunc.tostartofweek(appNow);
                    result1 = fieldValue.getTime() >= evalBuiltinFunc.addweek(start, new Long(1l)).getTime();
                    result2 = fieldValue.getTime() < evalBuiltinFunc.addweek(start, new Long(2l)).getTime();
                    break;
                // next month
                case 388:
                    start = evalBuiltinFunc.tostartofmonth(appNow);
                    // end has to be computed before start is overwritten, because both derive from
                    // the start of the current month: end is two months on and start one month on.
                    end = evalBuiltinFunc.addmonth(start, new Long(2l));
                    start = evalBuiltinFunc.addmonth(start, new Long(1l));
                    result1 = fieldValue.getTime() >= start.getTime();
                    result2 = fieldValue.getTime() < end.getTime();
                    break;
                // next year
                case 389:
                    start = evalBuiltinFunc.tostartofyear(appNow);
                    result1 = fieldValue.getTime() >= evalBuiltinFunc.addyear(start, new Long(1l)).getTime();
                    result2 = fieldValue.getTime() < evalBuiltinFunc.addyear(start, new Long(2l)).getTime();
                    break;
                // this week
                case 390:
                    // The this-period cases run from the start of the current period up to the
                    // start of the next one.
                    start = evalBuiltinFunc.tostartofweek(appNow);
                    end = evalBuiltinFunc.addweek(start, new Long(1l));
                    result1 = fieldValue.getTime() >= start.getTime();
                    result2 = fieldValue.getTime() < end.getTime();
                    break;
                // this month
                case 391:
                    start = evalBuiltinFunc.tostartofmonth(appNow);
                    end = evalBuiltinFunc.addmonth(start, new Long(1l));
                    result1 = fieldValue.getTime() >= start.getTime();
                    result2 = fieldValue.getTime() < end.getTime();
                    break;
                // this year
                case 392:
                    start = evalBuiltinFunc.tostartofyear(appNow);
                    end = evalBuiltinFunc.addyear(start, new Long(1l));
                    result1 = fieldValue.getTime() >= start.getTime();
                    result2 = fieldValue.getTime() < end.getTime();
                    break;
                // today minus n days
                case 393:
                    // A single-day window: the day count days before now, from its midnight to the
                    // following midnight. The week, month and year cases below each select one
                    // whole period, count periods back.
                    start = evalBuiltinFunc.setTimeToZero(evalBuiltinFunc.subday(appNow, count));
                    end = evalBuiltinFunc.addday(start, new Long(1l));
                    result1 = fieldValue.getTime() >= start.getTime();
                    result2 = fieldValue.getTime() < end.getTime();
                    break;
                // today minus n weeks
                case 394:
                    start = evalBuiltinFunc.tostartofweek(appNow);
                    start = evalBuiltinFunc.subweek(start, count);
                    end = evalBuiltinFunc.addweek(start, new Long(1l));
                    result1 = fieldValue.getTime() >= start.getTime();
                    result2 = fieldValue.getTime() < end.getTime();
                    break;
                // today minus n months
                case 395:
                    start = evalBuiltinFunc.tostartofmonth(appNow);
                    start = evalBuiltinFunc.submonth(start, count);
                    end = evalBuiltinFunc.addmonth(start, new Long(1l));
                    result1 = fieldValue.getTime() >= start.getTime();
                    result2 = fieldValue.getTime() < end.getTime();
                    break;
                // today minus n years
                case 396:
                    start = evalBuiltinFunc.tostartofyear(appNow);
                    start = evalBuiltinFunc.subyear(start, count);
                    end = evalBuiltinFunc.addyear(start, new Long(1l));
                    result1 = fieldValue.getTime() >= start.getTime();
                    result2 = fieldValue.getTime() < end.getTime();
                    break;
            }
            // Every window is closed at its lower end and open at its upper end, so a value
            // exactly on the upper boundary never matches.
            return result1 && result2;
        }
        return false;
    }

    private Object getDecimalValueForTime(Object timeObj) {

        if (timeObj instanceof Timestamp) {
            // Dates and timestamps become their epoch milliseconds as BigDecimal, so they can be
            // compared with numbers; a Timestamp is not a java.sql.Date, so at most one branch
            // applies, and other values pass through unchanged.
            timeObj = java.math.BigDecimal.valueOf(Double.valueOf(((Timestamp)timeObj).getTime()));
        }
        if (timeObj instanceof java.sql.Date) {
            timeObj = java.math.BigDecimal.valueOf(Double.valueOf(((java.sql.Date)timeObj).getTime()));
        }
        return timeObj;
    }

    /**
     * Method to evaluate the criteria from the Parsetree
     * 
     * @param boolTree
     * @param values
     * @return
     * @throws Exception
     */
    private boolean evaluateCriteria(CommonTree boolTree, HashMap<String, Object> values) throws Exception {
        // The instance value map is replaced before anything is evaluated, so nested expression
        // evaluation reads this map.
        setValueMap(values);
        // Node kinds are tested in order: negation, relative-date filter, function call, AND/OR,
        // other two-child comparisons, then leaves; anything that matches none of them yields
        // false.
        if (boolTree.getType() == 754) {
            // returns the opposite of the sub-expression
            return !(evaluateCriteria((CommonTree)boolTree.getChild(0), values));
        }

        if (boolTree.getType() == 140) {
            return evaluateFilterCriteria(boolTree);
        }

        // A function used as a condition counts as true when it returns any non-null value that is
        // not a Boolean; a null result raises an exception instead of counting as false.
        if (boolTree.getType() == 29) {
            Object returnVal = evaluateFunction((CommonTree)boolTree.getChild(0), values);
            if (CriteriaUtil.isBoolean(returnVal)) {
                return ((Boolean)returnVal).booleanValue();
            } else if (returnVal != null) {
                return true;
            } else {
                throw new Exception("Null Value Error");
            }
        } else if (boolTree.getChildCount() == 2 && (boolTree.getType() == 753 || boolTree.getType() == 752)) {
            boolean leftOprnd = evaluateCriteria((CommonTree)boolTree.getChild(0), values);

            // short-circuit: 753 is the AND node, 752 the OR node
            if (!leftOprnd && boolTree.getType() == 753) {
                return false;
            } else if (leftOprnd && boolTree.getType() == 752) {
                return true;
            }

            // Reached only when the left side does not decide the result, so lookups and errors on
            // the right side happen only in that case.
            boolean rightOprnd = evaluateCriteria((CommonTree)boolTree.getChild(1), values);

            if (boolTree.getType() == 752) {
                return (leftOprnd || rightOprnd);
            } else if (boolTree.getType() == 753) {
                return (leftOprnd && rightOprnd);
            }
        } else if (boolTree.getChildCount() == 2) {

            // Both operands are fully evaluated before the operator is examined; the node text
            // gives the operator symbol and the node type is used for the ordering check further
            // down.
            int operatorInt = boolTree.getType();
            String operator = boolTree.getText();
            CommonTree leftExpr = (CommonTree)boolTree.getChild(0);
            CommonTree rightExpr = (CommonTree)boolTree.getChild(1);
            Timestamp time1, time2;
            Object leftVal, rightVal;
            leftVal = evaluateExpression(leftExpr);
            rightVal = evaluateExpression(rightExpr);

            if (leftVal != null && rightVal != null) {
                if (rightVal instanceof Date && leftVal instanceof Timestamp && QueryUtil.getCriteriaOperator(operator) > 1) {
                    // an order test against a date compares the date-time's day
                    leftVal = new Date(setTimeToZero((Timestamp)leftVal).getTime());
                } else if (leftVal instanceof Date && rightVal instanceof Timestamp && QueryUtil.getCriteriaOperator(operator) > 1) {
                    rightVal = new Date(setTimeToZero((Timestamp)rightVal).getTime());
                } else if (rightVal instanceof Date && leftVal instanceof Timestamp) {
                    Date dt = (Date)rightVal;
                    time1 = new Timestamp(dt.getTime());
                    time1 = setTimeToZero(time1);
                    time2 = new Timestamp(time1.getTime() + (1000 * 60 * 60 * 24));

                    Timestamp time = (Timestamp)leftVal;
                    Boolean conditionVal = (time1.getTime() <= time.getTime()) && (time.getTime() < time2.getTime());
                    // negate for the not-equal operator
                    if (QueryUtil.getCriteriaOperator(operator) == 1) {
                        conditionVal = !conditionVal;
                    }
                    return conditionVal;
                } else if (leftVal instanceof Date && rightVal instanceof Timestamp) {
                    Date dt = (Date)leftVal;
                    time1 = new Timestamp(dt.getTime());
                    time1 = setTimeToZero(time1);
                    time2 = new Timestamp(time1.getTime() + (1000 * 60 * 60 * 24));

                    Timestamp time = (Timestamp)rightVal;
                    Boolean conditionVal = (time1.getTime() <= time.getTime()) && (time.getTime() < time2.getTime());

                    if (QueryUtil.getCriteriaOperator(operator) == 1) {
                        conditionVal = !conditionVal;
                    }
                    return conditionVal;
                }
                // To compare time/date with a number
                if (leftVal instanceof Date || leftVal instanceof Timestamp) {
                    leftVal = getDecimalValueForTime(leftVal);
                }
                if (rightVal instanceof Date || rightVal instanceof Timestamp) {
                    rightVal = getDecimalValueForTime(rightVal);
                }

                // Numbers from any source are rebuilt from their text as BigDecimal, so 5 and 5.0
                // compare by value later; the conversion happens only when both sides are numeric.
                if (CriteriaUtil.isNumeric(leftVal) && CriteriaUtil.isNumeric(rightVal)) {
                    leftVal = new BigDecimal(leftVal + "");
                    rightVal = new BigDecimal(rightVal + "");
                }
            }

            // Nulls are handled before any type check: two nulls are equal, a single null matches
            // only the inequality operators, and every ordering test involving a null is false.
            if (leftVal == null && rightVal == null) {
                if (operator.equals("==") || operator.equals("=") || operator.toLowerCase().equals("is")) {
                    return true;
                } else {
                    return false;
                }
            } else if (leftVal == null || rightVal == null) {
                if (operator.equals("!=") || operator.toLowerCase().equals("is_not")) {
                    return true;
                }
                else {
                    return false;
                }
            } else {

                // For equality between values that are not both numbers, a list on the left means
                // membership, so a list of a and b equals b; otherwise Object.equals decides, so a
                // String never equals a BigDecimal. Numeric equality falls through to the
                // compareTo branch below.
                if (operator.equals("==") || operator.equals("=") || operator.toLowerCase().equals("is")) {
                    if (!(CriteriaUtil.isNumeric(leftVal) && CriteriaUtil.isNumeric(rightVal))) {
                        if (leftVal instanceof ArrayList) {
                            return ((ArrayList)leftVal).contains(rightVal);
                        }
                        return leftVal.equals(rightVal);
                    }
                }

                if (operator.equals("!=")) {
                    // An empty list compared with a value whose text is empty gives false for this
                    // operator.
                    if (leftVal instanceof ArrayList && ((ArrayList)leftVal).isEmpty() && rightVal.toString().equals("")) {
                        return false;
                    }
                    // Numbers compare by value, as in the == branch, so 5 and 5.0 are not unequal.
                    if (CriteriaUtil.isNumeric(leftVal) && CriteriaUtil.isNumeric(rightVal)) {
                        return ((BigDecimal)leftVal).compareTo((BigDecimal)rightVal) != 0;
                    }
                    return !(leftVal.equals(rightVal));
                } else if (operator.equals("==") || operator.equals("=") || operator.toLowerCase().equals("is") || operatorInt == 807 || operatorInt == 331) {
                    if (!(CriteriaUtil.isNumeric(leftVal) && CriteriaUtil.isNumeric(rightVal))) {
                        throw new Exception("Non numeric ");
                    }

                    BigDecimal leftNum = (BigDecimal)leftVal;
                    BigDecimal rightNum = (BigDecimal)rightVal;

                    if (operator.equals("==") || operator.equals("=") || operator.toLowerCase().equals("is")) {
                        return leftNum.compareTo(rightNum) == 0;
                    } else if (operator.equals("<")) {
                        return leftNum.compareTo(rightNum) < 0;
                    } else if (operator.equals("<=")) {
                        return leftNum.compareTo(rightNum) <= 0;
                    } else if (operator.equals(">")) {
                        return leftNum.compareTo(rightNum) > 0;
                    } else if (operator.equals(">=")) {
                        return leftNum.compareTo(rightNum) >= 0;
                    }
                }
            }
        } else if (boolTree.getChildCount() == 0) {
            // A leaf used as a whole condition must evaluate to a non-null Boolean, such as a
            // Boolean held in the value map; other values fail the cast.
            return (Boolean)evaluateExpression(boolTree);
        }

        // Reached when no branch returned a value, for example with an operator that no test above
        // matches.
        return false;
    }

    /**
     * To evaluate the expressions and return the Java based data type
     * 
     * @param expressionTree
     * @return
     * @throws Exception
     */
    private Object evaluateExpression(CommonTree expressionTree) throws Exception {
        // Runs the stack evaluator on a fresh stack and returns the value it left on top.
        Stack<Object> dataStack = new Stack<Object>();
        evaluateExpression(expressionTree, dataStack);
        return dataStack.pop();
    }

    /**
     * Method to evaluate the expression and results the result using the
     * expression
     * 
     * @param expression
     * @return
     * @throws Exception
     */
    public Object evaluateExpression(String expression) throws Exception {
        // Public entry that also parses with the boolean-expression rule, then evaluates the tree
        // as a value instead of a condition; it reads the current value map.
        CommonTree boolTree = parseCriteria(expression);
        Stack<Object> dataStack = new Stack<Object>();
        evaluateExpression(boolTree, dataStack);
        return dataStack.pop();
    }

    /**
     * Evaluates the expression tree and pushes its value onto the stack.
     * 
     * @param expression
     * @param valueStack
     * @throws Exception
     */
    @SuppressWarnings({ "deprecation", "unchecked" })
    private void evaluateExpression(CommonTree expression, Stack<Object> valueStack) throws Exception {

        // Leaves resolve in a fixed order: typed constant, entry in the value map, one of the
        // system date words, the node type that pushes -1, and null otherwise. A map entry named
        // like a system word therefore takes precedence over it.
        if (expression.getChildCount() == 0) {
            if (CriteriaUtil.isConstant(expression.getType())) {
                // Constants are converted from their token text and type with this executor's
                // format and zones, using the factory constant rather than the datatypeFactory
                // field.
                Object val = DataTypes.getObjectBasedValue(expression.getText(), expression.getType(), this.getUserFormat(), this.getFromTimeZone(), this.getToTimeZone(), DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY, is24HrFormat);
                valueStack.push(val);
            } else if (values.containsKey(expression.getText())) {
                valueStack.push(values.get(expression.getText()));
            } else if (ConstantsUtil.isZohoField(expression.getText())) {
                String field = expression.getText();
                if (field.equals("today")) {
                    // The Date stored in the value map under System.currentdate is itself set to
                    // midnight and pushed, so that entry keeps the truncated time afterwards.
                    Date today = (Date)values.get("System.currentdate");
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(today.getTime());
                    Timestamp todayStamp = setTimeToZero(new Timestamp(cal.getTimeInMillis()));
                    today.setTime(todayStamp.getTime());
                    valueStack.push(today);
                } else if (field.equals("now")) {
                    valueStack.push(values.get("System.currenttime"));
                } else if (field.equals("tomorrow")) {
                    // Unlike today, tomorrow and yesterday work on a copy of the map's date. The
                    // lenient default Calendar rolls over month ends, so the 31st plus one becomes
                    // the first of the next month, and the day before the first becomes the last
                    // day of the previous month.
                    Date today = new Date(((Date)values.get("System.currentdate")).getTime());
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(today.getTime());
                    int currentday = cal.get(Calendar.DATE);
                    int newdate = currentday + 1;
                    cal.set(Calendar.DATE, newdate);
                    Timestamp tomorrow = setTimeToZero(new Timestamp(cal.getTimeInMillis()));
                    today.setTime(tomorrow.getTime());
                    valueStack.push(today);
                } else if (field.equals("yesterday")) {
                    Date today = new Date(((Date)values.get("System.currentdate")).getTime());
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(today.getTime());
                    int currentday = cal.get(Calendar.DATE);
                    int newdate = currentday - 1;
                    cal.set(Calendar.DATE, newdate);
                    Timestamp yesterday = setTimeToZero(new Timestamp(cal.getTimeInMillis()));
                    today.setTime(yesterday.getTime());
                    valueStack.push(today);
                }

            } else if (expression.getType() == 747) {
                valueStack.push(-1);
            } else {

                valueStack.push(null);
            }
        }

        else if (expression.getType() == 29) {
            // A function call node pushes the invoked method's return value, which may be null.
            valueStack.push(evaluateFunction((CommonTree)expression.getChild(0), values));
        } else if (expression.getChildCount() == 2 && (expression.getType() == 807 || CriteriaUtil.isBooleanOperatorForLexer(expression.getType()))) {
            // Comparisons and boolean operators inside an expression are evaluated as criteria,
            // and the result is pushed as a Boolean.
            boolean result = evaluateCriteria(expression, values);
            valueStack.push(result);
        } else if (expression.getType() == 174) {

            // Multiplication is handled directly: both children are pushed, then popped with the
            // right first, because the stack returns the last value pushed.
            evaluateExpression((CommonTree)expression.getChild(0), valueStack);
            evaluateExpression((CommonTree)expression.getChild(1), valueStack);
            Object rightVal = valueStack.pop();
            Object leftVal = valueStack.pop();
            Object val = multiply(leftVal, rightVal);
            valueStack.push(val);

        } else if (expression.getChildCount() == 2) {

            // The code maps to evalArithmetic's numbering: 1 add, 2 subtract, 3 multiply, 4
            // divide, 5 mod.
            int oprType = CriteriaUtil.getOperatorForLexerType(expression.getType());

            evaluateExpression((CommonTree)expression.getChild(0), valueStack);
            evaluateExpression((CommonTree)expression.getChild(1), valueStack);
            Object rightVal = valueStack.pop();
            Object leftVal = valueStack.pop();
            if (CriteriaUtil.isArithmeticOperator(oprType)) {
                // evalArithmetic receives the operands in source order, left then right, whatever
                // order they were popped in.
                Object val = evalArithmetic(leftVal, rightVal, oprType);
                valueStack.push(val);
            }
        } else if (expression.getType() == 191) {
            // Dotted field access: the child node's text is the variable name and that node's
            // first child is the field. A name equal to the system prefix in any letter case reads
            // systemVariables under System.<field>, input reads the value map by field name, and
            // any other variable gives null.
            CommonTree fetchDet = null;
            String fetVarName = null;
            if (expression.getChild(0) != null) {
                fetchDet = (CommonTree)expression.getChild(0);
                fetVarName = fetchDet.getText();
            }
            if (fetchDet != null) {
                String fetField = fetchDet.getChild(0).getText();
                if (fetVarName.toUpperCase().equals("zoho".toUpperCase())) {
                    String sysField = fetVarName + "." + fetField;
                    if (ConstantsUtil.isZohoField(sysField)) {
                        Object val = null;
                        if (systemVariables != null) {
                            val = systemVariables.get("System." + fetField);
                        }
                        valueStack.push(val);
                    }
                } else if (fetVarName.equalsIgnoreCase("input") && values.containsKey(fetField)) {
                    valueStack.push(values.get(fetField));
                } else {
                    valueStack.push(null);
                }
            }
        } else {

            valueStack.push(null);
        }
    }

    private Object evalArithmetic(Object leftObj, Object rightObj, int operator) throws Exception {

        // 1: add, 2: subtract, 3: multiply, 4: divide, 5: mod
        if (operator == 1) {
            return add(leftObj, rightObj);
        } else if (operator == 3) {
            return multiply(leftObj, rightObj);
        } else if (operator == 4) {
            return divide(leftObj, rightObj);
        } else if (operator == 2) {
            return subtract(leftObj, rightObj);
        } else if (operator == 5) {
            // Modulo uses BigDecimal.remainder on the text of each operand, so the sign follows
            // the dividend: -7 mod 3 gives -1, and a zero divisor throws ArithmeticException.
            return new BigDecimal(leftObj.toString()).remainder(new BigDecimal(rightObj.toString()));
        } else {
            // An unknown operator code yields 0.
            return 0;
        }
    }

    private Object add(Object leftObj, Object rightObj) throws Exception {

        // Numbers are rebuilt from their text, so Integer, Long, Double and BigDecimal mix freely;
        // the result stays a BigDecimal if either side is decimal.
        if (CriteriaUtil.isNumeric(leftObj) && CriteriaUtil.isNumeric(rightObj)) {
            BigDecimal leftVal, rightVal;
            leftVal = new BigDecimal(leftObj.toString());
            rightVal = new BigDecimal(rightObj.toString());
            BigDecimal retVal = leftVal.add(rightVal);
            if (CriteriaUtil.isDecimal(leftObj) || CriteriaUtil.isDecimal(rightObj)) {
                return retVal;
            } else {
                // When neither side is decimal, the sum is a long, e.g. 2147483647 + 1 gives
                // 2147483648.
                return retVal.longValue();
            }
        } else if (CriteriaUtil.isString(leftObj) || CriteriaUtil.isString(rightObj)) {
            // When either side is a string, both are concatenated through toString, so a plus 1
            // gives a1 and 1 plus a gives 1a; the numeric test runs first, so two numbers are
            // always summed, never concatenated.
            String leftVal, rightVal;
            leftVal = leftObj.toString();
            rightVal = rightObj.toString();
            return (leftVal + rightVal);
        } else {
            throw new Exception("Cannot add non numeric values");
        }
    }

    private Object multiply(Object leftObj, Object rightObj) throws Exception {

        // Result types follow add: 2 * 3 gives the long 6, while 2.5 * 2 gives the BigDecimal 5.0.
        if (CriteriaUtil.isNumeric(leftObj) && CriteriaUtil.isNumeric(rightObj)) {
            BigDecimal leftVal, rightVal;
            leftVal = new BigDecimal(leftObj.toString());
            rightVal = new BigDecimal(rightObj.toString());
            BigDecimal retVal = leftVal.multiply(rightVal);
            if (CriteriaUtil.isDecimal(leftObj) || CriteriaUtil.isDecimal(rightObj)) {
                return retVal;
            } else {
                return retVal.longValue();
            }
        } else if ((CriteriaUtil.isString(rightObj) && CriteriaUtil.isIntegeral(leftObj)) || (CriteriaUtil.isString(leftObj) && CriteriaUtil.isIntegeral(rightObj))) {
            // string * integer repeats the string
            Integer ind = null;
            String val = null;
            StringBuffer returnStr = new StringBuffer();
            // Either order works: the string side is repeated as many times as the integer side's
            // int value. Example: ab times 3 gives ababab, and a count of zero or less leaves the
            // buffer empty. The result is a StringBuffer, not a String.
            if (CriteriaUtil.isString(rightObj)) {
                val = (String)rightObj;
                ind = ((Number)leftObj).intValue();
            }

            else {
                val = (String)leftObj;
                ind = ((Number)rightObj).intValue();
            }

            for (int i = 0; i < ind; i++) {
                returnStr = returnStr.append(val);
            }
            return returnStr;
        }

        else {
            throw new Exception("Cannot multiply different datatypes");
        }
    }

    private Object divide(Object leftObj, Object rightObj) throws Exception {

        if (CriteriaUtil.isNumeric(leftObj) && CriteriaUtil.isNumeric(rightObj)) {
            BigDecimal leftVal = null;
            BigDecimal rightVal = null;
            leftVal = new BigDecimal(leftObj.toString());
            rightVal = new BigDecimal(rightObj.toString());
            // Exact division is tried first. A quotient that does not terminate (1 / 3) is rounded
            // to 16 places HALF_UP, as in the script engine; division by zero still throws
            // ArithmeticException. The result is always a BigDecimal, even for integers, e.g.
            // 6 / 3 gives 2.
            try {
                return leftVal.divide(rightVal);
            } catch (ArithmeticException ae) {
                return leftVal.divide(rightVal, 16, RoundingMode.HALF_UP);
            }
        } else {
            throw new Exception("Cannot divide non numeric values");
        }
    }

    private Object subtract(Object leftObj, Object rightObj) throws Exception {

        // Non-numeric operands throw; unlike add, there is no string form.
        if (CriteriaUtil.isNumeric(leftObj) && CriteriaUtil.isNumeric(rightObj)) {
            BigDecimal leftVal, rightVal;
            leftVal = new BigDecimal(leftObj.toString());
            rightVal = new BigDecimal(rightObj.toString());
            BigDecimal retVal = leftVal.subtract(rightVal);
            if (CriteriaUtil.isDecimal(leftObj) || CriteriaUtil.isDecimal(rightObj)) {
                return retVal;
            } else {
                // Integer results are longs, as in add.
                return retVal.longValue();
            }
        } else {
            throw new Exception("Cannot subtract non numeric values");
        }
    }

    /**
     * Method to invoke a built-in function
     * 
     * @param functionTree
     * @return
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    private Object evaluateFunction(CommonTree functionTree, HashMap<String, Object> values) throws Exception {

        // Type 135 nodes carry the name in their first child; otherwise the node text is the name.
        // It is uppercased here and lowercased for the reflective lookup, so the
        // EvalBuiltInFunction method must have an all-lowercase name.
        String functionName = (functionTree.getType() == 135) ? functionTree.getChild(0).getText().toUpperCase() : functionTree.getText().toUpperCase();

        CommonTree appliedVarTree = (CommonTree)functionTree.getFirstChildWithType(31);
        boolean isTask = false;
        boolean isStatic = (appliedVarTree != null && !isTask ? true : false);
        Object returnVal = null;
        Class evalBuiltFunc = null;

        if (isStatic) {
            evalBuiltFunc = EvalBuiltInFunction.class;
        } else {
            evalBuiltFunc = EvalBuiltInFunction.class;
        }

        // Values and types come from getArgumentDetails with both flags false; an applied value,
        // when present, is argument 0.
        RunTimeArg argDetail = getArgumentDetails(functionTree, false, false, values);
        int argCnt = argDetail.getTotalArg();
        // Parameter classes are the Java types of the resolved argument types in order: position 0
        // is set first, then the loop fills positions 1 onward. Class.getMethod needs an exact
        // public signature match, so an applied value plus two arguments looks up a
        // three-parameter method with exactly those classes.
        Class classArgs[] = new Class[argCnt];

        if (argCnt > 0) {

            java.util.List<DataTypes.DelugeType> argTypes = argDetail.getArgsTypes();
            classArgs[0] = (argTypes.get(0)).getJavaType();
            int argInd;
            for (argInd = 0; argInd < argCnt; argInd++) {
                if ((argInd + 1) < argCnt) {
                    classArgs[argInd + 1] = (argTypes.get((argInd + 1))).getJavaType();
                }
            }
        }
        Method mthd = evalBuiltFunc.getMethod(functionName.toLowerCase(), classArgs);
        Object argVals[] = argDetail.getArgsValues();
        // Each call runs on a new EvalBuiltInFunction built from this executor's format, zones,
        // hour style and limits; reflection wraps any exception the method throws in
        // InvocationTargetException.
        returnVal = mthd.invoke(new EvalBuiltInFunction(getUserFormat(), getFromTimeZone(), getToTimeZone(), is24HrFormat, builtInTasksLimitaion), argVals);
        return returnVal;
    }

    private boolean startsWith(Object leftVal, Object rightVal) {

        // Both sides are compared as text, so the number 123 starts with 12.
        return leftVal.toString().startsWith(rightVal.toString());
    }

    private boolean endsWith(Object leftVal, Object rightVal) {

        return leftVal.toString().endsWith(rightVal.toString());
    }

    private boolean contains(Object leftVal, Object rightVal) {

        // A List on the left means element membership; any other value is compared by text, so abc
        // contains b.
        if (leftVal instanceof List)
            return ((List)leftVal).contains(rightVal);
        return leftVal.toString().contains(rightVal.toString());
    }

    private boolean equals(Object leftVal, Object rightVal) {

        return leftVal.equals(rightVal);
    }

    public RunTimeArg getArgumentDetails(CommonTree functionTree, boolean isPackagedFunction, boolean isTask, HashMap<String, Object> values) throws Exception {

        // The applied value is read from child 1 and the argument list from the first child of
        // type 33; the function name is found the same way as in evaluateFunction.
        CommonTree appliedVar = (CommonTree)functionTree.getChild(1);
        CommonTree argumentsTree = (CommonTree)functionTree.getFirstChildWithType(33);
        String functionName = (functionTree.getType() == 135) ? functionTree.getChild(0).getText().toUpperCase() : functionTree.getText().toUpperCase();
        int totalArgs = 0;
        boolean hasAppliedVariable = false;

        RunTimeArg arg = new RunTimeArg();

        if (appliedVar != null) {
            // A type-31 wrapper with children is unwrapped to its first child; a node still of
            // type 31 or 33 after that adds no applied value, so the first listed argument becomes
            // argument 0.
            CommonTree appliedTree = (appliedVar.getType() == 31 && appliedVar.getChildCount() > 0) ? (CommonTree)appliedVar.getChild(0) : appliedVar;
            if (appliedTree.getType() == 31 || appliedTree.getType() == 33) {

            } else {
                Object val = evaluateExpression(appliedTree);

                if (val == null && !functionName.toLowerCase().equals("tostring")) {
                }

                // The inferred type is refined: a java.sql.Date reported as TIMESTAMP becomes
                // DATE, and a time value becomes TIME, before the value is cast.
                DataTypes.DelugeType dataType = DataTypes.getObjectDataType(val, appliedTree.getType());
                if (val instanceof java.sql.Date && dataType.equals(DataTypes.DelugeType.TIMESTAMP)) {
                    dataType = DataTypes.DelugeType.DATE;
                } else if (DataTypes.isTime(val)) {
                    dataType = DataTypes.DelugeType.TIME;
                }
                val = DataTypes.typeCast(val, dataType, getUserFormat(), getFromTimeZone(), getToTimeZone(), null, null, true);

                arg.addArgType(totalArgs, dataType);
                arg.addArgValue(totalArgs, val);
                hasAppliedVariable = true;
                totalArgs++;
            }

        }

        if (argumentsTree != null) {
            int argInd, argCnt = argumentsTree.getChildCount();
            java.util.List<DataTypes.DelugeType> argTypes = null;

            // Declared parameter types are looked up from the function name, the type string of
            // argument 0 and the position; the validity check does not depend on the position, so
            // it gives the same answer for every argument.
            for (argInd = 0; argInd < argCnt; argInd++) {
                if (isTask) {

                    argTypes = DelugeFunctionUtil.getTaskArgTypes(functionName, arg.getArgType(0).getTypeAsString(), argInd);
                } else {
                    if (DelugeFunctionUtil.isValidFunction(functionName, arg.getArgType(Integer.valueOf(0)).getTypeAsString(), functionTree, Boolean.FALSE.booleanValue())) {
                        argTypes = DelugeFunctionUtil.getArgTypes(functionName, arg.getArgType(Integer.valueOf(0)).getTypeAsString(), argInd, Boolean.FALSE.booleanValue());
                    }
                }

                CommonTree nodeTree = (CommonTree)argumentsTree.getChild(argInd);
                Object val = evaluateExpression(nodeTree);
                DataTypes.DelugeType dataType = DataTypes.getObjectDataType(val, nodeTree.getType());

                // A single declared type overrides the type inferred from the value, so the value
                // is cast to what the function expects; with several declared types, or none, the
                // inferred type stays.
                dataType = (argTypes != null && argTypes.size() == 1) ? argTypes.get(0) : dataType;

                if (DataTypes.isTime(val))
                    dataType = DataTypes.DelugeType.TIME;
                arg.addArgType(totalArgs, dataType);

                // Maps are passed on without a cast; every other value is cast to the chosen type.
                if (dataType.getTypeAsString().equals(DataTypes.DelugeType.MAP.getTypeAsString())) {
                    arg.addArgValue(totalArgs, val);
                } else {
                    try {
                        val = DataTypes.typeCast(val, dataType, getUserFormat(), getFromTimeZone(), getToTimeZone(), null, null, is24HrFormat);
                    } catch (Exception e) {
                        // the value is passed on uncast
                    }

                    arg.addArgValue(totalArgs, val);
                }
                totalArgs++;

            }
        }

        // The total includes the applied value, and evaluateFunction sizes its parameter-class
        // array from it.
        arg.setTotalArg(totalArgs);
        return arg;
    }

}
