/*
 * Evaluates one binary arithmetic node. It evaluates the left child and then the right child, maps
 * the stored lexer token type to an operator code, and sends both values to the addition,
 * subtraction, multiplication, division or modulo routine. Results are Long or BigDecimal for
 * numbers, a StringBuilder for string repetition, or null after an error is filed on the context's
 * resultant. A nesting depth is kept on the shared ExecutionContext so nested nodes can read the
 * value their parent set.
 */
package com.zoho.deluge.execute.expression;

import com.zoho.deluge.DataTypes;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.livedata.LocalValueObject;
import com.zoho.deluge.livedata.ValueInterface;
import com.zoho.workengine.parser.util.OperatorConstants;

import java.math.BigDecimal;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents an arithmetic expression and holds the left and right
 * expressions and the operator.
 */
public class ArithmeticExpression extends DelugeExpressionImpl {
	private static final Logger LOGGER = Logger.getLogger(ArithmeticExpression.class.getName());

	public int getOperatorType(){
 		return operatorType; 
 	}
	
	protected ArithmeticExpression(){
		
	}
	/**
	 * The operator argument is a lexer token type, not an operator code. It is translated by
	 * OperatorConstants each time the node is evaluated.
	 */
	public ArithmeticExpression(int lineNumber, int operator, DelugeExpression leftExpression, DelugeExpression rightExpression) {
		super(lineNumber);
		this.operatorType  = operator;
		this.leftExpression = leftExpression;
		this.rightExpression = rightExpression;
	}
	
	@Override
	public Object evaluate(ExecutionContext executionContext) {
		// Only the first node evaluated while the context's root flag is set resets depth to 0,
		// and it clears the flag. Nested nodes then continue from the depth their parent stored
		// instead of restarting.
		if(executionContext.isRootArithmeticExpression()) {
			executionContext.setDepth(0);
			executionContext.setRootArithmeticExpression(false);
		}
		return evaluateAndReturnValue(executionContext, executionContext.getDepth());
	}
	
	private Object evaluateAndReturnValue(ExecutionContext executionContext, int depth) {
		// Nesting depth grows only for lexer operator type 748; any other operator resets it
		int newDepth = operatorType == 748 ? depth + 1 : 0;
		// Depth is stored before the children run so that a child ArithmeticExpression picks it up
		// through getDepth(). For example, three nested type-748 nodes store depths 1, 2 and 3.
		executionContext.setDepth(newDepth);
		Object leftVal = leftExpression.evaluate(executionContext);
		Object rightVal = rightExpression.evaluate(executionContext);
		// If the translated code is not an arithmetic operator, evaluation yields null without
		// filing an error.
		int operator = OperatorConstants.getOperatorForLexerType(operatorType);
		if(OperatorConstants.isArithmeticOperator(operator)){
			return evalArithmetic(leftVal, rightVal, operator, newDepth, executionContext);
		}
		return null;
	}
	
	private Object evalArithmetic(Object leftObj, Object rightObj, int operator, int depth, ExecutionContext executionContext) {
		// LocalValueObject operands are unwrapped to plain values before any type test; all other
		// values pass through unchanged.
		leftObj = leftObj instanceof LocalValueObject ? ExpressionUtil.getValuesFromValueObject((ValueInterface) leftObj, false, executionContext.getReference()) : leftObj;
		rightObj = rightObj instanceof LocalValueObject ? ExpressionUtil.getValuesFromValueObject((ValueInterface) rightObj, false, executionContext.getReference()) : rightObj;
		
		// Codes 1 to 5 each pick one routine. Addition and division are handled by ExpressionUtil,
		// and only addition also receives the depth.
		if(operator == 1)  {
			return ExpressionUtil.add(leftObj, rightObj, getLine(), depth, executionContext);
		}
		else if(operator == 2){
			return subtract(leftObj, rightObj, getLine(), executionContext);
		}
		else if(operator == 3){
			return multiply(leftObj, rightObj, getLine(), executionContext);
		}
		else if(operator == 4){
			return ExpressionUtil.divide(leftObj, rightObj, getLine(), executionContext);
		}
		else if(operator == 5){
			return mod(leftObj, rightObj, getLine(), executionContext);
		}
		// Any other arithmetic code yields Integer 0, not null.
		return 0;	
	}
	
	/**
	 * If both operands are null, it returns null with no error. Two numbers give a Long or
	 * BigDecimal, and two dates give their millisecond difference. Every other combination files
	 * cannotSubtract and returns null.
	 */
	private static Object subtract(Object leftObj, Object rightObj, int lineNo, ExecutionContext context) {
		ExecutionReferencer referencer = context.getReference();
		if(leftObj == null && rightObj == null) {
			return null;
		}
		if(leftObj != null && rightObj != null) {
			if(DataTypes.isNumeric(leftObj) && DataTypes.isNumeric(rightObj)) {				
				// Both sides go through toString into BigDecimal, so Long and decimal operands mix
				// exactly. For example, 7 - 3 gives Long 4 and 5 - 2.5 gives BigDecimal 2.5.
				BigDecimal leftVal = new BigDecimal(leftObj.toString());
				BigDecimal rightVal = new BigDecimal(rightObj.toString());
				BigDecimal retVal = leftVal.subtract(rightVal);
				// A decimal on either side keeps the BigDecimal. Otherwise a result that does not
				// fit a long, e.g. Long.MIN_VALUE minus 1, falls back to the BigDecimal result.
				if (DataTypes.isDecimal(leftObj) || DataTypes.isDecimal(rightObj))
	                return retVal;
	            else
	                try {
	                    return retVal.longValueExact();
	                } catch (ArithmeticException e) {
	                    return retVal;
	                }
			}
			else if (DataTypes.isDateTime(leftObj) && DataTypes.isDateTime(rightObj)){
				// Both dates become epoch milliseconds. Two dates one second apart give Long 1000.
				Long lmsecTemp = ((Date) leftObj).getTime();
				BigDecimal lmsec = new BigDecimal(lmsecTemp.toString());
				Long rmsecTemp = ((Date) rightObj).getTime();
				BigDecimal rmsec = new BigDecimal(rmsecTemp.toString());
				return lmsec.subtract(rmsec).longValueExact();
			}
		}
		else{
			// When exactly one operand is null, this error is filed and control still reaches the
			// cannotSubtract error below, so two errors are recorded.
			referencer.getResultant().fileError(100, "nullValueExp", "nullValueInExpression",new String[]{"Subtraction"},lineNo);
		}
		referencer.getResultant().fileError(100, "cannotSubtract", "cannotSubtractDet", new String[]{leftObj+"", rightObj+""},lineNo);
		return null;	
	}
	
	/**
	 * Follows the same null and number rules as subtract. It also repeats a string by an integral
	 * count and multiplies a date, taken as epoch milliseconds, by a number.
	 */
	private static Object multiply(Object leftObj, Object rightObj, int lineNo, ExecutionContext context) {
		ExecutionReferencer referencer = context.getReference();
		// When the context is DRE-specific, string repetition is disabled, so string and integer
		// operands fall through to the cannotMultiply error.
		final boolean isDreSpecific = context.getIsDreSpecific();
		if(leftObj == null && rightObj == null) {
			return null;
		}
		if(leftObj != null && rightObj != null) {
			if(DataTypes.isNumeric(leftObj) && DataTypes.isNumeric(rightObj)) {
				BigDecimal leftVal = new BigDecimal(leftObj.toString());
				BigDecimal rightVal = new BigDecimal(rightObj.toString());
				BigDecimal retVal = leftVal.multiply(rightVal);
                // A product of two integers that does not fit a long, such as Long.MAX_VALUE times
                // 2, is returned as a BigDecimal.
                if (DataTypes.isDecimal(leftObj) || DataTypes.isDecimal(rightObj))
                    return retVal;
                else
                    try {
                        return retVal.longValueExact();
                    } catch (Exception e) {
                        return retVal;
                    }
			}
			else if (!isDreSpecific && ((DataTypes.isString(rightObj) || rightObj instanceof StringBuilder) && DataTypes.isIntegeral(leftObj) || (DataTypes.isString(leftObj) || leftObj instanceof StringBuilder) && DataTypes.isIntegeral(rightObj)))  {
					Long ind = null;
					String val = null;
					StringBuilder returnStr = new StringBuilder();
					// Whichever side is a String or StringBuilder supplies the text, and the other
					// side supplies the count.
					if(DataTypes.isString(rightObj) || rightObj instanceof StringBuilder) {
						val = rightObj.toString();
						ind = (Long) leftObj;
					} else {
						val = leftObj.toString();
						ind = (Long) rightObj;
					}
					Object stringLimit = context.getErrorStringLength();
					// The count is compared with limit / length, so count * length is never
					// computed and cannot overflow. For example, with limit 10 and "abc", 10 / 3 =
					// 3, so a count of 4 is rejected and a count of 3 yields 9 characters. A zero
					// or negative count skips this check and the loop, giving an empty builder.
					if (stringLimit != null && ind > 0 && val.length() > 0 && ind > ((Number) stringLimit).longValue() / val.length()) {
						referencer.getResultant().fileError(101, "stringlimit", "stringlimitMsg", new String[]{String.valueOf(stringLimit)}, lineNo);
						return null;
					}
					for(int i = 0; i < ind; i++) {
						returnStr = returnStr.append(val);
					}
					LOGGER.log(Level.SEVERE, "[ArithmeticExpression] [multiply] [string]");
					// The repeated text is returned as a StringBuilder, not a String.
					return returnStr;
			}
			else if((DataTypes.isDateTime(leftObj) && DataTypes.isNumeric(rightObj) || DataTypes.isNumeric(leftObj) && DataTypes.isDateTime(rightObj))){
				// The date side becomes its epoch milliseconds as a Long; the numeric side is used
				// unchanged.
				leftObj = DataTypes.isDateTime(leftObj)?Long.valueOf(((Date) leftObj).getTime()):leftObj;
				rightObj = DataTypes.isDateTime(rightObj)?Long.valueOf(((Date) rightObj).getTime()):rightObj;
				BigDecimal leftVal = new BigDecimal(leftObj.toString());
				BigDecimal rightVal = new BigDecimal(rightObj.toString());
				return leftVal.multiply(rightVal).longValueExact();
			}
		}
		else{
			// As in subtract, a single null operand files this error and then the cannotMultiply
			// error.
			referencer.getResultant().fileError(100, "nullValueExp", "nullValueInExpression",new String[]{"Multiplication"},lineNo);
		}
		referencer.getResultant().fileError(100, "cannotMultiply", "ErrMultiplyDet", lineNo);
		return null;
	}
	
	/**
	 * Does not return early for null operands. Any pair that is not two numbers goes to the
	 * connotMod error, with both type names as the cause.
	 */
	private static Object mod(Object leftObj, Object rightObj, int lineNo, ExecutionContext context) {	
		ExecutionReferencer referencer = context.getReference();
		if(DataTypes.isNumeric(leftObj) && DataTypes.isNumeric(rightObj)) {
				BigDecimal leftVal = null;
				BigDecimal rightVal = null;
						leftVal = new BigDecimal(leftObj.toString());
						rightVal = new BigDecimal(rightObj.toString());
				// The remainder keeps the sign of the dividend and is a BigDecimal even for
				// integer operands. For example, 7 mod 3 gives 1 and -7 mod 3 gives -1.
				BigDecimal[] remainderArr = leftVal.divideAndRemainder(rightVal);
				if(remainderArr.length > 1) {
					return remainderArr[1];
				}
				else{
					return 0;
				}
		}
		else {
			// A StringBuilder, as produced by string repetition, is reported as the string type.
			String leftvalDatatype = leftObj instanceof StringBuilder ? DataTypes.DelugeType.STRING.getTypeAsString() : DataTypes.DelugeType.getDataType(leftObj).getTypeAsString();
			String rightvalDatatype = rightObj instanceof StringBuilder ? DataTypes.DelugeType.STRING.getTypeAsString() : DataTypes.DelugeType.getDataType(rightObj).getTypeAsString();
			String[] causeArr = {leftvalDatatype, rightvalDatatype};
			referencer.getResultant().fileError(100, "connotMod", causeArr, "cannotModDet",new String[]{leftObj+"", rightObj+""}, lineNo);
		}
		return null;	
	}
	
	/**
	 * Lexer token type given to the constructor; it is translated to an operator code on each
	 * evaluation.
	 */
	private int operatorType;
	private DelugeExpression leftExpression;
	private DelugeExpression rightExpression;
}
