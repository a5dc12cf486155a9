/*
 * Evaluates a tree of criteria nodes to a boolean. Each node's kind decides how its operands are
 * read: negation, short-circuit && and ||, a function call, a comparison of two evaluated values,
 * or one boolean-valued operand. evaluateCriteria recurses on the child nodes it is given and
 * reads the fields of that argument rather than of the receiver. A comparison first unwraps
 * collections and value objects and turns times and dates into decimals. It then settles list
 * membership, numeric coercion and nulls, and finally applies the operator. Problems are filed
 * through the referencer's resultant, and paths that reach no earlier return end in false.
 */
package com.zoho.deluge.execute.expression;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.deluge.query.QueryUtil;
import com.zoho.deluge.util.DataTypesUtil;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CriteriaExpression extends DelugeExpressionImpl{
    private static final Logger LOGGER = Logger.getLogger(CriteriaExpression.class.getName());
    /**
     * UNARY negates lhs, FUNCTION tests a call result, LOGICAL joins two criteria, NORMAL compares
     * two values, and BOOLEAN reads one value as the result.
     */
    public enum CriteriaType {
        UNARY, FUNCTION, LOGICAL, NORMAL, BOOLEAN
    }

    /**
     * Operator text such as "&&", "==", "<" or "not_in". It is matched as an exact string, except
     * is and is_not, which are lower-cased first, and not_in, which is matched ignoring case.
     */
    private String operator;
    /**
     * For UNARY and LOGICAL nodes these must be CriteriaExpression instances because
     * evaluateCriteria casts them. UNARY, FUNCTION and BOOLEAN nodes read only lhs.
     */
    private DelugeExpression lhs, rhs;
    private CriteriaType criteriaType;

    private CriteriaExpression() {
    }

    public CriteriaExpression(DelugeExpression lhs, DelugeExpression rhs, String operator, CriteriaType criteriaType, int lineNumber) {
        super(lineNumber);
        this.operator = operator;
        this.lhs = lhs;
        this.rhs = rhs;
        this.criteriaType = criteriaType;
    }

    public String getOperator() {
        return operator;
    }

    public DelugeExpression getLhs() {
        return lhs;
    }

    public DelugeExpression getRhs() {
        return rhs;
    }

    public CriteriaType getCriteriaType() {
        return criteriaType;
    }

    @Override
    public Object evaluate(ExecutionContext executionContext)
    {
        // The boolean result is boxed to fit the Object-returning evaluate contract.
        return evaluateCriteria(this, executionContext);
    }

    /**
     * Works on the node passed in rather than on this, so the recursive calls below reuse one
     * instance for every child. executionContext supplies the referencer used for error filing and
     * the DRE-specific switch that changes list and boolean handling.
     */
    public boolean evaluateCriteria(CriteriaExpression expression,ExecutionContext executionContext)
    {
        ExecutionReferencer referencer = executionContext.getReference();
        boolean isDreSpecific = executionContext.getIsDreSpecific();
        if(expression.criteriaType==CriteriaType.UNARY) {
            // Negation expects the sole operand to be a criteria node itself.
            return !evaluateCriteria((CriteriaExpression) expression.lhs, executionContext);
        }else if(expression.criteriaType==CriteriaType.FUNCTION)
        {
            FunctionExpression functionExpression = (FunctionExpression) expression.lhs;
            Object returnVal = functionExpression.evaluateFunction(executionContext);
            // A Boolean result is returned as it is, and any other non-null result counts as true.
            // Only a null result reaches the error filed below.
            if(DataTypes.isBoolean(returnVal))
            {
                return (Boolean)returnVal;
            }else if(returnVal!=null) {
                return true;
            }
            referencer.getResultant().fileError(103, "functionInCriteria", "functionInCriDet", expression.getLine() );
        }else if(expression.criteriaType==CriteriaType.LOGICAL )
        {
            // Short-circuit: a false left side under && or a true left side under || decides the
            // result without evaluating the right side, so the right side's side effects and
            // errors are skipped.
            boolean leftOprndResult = evaluateCriteria((CriteriaExpression)expression.lhs,executionContext);
            if(!leftOprndResult && expression.getOperator().equals("&&")){
                return false;
            }
            if(leftOprndResult && expression.getOperator().equals("||")){
                return true;
            }
            boolean rightOprnd = evaluateCriteria((CriteriaExpression)expression.rhs,executionContext);
            // Any operator other than || or && still evaluates both sides and then falls through
            // to the final false.
            if(expression.getOperator().equals("||")){
                return (leftOprndResult||rightOprnd);
            }else if(expression.getOperator().equals("&&")){
                return (leftOprndResult&&rightOprnd);
            }
        }else if(expression.criteriaType==CriteriaType.NORMAL )
        {
            String operator = expression.getOperator();
            // Both sides are evaluated, left first, before any type check.
            Object leftVal = expression.lhs.evaluate(executionContext);
            Object rightVal = expression.rhs.evaluate(executionContext);

            if(leftVal!=null && leftVal instanceof TSCollection){
                // A collection wrapper is replaced by its inner object, or by an empty TSArrayList
                // when it holds none. A wrapper with no content therefore compares as an empty
                // list.
                leftVal = (((TSCollection) leftVal).getObj()==null ? new TSArrayList() : ((TSCollection)leftVal).getObj());
            }

            if(rightVal!=null && rightVal instanceof TSCollection){
                rightVal = (((TSCollection) rightVal).getObj()==null ? new TSArrayList() : ((TSCollection)rightVal).getObj());
            }

            try {
                // Value objects are unwrapped to plain values through ExpressionUtil before the
                // type tests below.
                leftVal = leftVal instanceof LocalValueObject ? ExpressionUtil.getValuesFromValueObject((ValueInterface) leftVal, true, referencer) : leftVal;
                rightVal = rightVal instanceof LocalValueObject ? ExpressionUtil.getValuesFromValueObject((ValueInterface) rightVal, true, referencer) : rightVal;
                // 0 and 1 are the equal / not-equal criteria operator codes
                if(leftVal!=null && rightVal!=null && (QueryUtil.getCriteriaOperator(operator) == 0 || QueryUtil.getCriteriaOperator(operator) == 1)) {
                    // For equality between a Date and a Timestamp, the timestamp matches when it
                    // lies in the 24-hour window starting at the date's millisecond value.
                    // Example: a date at 0 ms and a timestamp at 3600000 ms give 0 <= 3600000 <
                    // 86400000, so == is true and != is false.
                    if (rightVal instanceof Date && leftVal instanceof Timestamp) {
                        Date dt = (Date) rightVal;
                        Timestamp time1 = new Timestamp(dt.getTime());
                        Timestamp time2 = new Timestamp(time1.getTime() + 86400000);
                        Timestamp time = (Timestamp) leftVal;
                        Boolean conditionVal = time1.getTime() <= time.getTime() && time.getTime() < time2.getTime();
                        if (QueryUtil.getCriteriaOperator(operator) == 1) {
                            conditionVal = !conditionVal;
                        }
                        return conditionVal;
                    } else if (leftVal instanceof Date && rightVal instanceof Timestamp) {
                        // The same window test, with the sides swapped.
                        Date dt = (Date) leftVal;
                        Timestamp time1 = new Timestamp(dt.getTime());
                        Timestamp time2 = new Timestamp(time1.getTime() + 86400000);
                        Timestamp time = (Timestamp) rightVal;
                        Boolean conditionVal = time1.getTime() <= time.getTime() && time.getTime() < time2.getTime();
                        if (QueryUtil.getCriteriaOperator(operator) == 1) {
                            conditionVal = !conditionVal;
                        }
                        return conditionVal;
                    }
                }
                // Time values become decimals so they can be ordered like numbers.
                if(DataTypes.isTime(leftVal)){
                    leftVal = DataTypesUtil.typeCast(leftVal,DataTypes.DelugeType.DECIMAL,referencer);
                }
                if (leftVal instanceof Date || leftVal instanceof Timestamp) {
                    // A date or timestamp is cast to a decimal here, so later steps treat it as a
                    // number. Only the string cases below still compare it as a date.
                    leftVal = DataTypesUtil.typeCast(leftVal, DataTypes.DelugeType.DECIMAL, referencer);
                    // A date against a string is settled here by equality, negated for !=. For
                    // ordering operators the string is parsed to a decimal and compared below.
                    if(rightVal instanceof String){
                        if(operator.equals("<=") || operator.equals(">=") || operator.equals(">") || operator.equals("<")){
                            // The string is parsed with the symbol table's date format. A string
                            // that does not parse throws ParseException, which is caught below as
                            // a conversion error.
                            rightVal = dateStringToDecimal(rightVal.toString(),referencer);
                        }else {
                            boolean isEqual = compareDateAndString(leftVal,rightVal.toString(),referencer);
                            return QueryUtil.getCriteriaOperator(operator) == 1 ? !isEqual : isEqual;
                        }
                    }
                }
                if(DataTypes.isTime(rightVal)){
                    rightVal = DataTypesUtil.typeCast(rightVal,DataTypes.DelugeType.DECIMAL,referencer);
                }
                if (rightVal instanceof Date || rightVal instanceof Timestamp) {

                    // Mirrors the left-side date handling, with the string on the left.
                    rightVal = DataTypesUtil.typeCast(rightVal, DataTypes.DelugeType.DECIMAL, referencer);
                    if(leftVal instanceof String){
                        if(operator.equals("<=") || operator.equals(">=") || operator.equals(">") || operator.equals("<")){
                            leftVal = dateStringToDecimal(leftVal.toString(),referencer);
                        }else {
                            boolean isEqual = compareDateAndString(rightVal,leftVal.toString(),referencer);
                            return QueryUtil.getCriteriaOperator(operator) == 1 ? !isEqual : isEqual;
                        }
                    }
                }
            } catch (java.lang.ClassCastException e) {
                // A failed cast or date parse files a conversion error that names both value
                // types.
                referencer.getResultant().fileError(100, "convertionError", "convertionError", new String[]{leftVal.getClass().getSimpleName(),
                        rightVal.getClass()
                                .getSimpleName()}, expression.getLine());
            } catch (java.text.ParseException e) {
                referencer.getResultant().fileError(100, "convertionError", "convertionError", new String[]{leftVal.getClass().getSimpleName(),
                        rightVal.getClass()
                                .getSimpleName()}, expression.getLine());
            }

            // Lists are compared only for the equality and membership operators. Any other
            // operator applied to a list goes on to the numeric and scalar steps.
            if(leftVal!=null && rightVal!=null && (leftVal instanceof List || rightVal instanceof List) && (operator.equals("=") || operator.equals("==") || operator.equals("!=") || operator.equals("in") || operator.equalsIgnoreCase("not_in")))
            {
                Boolean retVal = false;
                if(leftVal instanceof List && !(rightVal instanceof List))
                {
                    // In DRE-specific mode a decimal is looked up by casting each element to
                    // DECIMAL and using BigDecimal.equals, which also requires equal scale, so 2.0
                    // does not match 2.00. The loop stops at the first match, and an element that
                    // fails to cast files an error and is skipped.
                    if(rightVal instanceof BigDecimal && isDreSpecific){
                        retVal = false;
                        for (int i=0; i<((List)leftVal).size(); i++){
                            try {
                                if(((BigDecimal)DataTypesUtil.typeCast(((List)leftVal).get(i),DataTypes.DelugeType.DECIMAL,referencer)).equals(((BigDecimal)rightVal))) {
                                    retVal = true;
                                    LOGGER.log(Level.SEVERE,"[EvalExpression][evaluateCriteria][listComparision][left::list::Right::BigDecimal]::list:::{0}:::index:::{1}::BigDecimal:::{2}::Operator:::{3}]]{0}",new Object[]{leftVal,i,rightVal,operator});
                                    break;
                                }
                            } catch (java.lang.ClassCastException e) {
                                referencer.getResultant().fileError(100, "convertionError", "convertionError", new String[]{leftVal.getClass().getSimpleName(),
                                        rightVal.getClass()
                                                .getSimpleName()}, expression.getLine());
                            } catch (java.text.ParseException e) {
                                referencer.getResultant().fileError(100, "convertionError", "convertionError", new String[]{leftVal.getClass().getSimpleName(),
                                        rightVal.getClass()
                                                .getSimpleName()}, expression.getLine());
                            }
                        }
                    }else {
                        // Outside that case, membership relies on the list's own contains.
                        retVal = ((List) leftVal).contains(rightVal);
                    }
                }
                else if(rightVal instanceof List && !(leftVal instanceof List))
                {
                    // The same decimal lookup, with the list on the right.
                    if(leftVal instanceof BigDecimal && isDreSpecific){
                        retVal = false;
                        for (int i=0; i<((List)rightVal).size(); i++){
                            try {
                                if(((BigDecimal)DataTypesUtil.typeCast(((List)rightVal).get(i),DataTypes.DelugeType.DECIMAL,referencer)).equals(((BigDecimal)leftVal))) {
                                    retVal = true;
                                    LOGGER.log(Level.SEVERE,"[EvalExpression][evaluateCriteria][listComparision][left::BigDecimal::Right::List]::BigDecimal:::{0}:::list:::{1}:::index:::{2}::Operator::{3}]]{0}",new Object[]{leftVal,rightVal,i,operator});
                                    break;
                                }
                            } catch (java.lang.ClassCastException e) {
                                referencer.getResultant().fileError(100, "convertionError", "convertionError", new String[]{leftVal.getClass().getSimpleName(),
                                        rightVal.getClass()
                                                .getSimpleName()}, expression.getLine());
                            } catch (java.text.ParseException e) {
                                referencer.getResultant().fileError(100, "convertionError", "convertionError", new String[]{leftVal.getClass().getSimpleName(),
                                        rightVal.getClass()
                                                .getSimpleName()}, expression.getLine());
                            }
                        }
                    }else {
                        retVal = ((List) rightVal).contains(leftVal);
                    }
                }
                else if(leftVal instanceof List && rightVal instanceof List && !operator.equals("in"))
                {
                    retVal = leftVal.equals(rightVal);
                }
                // Negation for != and not_in is applied after the membership result, so not_in
                // against an absent value gives true.
                if(operator.equals("!=") || operator.equalsIgnoreCase("not_in")){
                    retVal = !retVal;
                }
                return retVal;
            }

            // When one side is numeric, the other is cast toward a number: DECIMAL if its text
            // contains a dot, BIGINT otherwise. For example "4.5" becomes DECIMAL and "45" becomes
            // BIGINT. A failed cast on the left is only logged, while a failed cast on the right
            // returns false.
            if(leftVal!=null && rightVal!=null && (DataTypes.isNumeric(leftVal) || DataTypes.isNumeric(rightVal))){
                if(!DataTypes.isNumeric(leftVal)){
                    try {
                        boolean isDecimal = leftVal.toString().contains(".");
                        DataTypes.DelugeType dataType = isDecimal ? DataTypes.DelugeType.DECIMAL : DataTypes.DelugeType.BIGINT;
                        leftVal = DataTypesUtil.typeCast(leftVal, dataType, referencer);
                    }catch (Exception ex){
                        LOGGER.log(Level.INFO,ex.getMessage(),ex);
                    }
                }else {
                    try {
                        boolean isDecimal = rightVal.toString().contains(".");
                        DataTypes.DelugeType dataType = isDecimal ? DataTypes.DelugeType.DECIMAL : DataTypes.DelugeType.BIGINT;
                        rightVal = DataTypesUtil.typeCast(rightVal, dataType, referencer);
                    }catch (Exception ex){
                        LOGGER.log(Level.SEVERE,"[CriteriaExpression] [evaluateCriteria] [non-string]");
                        return false;
                    }
                }
                // If either side is still not numeric, a comparison error is filed before the
                // conversion below.
                if (!(DataTypes.isNumeric(leftVal) && DataTypes.isNumeric(rightVal))){
                    LOGGER.log(Level.SEVERE,"[CriteriaExpression] [evaluateCriteria] [non-string]");
                    referencer.getResultant().fileError(100, "comparisonError", "comparisonDet", expression.getLine());
                }
                // Both sides are rebuilt as BigDecimal from their text, so the later compareTo
                // checks see one numeric type.
                leftVal = new BigDecimal(leftVal + "");
                rightVal = new BigDecimal(rightVal + "");
            }

            // Two nulls are equal only for ==, = and is. One null gives true only for != and
            // is_not. Every ordering operator gives false when a null is involved.
            if(leftVal==null && rightVal==null){
                if (operator.equals("==") || operator.equals("=") || operator.toLowerCase().equals("is")) {
                    return true;
                }
                return false;
            }
            if (leftVal == null || rightVal == null) {
                if (operator.equals("!=") || operator.toLowerCase().equals("is_not")) {
                    return true;
                }
                return false;
            }

            if (operator.equals("==") || operator.equals("=") || operator.toLowerCase().equals("is"))
            {
                if (DataTypes.isNumeric(leftVal) && DataTypes.isNumeric(rightVal)) {
                    // compareTo ignores scale, so 2.0 == 2.00 is true here, unlike in the
                    // DRE-specific list lookup above.
                    return ((BigDecimal) leftVal).compareTo(((BigDecimal) rightVal)) == 0;
                }
                DataTypes.DelugeType leftType = DataTypes.DelugeType.getDataType(leftVal);
                DataTypes.DelugeType rightType = DataTypes.DelugeType.getDataType(rightVal);
                // When the types differ, the right value is cast to the left value's type, and a
                // failed cast means not equal.
                if (!leftType.equals(rightType)) {
                    try {
                        rightVal = DataTypesUtil.typeCast(rightVal, leftType, referencer);
                    } catch (Exception ex) {
                        return false;
                    }
                }
                return leftVal.equals(rightVal);
            }
            else if (operator.equals("!="))
            {
                if (DataTypes.isNumeric(leftVal) && DataTypes.isNumeric(rightVal))
                {
                    return ((BigDecimal) leftVal).compareTo(((BigDecimal) rightVal)) != 0;
                }
                // Like equality, the right value is cast to the left value's type first. A failed
                // cast means not equal.
                DataTypes.DelugeType leftType = DataTypes.DelugeType.getDataType(leftVal);
                if (!leftType.equals(DataTypes.DelugeType.getDataType(rightVal))) {
                    try {
                        rightVal = DataTypesUtil.typeCast(rightVal, leftType, referencer);
                    } catch (Exception ex) {
                        return true;
                    }
                }
                return !leftVal.equals(rightVal);
            }
            else if (operator.equals("<=") || operator.equals(">=") || operator.equals(">") || operator.equals("<"))
            {
                // Ordering operators expect both sides to have been made BigDecimal by the numeric
                // step above. Anything else gives false.
                if (!(leftVal instanceof BigDecimal && rightVal instanceof BigDecimal)) {
                    return false;
                }
                BigDecimal leftNum = (BigDecimal) leftVal;
                BigDecimal rightNum = (BigDecimal) rightVal;
                if (operator.equals("<"))
                {
                    return leftNum.compareTo(rightNum) < 0;
                }
                else if (operator.equals("<="))
                {
                    return leftNum.compareTo(rightNum) <= 0;
                }
                else if (operator.equals(">"))
                {
                    return leftNum.compareTo(rightNum) > 0;
                }
                else if (operator.equals(">="))
                {
                    return leftNum.compareTo(rightNum) >= 0;
                }
            }
            // Reached by operators no branch above handles, such as in or not_in applied to two
            // non-list values.
            return false;
        }else if (expression.criteriaType == CriteriaType.BOOLEAN)
        {
            // A BOOLEAN node gives the value only when it is a Boolean. For the first three
            // operand kinds, any other value falls through to the final false.
            if(expression.lhs instanceof InputFieldCriteriaExpression) {
                InputFieldCriteriaExpression inputCriteriaExpression = (InputFieldCriteriaExpression) expression.lhs;
                // An input field operand is read by its id through ExpressionUtil.getFieldValue
                // rather than evaluated.
                Object val = ExpressionUtil.getFieldValue(inputCriteriaExpression.getId(), referencer);
                if (val instanceof Boolean)
                {
                    return (Boolean) val;
                }
            }else if(expression.lhs instanceof DotExpression){
                // Get-all is switched off on the shared level context before the fetch. It stays
                // off for later expressions that use the same context.
                executionContext.setGetAll(false);
                Object val = ExpressionUtil.evalFetchFieldValue((DotExpression) expression.lhs, executionContext);
                if(val instanceof Boolean){
                    return (Boolean) val;
                }
            }else if(expression.lhs instanceof FetchFieldDataExpression){
                Object val =  expression.lhs.evaluate(executionContext);
                if(val instanceof Boolean){
                    return (Boolean) val;
                }
            }else {
                Object  returnVal = expression.lhs.evaluate(executionContext);
                // For any other operand in DRE-specific mode, a non-null non-boolean counts as
                // true. A null, or any non-boolean outside that mode, files the invalid-criteria
                // error.
                if (isDreSpecific){
                    if(DataTypes.isBoolean(returnVal))
                    {
                        return (Boolean)returnVal;
                    }else if(returnVal!=null) {
                        LOGGER.log(Level.SEVERE, "[CriteriaExpression][evaluateCriteria][if<notnullValue>]{0}", returnVal);
                        return true;
                    }
                    referencer.getResultant().fileError(100, "invalidCriteriaCause", "invalidCriteriaDet", expression.getLine());
                }else if(!DataTypes.isBoolean(returnVal)){
                    referencer.getResultant().fileError(100, "invalidCriteriaCause", "invalidCriteriaDet", expression.getLine());
                }
                return (Boolean)returnVal;
            }
        }
        // Reached by LOGICAL nodes with an unknown operator, by FUNCTION nodes after filing their
        // error, and by BOOLEAN operands that gave no Boolean.
        return false;
    }

    /**
     * Parses the string with the symbol table's date format, casts the parsed date to DECIMAL and
     * compares it with decimalVal by compareTo, so differences of scale do not matter. A parse or
     * cast failure is logged and gives false.
     */
    private static boolean compareDateAndString(Object decimalVal, String stringVal,ExecutionReferencer referencer) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(referencer.getSymbolTable().getDateFormat());
        try{
            java.util.Date inputDate = dateFormat.parse(stringVal);
            Object secVal = DataTypesUtil.typeCast(inputDate, DataTypes.DelugeType.DECIMAL, referencer);
            BigDecimal firstVal = new BigDecimal(decimalVal.toString());
            LOGGER.log(Level.SEVERE,"-----compareDateAndString-------{0}---{1}",new String[]{new java.util.Date(firstVal.longValue()).toString(),stringVal});
            BigDecimal secondVal = new BigDecimal(secVal.toString());
            return firstVal.compareTo(secondVal) == 0;
        } catch (java.lang.ClassCastException e) {
            LOGGER.log(Level.INFO,"Error on comparing dates :: {0}",e.getMessage());
        } catch (ParseException e) {
            LOGGER.log(Level.INFO,"Error on comparing dates :: {0}",e.getMessage());
        }
        return false;
    }

    /**
     * Turns a date string into the same decimal form that dates are cast to, so it can be ordered
     * against them. Unlike compareDateAndString, it lets ParseException reach the caller.
     */
    public static Object dateStringToDecimal(String stringVal, ExecutionReferencer referencer) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat(referencer.getSymbolTable().getDateFormat());
        return new BigDecimal(DataTypesUtil.typeCast(dateFormat.parse(stringVal), DataTypes.DelugeType.DECIMAL, referencer).toString());
    }

}
