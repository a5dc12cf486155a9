/*
 * Converts values between the script runtime's types and classifies lexer tokens for criteria
 * expressions. typeCast is the hub. For a target DelugeType it parses values into Long,
 * BigDecimal, Boolean, dates, lists or maps. For the string target it calls listToString and
 * mapToString, which call typeCast on each element, so conversion recurses through nested lists
 * and maps. listtoJson and maptoJson build org.json trees the same way. The tables filled in the
 * static initializer map lexer token types to operator constants and constant type names, and the
 * operator predicates and lookups only read those tables.
 */
package com.zoho.deluge;

import com.adventnet.persistence.internal.UniqueValueHolder;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.util.FunctionsUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CriteriaUtil {
	
	public static Logger out = Logger.getLogger(CriteriaUtil.class.getName());
	/**
	 * Operator codes used as values in lexerConstants and tested by the predicates below:
	 * arithmetic codes run 1 to 5 and comparisons 11 to 16.
	 */
	public static final int PLUS_OPR = 1;
	public static final int MINUS_OPR = 2;
	public static final int MULTIPLY_OPR= 3;
	public static final int DIVIDE_OPR = 4;
	public static final int MOD_OPR= 5;
	public static final int LESSER_OPR= 11;
	public static final int GREATER_OPR= 12;
	public static final int LESSEREQUAL_OPR = 13;
	public static final int GREATEREQUAL_OPR = 14;
	public static final int DOUBLEEQUALS_OPR = 15;
	public static final int EQUALS_OPR = 30;
	public static final int NOTEQUALS_OPR = 16;
	public static final int IN_OPR = 1308;
	public static final int NOT_IN_OPR = 1309;
		
	public final static String DECIMAL_TYPE = "DECIMAL";//No I18N
	public final static String BIGINT_TYPE = "BIGINT";
	public final static String STRING_TYPE = "STRING";//No I18N
	public final static String BOOLEAN_TYPE = "BOOLEAN";//No I18N
	public final static String DATETIME_TYPE = "DATETIME";//No I18N
	public final static String NULL_TYPE = "NULL";//No I18N

	public final static String STARTSWITH = "startswith";//No I18N
	public final static String CONTAINS = "contains";//No I18N
	public final static String ENDSWITH = "endswith";//No I18N
	public final static String DOESNOTCONTAINS = "doesnotcontains";//No I18N
	public final static String EQUALS = "equals";//No I18N
	public final static String NOTEQUALS = "notequals";//No I18N
	
	/**
	 * Filled once in the static initializer and only read afterwards; every caller shares them.
	 */
	private static HashMap<Integer,String> constantDataType = new HashMap<Integer, String>();
	private static List<Integer> booleanOperators= new ArrayList<Integer>();
	private static List<Integer> arithmeticOperators = new ArrayList<Integer>();
	private static HashMap<Integer,Integer> lexerConstants = new HashMap<Integer, Integer>();

	static{
	// lexer token types of constant values
	constantDataType.put(750, BIGINT_TYPE);
	constantDataType.put(751, DECIMAL_TYPE);
	constantDataType.put(698, BOOLEAN_TYPE);
	constantDataType.put(808, STRING_TYPE);
	constantDataType.put(809, DATETIME_TYPE);
	constantDataType.put(768, NULL_TYPE);

	arithmeticOperators.add(PLUS_OPR);
	arithmeticOperators.add(MINUS_OPR);
	arithmeticOperators.add(MULTIPLY_OPR);
	arithmeticOperators.add(DIVIDE_OPR);
	arithmeticOperators.add(MOD_OPR);

	// lexer token types mapped to operator constants
	lexerConstants.put(748, PLUS_OPR);
	lexerConstants.put(747, MINUS_OPR);
	lexerConstants.put(756, MULTIPLY_OPR);
	lexerConstants.put(757, DIVIDE_OPR);
	lexerConstants.put(758, MOD_OPR);
	// Two lexer token types map to DOUBLEEQUALS_OPR, so either spelling of equality is treated
	// alike.
	lexerConstants.put(260, DOUBLEEQUALS_OPR);
	lexerConstants.put(258, GREATER_OPR);
	lexerConstants.put(263, GREATEREQUAL_OPR);
	lexerConstants.put(259, LESSER_OPR);
	lexerConstants.put(262, LESSEREQUAL_OPR);
	// IN_OPR and NOT_IN_OPR are absent from booleanOperators, so isBooleanOperatorForLexer returns
	// false for these tokens.
	lexerConstants.put(282, IN_OPR);
	lexerConstants.put(80, NOT_IN_OPR);
	lexerConstants.put(604, DOUBLEEQUALS_OPR);
	lexerConstants.put(79, NOTEQUALS_OPR);

	// EQUALS_OPR is listed here although no lexer type maps to it; it passes only when the
	// constant itself is tested.
	booleanOperators.add(DOUBLEEQUALS_OPR);
	booleanOperators.add(NOTEQUALS_OPR);
	booleanOperators.add(EQUALS_OPR);
	booleanOperators.add(GREATER_OPR);
	booleanOperators.add(GREATEREQUAL_OPR);
	booleanOperators.add(LESSER_OPR);
	booleanOperators.add(LESSEREQUAL_OPR);		
	}
	/**
	 * To Convert the java List into Deluge Type String
	 * @throws ParseException 
	 */
	public static String listToString(List listValue, String separator) throws ParseException{
		StringBuffer leftConcatVal = new StringBuffer("");
		if(listValue != null){
			// A null or empty separator falls back to ", ".
			if(separator == null || separator.equals("")){
				separator = ", ";
			}
			int listLen = listValue.size();
			if(listLen == 0) {
				return leftConcatVal.toString() ;
			}
			for (int index = 0; index < listLen; index++) {
				// A single UniqueValueHolder element makes the whole result null rather than a
				// partial string.
				if(listValue.get(index)instanceof UniqueValueHolder){
					return null;
				}
				// Null elements become "" through typeCast, so they still leave a separator
				// behind.
				leftConcatVal.append(typeCast(listValue.get(index), DataTypes.DelugeType.STRING) + separator);
			}
			// Cuts the trailing separator: [1, 2] with ", " builds "1, 2, " and returns "1, 2".
			return (leftConcatVal.toString()).substring(0,leftConcatVal.length()- separator.length());
		}
		else{
			return leftConcatVal.toString();
		}
	}
	
	public static JSONArray listtoJson(List listValue) throws Exception{
		JSONArray returnValue = new JSONArray();
		if(listValue != null){
			Iterator<Object>listIterator = listValue.iterator();
			while(listIterator.hasNext()){
				Object eachElement = listIterator.next();
				// Only HashMap is tested, so other Map implementations fall to the string cast
				// below.
				if(eachElement instanceof HashMap){
					eachElement = maptoJson((HashMap)eachElement);
				}
				else if(eachElement instanceof List){
					eachElement = listtoJson((List)eachElement);
				}
				else{//No I18N
					// Scalars are stored as strings, so the number 5 appears in the JSON as "5"
					// and a null element as "".
					eachElement = typeCast(eachElement, DataTypes.DelugeType.STRING);
				}
				returnValue.put(eachElement);
			}
		}
		return returnValue;
	}
	
	public static String mapToString(HashMap mapValue) {
	    return maptoJson(mapValue).toString();
	}
	public static JSONObject maptoJson(HashMap mapValue) {
		JSONObject json = new JSONObject();
		
		try {
			Iterator it = mapValue.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry) it.next();
				Object tempKey = pair.getKey();
				// The value is fetched by key from the map rather than read from the entry.
				Object tempObj = mapValue.get(tempKey);
				tempKey= typeCast(tempKey,DataTypes.DelugeType.STRING);
				if(tempObj instanceof HashMap) {
					tempObj = maptoJson((HashMap)tempObj);
				}
				else if(tempObj instanceof List) {
					tempObj = listtoJson((List)tempObj);
				}
				else {
					tempObj = typeCast(tempObj,DataTypes.DelugeType.STRING);
				}
				if(tempObj == null){
					tempObj = JSONObject.NULL;
				}
				if(tempKey == null) {
					tempObj = JSONObject.NULL;
				}
				json.put(tempKey.toString(), tempObj);
			}
		} catch (Exception ex) {
			out.log(Level.INFO, "Erro on converting Map to String", ex);//No I18N
			if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			}
			throw new RuntimeException(ex);
		}
		return json;
	}
	
	public static Object typeCast(Object val, int constType) throws ParseException {
		// DataTypes.getObjectDataType picks the target type from the value and the int constant.
		DataTypes.DelugeType delugeType = DataTypes.getObjectDataType(val,constType);
		return typeCast(val, delugeType);
	}

	public static Object typeCast(Object val, DataTypes.DelugeType delugeType) throws ParseException {
		return typeCast(val, delugeType, null, null, null);
	}
	public static Object typeCast(Object val, DataTypes.DelugeType delugeType,String userFormat,String fromTimeZone,String toTimeZone) throws ParseException {
		// Handled before the generic null check so that a null becomes "" only for the string
		// target.
		if(val == null && delugeType == DataTypes.DelugeType.STRING) {
			return "";//casting null to string yields an empty string
		}
		
		// For every other target, null and "" come back unchanged; casting "" to BIGINT returns ""
		// and is not parsed.
		if ((val == null) || val.equals("")) {
			return val;
		}

		// The text form of the value feeds each parsing branch below.
		String valStr=val+"";
		String dataType = delugeType.getTypeAsString();
		// Branches match on the type's name string, so their order decides which case wins.
		if (dataType.equals(DataTypes.DelugeType.BIGINT.getTypeAsString())) {
			if (!(val instanceof Long)) {
				// Parses the text, so the Integer 7 becomes 7L while "1.5" throws
				// NumberFormatException; a Long falls through to the final return.
				return Long.parseLong(valStr);
			}

		} else if (dataType.equals(DataTypes.DelugeType.DECIMAL.getTypeAsString()) && (val instanceof Date || val instanceof Timestamp || val instanceof java.sql.Date)) {
			if (val instanceof Date) {
				return BigDecimal.valueOf(Double.valueOf(((Date) val).getTime()));
			} else if (val instanceof Timestamp) {
				return BigDecimal.valueOf(Double.valueOf(((Timestamp) val).getTime()));
				
			}else if (val instanceof java.sql.Date) {
				return BigDecimal.valueOf(Double.valueOf(((java.sql.Date) val).getTime()));
			}
			return val;
		} else if (dataType.equals(DataTypes.DelugeType.DECIMAL.getTypeAsString())) {
			if (!(val instanceof BigDecimal)) {
				// Goes through a double, so "0.1" gives BigDecimal 0.1 but digits beyond double
				// precision are lost.
				return BigDecimal.valueOf(Double.valueOf(valStr));
			}

		} else if (dataType.equals(DataTypes.DelugeType.BOOLEAN.getTypeAsString())) {
			if (!(val instanceof Boolean)) {
				// The comparison ignores case, so "TRUE" passes while "yes" is reported as a
				// conversion error before Boolean.valueOf is reached.
				if(!((valStr.toLowerCase().equals(Boolean.TRUE.toString())) || (valStr.toLowerCase().equals(Boolean.FALSE.toString()))) ){//No I18N
					ErrorConstants.fileError(102,"dataTypError","convertionError",new String[] {val.getClass().getSimpleName(),Boolean.class.getSimpleName()},-1);
				}
				return Boolean.valueOf(valStr);
			}

		} else if (dataType.equals(DataTypes.DelugeType.LIST.getTypeAsString())&&(val instanceof String)) {
			return FunctionsUtil.tolist((String)val);
		}
		else if (dataType.equals(DataTypes.DelugeType.MAP.getTypeAsString())) {
			if(val instanceof String) {
				return FunctionsUtil.tomap(val.toString());
			}else if(val instanceof Boolean) {

				ErrorConstants.fileError(102,"dataTypError","convertionError",new String[] {"Boolean","Map"},-1);
			}
			// Non-string values are cast directly, so a value that is not a Map throws
			// ClassCastException.
			return (Map)val;
		}
		else if (dataType.equals(DataTypes.DelugeType.LIST.getTypeAsString())) {
			return (List) val;
		} else if (dataType.equals(DataTypes.DelugeType.STRING.getTypeAsString())) {
			// Dates are formatted with userFormat, maps become JSON text, lists are joined with ",
			// ", and anything else uses its toString.
			if (DataTypes.isDateTime(val)) {
				valStr=DataTypes.convertDateToString(val,userFormat);
			}else if(DataTypes.isMap(val)) {
				valStr=mapToString((HashMap)val);
			}else if(DataTypes.isList(val)) {
				valStr=listToString((List)val,null);	
			}
			return valStr;
		} else if (dataType.equals(DataTypes.DelugeType.NULL_TYPE.getTypeAsString())) {
			return null;
		} else if (dataType.equals(DataTypes.DelugeType.TIMESTAMP.getTypeAsString())) {
			// A Long is read as epoch milliseconds, and a string is parsed with the given format
			// and time zone pair.
			if (val instanceof Date || val instanceof java.sql.Date || val instanceof Timestamp) {
				return new Timestamp(((Date) val).getTime());
			} else if (val instanceof Long) {
				return new Timestamp((Long) val);
			} else if (val instanceof String) {
				return DataTypes.convertStringToDate(valStr,userFormat,fromTimeZone,toTimeZone,true);
			}
			return val;
		} else if (dataType.equals(DataTypes.DelugeType.DATE.getTypeAsString())) {
			// Same inputs as the timestamp case, but Date and Long values yield java.sql.Date.
			if (val instanceof Date || val instanceof java.sql.Date || val instanceof Timestamp) {
				return new java.sql.Date(((Date) val).getTime());
			} else if (val instanceof Long) {
				return new java.sql.Date((Long) val);
			} else if (val instanceof String) {
				return DataTypes.convertStringToDate(valStr,userFormat,fromTimeZone,toTimeZone,true);
			}
			return val;
		}
		// Targets matched by no branch leave the value as it is.
		return val;
	}
	
	public static boolean isBoolean(Object val)
	{
		return (val instanceof Boolean);
	}
	
	public static boolean isNumeric(Object val) 
	{
		return (isDecimal(val) || isIntegeral(val));
	}

	/**
	 * Short and Byte values are not counted as integral.
	 */
	public static boolean isIntegeral(Object val)
	{
		return ((val instanceof Integer) || (val instanceof Long) || (val instanceof BigInteger));
	}
	
	public static boolean isDecimal(Object val)
	{
		return (val instanceof BigDecimal);
	}
	public static boolean isString(Object val)
	{
		return (val instanceof String);
	}
	
	public static boolean isConstant(int type)
	{
		return constantDataType.containsKey(type);
	}
	
	public static boolean isBooleanOperator(int operator)
	{
		return booleanOperators.contains(operator);
	}
	
	public static boolean isArithmeticOperator(int operator)
	{
		return arithmeticOperators.contains(operator);
	}
	
	public static boolean isBooleanOperatorForLexer(int operator)
	{
		// A number that is not a lexer key is kept as is, so passing an operator constant such as
		// 15 also returns true.
		operator = lexerConstants.containsKey(operator) ? lexerConstants.get(operator) : operator;//map a lexer token type to its operator constant
		return isBooleanOperator(operator);
	}
	
	public static int getOperatorForLexerType(int lexerType){
		
		// 0 is returned for unknown lexer types and matches none of the operator codes.
		int expressionConst = 0;
		if(lexerConstants.containsKey(lexerType)){
			expressionConst = lexerConstants.get(lexerType);
		}
		return expressionConst;
	}
	public static String getConstantDataType(int exprType, String exprValue)
	{
		// Returns one of the type names above for constant tokens, otherwise null.
		if(isConstant(exprType)){
			return constantDataType.get(exprType);
		} 
		return null;
		
	}
	
	public static String removeAndreplaceEscapeChar(String str) {
		str = removeQuotes(str);
		// After the outer quotes go, escaped quotes are unescaped: the literal "a\"b" becomes a"b.
		str = str.replace("\\\"", "\"");

		return str;
	}
	public static String removeQuotes(String str) {
		// Only the first character is checked; the first and last characters are then dropped, so
		// 'abc' gives abc while a lone quote is kept.
		if ((str.startsWith("\"") || str.startsWith("'")) && str.trim().length() > 1) {
			str = str.substring(1, str.length() - 1);
		}

		return str;
	}
}
