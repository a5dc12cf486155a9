/*
 * Classifies runtime values into script data types and converts values between them, as text,
 * numbers, booleans, dates, lists, maps and JSON. DelugeType ties each type name to a display name
 * and a Java class. getDataType and getObjectDataType pick a type for a value. The typeCast
 * overloads do the conversion: the eight-argument form unwraps collections, supplies the factory's
 * default date format and writes dates, maps and lists as text, then hands everything else to the
 * six-argument form, which dispatches on the target's type name. Date text goes through
 * convertStringToDate and its fallback format search, and the JSON helpers recurse through nested
 * maps and lists, turning dates and strings to text through typeCast.
 */
package com.zoho.deluge;

import com.zoho.commons.db.rdbms.datatype.Time;
import com.zoho.deluge.collectionobject.TSArrayList;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.file.File;
import com.zoho.deluge.livedata.ValueObject;
import com.zoho.deluge.response.ResponseObject;
import com.zoho.deluge.util.ConstantsUtil;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.datatype.DatatypeFactoryImpl;
import com.zoho.workengine.parser.symbolTable.NView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"rawtypes", "unchecked" })
public class DataTypes {
	// Shared by every static helper here; all of its messages are logged at INFO level.
	static Logger out = Logger.getLogger(DataTypes.class.getName());
	// Each constant holds an upper-case type name, which typeCast compares against; a lower-case
	// display name; and the Java class. NULL_TYPE has no class.
	public enum DelugeType{
		STRING("STRING", "string", String.class),
		BIGINT("BIGINT", "int", Long.class),
		DATE("DATE", "date", java.util.Date.class),
		TIMESTAMP("TIMESTAMP", "datetime", java.sql.Timestamp.class),
		DECIMAL("DECIMAL", "float", BigDecimal.class),
		BOOLEAN("BOOLEAN", "bool",Boolean.class),
		MAP("MAP", "map",Map.class),
		NULL_TYPE("NULLTYPE", "null",null),
		LIST("LIST", "list", List.class),
		OBJECT("OBJECT", "obj", Object.class),
		NVIEW("NVIEW", "nview", NView.class),
		COLLECTION("COLLECTION","collection",TSCollection.class),
		ARRAY("ARRAY","array",Object[].class),
		FILE("FILE", "file", File.class),
		TIME("TIME", "time", Time.class),
		RESPONSEOBJECT("RESPONSEOBJECT", "responseobject", ResponseObject.class);
		String type = null;
		String displayType = null;
		Class javaType = null;
		private DelugeType(String type, String displayType,Class javaType) {
			this.type = type;
			this.displayType = displayType;
			this.javaType = javaType;
		}
		public String getTypeAsString() {
			return type;
		}
		public String getDisplayType() {
			return displayType;
		}
		public Class getJavaType() {
			return javaType;
		}
		/**
		 * Lower-cases the argument and compares it with each display name, so "Int" gives BIGINT.
		 * Returns null when nothing matches, and a null argument throws NullPointerException.
		 */
		public static DelugeType fromDisplayType(String displayType) {
			for(DelugeType value : values()) {
				if(value.getDisplayType().equals(displayType.toLowerCase())) {
					return value;
				}
			}
			return null;
		}
		/**
		 * COLLECTION is checked first, ignoring case, and FunctionsUtil.isList is checked before
		 * the loop, so its answer wins over any name match. The loop then compares upper-cased
		 * names, so "bigint" gives BIGINT. The VOID test is case-sensitive, so only the exact text
		 * "VOID" yields null.
		 */
		public static DelugeType fromStringType(String stringType) {
			if(stringType.equalsIgnoreCase("COLLECTION")) {
				return COLLECTION;
			}else if(FunctionsUtil.isList(stringType)) {
				return LIST;
			}
			for(DelugeType value : values()) {
				if(value.getTypeAsString().toUpperCase().equals(stringType.toUpperCase())) {
					return value;
				}
			}
			// any other non-void type name is treated as a view
			if(!stringType.equals("VOID")){
				return NVIEW;
			}
			return null;
		}
		/**
		 * Timestamp is tested before Date because Timestamp extends java.util.Date: a Timestamp
		 * gives TIMESTAMP and any other Date gives DATE. Anything unmatched, including String and
		 * null, falls through to STRING.
		 */
		public static DelugeType getDataType(Object val){
			if(val instanceof BigDecimal || val instanceof Double){
				return DECIMAL;
			}else if(val instanceof Integer || val instanceof Long || val instanceof BigInteger){
				return BIGINT;
			}else if(val instanceof Boolean){
				return BOOLEAN;
			}else if(val instanceof Map){
				return MAP;
			}else if(val instanceof List){
				return LIST;
			}else if(val instanceof Timestamp){
				return TIMESTAMP;
			}else if(val instanceof Date){
				return DATE;
			}else if(val instanceof ValueObject){
				return NVIEW;
			}else if(val instanceof File) {
				return FILE;
			}else if(val instanceof Time) {
				return TIME;
			}else if(val instanceof ResponseObject) {
				return RESPONSEOBJECT;
			}else if(val instanceof TSCollection) {
				return COLLECTION;
			}
			return STRING;
		}
	}
	// Turns simple class names of map and list classes into the MAP and LIST type names, as used
	// in typeCast's error report. Any other name comes back unchanged, so "String" stays "String".
	public static String getProperDataTypeName(String objectName){
		if(TSHashMap.class.getSimpleName().equals(objectName) || HashMap.class.getSimpleName().equals(objectName) || Map.class.getSimpleName().equals(objectName)){
			return DelugeType.MAP.type;
		}else if(TSArrayList.class.getSimpleName().equals(objectName) || ArrayList.class.getSimpleName().equals(objectName) || List.class.getSimpleName().equals(objectName)){
			return DelugeType.LIST.type;
		}
		return objectName;
	}
	
	
	// Each constant indexes its fields by link name, so KEY_PAIR answers to "key" and "value". For
	// an unknown name getDetails returns null and getDataType throws NullPointerException, so
	// callers should check hasField first.
	public enum Collection {
		KEY_PAIR(Collection_Fields.KEY_PAIR_KEY,Collection_Fields.KEY_PAIR_VALUE);
		HashMap<String, Collection_Fields> fields = null;
		
		
		private Collection(Collection_Fields... fields) {
			HashMap<String, Collection_Fields> fieldMap = new HashMap();
			for (Collection_Fields eachField : fields) {
				fieldMap.put(eachField.getLinkName(), eachField);
			}
			this.fields = fieldMap;
		}
		
		public boolean hasField(String fieldName) {
			return fields.containsKey(fieldName);
		}
		
		public DelugeType getDataType(String fieldName) {
			return fields.get(fieldName).getDelugeType();
		}
		
		public Collection_Fields getDetails(String fieldName) {
			return fields.get(fieldName);
		}
	}
	// Field descriptors for Collection. Each has a data type, a display name and the link name
	// that Collection uses as its lookup key.
	public enum Collection_Fields{
		KEY_PAIR_KEY(DelugeType.OBJECT,"key","key"),
		KEY_PAIR_VALUE(DelugeType.OBJECT,"value","value");

		DelugeType dtype = null;
		String displayName = null;
		String linkName = null;
		
		private Collection_Fields(DelugeType dtype,String displayName,String linkName) {
			this.dtype = dtype;
			this.displayName = displayName;
			this.linkName = linkName;
		}

		public String getLinkName() {
			return linkName;
		}
		public String getDisplayName() {
			return displayName;
		}
	
		public DelugeType getDelugeType() {
			return dtype;
		}
		
	}
	// Turns date text into a java.sql.Date, or a Timestamp when the text has a time part. Duration
	// text is tried first, then the given format, and then the format list as a fallback. Strict
	// parsing follows, with an optional zone shift when both zones are given.
	public static Object convertStringToDate(String dateStr,String dateFormat,String toTimeZone,String fromTimeZone,boolean useGivenFormat) throws ParseException {
		if(dateStr == null || dateFormat == null ){
			ErrorConstants.fileError(120, "unParsableDateError", "unParsableDateDet", -1);
		}
		// Duration text such as "3D:4H" is read as an offset from the epoch, not as a date:
		// 3×86400 + 4×3600 = 273600 s, which gives Timestamp(273600000).
		Long msec = getMilliSecondsDeltaString(dateStr);
		if(msec != null){
			return new Timestamp(msec);
		}
		boolean isDate = true;
		// A colon marks text with a time of day. If the format has no colon, " HH:mm:ss" is added
		// to it, so "dd-MM-yyyy" becomes "dd-MM-yyyy HH:mm:ss", and the result becomes a
		// Timestamp.
		if(dateStr.contains(":")){
			dateFormat = dateFormat.contains(":") ? dateFormat :dateFormat +" " + "HH:mm:ss";
			isDate = false;
		}
		// A trial parse that only checks whether the format fits; the Timestamp it returns is
		// discarded.
		try{
			getTimestamp(dateStr, dateFormat);
		}catch(ParseException pe4){
			out.log(Level.INFO,"The Date does not match the user date Format");
			if(useGivenFormat){
				throw pe4;
			}
			// Without useGivenFormat, a format that does not fit is replaced by the first pattern
			// from the fallback list that parses the text. If none parses, the original exception
			// is thrown.
			dateFormat = getDateFormatForDateObject(dateStr);
			if(dateFormat == null){
				throw pe4;
			}
		}
		// Parsing is non-lenient, so a day or month out of range fails instead of rolling over
		// into the next month or year.
		SimpleDateFormat df = new SimpleDateFormat(dateFormat);
        df.setLenient(false);
        Date theDate = df.parse(dateStr);
		msec = theDate.getTime();
		// Both zones are needed for the shift. The signature takes the target zone first, while
		// convertTimeZone takes the source zone first.
		if(toTimeZone != null && fromTimeZone != null){
			Date ts = convertTimeZone(new Timestamp(theDate.getTime()), fromTimeZone, toTimeZone);
			msec = ts.getTime();
		}
		if (isDate) {
			return new java.sql.Date(msec);
		} else {
			return new Timestamp(msec);
		}
	}
	// Overloads that leave both zones null and, unless told otherwise, allow the fallback format
	// search.
	public static Object convertStringToDate(String dateStr,String dateFormat) throws ParseException {
		return convertStringToDate(dateStr, dateFormat, false);
	}
	public static Object convertStringToDate(String dateStr,String dateFormat,boolean useGivenFormat) throws ParseException {
		return convertStringToDate(dateStr, dateFormat, null, null, useGivenFormat);
	}
	public static Object convertStringToDate(String dateStr,String dateFormat,String toTimeZone,String fromTimeZone) throws ParseException {
		return convertStringToDate(dateStr, dateFormat, toTimeZone, fromTimeZone, false);
	}
	
	// Shifts the wall-clock time of the given date from one time zone to another
	public static Timestamp convertTimeZone(Date timeStampFrom, String frmTZone,String toTZone ) {
		// A null date gives null, with no parsing.
		if(timeStampFrom != null){
			TimeZone fromTimeZone = TimeZone.getTimeZone(frmTZone);
			TimeZone toTimeZone = TimeZone.getTimeZone(toTZone);
			try {
				// Writes the wall-clock reading in the JVM default zone, with milliseconds kept by
				// SSS.
				SimpleDateFormat dfm = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss SSS");
				String dtString = dfm.format(timeStampFrom);
				SimpleDateFormat dfm1 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss SSS");
				// Reads that same wall-clock text as if it were in the source zone, which gives
				// the true instant.
				dfm1.setTimeZone(fromTimeZone);
				Date ptTime = dfm1.parse(dtString);
				SimpleDateFormat dfm2 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss SSS");
				// Writes that instant as wall-clock text in the target zone.
				dfm2.setTimeZone(toTimeZone);
				String dtString2 = dfm2.format(ptTime);
				SimpleDateFormat dfm3 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss SSS");
				// Reads the target text back in the default zone. The result displays the target
				// zone's clock: 10:00 shifted from UTC to a UTC+05:30 zone displays as 15:30. Any
				// failure is logged and gives null.
				Date returnDate = dfm3.parse(dtString2);
				return	new Timestamp(returnDate.getTime());
			} catch (Exception e) {
				out.log(Level.INFO,"Erro on converting Time to String");
				return null;
			}
		}else{
			return null;
		}
	}
		
	// Parses a duration such as "1W:2D:3H:4M:5S" into milliseconds; null if nothing matched
	public static Long getMilliSecondsDeltaString(String incrString){
		try{
			// Tokens are split on colons, and single quotes are removed, so "'2D'" counts as 2
			// days.
			StringTokenizer st = new StringTokenizer(incrString, ":");
			boolean parsable = false;
			Long sec = 0L;
			while (st.hasMoreTokens()) {
			    String nextToken = st.nextToken();
			    nextToken = nextToken.replaceAll("'", "");
			    // The unit is chosen by the token's last letter, and replaceAll removes every copy
			    // of that letter. Upper case only: "5m" is ignored, and text left over before the
			    // unit letter, as in "5XM", makes parseLong throw, which gives null.
			    if (nextToken.endsWith("W")) {
					nextToken = nextToken.replaceAll("W", "");
					long no = Long.parseLong(nextToken);
					sec = sec + (no * 7 * 24 * 60 * 60);
					parsable = true;
				} else if (nextToken.endsWith("D")) {
					nextToken = nextToken.replaceAll("D", "");
					long no = Long.parseLong(nextToken);
					sec = sec + (no * 24 * 60 * 60);
					parsable = true;
			    		}else if (nextToken.endsWith("H")) {
					nextToken = nextToken.replaceAll("H", "");
					long no = Long.parseLong(nextToken);
					sec = sec + (no * 60 *	60);
					parsable = true;
				}else if (nextToken.endsWith("M")) {
					nextToken = nextToken.replaceAll("M", "");
					long no = Long.parseLong(nextToken);
					sec = sec + (no * 60);
					parsable = true;
			    		}else if (nextToken.endsWith("S")) {
					nextToken = nextToken.replaceAll("S", "");
					long no = Long.parseLong(nextToken);
					sec = sec + no;
					parsable = true;
				}
			}
			// Tokens with no unit letter are skipped and do not mark the text as parsable: "10:5M"
			// gives 300000 ms. Text with no unit token at all, such as a clock time "10:30", gives
			// null.
			if(parsable){
				sec = sec * 1000;
			}else{
				sec = (Long) null;
			}
			return sec;
		}catch(Exception ex){
			return null;
		}
	}
	// Strict parse in the JVM default zone; the Calendar step keeps the same milliseconds.
	// DateFormat.parse(String) need not consume the whole text, so a short pattern can accept text
	// that has a trailing time.
	public static Timestamp getTimestamp(String value, String dateFormat) throws ParseException {
		 SimpleDateFormat df = new SimpleDateFormat(dateFormat);
	        df.setLenient(false);
	        Date theDate = df.parse(value);
	        Calendar cd = Calendar.getInstance();
	        cd.setTime(theDate);
	        return new Timestamp(cd.getTimeInMillis());  
	}
	// Tries each pattern of FunctionsUtil.dateFormatList in list order. For each, it adds "
	// HH:mm:ss", then " HH:mm", then " HH", then nothing. Longer forms go first because a shorter
	// pattern would also accept the leading part of the text and drop the time. The first pattern
	// that parses is returned, or null when none does.
	static String getDateFormatForDateObject(String date){
		String[] dateFormatList = FunctionsUtil.dateFormatList;
		for(int i = 0; i < dateFormatList.length; i++ ){
			String dateFormatVal = dateFormatList[i];
			try{
				getTimestamp(date, dateFormatVal + " HH:mm:ss");
				return dateFormatVal + " HH:mm:ss";
			}catch(ParseException pe1){
				try{
					getTimestamp(date, dateFormatVal + " HH:mm");
					return dateFormatVal + " HH:mm";
				}catch(ParseException pe2){
					try{
						getTimestamp(date, dateFormatVal + " HH");
						return dateFormatVal + " HH";
					}catch(ParseException pe3){
						try{
							getTimestamp(date, dateFormatVal);
							return dateFormatVal;
						}catch(ParseException pe4){
							out.log(Level.INFO,"Error on not matching data format");
						}
					}
				}
			}
		}
		return null;
	}
	// Only java.sql.Date counts as a date here, so a plain java.util.Date is neither a date nor a
	// date-time for the STRING casts.
	public static boolean isDate(Object val){
		return val instanceof java.sql.Date;
	}
	public static boolean isDateTime(Object val){
		return isDate(val) || val instanceof Timestamp;
	}
	public static boolean isTime(Object val){
		return val instanceof Time;
	}
	public static boolean isFile(Object val){
		return val instanceof File;
	}
	// For a value that is not a constant, the type comes from the value's Java class through
	// DelugeType.getDataType.
	public static DelugeType getObjectDataType(Object value, int constantType){
		if(ConstantsUtil.isConstant(constantType)){
			// Only the 809 code depends on the value: a java.sql.Date gives DATE, and anything
			// else gives TIMESTAMP. Unlisted constant codes default to STRING.
			if(constantType == 750){
				return DelugeType.BIGINT;
			}else if(constantType == 751){
				return DelugeType.DECIMAL;
			}else if(constantType == 698){
				return DelugeType.BOOLEAN;
			}else if(constantType == 808){
				return DelugeType.STRING;
			}else if(constantType == 809){
				 if (value instanceof java.sql.Date){
					 return DelugeType.DATE;
				 } else {
					 return DelugeType.TIMESTAMP;
				 }
			}else{
				return DelugeType.STRING;
			}
		}else{
			return DelugeType.getDataType(value);
		}
	}
	// A Timestamp gets " HH:mm:ss" added to the format, and a java.sql.Date uses the format alone.
	// Formatting uses the JVM default zone.
	public static String convertDateToString(Object dateConst,String userDateFormat) {
		if (dateConst instanceof Timestamp) {
			userDateFormat += " " + "HH:mm:ss";
		}
		String dateFormat = new SimpleDateFormat(userDateFormat).format(dateConst);
		return dateFormat;
	}
	// Like the two-argument form, with a 12-hour time ("hh:mm:ss a") unless is24HrFormat.
	public static String convertDateToString(Object dateConst,String userDateFormat,Boolean is24HrFormat) {
		if (dateConst instanceof Timestamp) {
			// A null flag counts as 24-hour time.
			userDateFormat += (is24HrFormat == null || is24HrFormat) ? " HH:mm:ss" : " hh:mm:ss a";
		}
		return new SimpleDateFormat(userDateFormat).format(dateConst);
	}
	// The instant given in milliseconds, shifted from one time zone to another, in the given format.
	public static String convertTimeZoneWithFormat(Long millis, String fromTimeZone, String toTimeZone, String format) {
		return new SimpleDateFormat(format).format(convertTimeZone(new Timestamp(millis), fromTimeZone, toTimeZone));
	}
	// Only HashMap instances count, so a value of another Map class is not written as map text by
	// the STRING casts.
	public static boolean isMap(Object val){
		return val instanceof HashMap;
	}
	public static boolean isList(Object val){
    		return val instanceof List;
    	}
	// Matches plain decimal text: "12", "-3.5" and ".5" pass, while "+1", "1e5" and "" fail. A
	// null argument throws NullPointerException.
	public static boolean isNumber(String arg1) {
	      return arg1.matches("^([-]\\.?\\d)?(\\d+)?(\\.\\d+)?$")
	        && (!arg1.equals(""));
	}
	public static boolean isNumeric(Object val){
		// Integer, Long, BigInteger, BigDecimal and Double count as numbers; other Number classes
		// such as Float or Short do not.
		return isDecimal(val) || isIntegeral(val);
	}
	public static boolean isIntegeral(Object val){
		return  val instanceof Integer || val instanceof Long || val instanceof BigInteger;
	}
	public static boolean isDecimal(Object val){
		return  val instanceof BigDecimal || val instanceof Double;
	}
	public static boolean isString(Object val){
		return val instanceof String;
	}
	public static boolean isBoolean(Object val){
		return val instanceof Boolean;
	}
	// Keeps duplicates and element types as they are.
	public static JSONArray convertListToJSONArray(Object value) throws JSONException{
		return convertListToJSONArray(value,true,false);
	}
	// A non-list value becomes a one-element array. Elements are converted to text before the
	// duplicate check, so with both flags set for this, [1, "1", 1] gives ["1"]. Duplicates are
	// found with List.contains; the first occurrence stays and order is kept.
	public static JSONArray convertListToJSONArray(Object value,boolean retainDuplicate,boolean typecastToString) throws JSONException{
		JSONArray jsonArray = new JSONArray();
		if(value instanceof List){
			List listVal  = (List)value;
			List temp = new ArrayList();
			for (int i = 0; i < listVal.size(); i++){
				Object val = listVal.get(i);
				if(typecastToString){
					val = val != null ? val.toString() : null;
				}
				if(retainDuplicate || !temp.contains(val)){
					jsonArray.put(val);
					temp.add(val);
				}
			}
		}else{
			jsonArray.put(value);
		}
		return jsonArray;
	}
	// Copies the elements as they are, with no duplicate check. A null list throws
	// NullPointerException.
	public static JSONArray convertListToJSONArray(List listVal)  throws JSONException{
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < listVal.size(); i++){
			jsonArray.put(listVal.get(i));
		}
		return jsonArray;
	}
	public static List convertJSONArrayToList(Object value) throws JSONException{
		return convertJSONArrayToList(value,true);
	}
	// Any value that is not a JSONArray, null included, becomes a one-element list. Without
	// retainDuplicate, later elements equal to an earlier one are dropped.
	public static List convertJSONArrayToList(Object value,boolean retainDuplicate) throws JSONException{
		List listVal = new ArrayList();
		if(value instanceof JSONArray){
			JSONArray jsonArr = (JSONArray)value;
			for(int i = 0; i < jsonArr.length(); i++){
				if(retainDuplicate || !listVal.contains(jsonArr.get(i))){
					listVal.add(jsonArr.get(i));
				}
			}
		}else{
			listVal.add(value);
		}
		return listVal;
	}
	// Uses the default factory with 24-hour time.
	public static String listToString(List listValue,String separator,String userFormat, String fromTimeZone, String toTimeZone,Boolean isExternalListBracketNeeded){
		return listToString(listValue, separator, userFormat, fromTimeZone, toTimeZone, isExternalListBracketNeeded, DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY, true);
	}
	public static String listToString(List listValue,String separator,String userFormat, String fromTimeZone, String toTimeZone,Boolean isExternalListBracketNeeded,DatatypeFactory datatypeFactory,Boolean is24HrFormat){
		// Rendering is delegated to TSArrayList. A null is24HrFormat counts as 24-hour time.
		String listString = TSArrayList.getInstance(listValue).toString(separator, userFormat, fromTimeZone, toTimeZone, isExternalListBracketNeeded, datatypeFactory, is24HrFormat == null || is24HrFormat);
		// Without outer brackets, the first and last characters of the rendered text are cut off.
		listString = isExternalListBracketNeeded ? listString : listString.substring(1, listString.length() - 1) ;
		return listString;
	}

	// Uses the default factory with 24-hour time.
	public static JSONArray listtoJson(List listValue,String userFormat, String fromTimeZone, String toTimeZone) {
		return listtoJson(listValue, userFormat, fromTimeZone, toTimeZone, DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY, true);
	}
	// Nulls become JSONObject.NULL so positions are kept, and nested HashMaps and lists are
	// converted recursively. Dates become formatted text, strings pass through the STRING cast
	// unchanged, and files become their names. Numbers, booleans and other values are put as they
	// are. An exception is logged, and the array built so far is returned.
	public static JSONArray listtoJson(List listValue,String userFormat, String fromTimeZone, String toTimeZone,DatatypeFactory datatypeFactory,Boolean is24HrFormat) {
		JSONArray returnValue = new JSONArray();
		try{
			if(listValue != null){
				for(Object eachElement : listValue){
					if(eachElement == null){
						eachElement = JSONObject.NULL;
					}else if(eachElement instanceof HashMap){
						eachElement = maptoJson((HashMap) eachElement, userFormat, fromTimeZone, toTimeZone, datatypeFactory, is24HrFormat);
					}else if(eachElement instanceof List){
						eachElement = listtoJson((List) eachElement, userFormat, fromTimeZone, toTimeZone, datatypeFactory, is24HrFormat);
					}else if(eachElement instanceof java.sql.Date || eachElement instanceof Timestamp || eachElement instanceof String){
						eachElement = typeCast(eachElement, DelugeType.STRING, userFormat, fromTimeZone, toTimeZone, true, datatypeFactory, is24HrFormat);
					}else if(eachElement instanceof File) {
						eachElement = ((File) eachElement).getName();
					}
					returnValue.put(eachElement);
				}
			}
		}catch(Exception ex){
			out.log(Level.INFO,"Error on converting List to String");
		}
		return returnValue;
	}
	// No format or zones are given, so the format comes from the factory, and list text keeps its
	// brackets.
	public static Object typeCast(Object val,DelugeType delugeType,DatatypeFactory datatypeFactory,Boolean is24HrFormat) throws ParseException,ClassCastException{
		return typeCast(val, delugeType, null, null, null, true, datatypeFactory, is24HrFormat);
	}
	/**
	 * Like the six-argument form, with a collection cast as its list or map (a cast to COLLECTION
	 * keeps it), a missing format taken from the factory, and dates, maps and lists written as text
	 * in 12-hour time unless is24HrFormat. Null flags count as true.
	 */
	public static Object typeCast(Object val,DelugeType delugeType,String userFormat, String fromTimeZone, String toTimeZone,Boolean isExternalListBracketsNeeded,DatatypeFactory datatypeFactory,Boolean is24HrFormat) throws ParseException,ClassCastException{
		// The collection is replaced by its inner object for every target except COLLECTION.
		if(val instanceof TSCollection && delugeType != DelugeType.COLLECTION){
			val = ((TSCollection) val).getObj();
		}
		boolean isBracketsNeeded = isExternalListBracketsNeeded == null || isExternalListBracketsNeeded;
		// An explicit format always wins over the factory default.
		if(userFormat == null && datatypeFactory != null){
			userFormat = datatypeFactory.getDefaultDateFormat();
		}
		// Only STRING casts of dates, HashMaps and lists are handled here. They go through the
		// factory-aware formatters so that the 12- or 24-hour choice applies.
		if(delugeType == DelugeType.STRING){
			if(isDateTime(val)){
				return convertDateToString(val, userFormat, is24HrFormat);
			}else if(isMap(val)){
				return mapToString((HashMap) val, userFormat, fromTimeZone, toTimeZone, datatypeFactory, is24HrFormat);
			}else if(isList(val)){
				return listToString((List) val, null, userFormat, fromTimeZone, toTimeZone, isBracketsNeeded, datatypeFactory, is24HrFormat);
			}
		}
		// All other casts, including STRING casts of other values, use the six-argument form,
		// which has no factory or hour-format choice.
		return typeCast(val, delugeType, userFormat, fromTimeZone, toTimeZone, isBracketsNeeded);
	}
	public static Object typeCast(Object val,DelugeType delugeType,String userFormat, String fromTimeZone, String toTimeZone,boolean isExternalListBracketsNeeded) throws ParseException,ClassCastException{
		try{
			// Null becomes null for STRING. More generally, null or empty text is returned
			// unchanged for any target, so "" cast to BIGINT stays "".
			if(val == null && delugeType == DelugeType.STRING){
				return null;
			}
			if (val == null || val.equals("")){
				return val;
			}
			String valStr = val.toString();
			String dataType = delugeType.getTypeAsString();
			// Long values skip this branch and reach the final return unchanged. Text with a 0x
			// prefix is read as hex ("0x1F" gives 31). Text with a dot is truncated toward zero
			// ("-12.9" gives -12). Values outside the long range fail and report error 102.
			if (dataType.equals(DelugeType.BIGINT.getTypeAsString()) && !(val instanceof Long)){
				try {
					if (val instanceof String) {
						if(val != null && ((String) val).matches("0[xX][A-Fa-f0-9]+")) {
							return Long.parseLong(((String) val).substring(2), 16);
						}else if(((String) val).contains(".")) {
							BigDecimal d = new BigDecimal((String) val);
							return d.longValue();
						}else {
							return Long.parseLong(valStr);
						}
					} 
					else if (val instanceof BigDecimal) {
						return ((BigDecimal) val).longValue();
					} 
					else if (val instanceof Double)
						return ((Double) val).longValue();
					else
						return Long.parseLong(valStr);
				} catch (NumberFormatException ex) {
					ErrorConstants.fileError(102, "dataTypError", "convertionError", new String []{"Text","Number"}, -1);
					return null;
				}
			} else if(dataType.equals(DelugeType.DECIMAL.getTypeAsString()) && (val instanceof Date || val instanceof Timestamp || val instanceof java.sql.Date)) {
				if (val instanceof Date) {
					return new BigDecimal(((Date) val).getTime());
				} else if (val instanceof Timestamp) {
					return new BigDecimal(((Timestamp) val).getTime());
				} else if (val instanceof java.sql.Date) {
					return new BigDecimal(((java.sql.Date) val).getTime());
				}
				return val;
			}else if (dataType.equals(DelugeType.DECIMAL.getTypeAsString()) && !(val instanceof BigDecimal)){
				try{
					return new BigDecimal(valStr);
				}catch(NumberFormatException ex){
					ErrorConstants.fileError(102, "dataTypError", "convertionError", new String []{"Text","Decimal"}, -1);
					return null;
				}
			}else if (dataType.equals(DelugeType.BOOLEAN.getTypeAsString()) && !(val instanceof Boolean)){
				if(!(valStr.toLowerCase().equals("true") || valStr.toLowerCase().equals("false"))){
					ErrorConstants.fileError(102, "dataTypError", "convertionError", new String []{FunctionsUtil.getDataTypeText(val.getClass().getSimpleName().toUpperCase()),"TRUE/FALSE"}, -1);
				}
				return Boolean.valueOf(valStr);
			}else if (dataType.equals(DelugeType.LIST.getTypeAsString())){
				if(val instanceof String){
					return FunctionsUtil.tolist((String)val);
				}else{
					return (List) val;
				}
			}else if (dataType.equals(DelugeType.MAP.getTypeAsString())){
				// Text is parsed by FunctionsUtil.tomap. A Boolean reports error 102, and any
				// non-Map value then throws ClassCastException at the cast.
				if(val instanceof String){
					return FunctionsUtil.tomap(val.toString());
				}else if(val instanceof Boolean){
					ErrorConstants.fileError(102, "dataTypError", "convertionError", new String []{"Boolean","Map"}, -1);
				}
				return (Map) val;
			}else if (dataType.equals(DelugeType.STRING.getTypeAsString())){
				// Dates here use 24-hour text and no factory.
				if(isDateTime(val)){
					valStr = convertDateToString(val,userFormat);
					return valStr;
				}else if(isMap(val)){
					valStr = mapToString((HashMap)val, userFormat, fromTimeZone, toTimeZone);
					return valStr;
				}else if(isList(val)){
					valStr = listToString((List)val, null, userFormat, fromTimeZone, toTimeZone, isExternalListBracketsNeeded);
					return valStr;
				}else if(val instanceof BigDecimal) {
					// Written in plain notation: BigDecimal 1E+3 gives "1000".
					valStr = ((BigDecimal)val).toPlainString();
				}
				return valStr;
			}else if (dataType.equals(DelugeType.NULL_TYPE.getTypeAsString())){
				return null;
			}else if (dataType.equals(DelugeType.TIMESTAMP.getTypeAsString())){
				if(val instanceof java.util.Date || val instanceof java.sql.Date || val instanceof Timestamp){
					return new Timestamp(((java.util.Date)val).getTime());
				}else if(val instanceof Long){
					return new Timestamp(((Long) val).longValue());
				}else if(val instanceof String){
					return convertStringToDate(valStr, userFormat);
				}
				return val;
			}else if (dataType.equals(DelugeType.DATE.getTypeAsString())){
				// Built the same way as TIMESTAMP. Text with a colon gives a Timestamp from
				// convertStringToDate.
				if(val instanceof java.util.Date || val instanceof java.sql.Date || val instanceof Timestamp){
					return new java.sql.Date(((java.util.Date)val).getTime());
				}else if(val instanceof Long){
					return new java.sql.Date(((Long) val).longValue());
				}else if(val instanceof String){
					return convertStringToDate(valStr, userFormat);
				}
				return val;
			}else if (dataType.equals(DelugeType.FILE.getTypeAsString()) && !(val instanceof File)){
				ErrorConstants.fileError(102, "dataTypError", "convertionError", new String []{val.getClass().getSimpleName(),"File"}, -1);
				return null;
			}else if (dataType.contains("COLLECTION")){
				if(val instanceof TSCollection){
					return val;
				}
				String value = val.toString();
				if(value.charAt(0) == '{'){
					Map mapValue = FunctionsUtil.tomap(value);
					return mapValue;	
				}else{
					List listValue = FunctionsUtil.tolist(value);
					return listValue;
				}
			}
			// Values already of the target type, and targets with no branch here such as OBJECT,
			// NVIEW, ARRAY, TIME and RESPONSEOBJECT, are returned unchanged.
			return val;
		}catch(Exception ex){
			// val cannot be null here, since null returns early. Any exception other than
			// ExecutionException reports error 102 with the source and target type names before it
			// is rethrown. An ExecutionException is rethrown without another report.
			if(!(ex instanceof ExecutionException)){
				ErrorConstants.fileError(102, "dataTypError", "convertionError", new String []{getProperDataTypeName(val.getClass().getSimpleName()),delugeType.getTypeAsString()}, -1);
			}
			throw ex;
		}
	}
	
	public static JSONObject maptoJson(HashMap mapValue,String userFormat, String fromTimeZone, String toTimeZone){
		return maptoJson(mapValue, userFormat, fromTimeZone, toTimeZone, DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY, true);
	}
	// Keys are turned into text by the STRING cast, and values are converted as in listtoJson. A
	// null key becomes the key "null" with a JSONObject.NULL value. Two keys with the same text,
	// such as 1 and "1", collapse into one entry, and the later one in iteration order wins.
	// Exceptions are logged, and the object built so far is returned.
	public static JSONObject maptoJson(HashMap mapValue,String userFormat, String fromTimeZone, String toTimeZone,DatatypeFactory datatypeFactory,Boolean is24HrFormat){
		JSONObject json = new JSONObject();
		try{
			Iterator it = mapValue.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry) it.next();
				Object tempKey = pair.getKey();
				Object tempObj = mapValue.get(tempKey);
				tempKey = typeCast(tempKey, DelugeType.STRING, userFormat, fromTimeZone, toTimeZone,true, datatypeFactory, is24HrFormat);
				if(tempObj == null){
					tempObj = JSONObject.NULL;
				}else if(tempObj instanceof HashMap){
					tempObj = maptoJson((HashMap) tempObj, userFormat, fromTimeZone, toTimeZone, datatypeFactory, is24HrFormat);
				}else if(tempObj instanceof List){
					tempObj = listtoJson((List) tempObj, userFormat, fromTimeZone, toTimeZone, datatypeFactory, is24HrFormat);
				}else if(tempObj instanceof java.sql.Date || tempObj instanceof Timestamp || tempObj instanceof String){
					tempObj = typeCast(tempObj, DelugeType.STRING, userFormat, fromTimeZone, toTimeZone,true, datatypeFactory, is24HrFormat);
				}else if(tempObj instanceof File) {
					tempObj = ((File) tempObj).getName(); 
				}
				if(tempKey == null){
					tempObj = JSONObject.NULL;
				}
				json.put(String.valueOf(tempKey), tempObj);

			}
		}catch(Exception ex){
			out.log(Level.INFO,"Erro on converting Map to String");
		}
		return json;
	}
	
	public static String mapToString(HashMap mapValue,String userFormat, String fromTimeZone, String toTimeZone){
		// Rendering is delegated to TSHashMap.
		return TSHashMap.getInstance(mapValue).toString(userFormat, fromTimeZone, toTimeZone, true);
	}
	public static String mapToString(HashMap mapValue,String userFormat, String fromTimeZone, String toTimeZone,DatatypeFactory datatypeFactory,Boolean is24HrFormat){
		// A null is24HrFormat counts as 24-hour time.
		return TSHashMap.getInstance(mapValue).toString(userFormat, fromTimeZone, toTimeZone, true, datatypeFactory, is24HrFormat == null || is24HrFormat);
	}
	
	// Turns constant source text into a value of the type bound to the constant code. Escapes are
	// resolved first, then the value goes through the six-argument typeCast, which has no factory
	// defaults.
	public static Object getObjectBasedValue(String val,int constantType, String userFormat, String fromTimeZone, String toTimeZone) throws ParseException{
		val = ConstantsUtil.removeAndreplaceEscapeChar(val);
		DelugeType delugeType = ConstantsUtil.getDelugeTypeForConst(constantType);
		// For the 809 constant, text not recognized as a date stays a plain string instead of
		// being parsed.
		if(constantType == 809 && !FunctionsUtil.isDateString(val)){
			return val;
		}else{
			return typeCast(val,delugeType, userFormat,fromTimeZone, toTimeZone, true);
		}
	}
	public static Object getObjectBasedValue(String val,int constantType, String userFormat, String fromTimeZone, String toTimeZone,DatatypeFactory datatypeFactory,Boolean is24HrFormat) throws ParseException{
		// Resolves escapes once, then shares the path used by the new string parsing.
		return getObjectBasedValueDuplicateForNewStringParsing(ConstantsUtil.removeAndreplaceEscapeChar(val), constantType, userFormat, fromTimeZone, toTimeZone, datatypeFactory, is24HrFormat);
	}
	/**
	 * For constant text already unquoted and unescaped by the new string parsing.
	 */
	public static Object getObjectBasedValueDuplicateForNewStringParsing(String val,int constantType, String userFormat, String fromTimeZone, String toTimeZone,DatatypeFactory datatypeFactory,Boolean is24HrFormat) throws ParseException{
		DelugeType delugeType = ConstantsUtil.getDelugeTypeForConst(constantType);
		// Text under the 809 code that is not recognized as date text stays a plain string here as
		// well.
		if(constantType == 809 && !FunctionsUtil.isDateString(val)){
			return val;
		}
		return typeCast(val,delugeType, userFormat,fromTimeZone, toTimeZone, true, datatypeFactory, is24HrFormat);
	}
	/**
	 * A stored special-variable string in the form script text gives it: with escape parsing on,
	 * backslash, double quote and control characters escaped; else with new-line replacement on,
	 * new lines and tabs escaped.
	 */
	public static String parseDisplayValueOfSpecialVariable(String value, boolean isEscapeCharactersPropertyEnabled, boolean isNewLinePropertyEnabled) {
		if(isEscapeCharactersPropertyEnabled){
			// Backslashes are doubled first, so the backslashes added by the later replacements
			// are not doubled again: a double quote becomes \" and not \\\".
			return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t").replace("\b", "\\b").replace("\f", "\\f");
		}else if(isNewLinePropertyEnabled){
			return value.replace("\n", "\\n").replace("\t", "\\t");
		}
		return value;
	}
	// Casts each element with the factory-aware typeCast. A ClassCastException or ParseException,
	// including one from a value that is not a list, stops the loop, is logged, and leaves only
	// the elements converted so far. A null value throws NullPointerException, which is not caught
	// here.
	public static List getListOfType(Object value,DelugeType listtype,DatatypeFactory datatypeFactory,Boolean is24HrFormat) {
		List returnList = new ArrayList();
		try{
			for(Object element : (List)value){
				returnList.add(typeCast(element, listtype,null,null,null, true, datatypeFactory, is24HrFormat));
			}
		}catch(ClassCastException |ParseException e){
			out.log(Level.INFO, e.getMessage());
		}
		return returnList;
	}
	// Same as the factory form but through the six-argument typeCast, so no default format is
	// supplied.
	public static List getListOfType(Object value,DelugeType listtype) {
		List returnList = new ArrayList();
		try{
			for(Object element : (List)value){
				returnList.add(typeCast(element, listtype,null,null,null, true));
		}
		}catch(ClassCastException |ParseException e){
			out.log(Level.INFO, e.getMessage());
		}
		return returnList;
	}
	// Keys and values are both cast to mapType. Keys that convert to equal results collapse: "1"
	// and "01" cast to BIGINT both give 1, and the later one in iteration order wins. A conversion
	// failure stops the loop and returns the entries built so far.
	public static Map getMapOfType(Map value,DelugeType mapType) {
		Map returnMap = new HashMap();
		try{
			for(Object key : value.keySet()){
				returnMap.put(typeCast(key,mapType,null,null,null,true),typeCast(value.get(key), mapType,null,null,null, true));
			}
		}catch(ClassCastException |ParseException e){
			out.log(Level.INFO, e.getMessage());
		} 
		return returnMap;
	}
	
	
}
