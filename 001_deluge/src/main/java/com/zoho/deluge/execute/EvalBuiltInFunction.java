package com.zoho.deluge.execute;
import com.zoho.commons.db.rdbms.datatype.Time;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.DataTypes.DelugeType;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.function.DelugeFunctionUtil;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import com.zoho.deluge.v1.core.datatype.DatatypeFactoryImpl;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

import static java.util.logging.Level.INFO;
import static java.util.logging.Level.SEVERE;

public class EvalBuiltInFunction {

	/**
	 * Each constant pairs a Calendar day constant with a lowercase name used for lookup.
	 */
	public enum MyDayOfWeek {
		SATURDAY(Calendar.SATURDAY, "saturday"),
		SUNDAY(Calendar.SUNDAY, "sunday"),
		MONDAY(Calendar.MONDAY, "monday"),
		TUESDAY(Calendar.TUESDAY, "tuesday"),
		WEDNESDAY(Calendar.WEDNESDAY, "wednesday"),
		THURSDAY(Calendar.THURSDAY, "thursday"),
		FRIDAY(Calendar.FRIDAY, "friday");

		private int day_of_week;
		private String week_day;

		MyDayOfWeek(int id, String day) 
		{
			day_of_week = id;
			week_day = day;
		}

		public int getId() {
			return day_of_week;
		}

		public String getValue() {	
			return week_day;
		}

		/**
		 * The match is exact and case-sensitive against the lowercase names, so "Monday" gives
		 * null. A null argument throws on the equals call.
		 */
		public static MyDayOfWeek getValue(String week_day) {	
			for(MyDayOfWeek day: values()) {
				if(week_day.equals(day.getValue())) {
					return day;
				}
			}
			return null;
		}
	}

	static SimpleDateFormat twentyFourHrsformat = new SimpleDateFormat("HH:mm");
	static SimpleDateFormat twentyFourHrsformatWithSec = new SimpleDateFormat("HH:mm:ss");
	static SimpleDateFormat tweleveHrsformat = new SimpleDateFormat("hh:mm aa");
	static SimpleDateFormat tweleveHrsformatWithSec = new SimpleDateFormat("hh:mm:ss aa");
	static String date_twentyFourHrsformatWithSec = "MMMM yyyy,HH:mm:ss";
	static String date_twentyFourHrsformatWithoutSec = "MMMM yyyy,HH:mm";
	static String date_tweleveHrsformatWithSec = "MMMM yyyy,hh:mm:ss a";
	static String date_tweleveHrsformatWithoutSec = "MMMM yyyy,hh:mm a";
	static List<String> default_weekends = new ArrayList<>();
	private String userFormat;

	private String fromTimeZone;

	private String toTimeZone;

	private DatatypeFactory datatypeFactory;

	private boolean insertResetBehaviorEnabled=false;


	/**
	 * This matches a hexadecimal literal with an 0x or 0X prefix, such as 0x1F.
	 */
	private final java.util.regex.Pattern long_pattern = java.util.regex.Pattern.compile("0[xX][A-Fa-f0-9]+");
	private final java.util.regex.Pattern number_pattern = java.util.regex.Pattern.compile("^([-]\\.?\\d)?(\\d+)?(\\.\\d+)?$");
	/**
	 * This matches when the text starts with an ASCII letter; the rest may be anything.
	 */
	private final java.util.regex.Pattern string_pattern = java.util.regex.Pattern.compile("[a-zA-Z].*");
	private boolean is24HrFormat = true;
	private final String desc_rank_order = "DESC";
	private final String asc_rank_order = "ASC";
	private static BigDecimal divisor = new BigDecimal(2);
	private  boolean isExternalListBracketNeeded;
	public static final String DOT=".";
	private static final List<String> DEFAULT_WEEKENDS =  Arrays.asList("SUNDAY","SATURDAY");
	private Map<String, Object> taskLimitations = null;
	private static final Logger LOGGER = Logger.getLogger(EvalBuiltInFunction.class.getName());

	static {
		default_weekends.add("SUNDAY");
		default_weekends.add("SATURDAY");
	}


	private String getUserFormat() {
		return userFormat;
	}

	private String getFromTimeZone() {
		return fromTimeZone;
	}

	private String getToTimeZone() {
		return toTimeZone;
	}



	public EvalBuiltInFunction(String userFormat,String fromTimeZone,String toTimeZone,boolean isExternalListBracketNeeded,DatatypeFactory datatypeFactory,boolean insertResetBehaviorEnabled,boolean is24HrFormat, Map<String, Object> loadAndGetBuiltInLimitations) {
		this.userFormat = userFormat;
		this.fromTimeZone = fromTimeZone;
		this.toTimeZone = toTimeZone;
		this.isExternalListBracketNeeded = isExternalListBracketNeeded;
		this.datatypeFactory = datatypeFactory;
		this.insertResetBehaviorEnabled = insertResetBehaviorEnabled;
		this.is24HrFormat = is24HrFormat;
		this.taskLimitations = loadAndGetBuiltInLimitations;
	}

	/**
	 * The Boolean is unboxed into the primitive field, so a null argument throws here. This
	 * constructor leaves datatypeFactory null and insertResetBehaviorEnabled false.
	 */
	public EvalBuiltInFunction(String userFormat,String fromTimeZone,String toTimeZone,Boolean is24HrFormat, Map<String, Object> limitations) {
		this.userFormat = userFormat;
		this.fromTimeZone = fromTimeZone;
		this.toTimeZone = toTimeZone;
		this.is24HrFormat = is24HrFormat;
		this.taskLimitations = limitations;
	}

	/**
	 * The Boolean is unboxed as well, so a null is24HrFormat throws.
	 */
	public EvalBuiltInFunction(String userFormat, String fromTimeZone,String toTimeZone,boolean isExternalListBracketNeeded,DatatypeFactory datatypeFactory,Boolean is24HrFormat, Map<String, Object> limitations) {
		this.userFormat = userFormat;
		this.fromTimeZone = fromTimeZone;
		this.toTimeZone = toTimeZone;
		this.isExternalListBracketNeeded = isExternalListBracketNeeded;
		this.datatypeFactory = datatypeFactory;
		this.is24HrFormat = is24HrFormat;
		this.taskLimitations = limitations;
	}

	public String tostring(String value) {
		return (String)doConversion(value, DelugeType.STRING);
	}

	public String tostring(Long value) {
		return (String)doConversion(value, DelugeType.STRING);
	}

	public String tostring(BigDecimal value) {
		return (String)doConversion(value, DelugeType.STRING);
	}

	public String tostring(Boolean value) {
		return (String)doConversion(value, DelugeType.STRING);
	}
	public String tostring(TSCollection value) {
		return  (String)doConversion(value, DelugeType.STRING);
	}
	public String tostring(Date value) {
		return (String)doConversion(value, DelugeType.STRING);
	}
	public String tostring(Timestamp value) {
		return (String)doConversion(value, DelugeType.STRING);
	}
	public String tostring(@SuppressWarnings("rawtypes") Map value) {
		// The regex matches a literal backslash followed by 'n', the two-character escape, not a
		// real newline. For example, a\nb becomes adelugeNLb.
		return doConversion(value, DelugeType.STRING).toString().replaceAll("\\\\n", "delugeNL");
	}
	public String tostring(@SuppressWarnings("rawtypes") List value) {
		return (String)doConversion(value, DelugeType.STRING);
	}
	public String tostring(Time value) {
		return (String)doConversion(value, DelugeType.STRING);
	}
	/**
	 * On a ParseException the error is filed and null is returned, so every tostring overload that
	 * uses this can return null.
	 */
	private Object doConversion(Object value, DelugeType delugeType) {
		try {
			return DataTypes.typeCast(value, delugeType, getUserFormat(), getFromTimeZone(), getToTimeZone(), null, null, is24HrFormat);
		} catch (ParseException e) {
			ErrorConstants.fileError(102, "conversionErr", "conversionErr", -1);
			LOGGER.log(SEVERE, "DIFFFUNCTION---doConversion--143---{0}---{1}", new Object[]{value, delugeType.getTypeAsString()});
		}
		return null;
	}

	/**
	 * The format is ignored and the string is returned unchanged.
	 */
	public String tostring(String value,String format) throws Throwable {
		LOGGER.log(SEVERE, "tostring is used with string and string args");
		return value;
	}

	public String tostring(Long value,String format) throws Throwable {
		// A format that starts with a letter is only logged. The value is still formatted with it
		// as a DecimalFormat pattern.
		if(string_pattern.matcher(format).matches()) {
			LOGGER.log(SEVERE, "tostring is used with long and string args");
		}
		return text(value,format);
	}
	public String tostring(BigDecimal value,String format) throws Throwable {
		return text(value,format);
	}
	public String tostring(TSCollection tSCollection,String format ){
		

		Object colobj = tSCollection.getObj();
		if(colobj instanceof Map){
			LOGGER.log(SEVERE, "--tostring with map and string as args");
		} else if(colobj instanceof List){
			LOGGER.log(SEVERE, "--tostring with list and string as args");
		}
		return null;
	}


	public String tostring(Date value, String format) throws Throwable {
		return text(value,format);
	}

	public String tostring(Timestamp value, String format) throws Throwable {
		return text(value,format);
	}
	/**
	 * The second argument is the separator. For example, [1,2,3] with "-" gives "1-2-3".
	 */
	public String tostring(@SuppressWarnings("rawtypes") List list, String tostring) {
		return StringUtils.join(list,tostring);
	}

	public String tostring(String value,String format,String toTimeZone) throws Throwable {
		LOGGER.log(SEVERE, "tostring is used with string,string and string args");
		return value;
	}

	/**
	 * The value is not formatted; this overload always returns null.
	 */
	public String tostring(Long value,String format,String toTimeZone) throws Throwable {
		LOGGER.log(SEVERE, "--tostring with long,string and string as args");
		return null;
	}

	public String tostring(BigDecimal value,String format,String toTimeZone) throws Throwable {
		LOGGER.log(SEVERE, "--tostring with bigdecimal,string and string as args");
		return null;
	}

	public String tostring(Date value, String format,String toTimeZone) throws Throwable {
		// The value must be a java.sql.Date at run time; a plain java.util.Date fails this cast.
		Timestamp argTimestamp = totime((java.sql.Date) value);
		// The toTimeZone parameter shadows the field, so the zone passed in this call is the
		// target. The source zone is still the instance's fromTimeZone.
		argTimestamp = DataTypes.convertTimeZone(argTimestamp, fromTimeZone, toTimeZone);
		return tostring(argTimestamp,format);
	}

	public String tostring(Timestamp value, String format,String toTimeZone) throws Throwable {
		value = DataTypes.convertTimeZone(value, fromTimeZone, toTimeZone);
		return tostring(value,format);
	}

	@SuppressWarnings("rawtypes")
	public String tostring(Map map, String format,String toTimeZone) {
		LOGGER.log(SEVERE, "--tostring with map,string and string as args");
		return null;
	}
	@SuppressWarnings("rawtypes")
	public String tostring( List list, String format,String toTimeZone) {
		LOGGER.log(SEVERE, "--tostring with list,string and string as args");
		return null;
	}


	public String totext(String value) {
		return tostring(value);
	}

	public String totext(Long value) {
		return tostring(value);
	}

	public String totext(BigDecimal value) {
		return tostring(value);
	}
	public String totext(TSCollection value) {
		return tostring(value);
	}

	public String totext(Boolean value) {
		return tostring(value);
	}
	public String totext(Date value) {
		return tostring(value);
	}
	public String totext(Timestamp value) {
		return tostring(value);
	}

	public String totext(@SuppressWarnings("rawtypes") Map value) {
		return tostring(value);
	}
	public String totext(@SuppressWarnings("rawtypes") List value) {
		return tostring(value);
	}
	public String totext(Time value) {
		return tostring(value);
	}

	public String totext(String value,String format) throws Throwable {
		return tostring(value,format);
	}

	public String totext(Long value,String format) throws Throwable {
		return tostring(value,format);
	}
	public String totext(BigDecimal value,String format) throws Throwable {
		return tostring(value,format);
	}
	public String totext(TSCollection value,String format) throws Throwable {
		return tostring(value,format);
	}

	public String totext(Date value, String format) throws Throwable {
		return tostring(value,format);
	}

	public String totext(Timestamp value, String format) throws Throwable {
		return tostring(value,format);
	}
	public String totext(@SuppressWarnings("rawtypes") List value, String format) {
		return tostring(value,format);
	}

	public String totext(String value,String format,String toTimeZone) throws Throwable {
		return tostring(value,format,toTimeZone);
	}

	public String totext(Long value,String format,String toTimeZone) throws Throwable {
		return tostring(value,format,toTimeZone);
	}

	public String totext(BigDecimal value,String format,String toTimeZone) throws Throwable {
		return tostring(value,format,toTimeZone);
	}


	public String totext(Date value, String format,String toTimeZone) throws Throwable {
		return tostring(value, format,toTimeZone);
	}

	public String totext(Timestamp value, String format,String toTimeZone) throws Throwable {
		return tostring(value,format,toTimeZone);
	}

	@SuppressWarnings("rawtypes")
	public String totext(Map map, String format,String toTimeZone) {
		return tostring(map,format,toTimeZone);
	}
	@SuppressWarnings("rawtypes")
	public String totext( List list, String format,String toTimeZone) {
		return tostring(list,format,toTimeZone);
	}


	public String text(Long value, String format) throws Throwable {
		return toText(value,format,DelugeType.BIGINT);
	}

	public String text(BigDecimal value, String format) throws Throwable {
		return toText(value,format,DelugeType.DECIMAL);
	}

	public String text(Date value, String format) throws Throwable {
		return toText(value,format,DelugeType.DATE);
	}

	public String text(Timestamp value, String format) throws Throwable {
		return toText(value,format,DelugeType.TIMESTAMP);
	}

	private String toText(Object value, String format,DelugeType type) throws Throwable {
		String toRet = null;
		switch (type) {
		case BIGINT:
			// The Long is unboxed and widened exactly into a BigDecimal, so large values lose no
			// digits before formatting.
			toRet = formatNumber(BigDecimal.valueOf((long)value), format);
			break;
		case DECIMAL:
			toRet = formatNumber((BigDecimal)value, format);
			break;
		case DATE:
		case TIMESTAMP:
			// The format is upper-cased before the check, so both 'z' and 'Z' are logged. The date
			// is still formatted either way.
			if(format != null && !format.isEmpty()) {
				if(format.toUpperCase().contains("Z")) {
					LOGGER.log(SEVERE, ":: Used Z in format ::");
				}
			}
			// A fresh SimpleDateFormat is built on every call, so no parser state is shared
			// between calls.
			toRet = new SimpleDateFormat(format).format(value);
			break;
		default:
			break;
		}
		return toRet;
	}

	private String formatNumber(BigDecimal value,String format){
		// In a DecimalFormat pattern, % multiplies the value by 100. For example, 0.25 with "#%"
		// gives "25%". The call is only logged and still formatted.
		if(format.contains("%")) {
			LOGGER.log(SEVERE, "text builtin is used with % format");
		}
		NumberFormat formatter = new DecimalFormat(format);
		return formatter.format(value);
	}

	public String todatetimestring(Long value, String format,String toTimeZone) throws ExecutionException {
		return DataTypes.convertTimeZoneWithFormat(value, fromTimeZone, toTimeZone, format);
	}


	public String repeat(String value,Long count) {
		// The limit is the number of characters in the result, not the repeat count.
		int repeatLimit = (int)DelugeFunctionUtil.Functions_Default_Limits.REPEAT_LIMIT.getLimitation();
		// int times Long is worked out in long arithmetic, so the product cannot wrap as an int.
		// For example, "ab" with count 3 checks 6 against the limit. count.intValue() is reached
		// only when that product fits the limit.
		if( value.length() * count <= repeatLimit ){
			return StringUtils.repeat(value, count.intValue());
		}
		ErrorConstants.fileError(101, "limit Error", "repeatLimitExceed", new String[]{repeatLimit+""},-1);
		return null;
	}

	public String reverse(String value) {
		return StringUtils.reverse(value);
	}

	public Object tocollection(String value) {
		// a string that cannot be read as a map is read as a list
		try{
			return new TSCollection(FunctionsUtil.tomap(value));
		}catch(Exception e){
			LOGGER.log(SEVERE, "--tocollection is used with string as list arg",e);
			return new TSCollection(FunctionsUtil.tolist(value));
		}
	}



	public TSCollection tocollection(@SuppressWarnings("rawtypes") List list) {
		return new TSCollection(list);
	}

	@SuppressWarnings("rawtypes")
	public TSCollection tocollection(Map map) {
		return new TSCollection(map);
	}

	public TSCollection tocollection(String value,String separator) {
		LOGGER.log(SEVERE, "--tocollection is used with string and string args");
		return new TSCollection(FunctionsUtil.tolist(value,separator));
	}

	public List tolist(String value) {
		return FunctionsUtil.tolist(value);
	}
	public List tolist(List list) {
		return list;
	}
	public List tolist(String value,String separator) {
		return FunctionsUtil.tolist(value,separator);
	}
	public List tojsonlist(String json) {
		try {
			// Input that does not start with '[' is wrapped as one array. For example, "1,2" is
			// read as [1,2] and gives ["1","2"]. Every element, nested objects included, is stored
			// as its toString text.
			if(!json.startsWith("[")){
				json = "["+json+"]";
			}
			JSONArray jsonArray = new JSONArray(json);

			List returnList = new ArrayList();
			for(int index=0;index<jsonArray.length();index++) {
				returnList.add(jsonArray.get(index).toString());
			}
			return returnList;
		} catch (JSONException e) {
			ErrorConstants.fileError(102, "invalidJsonExcep", "jsonStringError", new String[]{},-1);
			LOGGER.log(SEVERE, "DIFFFUNCTION---tojsonlist--214---{0}", new Object[]{json});
		}
		return null;
	}
	public List tojsonlist(List list) {
		return list;
	}
	public List tojsonlist(Map map) {
		List returnList = new ArrayList();
		returnList.add(map);
		return returnList;
	}


	/**
	 * A null input gives a new empty HashMap rather than null.
	 */
	public Map tomap(String json){
		if(json==null) {
			return new HashMap();
		}else {
			// 5.24288E06 is 5 * 1024 * 1024 = 5,242,880 characters. The length is a char count,
			// not a byte count, and the parse below still runs once the limit error is filed.
			if(json.length()>5.24288E06){
				LOGGER.log(SEVERE, "JSON Length is greator than 5 MB ::{0} ", new Object[]{ (((double)json.length() / 1024) * 1024)});
				ErrorConstants.fileError(101, "limitExceedError","jsonlimitExceed", new String[]{"toMap","5MB"},-1);
			}
			return (FunctionsUtil.tomap(json));
		}
	}

	@SuppressWarnings("rawtypes")
	public Map tomap(Map map) {
		return map;
	}

	@SuppressWarnings("unchecked")
	public Map _tomap(String json){
		try {
			// Missing braces are added on each side, so "a":1 is parsed as {"a":1}. Any parse or
			// cast failure yields a TSHashMap built from null instead of an exception.
			if(!json.startsWith("{")){
				json = "{"+json;
			}
			if(!json.endsWith("}")){
				json = json+"}";
			}
			return new TSHashMap((Map<String,Object>)DataTypes.typeCast(json, DelugeType.MAP, null, null, null, null, null, is24HrFormat),DelugeType.STRING, userFormat, datatypeFactory,is24HrFormat);
		} catch (Exception e) {
			LOGGER.log(INFO, e.getMessage(), e);
			return new TSHashMap(null, DelugeType.STRING, userFormat, datatypeFactory,is24HrFormat);
		}
	}


	@SuppressWarnings("unchecked")
	public Map _tomap(List list) {
		try {
			// Only the first element of the list is converted. An empty list throws inside the try
			// and takes the fallback below.
			return new TSHashMap((Map<String,Object>)DataTypes.typeCast(list.get(0), DelugeType.MAP, null, null, null, null, null, is24HrFormat),DelugeType.STRING, userFormat, datatypeFactory,is24HrFormat);
		} catch (Exception e1) {
			LOGGER.log(INFO, e1.getMessage(), e1);
			return new TSHashMap(null, DelugeType.STRING, userFormat, datatypeFactory,is24HrFormat);
		}
	}


	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map _tomap(Map map) throws ClassCastException, ParseException {
		return new TSHashMap(map, DelugeType.STRING, userFormat, datatypeFactory,is24HrFormat);
	}


	public List toliststring(String value) throws ClassCastException, ParseException {
		return FunctionsUtil.tolist(value, ",");
	}

	@SuppressWarnings("rawtypes")
	public List toliststring(List list) {
		// This converts with the factory that has no date time zone, not with this instance's
		// datatypeFactory.
		return DataTypes.getListOfType(list, DelugeType.STRING, DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY, is24HrFormat);

	}

	public boolean isnull(String value) {
		return isNull(value);
	}

	public boolean isnull(Long value) {
		return isNull(value);
	}

	public boolean isnull(BigDecimal value) {
		return isNull(value);
	}
	/**
	 * This returns a null Boolean, not false.
	 */
	public Boolean isnull(Boolean value) {
		LOGGER.log(SEVERE, ":: isnull is used with Boolean");
		return null;
	}
	public boolean isnull(Date value) {
		return isNull(value);
	}

	public boolean isnull(Timestamp value) {
		return isNull(value);
	}

	/**
	 * This returns a null Boolean, not false.
	 */
	public Boolean isnull(@SuppressWarnings("rawtypes") Map value) {
		LOGGER.log(SEVERE, ":: isnull is used with Map");
		return null;
	}

	/**
	 * An empty list is not null here; only a null reference gives true.
	 */
	public boolean isnull(@SuppressWarnings("rawtypes") List list) {
		Boolean val =( list == null)?true :false;
		if(!val){
			LOGGER.log(SEVERE, "Debug--isNull-list-{0}", new Object[]{list});
		}
		return val;
	}

	/**
	 * Only null or a value equal to "" counts as null. A Long 0 or an empty list is not null.
	 */
	private Boolean isNull(Object value){
		Boolean val =(value == null || value.equals(""))?true :false;
		if(!val){
			LOGGER.log(SEVERE, "Debug--isNull--{0}", new Object[]{value});
		}
		return val;
	}

	public boolean isblank(String value) {
		return isBlank(value);
	}

	public boolean isblank(Long value) {
		return isBlank(value);
	}

	public boolean isblank(BigDecimal value) {
		return isBlank(value);
	}
	/**
	 * This returns a null Boolean, not false.
	 */
	public Boolean isblank(Boolean value) {
		LOGGER.log(SEVERE, ":: isblank is used with Boolean");
		return null;
	}
	public boolean isblank(Date value) {
		return isBlank(value);
	}

	public boolean isblank(Timestamp value) {
		return isBlank(value);
	}

	/**
	 * This returns a null Boolean, not false.
	 */
	public Boolean isblank(@SuppressWarnings("rawtypes") Map value) {
		LOGGER.log(SEVERE, ":: isblank is used with Map");
		return null;
	}

	public boolean isblank(@SuppressWarnings("rawtypes") List list) {
		return isBlank(list);
	}

	/**
	 * Strings made only of whitespace and empty lists are blank. Numbers, dates and non-empty
	 * lists are never blank unless null.
	 */
	private boolean isBlank(Object value){
		if(value==null){
			LOGGER.log(SEVERE, ":: isblank is used with null String::::::will return true");
			return true;
		}
		if(value instanceof String) {
			return StringUtils.isBlank(value.toString());
		}
		else if(value instanceof List ) {
			return (value == null || ((List)value).isEmpty())?true:false;
		}
		return false;
	}

	public boolean isdate(String value) {
		return  isDate(value);
	}

}
