package com.zoho.deluge.execute;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.query.QueryUtil;
import com.zoho.workengine.parser.symbolTable.NViewComponent;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTree;

public class EvalExpression
{

    ExecutionReferencer reference = null;
    private static final Logger LOGGER = Logger.getLogger(EvalExpression.class.getName());
    boolean isNOTUsed =  false;
    /**
     * Static, so setting it changes criteria evaluation for every instance in the JVM.
     */
    public static boolean isDreSpecific = false;
    boolean notOperator = false;

    /**
     * Parses stringVal with the symbol table's date format and casts it to a decimal. Returns
     * whether that decimal equals decimalVal. An unparseable string or a failed cast is logged and
     * yields false.
     */
    public boolean compareDateAndString(Object decimalVal, String stringVal)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat(reference.getSymbolTable().getDateFormat());

        try
        {
            java.util.Date inputDate = dateFormat.parse(stringVal);
            Object secVal = com.zoho.deluge.util.DataTypesUtil.typeCast(inputDate, DataTypes.DelugeType.DECIMAL, getReference());

            // The value goes through toString so any numeric form is accepted. The log line below
            // reads it as epoch milliseconds.
            BigDecimal firstVal = new BigDecimal(decimalVal.toString());
            LOGGER.log(Level.SEVERE, "-----compareDateAndString-------{0}---{1}", new String[]{new java.util.Date(firstVal.longValue()).toString(), stringVal});
            BigDecimal secondVal = new BigDecimal(secVal.toString());

            return firstVal.compareTo(secondVal) == 0;
        }
        catch (ClassCastException e)
        {
            LOGGER.log(Level.INFO, "Error on comparing dates :: {0}", e.getMessage());
        }
        catch (ParseException e)
        {
            LOGGER.log(Level.INFO, "Error on comparing dates :: {0}", e.getMessage());
        }
        return false;
    }

    /**
     * get values from the valueobject which is used in lookup tables<br>
     *
     * @param valObj
     * @return Objects
     */
    @SuppressWarnings("unchecked")
    public Object getValuesFromValueObject(ValueInterface valObj, boolean includeFormObject)
    {
        Object value = valObj;

        NViewComponent nviewComp = valObj.getNViewComponent();

        if (nviewComp != null)
        {
            value = valObj.getLookupFieldValues();

            if (nviewComp.isGroupField())
            {
                value = typeCast(value, DataTypes.DelugeType.STRING);
            }
            else
            {
                // Multi-select components and collection values keep the whole list.
                value = (!nviewComp.isMultiSelectComponent() && value != null && !valObj.isCollection()) ? ((List) value).get(0) : value;
            }
        }
        else
        {
            if (includeFormObject)
            {
                try
                {
                    value = com.zoho.deluge.util.DataTypesUtil.typeCast(value, DataTypes.DelugeType.LIST, getReference());
                }
                catch (ParseException e)
                {
                    fileError(100, "convertionError", "convertionError", null);
                }
            }
        }

        return value;
    }

    public boolean evaluateCriteria(String criString) throws RecognitionException
    {
        CommonTree boolTree = com.zoho.deluge.util.ParserUtil.parseCriteria(criString);

        return evaluateCriteria(boolTree);
    }

    public boolean evaluateCriteria(CommonTree boolTree)
    {
        // negation node
        if (boolTree.getType() == 754)
        {
            // This flag is only cleared in the leaf branch below, and only on the paths that log.
            // Otherwise it stays set for later evaluations on this instance.
            notOperator = true;
            return !evaluateCriteria((CommonTree) boolTree.getChild(0));
        }
        // function call node
        if (boolTree.getType() == 29)
        {
            // A Boolean result is used as is and any other non-null result counts as true. A null
            // result files error 103 and then falls through to the final false.
            Object returnVal = evaluateFunction(boolTree);
            if (DataTypes.isBoolean(returnVal))
            {
                return (Boolean) returnVal;
            }
            else if(returnVal != null) {
                return true;
            } else
            {
                getResultant().fileError(103, "functionInCriteria", "functionInCriDet", boolTree.getLine());
            }
        }
        // 753 is AND, 752 is OR
        else if ((boolTree.getChildCount() == 2) && ((boolTree.getType() == 753) || (boolTree.getType() == 752)))
        {
            boolean leftOprnd = evaluateCriteria((CommonTree) boolTree.getChild(0));
            // Short-circuit: the right operand is not evaluated at all when the left one decides
            // the result, so its side effects and errors are skipped too.
            if (!leftOprnd && boolTree.getType() == 753) return false;
            if (leftOprnd && boolTree.getType() == 752) return true;
            boolean rightOprnd = evaluateCriteria((CommonTree) boolTree.getChild(1));

            if (boolTree.getType() == 752)
            {
                return leftOprnd || rightOprnd;
            }
            else if (boolTree.getType() == 753)
            {
                return leftOprnd && rightOprnd;
            }
        }
        else if (boolTree.getChildCount() == 2)
        {
            int crioperator = boolTree.getType();

            String operator = boolTree.getText();

            CommonTree leftExpr = (CommonTree) boolTree.getChild(0);
            CommonTree rightExpr = (CommonTree) boolTree.getChild(1);
            Object leftVal = evaluateExpression(leftExpr);
            Object rightVal = evaluateExpression(rightExpr);
            // A collection wrapper is unwrapped to its inner object. A null inner object becomes
            // an empty list, so the list comparison below sees an empty list instead of null.
            if (leftVal != null && leftVal instanceof TSCollection)
            {
                leftVal = (((TSCollection) (leftVal)).getObj() == null) ? new TSArrayList() : ((TSCollection) (leftVal)).getObj();
            }
            if (rightVal != null && rightVal instanceof TSCollection)
            {
                rightVal = (((TSCollection) (rightVal)).getObj() == null) ? new TSArrayList() : ((TSCollection) (rightVal)).getObj();
            }

            try
            {
                // Passing true makes a value object with no lookup component come back as a list.
                leftVal = (leftVal instanceof LocalValueObject) ? getValuesFromValueObject((ValueInterface) leftVal, true) : leftVal;
                rightVal = (rightVal instanceof LocalValueObject) ? getValuesFromValueObject((ValueInterface) rightVal, true) : rightVal;

                // A Date and a Timestamp are handled here, before the time casting below, so that
                // a Timestamp equals a Date anywhere within that day. After both were cast to
                // decimals, only the exact same millisecond would match. Only operator codes 0 and
                // 1 take this path.
                if (leftVal != null && rightVal != null && (QueryUtil.getCriteriaOperator(operator) == 0 || QueryUtil.getCriteriaOperator(operator) == 1))
                {
                    if (rightVal instanceof java.sql.Date && (leftVal instanceof java.sql.Timestamp))
                    {
                        java.sql.Date dt = (java.sql.Date) rightVal;
                        java.sql.Timestamp time1 = new java.sql.Timestamp(dt.getTime());
                        // One day is 1000*60*60*24 = 86,400,000 ms. The timestamp matches the date
                        // when it falls in [date, date + one day). For example, a timestamp
                        // 3,600,000 ms after the date's value matches, and one exactly 86,400,000
                        // ms after does not.
                        java.sql.Timestamp time2 = new java.sql.Timestamp(time1.getTime() + (1000L * 60L * 60L * 24L));
                        java.sql.Timestamp time = (java.sql.Timestamp) leftVal;
                        Boolean conditionVal = (time1.getTime() <= time.getTime()) && (time.getTime() < time2.getTime());
                        // Code 1 gives the inverse of the same-day test.
                        if (QueryUtil.getCriteriaOperator(operator) == 1)
                        {
                            conditionVal = !conditionVal;
                        }
                        return conditionVal;
                    }
                    else if (leftVal instanceof java.sql.Date && (rightVal instanceof java.sql.Timestamp))
                    {
                        java.sql.Date dt = (java.sql.Date) leftVal;
                        java.sql.Timestamp time1 = new java.sql.Timestamp(dt.getTime());
                        java.sql.Timestamp time2 = new java.sql.Timestamp(time1.getTime() + (1000L * 60L * 60L * 24L));
                        java.sql.Timestamp time = (java.sql.Timestamp) rightVal;
                        Boolean conditionVal = (time1.getTime() <= time.getTime()) && (time.getTime() < time2.getTime());
                        if (QueryUtil.getCriteriaOperator(operator) == 1)
                        {
                            conditionVal = !conditionVal;
                        }
                        return conditionVal;
                    }
                }

//Time Casting

                if (DataTypes.isTime(leftVal))
                {
                    leftVal = com.zoho.deluge.util.DataTypesUtil.typeCast(leftVal, DataTypes.DelugeType.DECIMAL, getReference());
                }
                // A Date or Timestamp on the left becomes a decimal. A String on the right is then
                // parsed as a date, and only the equality of the two is returned.
                if (leftVal instanceof java.sql.Date || leftVal instanceof java.sql.Timestamp)
                {
                    leftVal = com.zoho.deluge.util.DataTypesUtil.typeCast(leftVal, DataTypes.DelugeType.DECIMAL, getReference());

                    if (rightVal instanceof String)
                    {
                        return compareDateAndString(leftVal, rightVal.toString());
                    }
                }


//                Time Casting

                if (DataTypes.isTime(rightVal))
                {
                    rightVal = com.zoho.deluge.util.DataTypesUtil.typeCast(rightVal, DataTypes.DelugeType.DECIMAL, getReference());
                }
                if (rightVal instanceof java.sql.Date || rightVal instanceof java.sql.Timestamp)
                {
                    rightVal = com.zoho.deluge.util.DataTypesUtil.typeCast(rightVal, DataTypes.DelugeType.DECIMAL, getReference());

                    if (leftVal instanceof String)
                    {
                        return compareDateAndString(rightVal, leftVal.toString());
                    }
                }



            }
            catch (ClassCastException e)
            {
                getResultant().fileError(100, "convertionError", "convertionError", new String[]{leftVal.getClass().getSimpleName(), rightVal.getClass().getSimpleName()}, boolTree.getLine());
            }
            catch (ParseException e)
            {
                getResultant().fileError(100, "convertionError", "convertionError", new String[]{leftVal.getClass().getSimpleName(), rightVal.getClass().getSimpleName()}, boolTree.getLine());
            }
            // Membership and equality involving a list. A scalar against a list tests whether the
            // list contains it. Two lists compare with equals, except for "in", which leaves the
            // result false. The != and not_in operators invert whichever result was reached.
            if (leftVal != null && rightVal != null && ((leftVal instanceof List) || (rightVal instanceof List)) && (operator.equals("=") || operator.equals("==") || operator.equals("!=") || operator.equals("in") || operator.equalsIgnoreCase("not_in")))
            {
                Boolean retVal = false;
                if ((leftVal instanceof List) && !(rightVal instanceof List))
                {
                    // In this mode each element is cast to a decimal and compared with
                    // BigDecimal.equals, which also compares scale: 2.0 and 2.00 do not match. An
                    // element that fails to cast files an error and the loop goes on.
                    if (rightVal instanceof BigDecimal && isDreSpecific)
                    {
                        retVal = false;
                        for (int i = 0; i < ((List) leftVal).size(); i++)
                        {
                            try
                            {
                                if (((BigDecimal) com.zoho.deluge.util.DataTypesUtil.typeCast(((List) leftVal).get(i), DataTypes.DelugeType.DECIMAL, getReference())).equals((BigDecimal) rightVal))
                                {
                                    retVal = true;
                                    LOGGER.log(Level.SEVERE, "[EvalExpression][evaluateCriteria][listComparision][left::list::Right::BigDecimal]::list:::{0}:::index:::{1}::BigDecimal:::{2}::Operator:::{3}]]{0}", new Object[]{leftVal, i, rightVal, operator});
                                    break;
                                }
                            }
                            catch (ClassCastException e)
                            {
                                getResultant().fileError(100, "convertionError", "convertionError", new String[]{leftVal.getClass().getSimpleName(), rightVal.getClass().getSimpleName()}, boolTree.getLine());
                            }
                            catch (ParseException e)
                            {
                                getResultant().fileError(100, "convertionError", "convertionError", new String[]{leftVal.getClass().getSimpleName(), rightVal.getClass().getSimpleName()}, boolTree.getLine());
                            }
                        }
                    }
                    else
                    {
                        // List.contains uses equals, so no type conversion happens: a String "5"
                        // does not match a number 5.
                        retVal = ((List) leftVal).contains(rightVal);
                    }
                }
                else if ((rightVal instanceof List) && !(leftVal instanceof List))
                {
                    if (leftVal instanceof BigDecimal && isDreSpecific)
                    {
                        retVal = false;
                        for (int i = 0; i < ((List) rightVal).size(); i++)
                        {
                            try
                            {
                                if (((BigDecimal) com.zoho.deluge.util.DataTypesUtil.typeCast(((List) rightVal).get(i), DataTypes.DelugeType.DECIMAL, getReference())).equals((BigDecimal) leftVal))
                                {
                                    retVal = true;
                                    LOGGER.log(Level.SEVERE, "[EvalExpression][evaluateCriteria][listComparision][left::BigDecimal::Right::List]::BigDecimal:::{0}:::list:::{1}:::index:::{2}::Operator::{3}]]{0}", new Object[]{leftVal, rightVal, i, operator});
                                    break;
                                }
                            }
                            catch (ClassCastException e)
                            {
                                getResultant().fileError(100, "convertionError", "convertionError", new String[]{leftVal.getClass().getSimpleName(), rightVal.getClass().getSimpleName()}, boolTree.getLine());
                            }
                            catch (ParseException e)
                            {
                                getResultant().fileError(100, "convertionError", "convertionError", new String[]{leftVal.getClass().getSimpleName(), rightVal.getClass().getSimpleName()}, boolTree.getLine());
                            }
                        }
                    }
                    else
                    {
                        retVal = ((List) rightVal).contains(leftVal);
                    }
                }
                else if ((leftVal instanceof List) && (rightVal instanceof List) && !operator.equals("in"))
                {
                    retVal = leftVal.equals(rightVal);
                }
                if (operator.equals("!=") || operator.equalsIgnoreCase("not_in"))
                {
                    retVal = !retVal;
                }
                return retVal;
            }
            // When only one side is numeric, the other is cast by its text. "3.5" contains a dot
            // and becomes DECIMAL, and "42" becomes BIGINT.
            if (leftVal != null && rightVal != null && (DataTypes.isNumeric(leftVal) || DataTypes.isNumeric(rightVal)))
            {
                if (!DataTypes.isNumeric(leftVal))
                {
                    try
                    {
                        boolean isDecimal = leftVal.toString().contains(".");
                        DataTypes.DelugeType dataType = isDecimal ? DataTypes.DelugeType.DECIMAL : DataTypes.DelugeType.BIGINT;
                        leftVal = com.zoho.deluge.util.DataTypesUtil.typeCast(leftVal, dataType, getReference());
                    }
                    catch (Exception ex)
                    {
                        // A failed cast of the left side is only logged and comparison continues.
                        // A failure on the right side below returns false instead.
                        LOGGER.log(Level.INFO, ex.getMessage(), ex);
                    }
                }
                else
                {
                    try
                    {
                        boolean isDecimal = rightVal.toString().contains(".");
                        DataTypes.DelugeType dataType = isDecimal ? DataTypes.DelugeType.DECIMAL : DataTypes.DelugeType.BIGINT;
                        rightVal = com.zoho.deluge.util.DataTypesUtil.typeCast(rightVal, dataType, getReference());
                    }
                    catch (Exception ex)
                    {
                        if (rightVal instanceof BigDecimal && !rightVal.toString().contains("."))
                            LOGGER.log(Level.SEVERE, "[EvalExpression] [evaluateCriteria] [bigdecimal] :: leftVal {0} :: rightval {1} :: operator {2}", new Object[]{leftVal, rightVal.toString(), operator});
                        LOGGER.log(Level.SEVERE, "[EvalExpression] [evaluateCriteria] [non-string]");
                        return false;
                    }
                }
                if (!(DataTypes.isNumeric(leftVal) && DataTypes.isNumeric(rightVal)))
                {
                    LOGGER.log(Level.SEVERE, "[EvalExpression] [evaluateCriteria] [non-string]");
                    getResultant().fileError(100, "comparisonError", "comparisonDet", boolTree.getLine());
                }
                // Both sides are rebuilt from their string forms, so BIGINT and DECIMAL values
                // compare with compareTo. For example, 5 and 5.0 are equal there.
                leftVal = new BigDecimal("" + leftVal);
                rightVal = new BigDecimal("" + rightVal);
            }
            // Both null: "==", "=" and "is" hold, and every other operator is false.
            if (leftVal == null && rightVal == null)
            {
                if (operator.equals("==") || operator.equals("=") || operator.toLowerCase().equals("is"))
                {
                    return true;
                }
                if (operator.equals("!="))
                {
                    return false;
                }
                else
                {
                    return false;
                }
            }
            if (leftVal != null && rightVal != null)
            {
                // Non-numeric equality casts the right value to the left value's type first. If
                // that cast fails, the values count as not equal.
                if ((operator.equals("==") || operator.equals("=") || operator.toLowerCase().equals("is")) && !(DataTypes.isNumeric(leftVal) && DataTypes.isNumeric(rightVal)))
                {
                    DataTypes.DelugeType leftType = DataTypes.DelugeType.getDataType(leftVal);
                    DataTypes.DelugeType rightType = DataTypes.DelugeType.getDataType(rightVal);

                    if (!leftType.equals(rightType))
                    {
                        try
                        {
                            rightVal = com.zoho.deluge.util.DataTypesUtil.typeCast(rightVal, leftType, getReference());
                        }
                        catch (Exception ex)
                        {
                            return false;
                        }
                    }

                    return leftVal.equals(rightVal);
                }
                else if (operator.equals("!="))
                {
                    if (DataTypes.isNumeric(leftVal) && DataTypes.isNumeric(rightVal))
                    {
                        // compareTo ignores scale, so 2.0 != 2.00 is false here.
                        return !(((BigDecimal) leftVal).compareTo((BigDecimal) rightVal) == 0);
                    }
                    else
                    {
                        return !(leftVal.equals(rightVal));
                    }
                }
                else if (operator.equals("==") || operator.equals("=") || operator.toLowerCase().equals("is") || operator.equals("<=") || operator.equals(">=") || operator.equals(">") || operator.equals("<"))
                {
                    // Only numeric operands are expected to reach this point, after the coercion
                    // above.
                    BigDecimal leftNum = (BigDecimal) leftVal;

                    BigDecimal rightNum = (BigDecimal) rightVal;
                    if (operator.equals("==") || operator.equals("=") || operator.toLowerCase().equals("is"))
                    {
                        if (leftNum.compareTo(rightNum) == 0)
                        {
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                    else if (operator.equals("<"))
                    {
                        if (leftNum.compareTo(rightNum) < 0)
                        {
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                    else if (operator.equals("<="))
                    {
                        if (leftNum.compareTo(rightNum) <= 0)
                        {
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                    else if (operator.equals(">"))
                    {
                        if (leftNum.compareTo(rightNum) > 0)
                        {
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                    else if (operator.equals(">="))
                    {
                        if (leftNum.compareTo(rightNum) >= 0)
                        {
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                    return false;
                }
                return false;
            }
            else
            {
                // Exactly one side null: only "!=" and "is_not" are true.
                if (operator.equals("!=") || operator.toLowerCase().equals("is_not"))
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }
        else if ((boolTree.getChildCount() == 0))
        {
            Object returnVal = evaluateExpression(boolTree);
            // In this mode a non-Boolean, non-null value counts as true, and null files an error.
            if(isDreSpecific){
                if (DataTypes.isBoolean(returnVal)) {
                    return (Boolean) returnVal;
                } else if (returnVal != null) {
                    LOGGER.log(Level.SEVERE,"[EvalExpression][evaluateCriteria][if<notnullValue>]{0}",returnVal);
                    if( notOperator ) {
                        LOGGER.log(Level.SEVERE,"::: Not operator used with datatype other than boolean ::: {0}", returnVal);
                        notOperator = false;
                    }
                    return true;
                } else {
                    fileError(100, "invalidCriteriaCause", "invalidCriteriaDet", boolTree.getLine());
                }
            } else {
                // Outside that mode any non-Boolean value files an error before the cast below.
                if (!DataTypes.isBoolean(returnVal)) {
                    if(DataTypes.isString(returnVal) && isNOTUsed){
                        LOGGER.log(Level.SEVERE,"! is used with String {0}",((String)returnVal).equalsIgnoreCase("true") ||((String)returnVal).equalsIgnoreCase("false"));
                        notOperator = false;
                    }
                    fileError(100, "invalidCriteriaCause", "invalidCriteriaDet", boolTree.getLine());
                }
            }
            return (Boolean) returnVal;
        }
        else if (boolTree.getType() == 191 && boolTree.getChild(0).getText().equals("ZC_CRI_INPUT"))
        {
            // Only a Boolean field value decides the result. Anything else falls through to the
            // final false.
            Object val = getFieldValue(Long.valueOf(boolTree.getChild(0).getChild(0).getText()));

            if (val instanceof Boolean)
            {
                return (Boolean) val;
            }
        }
        else if (boolTree.getType() == 191 || (boolTree.getType() == 28))
        {
            Object val = evalFetchFieldValue(boolTree, false);

            if (val instanceof Boolean)
            {
                return (Boolean) val;
            }
        } else if (boolTree.getType() == 48) {

            Object val = evaluateExpression(boolTree);
            if (val instanceof Boolean) {
                return (Boolean) val;
            }
        }
        return false;
    }

    /**
     * Value objects are resolved with includeFormObject false, so values without a lookup
     * component are passed on unwrapped. Operator codes other than 1 to 5 yield the Integer 0.
     */
    private Object evalArithmetic(Object leftObj, Object rightObj, int operator, CommonTree expressionTree, int depth)
    {
        leftObj = (leftObj instanceof LocalValueObject) ? getValuesFromValueObject((ValueInterface) leftObj, false) : leftObj;
        rightObj = (rightObj instanceof LocalValueObject) ? getValuesFromValueObject((ValueInterface) rightObj, false) : rightObj;
        // operator codes 1 to 5: add, subtract, multiply, divide, mod
        if (operator == 1)
        {
            return add(leftObj, rightObj, expressionTree, depth);

        }
        else if (operator == 2)
        {
            return subtract(leftObj, rightObj, expressionTree);
        }
        else if (operator == 3)
        {
            return multiply(leftObj, rightObj, expressionTree);
        }
        else if (operator == 4)
        {
            return divide(leftObj, rightObj, expressionTree);
        }
        else if (operator == 5)
        {
            return mod(leftObj, rightObj, expressionTree);
        }
        return 0;
    }
}
