/*
 * Implements the scripting runtime's built-in functions as public overloads, one per accepted
 * argument type, covering text, numbers, dates, lists, maps, collections, files and encodings.
 * Most overloads only normalise their arguments and forward to a shared helper: doConversion for
 * string casts, toText for formatting, the Calendar-based add/sub helpers for date arithmetic, and
 * businessDayWrapper with computeBusinessDay or isWorkingDay for business-day work. The fields set
 * in the constructors (user date format, two zone names, 24-hour flag, datatype factory and the
 * per-task limits map) are read by the type casts, the regex and file functions and the map
 * wrappers. Static formatters and the default weekend list are shared by every instance. Failures
 * are reported through ErrorConstants.fileError with a code and message keys, and many methods
 * return null once that call comes back.
 */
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
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.workengine.service.ClientServiceFactory;
import com.zoho.deluge.error.ErrorUtil;
import com.zoho.deluge.file.File;
import com.zoho.security.api.wrapper.PatternMatcherWrapper;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import javax.naming.SizeLimitExceededException;
import org.apache.commons.io.IOUtils;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.text.WordUtils;
import com.ibm.icu.text.RuleBasedNumberFormat;
import com.ibm.icu.util.ULocale;
import java.text.DateFormat;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.Year;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.stream.Stream;
import org.json.JSONObject;
import com.zoho.conf.Configuration;
import com.zoho.security.api.wrapper.ZipInputStreamWrapper;
import com.zoho.security.validator.zip.ZSecZipEntry;
import com.zoho.security.validator.zip.ZipSanitizerRule;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import org.apache.commons.collections.CollectionUtils;
import com.zoho.deluge.collectionobject.TSArrayList;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.commons.text.StringEscapeUtils;

import static java.util.logging.Level.INFO;
import static java.util.logging.Level.SEVERE;

/**
 * Nothing in an instance changes after construction, so one instance can serve many calls. Date
 * arithmetic uses Calendar.getInstance(), which works in the JVM default time zone and locale.
 * Results therefore follow the server's settings, not fromTimeZone, except in the few methods that
 * convert zones explicitly.
 */
public class EvalBuiltInFunction {

	/**
	 * Each constant pairs a Calendar day constant with a lowercase name used for lookup.
	 *
	 * Maps lower-case English day names to Calendar day constants. The ids follow Calendar, Sunday
	 * 1 to Saturday 7, not the declaration order.
	 *
	 * Day names mapped to ids 1 (Sunday) to 7 (Saturday), the same numbering as
	 * Calendar.DAY_OF_WEEK, so getId() can be compared with a calendar's weekday.
	 *
	 * Ids follow Calendar.DAY_OF_WEEK numbering (SUNDAY = 1 through SATURDAY = 7), so getId() can
	 * be compared directly with cal.get(Calendar.DAY_OF_WEEK).
	 */
	public enum MyDayOfWeek {
		/**
		 * Declaration starts at Saturday, so values() lists Saturday first. Only its length of
		 * seven is used: computeBusinessDay compares it with the count of distinct weekend ids.
		 * Enum valueOf needs upper-case full names such as "MONDAY", which is why
		 * businessDayWrapper and iterateweekday upper-case their input first.
		 */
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
		 * A linear scan matching the exact lower-case names, so "Monday" or "mon" finds nothing
		 * and yields null. getWeekOfYear turns that null into the invalidFirstDayOfWeek error; its
		 * callers lower-case the name before the lookup. A null name throws NullPointerException
		 * from equals.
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

	/**
	 * These four formatters are static and shared across instances and threads. SimpleDateFormat
	 * keeps mutable internal state, so getReadableTime locks the chosen instance while formatting.
	 * They use the JVM default zone and locale, and the AM/PM marker of the 12-hour forms follows
	 * that locale.
	 */
	static SimpleDateFormat twentyFourHrsformat = new SimpleDateFormat("HH:mm");
	static SimpleDateFormat twentyFourHrsformatWithSec = new SimpleDateFormat("HH:mm:ss");
	static SimpleDateFormat tweleveHrsformat = new SimpleDateFormat("hh:mm aa");
	static SimpleDateFormat tweleveHrsformatWithSec = new SimpleDateFormat("hh:mm:ss aa");
	/**
	 * These patterns follow the " d'<suffix>' " day prefix built in getReadableDateTime. The comma
	 * joins the year to the time with no space, so day 5 of June at 14:07 in 24-hour form with
	 * seconds reads " 5th June <year>,14:07:00".
	 */
	static String date_twentyFourHrsformatWithSec = "MMMM yyyy,HH:mm:ss";
	static String date_twentyFourHrsformatWithoutSec = "MMMM yyyy,HH:mm";
	static String date_tweleveHrsformatWithSec = "MMMM yyyy,hh:mm:ss a";
	static String date_tweleveHrsformatWithoutSec = "MMMM yyyy,hh:mm a";
	/**
	 * Shared by every instance and empty unless filled elsewhere. The overloads without a weekend
	 * list use whatever it holds at call time. With it empty, only holidays are skipped.
	 *
	 * This list is static and shared by every instance. A change made through one instance is seen
	 * by all callers.
	 *
	 * Static, so it is shared by every instance; each overload without a weekend argument passes
	 * this same list.
	 */
	static List<String> default_weekends = new ArrayList<>();
	/**
	 * Date pattern used by the string-to-date conversions and by every DataTypes.typeCast call
	 * made here; todate, datevalue and totime read it through getUserFormat.
	 */
	private String userFormat;

	/**
	 * Zone the caller's values are in. It is the source zone of tostring with a target zone, the
	 * default zone of unixepoch and the zone in which hoursbetween resolves UTC offsets.
	 * totime(text, format, zone) uses it as the target instead.
	 */
	private String fromTimeZone;

	/**
	 * Stored target zone, passed to doConversion, getasstring and the collection-to-string
	 * conversions; methods that take their own zone argument use that argument instead.
	 */
	private String toTimeZone;

	/**
	 * Passed to TSHashMap creation and to its tsPut, tsPutAll and tsGet calls. Only the first and
	 * third constructors set it; the second leaves it null.
	 */
	private DatatypeFactory datatypeFactory;

	private boolean insertResetBehaviorEnabled=false;


	/**
	 * A hexadecimal literal with a 0x or 0X prefix; matches() requires the whole text to fit.
	 * tolong drops the two-character prefix and parses base 16, so "0x1F" gives 31. A sign before
	 * the prefix does not match.
	 */
	private final java.util.regex.Pattern long_pattern = java.util.regex.Pattern.compile("0[xX][A-Fa-f0-9]+");
	/**
	 * An optional leading part of a minus sign, an optional dot and one digit, then optional
	 * digits, then an optional fraction. "-12.5" matches as "-1", "2" and ".5"; ".5", "-.5" and
	 * "42" match too. "+3", "1e5" and "1,000" do not. Every part is optional, so the empty text
	 * also matches, and isnumber rejects it separately.
	 */
	private final java.util.regex.Pattern number_pattern = java.util.regex.Pattern.compile("^([-]\\.?\\d)?(\\d+)?(\\.\\d+)?$");
	/**
	 * True when the whole text starts with an ASCII letter. Without DOTALL the ".*" stops at a
	 * line break, so a format spanning lines does not match. Used only to decide whether
	 * tostring(Long, String) logs.
	 */
	private final java.util.regex.Pattern string_pattern = java.util.regex.Pattern.compile("[a-zA-Z].*");
	private boolean is24HrFormat = true;
	private final String desc_rank_order = "DESC";
	private final String asc_rank_order = "ASC";
	/**
	 * Divisor for isEven. BigDecimal.remainder keeps the fraction, so 3.5 leaves 1.5 and is
	 * neither even nor reported even.
	 */
	private static BigDecimal divisor = new BigDecimal(2);
	private  boolean isExternalListBracketNeeded;
	public static final String DOT=".";
	private static final List<String> DEFAULT_WEEKENDS =  Arrays.asList("SUNDAY","SATURDAY");
	/**
	 * Per-task limits keyed by names such as DL_FILE_SIZE_LIMIT and DL_REGEX_LIMIT; tofile,
	 * matches and replaceall read from it. It starts out null.
	 *
	 * getfilecontent reads "DL_FILE_SIZE_LIMIT" from this map as a byte count.
	 */
	private Map<String, Object> taskLimitations = null;
	private static final Logger LOGGER = Logger.getLogger(EvalBuiltInFunction.class.getName());

	static {
		// Fills the shared default list with Sunday and Saturday at class load. These upper-case
		// names go through businessDayWrapper into MyDayOfWeek.valueOf. The list is a mutable
		// ArrayList shared by every instance, so any change to it alters the default of every
		// overload that takes no weekend list.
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



	/**
	 * The only constructor that sets insertResetBehaviorEnabled; the other two leave it false.
	 */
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
	 * is24HrFormat is a Boolean unboxed on assignment, so it must not be null. datatypeFactory
	 * stays null and isExternalListBracketNeeded stays false, so the _tomap and map put/get paths
	 * receive a null factory from instances made this way.
	 */
	public EvalBuiltInFunction(String userFormat,String fromTimeZone,String toTimeZone,Boolean is24HrFormat, Map<String, Object> limitations) {
		this.userFormat = userFormat;
		this.fromTimeZone = fromTimeZone;
		this.toTimeZone = toTimeZone;
		this.is24HrFormat = is24HrFormat;
		this.taskLimitations = limitations;
	}

	/**
	 * Same as the first constructor without insertResetBehaviorEnabled, which stays false.
	 * is24HrFormat is again unboxed and must be non-null.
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

	/**
	 * Every one-argument tostring overload funnels into doConversion with the STRING target. Text
	 * for dates, numbers and collections therefore comes from DataTypes.typeCast, using this
	 * instance's format, zones and hour style.
	 */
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
	/**
	 * The map's text comes from the same cast. Then every two-character sequence of a backslash
	 * followed by n is replaced by a fixed marker word. The Java literal needs four backslashes
	 * for the regex to match one literal backslash.
	 */
	public String tostring(@SuppressWarnings("rawtypes") Map value) {
		return doConversion(value, DelugeType.STRING).toString().replaceAll("\\\\n", "delugeNL");
	}
	public String tostring(@SuppressWarnings("rawtypes") List value) {
		return (String)doConversion(value, DelugeType.STRING);
	}
	public String tostring(Time value) {
		return (String)doConversion(value, DelugeType.STRING);
	}
	/**
	 * A ParseException files the conversionErr error, then logs the value and target type. The
	 * null return is reached only if fileError comes back normally. Any other exception from
	 * typeCast propagates to the caller.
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
	 * The format is ignored: the text comes back unchanged and the call is only logged.
	 */
	public String tostring(String value,String format) throws Throwable {
		LOGGER.log(SEVERE, "tostring is used with string and string args");
		return value;
	}

	/**
	 * Logs when the format starts with an ASCII letter. In every case the number is formatted as a
	 * DecimalFormat pattern through text, so 5 with "0.00" gives "5.00".
	 */
	public String tostring(Long value,String format) throws Throwable {
		if(string_pattern.matcher(format).matches()) {
			LOGGER.log(SEVERE, "tostring is used with long and string args");
		}
		return text(value,format);
	}
	public String tostring(BigDecimal value,String format) throws Throwable {
		return text(value,format);
	}
	/**
	 * Only logs whether the collection held a map or a list; the result is null for any argument.
	 */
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
	 * Joins the elements with the given separator, so [a, b, c] with "-" gives "a-b-c".
	 * StringUtils.join writes null elements as empty text, so [a, null] gives "a-".
	 */
	public String tostring(@SuppressWarnings("rawtypes") List list, String tostring) {
		return StringUtils.join(list,tostring);
	}

	public String tostring(String value,String format,String toTimeZone) throws Throwable {
		LOGGER.log(SEVERE, "tostring is used with string,string and string args");
		return value;
	}

	/**
	 * The three-argument number overloads only log and return null; they never format the value.
	 */
	public String tostring(Long value,String format,String toTimeZone) throws Throwable {
		LOGGER.log(SEVERE, "--tostring with long,string and string as args");
		return null;
	}

	public String tostring(BigDecimal value,String format,String toTimeZone) throws Throwable {
		LOGGER.log(SEVERE, "--tostring with bigdecimal,string and string as args");
		return null;
	}

	/**
	 * The cast selects totime(java.sql.Date), so a plain java.util.Date fails here with
	 * ClassCastException. The Timestamp is shifted from the instance zone to the given zone, then
	 * formatted by SimpleDateFormat through text, which itself runs in the JVM default zone.
	 */
	public String tostring(Date value, String format,String toTimeZone) throws Throwable {
		Timestamp argTimestamp = totime((java.sql.Date) value);
		argTimestamp = DataTypes.convertTimeZone(argTimestamp, fromTimeZone, toTimeZone);
		return tostring(argTimestamp,format);
	}

	/**
	 * The parameter is reassigned to the shifted Timestamp before formatting. The shift uses
	 * fromTimeZone as the source and the argument as the target.
	 */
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


	/**
	 * Each totext overload is a pure alias of the tostring overload with the same argument types,
	 * so behaviour changes belong in tostring.
	 */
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


	/**
	 * Each text overload tags its value with a type so toText can choose number or date formatting
	 * without instanceof checks.
	 */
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

	/**
	 * BIGINT unboxes the Object to long and widens it to BigDecimal so both numeric cases share
	 * formatNumber. DATE and TIMESTAMP build a fresh SimpleDateFormat on each call, so no locking
	 * is needed, and format in the JVM default zone. Any other type leaves the result null.
	 */
	private String toText(Object value, String format,DelugeType type) throws Throwable {
		String toRet = null;
		switch (type) {
		case BIGINT:
			toRet = formatNumber(BigDecimal.valueOf((long)value), format);
			break;
		case DECIMAL:
			toRet = formatNumber((BigDecimal)value, format);
			break;
		case DATE:
		case TIMESTAMP:
			// This check only logs; patterns with zone letters still format normally in the JVM
			// default zone.
			if(format != null && !format.isEmpty()) {
				if(format.toUpperCase().contains("Z")) {
					LOGGER.log(SEVERE, ":: Used Z in format ::");
				}
			}
			toRet = new SimpleDateFormat(format).format(value);
			break;
		default:
			break;
		}
		return toRet;
	}

	/**
	 * DecimalFormat rounds half-even on the exact BigDecimal: "0.0" turns 0.25 into "0.2" and 0.35
	 * into "0.4". A "%" in the pattern makes DecimalFormat multiply by 100, so 0.25 with "0%"
	 * gives "25%". The check here only logs that case. Grouping and decimal symbols follow the
	 * default locale.
	 */
	private String formatNumber(BigDecimal value,String format){
		if(format.contains("%")) {
			LOGGER.log(SEVERE, "text builtin is used with % format");
		}
		NumberFormat formatter = new DecimalFormat(format);
		return formatter.format(value);
	}

	/**
	 * Treats the number as epoch milliseconds and lets the DataTypes helper shift it from the
	 * instance zone to the given zone and render it with the given pattern.
	 */
	public String todatetimestring(Long value, String format,String toTimeZone) throws ExecutionException {
		return DataTypes.convertTimeZoneWithFormat(value, fromTimeZone, toTimeZone, format);
	}


	/**
	 * length × count is computed in long arithmetic because count unboxes to long, so the product
	 * cannot overflow int. "ab" repeated 3 times needs 6 characters and passes any limit of 6 or
	 * more. Zero or negative counts pass the check, and StringUtils.repeat returns empty text for
	 * them.
	 */
	public String repeat(String value,Long count) {
		int repeatLimit = (int)DelugeFunctionUtil.Functions_Default_Limits.REPEAT_LIMIT.getLimitation();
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
			// The failed map parse is logged with its exception at SEVERE before the list attempt;
			// if the list parse also throws, that exception reaches the caller.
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

	/**
	 * Splits on the caller's separator rather than trying a map first; each use is logged.
	 */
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
	/**
	 * Text not starting with "[" is wrapped in brackets, so '{"a":1},{"b":2}' reads as a
	 * two-element array. Each element is stored as its toString text, so nested objects come back
	 * as compact JSON strings, not maps. A malformed array files jsonStringError, and null is
	 * returned if that call comes back.
	 */
	public List tojsonlist(String json) {
		try {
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
		// A map is not split; it becomes the single element of a new list.
		List returnList = new ArrayList();
		returnList.add(map);
		return returnList;
	}


	public Map tomap(String json){
		// A null text gives a new empty HashMap rather than an error. 5.24288E06 is 5 × 1024 ×
		// 1024 = 5,242,880, compared against the character count, not bytes. A longer text files
		// the limit error, and parsing goes on only if that call returns.
		if(json==null) {
			return new HashMap();
		}else {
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
		// Braces are added on each side independently, so "a:1" becomes "{a:1}" and "{a:1" also
		// becomes "{a:1}". The text is cast with no format or zones, then wrapped in a TSHashMap
		// carrying this instance's format and factory. Any failure, including a null text, is
		// logged at INFO, and a TSHashMap built from null is returned instead.
		try {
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
		// Only the first element is cast. An empty list throws IndexOutOfBoundsException, which
		// falls into the same fallback as a cast failure.
		try {
			return new TSHashMap((Map<String,Object>)DataTypes.typeCast(list.get(0), DelugeType.MAP, null, null, null, null, null, is24HrFormat),DelugeType.STRING, userFormat, datatypeFactory,is24HrFormat);
		} catch (Exception e1) {
			LOGGER.log(INFO, e1.getMessage(), e1);
			return new TSHashMap(null, DelugeType.STRING, userFormat, datatypeFactory,is24HrFormat);
		}
	}


	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map _tomap(Map map) throws ClassCastException, ParseException {
		// No parsing is done; the given map is wrapped directly with this instance's format and
		// factory.
		return new TSHashMap(map, DelugeType.STRING, userFormat, datatypeFactory,is24HrFormat);
	}


	/**
	 * The text is always split on commas, whatever the caller's separator.
	 */
	public List toliststring(String value) throws ClassCastException, ParseException {
		return FunctionsUtil.tolist(value, ",");
	}

	@SuppressWarnings("rawtypes")
	public List toliststring(List list) {
		// Each element is cast to text using the shared factory that carries no date zone, so
		// dates use no zone conversion here.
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

	public Boolean isnull(@SuppressWarnings("rawtypes") Map value) {
		LOGGER.log(SEVERE, ":: isnull is used with Map");
		return null;
	}

	/**
	 * Only null counts; an empty list is not null and gives false. A non-null list is logged in
	 * full, so large lists produce large log lines.
	 */
	public boolean isnull(@SuppressWarnings("rawtypes") List list) {
		Boolean val =( list == null)?true :false;
		if(!val){
			LOGGER.log(SEVERE, "Debug--isNull-list-{0}", new Object[]{list});
		}
		return val;
	}

	private Boolean isNull(Object value){
		// A Long, BigDecimal or Date never equals "", so for those types only null gives true. For
		// text, "" gives true but " " does not.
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

	public Boolean isblank(@SuppressWarnings("rawtypes") Map value) {
		LOGGER.log(SEVERE, ":: isblank is used with Map");
		return null;
	}

	public boolean isblank(@SuppressWarnings("rawtypes") List list) {
		return isBlank(list);
	}

	private boolean isBlank(Object value){
		// Text uses StringUtils.isBlank, so "" and "   " are blank, and lists are blank when
		// empty. Any other non-null value, such as 0L or a date, is never blank.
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

	/* 
	 * Most of the builtin functions.
	 */


	public boolean isdate(Long value)
	{
		return isDate(value);
	}
	public boolean isdate(BigDecimal value)
	{
		return isDate(value);
	}
	public boolean isdate(Boolean value)
	{
		return false;
	}
	public boolean isdate(Date value)
	{
		return isDate(value);
	}
	public boolean isdate(Timestamp value)
	{
		return isDate(value);
	}
	public boolean isdate(Map value)
	{
		return false;
	}
	public boolean isdate(List value)
	{
		return false;
	}
	public boolean isDate(Object value)
	{
		// Text counts as a date only when todate(String) parses it with the user format. That call
		// files an error on failure, and any exception it raises is caught here and yields false.
		// Date and Timestamp values go through todate(Date) and are true. Other types, numbers
		// included, are false.
		try
		{
			if(value instanceof String)
			{
				return this.todate(value.toString())!=null;
			}
			if(!(value instanceof Date))
			{
				return false;
			}
			return this.todate((Date)value)!=null;
		}catch(Exception e) {
			// a value that cannot be converted is not a date
		}
		return false;
	}

	public Boolean isnumber(String value)
	{
		// The text is trimmed before matching, so "  -3.5 " is a number. "", "1,000", "1e5" and
		// "+3" are not. null is logged and gives false.
		if(value == null) {
			LOGGER.log(Level.SEVERE,":: isNumber is used with null String");
			return false;
		}
		value = value.trim();
		return number_pattern.matcher(value).matches() && !(value.equals(""));
	}
	public boolean isnumber(Long value)
	{
		return true;
	}
	public boolean isnumber(BigDecimal value)
	{
		return true;
	}
	public Boolean isnumber(Boolean value)
	{
		LOGGER.log(Level.SEVERE,":: isNumber is used with Boolean");
		return null;
	}
	public boolean isnumber(Date value)
	{
		return false;
	}
	public boolean isnumber(Timestamp value)
	{
		return false;
	}
	public Boolean isnumber(Map value)
	{
		LOGGER.log(Level.SEVERE,":: isNumber is used with Map");
		return null;
	}
	public Boolean isnumber(List value)
	{
		LOGGER.log(Level.SEVERE,":: isNumber is used with List");
		return null;
	}
	public boolean iseven(Long number) throws Throwable {
		// The Long is widened to BigDecimal so both overloads share isEven.
		BigDecimal bd=java.math.BigDecimal.valueOf(number);
		return isEven(bd);
	}
	public boolean iseven(BigDecimal number) throws Throwable {
		return isEven(number);
	}
	public boolean isodd(Long number) throws Throwable {
		// The negation of iseven, so a decimal with a fraction, such as 2.5, is odd.
		return !iseven(number);
	}
	public boolean isodd(BigDecimal number) throws Throwable {
		LOGGER.log(Level.SEVERE,"::ISODD::FUNCTION::DECIMAL::");
		return !isEven(number);
	}
	private boolean isEven(BigDecimal value) throws Throwable {
		// compareTo ignores scale, so 4.00 leaves 0.00 and counts as even, where equals would not.
		return (value.remainder(divisor).compareTo(BigDecimal.ZERO) == 0);
	}
	public boolean istext(String value)
	{
		// The inverse of isnumber: "12" is not text and "12a" is, and null text counts as text
		// because isnumber returns false for null. The number overloads test their decimal string
		// form, so an ordinary value such as 12.5 is not text.
		return !isnumber(value);
	}
	public boolean istext(Long value)
	{
		return istext(value+"");
	}
	public boolean istext(BigDecimal value)
	{
		return istext(value+"");
	}
	public Boolean istext(Boolean value)
	{
		LOGGER.log(Level.SEVERE,":: istext is used with boolean");
		return null;
	}
	public boolean istext(Date value)
	{
		return false;
	}
	public boolean istext(Timestamp value)
	{
		return false;
	}
	public Boolean istext(Map value)
	{
		LOGGER.log(Level.SEVERE,":: istext is used with map");
		return null;
	}
	public Boolean istext(List value)
	{
		LOGGER.log(Level.SEVERE,":: istext is used with list");
		return null;
	}
	public Boolean istext(File value)
	{
		LOGGER.log(Level.SEVERE,":: istext is used with file");
		return null;
	}
	public boolean isfile(String value)
	{
		return false;
	}
	public boolean isfile(Long value)
	{
		return false;
	}
	public boolean isfile(BigDecimal value)
	{
		return false;
	}
	public boolean isfile(Boolean value)
	{
		return false;
	}
	public boolean isfile(Date value)
	{
		return false;
	}
	public boolean isfile(Timestamp value)
	{
		return false;
	}
	public boolean isfile(Map value)
	{
		return false;
	}
	public boolean isfile(List value)
	{
		return false;
	}
	/**
	 * Only this overload returns true; every other isfile overload is false by argument type
	 * alone.
	 */
	public boolean isfile(File value)
	{
		return true;
	}
	public File tofile(String stringContent, String fileName) throws Exception {

		// taskLimitations must be non-null and hold DL_FILE_SIZE_LIMIT as an Integer. A missing
		// key unboxes null and throws NullPointerException before the try block.
		int maxContentSize=(Integer) taskLimitations.get("DL_FILE_SIZE_LIMIT");
		try {
			LOGGER.log(Level.SEVERE,"converting String to Inputstream ::: size ::{0}", stringContent.length());
			// IOUtils.toInputStream(String) without a charset encodes with the platform default
			// charset, so the stored bytes depend on the JVM setting.
			InputStream is = IOUtils.toInputStream(stringContent);
			File file = new File(fileName, is,maxContentSize);
			// The format is the text after the last dot: "report.tar.gz" gives "gz". A name
			// without a dot keeps whatever format the File constructor set.
			if (fileName.contains(".")) {
				file.setFormat(fileName.substring((fileName.lastIndexOf(".") + 1)));
			}
			return file;
		} catch (RuntimeException exp) {
			LOGGER.log(Level.SEVERE, "Runtime Exception while Coverting text to File", exp);

			// The MB figure uses integer division: a 5,242,880-byte limit reports 5, and limits
			// under 1 MB report 0. The original exception is rethrown whether or not an error was
			// filed.
			if (exp.getCause() != null && exp.getCause() instanceof SizeLimitExceededException) {
				int size=maxContentSize/(1024*1024);
				ExecutionException eex = ExecutionException.getInstance(101, "fileLimitCause",
						"contentSizeLimitation", new String[] { "" +size }, -1);
				ErrorUtil.fileError(eex);
			}
			throw exp;
		} catch (Exception e) {
			throw e;
		}
	}
	public File tofile(TSCollection content, String fileName) throws Exception {
		// Map-backed collections go to the map overload. Anything else is cast to a list, and a
		// failed cast files an error naming tofile.
		if(content.getObj() instanceof TSHashMap){
			return this.tofile((Map)content.getObj(), fileName);
		}
		return this.tofile(this.getListTypeCollection(content, "tofile"),fileName);
	}
	public File tofile(Map mapContent, String fileName) throws Exception {
		// The argument must be a HashMap for the cast. It is serialized with the shared factory
		// that carries no date zone, then passed to the String overload, so the same size limit
		// applies.
		return this.tofile(DataTypes.mapToString((HashMap)mapContent, userFormat, fromTimeZone, toTimeZone,DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY,this.is24HrFormat),fileName);
	}
	public File tofile(List listContent, String fileName) throws Exception {
		return this.tofile(DataTypes.listToString(listContent,null,userFormat, fromTimeZone, toTimeZone,false,DatatypeFactoryImpl.DATE_TIMEZONE_NULL_DATATYPE_FACTORY,this.is24HrFormat),fileName);
	}
	public boolean contains(String text, String search) {
		// A plain case-sensitive substring test; empty search text is found in every text.
		return text.contains(search);
	}
	public boolean containsignorecase(String text, String search) {
		// Both sides are lower-cased with the default locale before the plain test.
		return contains(text.toLowerCase(), search.toLowerCase());
	}
	public boolean notcontains(String text, String search) {
		return !contains(text, search);
	}
	public boolean matches(String text, String regex) {
		long startTime=System.currentTimeMillis();
		// The timeout always comes from REGEX_TIMEOUT. A DL_REGEX_LIMIT entry in the task limits
		// replaces only the iteration cap. taskLimitations must be non-null for containsKey.
		int defaultTimeOut=(Integer) DelugeFunctionUtil.Functions_Default_Limits.REGEX_TIMEOUT.getLimitation();
		int defaultIterationCount=(Integer) DelugeFunctionUtil.Functions_Default_Limits.REGEX_ITERATION_LIMIT.getLimitation();
		if(taskLimitations.containsKey("DL_REGEX_LIMIT")){
			PatternMatcherWrapper matcherWrapper = null;
			int userIterationLimit = ((Integer) taskLimitations.get("DL_REGEX_LIMIT")).intValue();
			try {
				matcherWrapper = new PatternMatcherWrapper(regex,defaultTimeOut,userIterationLimit);
				// ERROR mode makes the wrapper throw IAMSecurityException when the pattern exceeds
				// its time or iteration budget; the catch below files redosRegularExp with both
				// limits and returns false.
				matcherWrapper.setMode(PatternMatcherWrapper.PatternMatcherMode.ERROR);
				boolean result = matcherWrapper.matches(text); //throws redos exception
				long completionTime=System.currentTimeMillis()-startTime;
				// Runs that take 25 ms or more are logged with their duration, the expression and
				// the current space id from ClientServiceFactory.
				if(completionTime>=25){
					LOGGER.log(Level.SEVERE, "RegexMatchesEvaluationTime- NewPopulation- {0} ForExpression- {1}.matches({2}) Space_Id-{3}", new Object[]{completionTime, regex, regex, ClientServiceFactory.getInstance().getZohoSpaceId()});
				}
				return result;
			} catch (IAMSecurityException ex) {
				ErrorConstants.fileError(102, "regexPatternExcep", "redosRegularExp", new String[]{"" + defaultTimeOut, "" + userIterationLimit}, -1);
				return false;
			}catch(PatternSyntaxException ex) {
				ErrorConstants.fileError(102, "regexPatternExcep", "invalidRegularExp", new String[]{regex}, -1);
				return false;
			}
		} 
		else {
			PatternMatcherWrapper matcherWrapper = null;
			try {
				matcherWrapper = new PatternMatcherWrapper(regex,defaultTimeOut,defaultIterationCount);
				matcherWrapper.setMode(PatternMatcherWrapper.PatternMatcherMode.ERROR);
				boolean result = matcherWrapper.matches(text);
				long completionTime=System.currentTimeMillis()-startTime;
				if(completionTime>=25){
					LOGGER.log(Level.SEVERE, "RegexMatchesEvaluationTime- NewPopulation- {0} ForExpression- {1}.matches({2}) Space_Id-{3}", new Object[]{completionTime, regex, regex, ClientServiceFactory.getInstance().getZohoSpaceId()});
				}
				return result;
			} catch (IAMSecurityException ex) {
				ErrorConstants.fileError(102, "regexPatternExcep", "redosRegularExp", new String[]{"" + defaultTimeOut, "" + defaultIterationCount}, -1);
				return false;
			} catch(PatternSyntaxException ex) {
				ErrorConstants.fileError(102, "regexPatternExcep", "invalidRegularExp", new String[]{regex}, -1);
				return false;
			} catch(Exception e) {
				// Only the default branch has this catch. Any other exception is logged, and the
				// same matcher is retried in LOGGING mode so a result is still returned. In the
				// task-limit branch such exceptions propagate.
				LOGGER.log(Level.SEVERE,"-------matches iamException--------", e);
				try //executing in LOGGING mode if exception occurs
				{
					matcherWrapper.setMode(PatternMatcherWrapper.PatternMatcherMode.LOGGING);
					return matcherWrapper.matches(text);
				}catch(PatternSyntaxException ex) {
					ErrorConstants.fileError(102, "regexPatternExcep", "invalidRegularExp", new String[]{regex}, -1);
					return false;
				}
			}
		}
	}
	public boolean endswith(String text, String suffix) {
		// Case-sensitive; an empty suffix matches every text.
		return text.endsWith(suffix);
	}
	public boolean endswithignorecase(String text, String suffix) {
		return endswith(text.toLowerCase(), suffix.toLowerCase());
	}
	public boolean equals(String text, Object other) {
		// Both sides are trimmed, and the other value is compared through its toString, so "  a "
		// equals "a" and the text "5" equals the number 5.
		return text.trim().equals(other.toString().trim());
	}
	public boolean equals(Long value, Object other) {
		// Long.equals accepts only another Long, so 5L against a decimal 5 is false.
		return value.equals(other);
	}
	public boolean equals(BigDecimal value, Object other) {
		// BigDecimal.equals compares scale as well as value, so 2.0 and 2.00 are not equal here.
		return value.equals(other);
	}
	public boolean equals(Boolean value, Object other) {
		return value.equals(other);
	}
	public boolean equals(Date value, Object other) {
		return value.equals(other);
	}
	public boolean equals(Timestamp value, Object other) throws ParseException {
		// Timestamp.equals(Object) is true only for another Timestamp, so a Timestamp never equals
		// a plain date holding the same millis.
		return value.equals(other);
	}
	public boolean equalsignorecase(String text, String other) {
		return text.equalsIgnoreCase(other);
	}
	public String getalpha(String text) {
		// Keeps ASCII letters only, so accented letters are dropped: "Café 12" gives "Caf".
		return text.replaceAll("[^a-zA-Z]", "");
	}
	public String getalphanumeric(String text) {
		// Keeps ASCII letters and digits: "a-b_1" gives "ab1".
		return text.replaceAll("[^a-zA-Z0-9]", "");
	}
	public String getalphanumeric(Long value) {
		// A number is already alphanumeric apart from its sign, and the sign is kept: -5 gives
		// "-5".
		return value.toString();
	}
	public Long getoccurencecount(String text, String search) {

		// Each hit is deleted from a working copy, and the search restarts from the beginning.
		// Matches therefore never overlap: "aaa" searched for "aa" counts 1, and "a-b-c" searched
		// for "-" counts 2. Empty search text skips the loop and gives 0.
		StringBuffer strBuffer = new StringBuffer(text);
		int startInd = -1;
		int count = 0;
		// find index of search within text
		if (!search.equals("")) {
			do {

				startInd = strBuffer.indexOf(search);
				if (startInd < 0) {
					return new Long(count);
				}
				// find index of end of search string
				int endInd = startInd + search.length();
				// delete the found search string in text
				strBuffer.delete(startInd, endInd);
				count++;
			} while (startInd >= 0);
		}
		return new Long(count);
	}
	public String getprefix(String text, String search) {
		String tempStr = text;
		// Uses the first occurrence: "key=value" with "=" gives "key". Not found gives "" and a
		// log line. Empty search text is found at 0 and also gives "".
		Integer startInd = tempStr.indexOf(search);
		if (startInd >= 0) {
			return tempStr.substring(0, startInd);
		} else {
			LOGGER.log(Level.SEVERE,"DIFFFUNCTION---getprefix--524---");
			return "";
		}
	}

	public String getsuffix(String text, String search) {
		String tempStr = text;
		// Text after the first occurrence: "a=b=c" with "=" gives "b=c"; not found gives "".
		Integer startInd = tempStr.indexOf(search);
		if (startInd >= 0) {
			return tempStr.substring(startInd + search.length(), tempStr.length());
		} else {
			LOGGER.log(Level.SEVERE,"DIFFFUNCTION---getsuffix--534---");
			return "";
		}
	}
	
	// same as getprefix, but returns null when the search string is not found
	public String _getprefix(String text, String search) {
		String tempStr = text;
		Integer startInd = tempStr.indexOf(search);
		if (startInd >= 0) {
			return tempStr.substring(0, startInd);
		} else {
			LOGGER.log(Level.SEVERE,"DIFFFUNCTION---getprefix--524---");
			return null;
		}
	}

	// same as getsuffix, but returns null when the search string is not found
	public String _getsuffix(String text, String search) {
		String tempStr = text;
		Integer startInd = tempStr.indexOf(search);
		if (startInd >= 0) {
			return tempStr.substring(startInd + search.length(), tempStr.length());
		} else {
			LOGGER.log(Level.SEVERE,"DIFFFUNCTION---getsuffix--534---");
			return null;
		}
	}
	public String getprefixignorecase(String text, String search) {
		String tempStr = text;
		// The index is found on lower-cased copies but cut from the original text, so the prefix
		// keeps its case. A miss gives -1, substring throws, and the catch files
		// argumentNotFoundError.
		Integer startInd = tempStr.toLowerCase().indexOf(search.toLowerCase());
		try {
			return tempStr.substring(0, startInd);
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Error while executing getprefixignorecase",ex);
			ErrorConstants.fileError(102, "invalidValueExp", "argumentNotFoundError", new String[]{search}, -1);
			return null;
		}

	}
	public String getsuffixignorecase(String text, String search) {
		String tempStr = text;
		Integer startInd = tempStr.toLowerCase().indexOf(search.toLowerCase());
		// A miss is caught by this explicit check before substring, so the catch below handles
		// only a failing substring.
		if (startInd < 0) {
			ErrorConstants.fileError(102, "invalidValueExp", "argumentNotFoundError", new String[]{search}, -1);
			return null;
		}
		try {
			return tempStr.substring(startInd + search.length(), tempStr.length());
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Error while executing getsuffixignorecase",ex);
			ErrorConstants.fileError(102, "invalidValueExp", "argumentNotFoundError", new String[]{search}, -1);
			return null;
		}

	}
	public Long indexof(String text, String search) {
		// -1 when absent; empty search text gives 0.
		return new Long(text.indexOf(search));
	}
	public Long indexof(String text, String search, Long fromIndex) {
		// The start is narrowed to int. String.indexOf treats a negative start as 0 and a start
		// past the end as no match, giving -1.
		return new Long(text.indexOf(search, fromIndex.intValue()));
	}
    public Long find(String text, String search) {
       return this.indexof(text, search);
    }
	public String leftpad(String text, Long size) {
		// Sizes above 1000 are only logged. Sizes above PADDING_LIMIT file limit error 101, and
		// padding happens only if that call returns.
		if(size>1000){
			LOGGER.log(Level.SEVERE,"LeftPad BuiltIn Function Limit Analysis ::: Size ::: {0}", size);
		}
		int pad_limit = (Integer) DelugeFunctionUtil.Functions_Default_Limits.PADDING_LIMIT.getLimitation();
		if (size > pad_limit) {
			ErrorConstants.fileError(101, "limit Error", "paddingLimitExceed", new String[]{"" + pad_limit}, -1);
		}
		// Pads with spaces on the left: "ab" to 5 gives "   ab". A size at or below the text
		// length returns the text unchanged.
		return StringUtils.leftPad(text, size.intValue());
	}
	public String rightpad(String text, Long size) {
		if(size>1000){
			LOGGER.log(Level.SEVERE,"RightPad BuiltIn Function Limit Analysis ::: Size ::: {0}", size);
		}
		int pad_limit = (Integer) DelugeFunctionUtil.Functions_Default_Limits.PADDING_LIMIT.getLimitation();
		if (size > pad_limit) {
			ErrorConstants.fileError(101, "limit Error", "paddingLimitExceed", new String[]{"" + pad_limit}, -1);
		}
		// Pads with spaces on the right: "ab" to 5 gives "ab   ".
		return StringUtils.rightPad(text, size.intValue());
	}
	public Long lastindexof(String text, String search) {
		return new Long(text.lastIndexOf(search));
	}
	public Long length(String text) {
		// Counts UTF-16 code units, so a character outside the Basic Multilingual Plane counts as
		// 2.
		return new Long(text.length());
	}
	public Long len(String text) {
		return new Long(text.length());
	}
	public String remove(String text, String search) {
		// A literal replace of every occurrence, not a regex: "a.b.c" without "." gives "abc".
		return text.replace(search, "");
	}
	public String removeallalpha(String text) {
		// Removes ASCII letters only; digits, punctuation and accented letters stay.
		return text.replaceAll("[a-zA-Z]", "");
	}
	public String removeallalphanumeric(String text) {
		return text.replaceAll("[a-zA-Z0-9]", "");
	}
	public String removefirstoccurence(String text, String search) {

		// Deletes only the first hit: "a-b-c" without the first "-" gives "ab-c". A miss or empty
		// search text leaves the text unchanged.
		StringBuffer strBuffer = new StringBuffer(text);
		// find index of search within text
		int startInd = strBuffer.indexOf(search);
		// found a match to remove
		if (startInd >= 0) {
			// find index of end of search string
			int endInd = startInd + search.length();
			// delete the found search string in text
			strBuffer = strBuffer.delete(startInd, endInd);
		}
		return strBuffer.toString();
	}
	public String removelastoccurence(String text, String search) {
		StringBuffer strBuffer = new StringBuffer(text);
		// Deletes only the last hit: "a-b-c" gives "a-bc".
		int startInd = strBuffer.lastIndexOf(search);
		if (startInd >= 0) {
			int endInd = startInd + search.length();
			// delete the found search string in text
			strBuffer = strBuffer.delete(startInd, endInd);
		}
		return strBuffer.toString();
	}
	public String replaceall(String text, String regex, String replacement) {
		int defaultTimeOut=(Integer) DelugeFunctionUtil.Functions_Default_Limits.REGEX_TIMEOUT.getLimitation();
		int defaultIterationCount=(Integer) DelugeFunctionUtil.Functions_Default_Limits.REGEX_ITERATION_LIMIT.getLimitation();
		// Same limit scheme as matches: DL_REGEX_LIMIT changes only the iteration cap, and ERROR
		// mode raises IAMSecurityException when the budget is exceeded.
		if(taskLimitations.containsKey("DL_REGEX_LIMIT")){
			PatternMatcherWrapper matcherWrapper = null;
			int userIterationLimit = ((Integer) taskLimitations.get("DL_REGEX_LIMIT")).intValue();
			try {
				matcherWrapper = new PatternMatcherWrapper(regex,defaultTimeOut,userIterationLimit);
				matcherWrapper.setMode(PatternMatcherWrapper.PatternMatcherMode.ERROR);
				return matcherWrapper.replaceAll(text, replacement);
			} catch (IAMSecurityException ex) {
				ErrorConstants.fileError(102, "regexPatternExcep", "redosRegularExp", new String[]{"" + defaultTimeOut, "" + userIterationLimit}, -1);
			} catch(PatternSyntaxException ex) {
				ErrorConstants.fileError(102, "regexPatternExcep", "invalidRegularExp", new String[]{regex}, -1);
			}catch(NullPointerException ex){
				// In the task-limit branch a NullPointerException, for instance from a null
				// replacement, returns the text unchanged.
				LOGGER.log(Level.SEVERE,"Null as argument in replaceAll function---");
				return text;
			}
		}
		else {
			PatternMatcherWrapper matcherWrapper = null;
			try {
				matcherWrapper = new PatternMatcherWrapper(regex,defaultTimeOut,defaultIterationCount);
				matcherWrapper.setMode(PatternMatcherWrapper.PatternMatcherMode.ERROR);
				return matcherWrapper.replaceAll(text, replacement);
			} catch (IAMSecurityException ex) {
				ErrorConstants.fileError(102, "regexPatternExcep", "redosRegularExp", new String[]{"" + defaultTimeOut, "" + defaultIterationCount}, -1);
			} catch(PatternSyntaxException ex) {
				ErrorConstants.fileError(102, "regexPatternExcep", "invalidRegularExp", new String[]{regex}, -1);
			} catch(Exception e) {
				LOGGER.log(Level.SEVERE,"-------replaceAll iamException--------", e);
				try //executing in LOGGING mode if exception occurs
				{
					matcherWrapper.setMode(PatternMatcherWrapper.PatternMatcherMode.LOGGING);
					return matcherWrapper.replaceAll(text, replacement);
				}catch(PatternSyntaxException ex) {
					ErrorConstants.fileError(102, "regexPatternExcep", "invalidRegularExp", new String[]{regex}, -1);
				}catch(NullPointerException ex){
					LOGGER.log(Level.SEVERE,"Null as argument in replaceAll function---");
					return text;
				}
			}
		}
		// Reached only after an error was filed in a catch that did not return; the result is then
		// null.
		LOGGER.log(Level.SEVERE, "DIFFFUNCTION---replaceall--617---");
		return null;
	}
	public String replaceall(String text, String regex, String replacement, Boolean escapeRegex) {
		try {
			// true swaps the regex for String.replace, which replaces every literal occurrence, so
			// "1+1" with "+" replaced by "-" gives "1-1". A null flag throws NullPointerException
			// on unboxing, which the catch below turns into the unchanged text.
			if (!escapeRegex) {
				return this.replaceall(text, regex, replacement);
			} else {
				return text.replace(regex, replacement);
			}
		} catch(PatternSyntaxException ex) {
			ErrorConstants.fileError(102, "regexPatternExcep", "invalidRegularExp", new String[]{regex}, -1);
			LOGGER.log(Level.SEVERE, "DIFFFUNCTION---replaceall--642---");
			return null;
		}catch(NullPointerException ex){
			LOGGER.log(Level.SEVERE,"Null as argument in replaceAll DIFFFUNCTION---");
			return text;
		}
	}
	public String replaceallignorecase(String text, String regex, String replacement) {
		try {
			// The inline (?i) flag makes the whole pattern case-insensitive. Java applies it to
			// US-ASCII letters only unless Unicode case is also enabled, so "É" does not match
			// "é".
			return this.replaceall(text,"(?i)"+regex,replacement);
		} catch(PatternSyntaxException ex) {
			ErrorConstants.fileError(102, "regexPatternExcep", "invalidRegularExp", new String[]{regex}, -1);
		}
		return null;
	}

    public String replaceallignorecase(String text, String target, String replacement, Boolean escape) {
        
        try {
            // The regex path prefixes (?i), but the literal path uses String.replace, which
            // matches case exactly.
            if(!escape)
                return replaceall(text, "(?i)"+target, replacement);
            else
                return text.replace(target, replacement);
        } catch (PatternSyntaxException ex) {
            LOGGER.log(Level.SEVERE, "::REPLACE ALL2:::", ex);
            ErrorConstants.fileError(102,
                    "regexPatternExcep", "invalidRegularExp", new String[]{target}, -1);
        }
        return null;
    }

    public String replacefirstignorecase(String text, String target, String replacement) {
        try {
            // Regex, first match only, case-insensitive through the (?i) prefix.
            return replacefirst(text, "(?i)" + target, replacement);
        } catch (PatternSyntaxException ex) {
            ErrorConstants.fileError(102,
                    "regexPatternExcep", "invalidRegularExp", new String[]{target}, -1);
        }
        return null;
    }

    public String replacefirstignorecase(String text, String target, String replacement, Boolean escape) {
        try {
            if(!escape)
                return replacefirst(text, "(?i)" + target, replacement);
            else {
                // Literal, case-insensitive, first match only: the index is found on lower-cased
                // copies and the replacement is spliced into the original. "Hello World" with
                // "WORLD" replaced by "There" splices at 6 and gives "Hello There".
                int index = text.toLowerCase().indexOf(target.toLowerCase());
                if(index != -1){
                    String preString = text.substring(0, index);
                    String postString = text.substring(target.length()+index);
                    text = preString + replacement + postString;
                }
                return text;
            }
        } catch (PatternSyntaxException ex) {
            ErrorConstants.fileError(102,
                    "regexPatternExcep", "invalidRegularExp", new String[]{target}, -1);
        }
        return null;
    }

    public String replacefirst(String text, String target, String replacement) {
        
            // Same limit scheme as replaceall, but the task-limit branch catches only
            // IAMSecurityException and PatternSyntaxException, so other exceptions propagate.
            int defaultTimeOut = ((int) DelugeFunctionUtil.Functions_Default_Limits.REGEX_TIMEOUT.getLimitation());
            int defaultIterationCount = ((int) DelugeFunctionUtil.Functions_Default_Limits.REGEX_ITERATION_LIMIT.getLimitation());

            if (taskLimitations.containsKey("DL_REGEX_LIMIT")) {
                PatternMatcherWrapper matcherWrapper = null;
                int userIterationLimit = ((int) this.taskLimitations.get("DL_REGEX_LIMIT"));
                try {
                    matcherWrapper = new PatternMatcherWrapper(target, defaultTimeOut, userIterationLimit);
                    matcherWrapper.setMode(PatternMatcherWrapper.PatternMatcherMode.ERROR);
                    return matcherWrapper.replaceFirst(text, replacement);
                } catch (IAMSecurityException ex) {
                    ErrorConstants.fileError(102,
                            "regexPatternExcep", "redosRegularExp", new String[]{"" + defaultTimeOut, "" + userIterationLimit}, -1);
                }
                 catch (PatternSyntaxException ex) {
                ErrorConstants.fileError(102,
                        "regexPatternExcep", "invalidRegularExp", new String[]{target}, -1);
                }
            } else {

                PatternMatcherWrapper matcherWrapper = null;
                try {
                    matcherWrapper = new PatternMatcherWrapper(target, defaultTimeOut, defaultIterationCount);
                    matcherWrapper.setMode(PatternMatcherWrapper.PatternMatcherMode.ERROR);
                    return matcherWrapper.replaceFirst(text, replacement);
                } catch (PatternSyntaxException ex) {
                    ErrorConstants.fileError(102,
                            "regexPatternExcep", "invalidRegularExp", new String[]{target}, -1);
                } catch (Exception e) {
                    // Any other exception is logged, and the replacement is retried in LOGGING
                    // mode so a result is still produced.
                    LOGGER.log(Level.SEVERE, "-------replaceFirst iamException--------", e);
                    try {
                        // retry in logging mode, which reports instead of failing
                        matcherWrapper.setMode(PatternMatcherWrapper.PatternMatcherMode.LOGGING);
                        return matcherWrapper.replaceFirst(text, replacement);
                    }catch (PatternSyntaxException ex) {
                        ErrorConstants.fileError(102,
                                "regexPatternExcep", "invalidRegularExp", new String[]{target}, -1);
                    }
                }
            }
            LOGGER.log(Level.SEVERE, "DIFFFUNCTION---replacefirst--653---");
            return null;
    }

    public String replacefirst(String text, String target, String replacement, Boolean escape) {
        try {
            if(!escape)
                return replacefirst(text, target, replacement);
            
            // Literal splice of the first exact occurrence: "a.b.c" with "." replaced by "-" gives
            // "a-b.c". A miss returns the text unchanged.
            int index = text.indexOf(target);
            if(index != -1){
                String preString = text.substring(0, index);
                String postString = text.substring(target.length()+index);
                text = preString + replacement + postString;
            }
            return text;
        } catch (PatternSyntaxException ex) {
            ErrorConstants.fileError(102,
                    "regexPatternExcep", "invalidRegularExp", new String[]{target}, -1);
        }
        LOGGER.log(Level.SEVERE, "DIFFFUNCTION---replacefirst--679---");
        return null;
    }

    public boolean isascii(String text) {
        // True only when every character is in 32..126, so tabs, line breaks and accented letters
        // give false. Empty text is true and null is false.
        return StringUtils.isAsciiPrintable(text);
    }

    public boolean startswith(String text, String prefix) {
        return text.startsWith(prefix);
    }

    public boolean startswithignorecase(String text, String prefix) {
        return startswith(text.toLowerCase(), prefix.toLowerCase());
    }

    public String substring(String st, Long si) {
        // -1 as the end makes substring take everything from the start index.
        return substring(st, si, new Long(-1));
    }

    public String substring(String st, Long si, Long ei) {
        // Indexes go through their decimal text into Integer, so values beyond the int range throw
        // NumberFormatException, which is not caught here. A negative end takes the rest. An end
        // at or after the start gives [start, end), so "abcdef" from 2 to 4 gives "cd". An end
        // before the start files indexOrderException.
        Integer start = Integer.valueOf(""+si);
        Integer end = Integer.valueOf(""+ei);
        try {
            if (ei < 0) {
                return st.substring(start);
            } else if (ei >= si) {
                return st.substring(start, end);
            } else {
                ErrorConstants.fileError(102,
                        "indexOrderException", "indexOrderException", -1);
            }
        } catch (IndexOutOfBoundsException ie) {
            // A start past the length or an end past the length throws here; the error is filed
            // and null returned if that call comes back.
            LOGGER.log(Level.SEVERE, "Error while executing substring", ie);
            ErrorConstants.fileError(102,
                    "indexOutOfBoundsExcep", "indexOutOfException", -1);
        }

        LOGGER.log(Level.SEVERE, "DIFFFUNCTION---substring--712---");
        return null;
    }

    public String subtext(String st, Long si) {
        return substring(st, si);
    }

    public String subtext(String st, Long si, Long ei) {
        return substring(st, si, ei);
    }

    public String mid(String st, Long si) {
        return substring(st, si);
    }

    public String mid(String st, Long si, Long ei) {
        return substring(st, si, ei);
    }

    public String left(String st, Long i) {
        // The first i characters: "abcdef" with 2 gives "ab". An i beyond the length files the
        // index error.
        return substring(st, new Long(0), i);
    }

    public String right(String st, Long i) {
        // The last i characters: "abcdef" with 2 cuts 4..6 and gives "ef". An i beyond the length
        // makes the start negative and files the index error.
        Long maxLength = length(st);
        return substring(st, maxLength-i, maxLength);
    }

    public String tolowercase(String text) {
        // Uses the default locale, so locale-specific case rules apply.
        return text.toLowerCase();
    }

    public String lower(String text) {
        return text.toLowerCase();
    }

    public String touppercase(String text) {
        return text.toUpperCase();
    }

    public String upper(String text) {
        return text.toUpperCase();
    }

    public String proper(String text) {
        // Lower-cases everything, then capitalizes after each whitespace: "hELLO wORLD" gives
        // "Hello World"; "o'neil" gives "O'neil".
        return WordUtils.capitalizeFully(text);
    }


    public String trim(String str){
        if(str == null){
            return "";
        }
        String s = str.trim();
        // also strip non-breaking spaces, which String.trim keeps
        return replaceall(s,"\u00A0", "", false);
    }

    public String trim(Long str){
        if(str == null){
            return "";
        }
        String s = str.toString().trim();
        return replaceall(s,"\u00A0", "", false);
    }

    public String ltrim(String str){
        // \s covers ASCII whitespace only, so a leading non-breaking space stays.
        return str.replaceAll( "^\\s+", "" );
    }

    public String rtrim(String str){
        // Strips trailing ASCII whitespace; Unicode spaces stay.
        return str.replaceAll( "\\s+$", "" );
    }


    public static String hextotext(String hexa) throws DecoderException
    {
        try {
            // decodeHex needs an even number of hex digits; an odd count or a non-hex character
            // files decoderException. The bytes are read as UTF-8, and invalid sequences become
            // U+FFFD.
            byte[] bytes = Hex.decodeHex(hexa.toCharArray());
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (DecoderException de) {
            ErrorConstants.fileError(102,
                    "dataTypError", "decoderException", new String[]{"hextotext", hexa}, -1);
        }
        return null;
    }

    public static String texttohex(String str) {
        // Each UTF-8 byte becomes two lower-case hex digits, so an ASCII character gives 2 digits
        // and "é" gives 4.
        char[] chars = Hex.encodeHex(str.getBytes(StandardCharsets.UTF_8));

        return String.valueOf(chars);
    }

    public String concat(String d1, String d2) {
        return d1.concat(d2);
    }

    public boolean isvalidobject(String obj){return isValidObject(obj);}
    public boolean isvalidobject(Long obj){return isValidObject(obj);}
    public boolean isvalidobject(BigDecimal obj){return isValidObject(obj);}
    public boolean isvalidobject(Boolean obj){return isValidObject(obj);}
    public boolean isvalidobject(Date obj){return isValidObject(obj);}
    public boolean isvalidobject(Timestamp obj){return isValidObject(obj);}

    public boolean isValidObject(Object obj) {
        // Valid means non-null and not blank: "   " is invalid, while 0L and false are valid.
        return !isNull(obj) && !isBlank(obj);
    }

    public Long ceil(BigDecimal num) {
        // Goes through double, so values beyond 2^53 may lose precision. Rounds toward positive
        // infinity: 2.1 gives 3 and -2.1 gives -2.
        Double toret = Math.ceil(num.doubleValue());
        return toret.longValue();
    }

    public Long floor(BigDecimal num) {
        // Rounds toward negative infinity: 2.9 gives 2 and -2.1 gives -3.
        Double toret = Math.floor(num.doubleValue());
        return toret.longValue();
    }

    
    public BigDecimal abs(BigDecimal number){
        // Keeps the scale: -2.50 gives 2.50.
        return number.abs();
    }

    public Long abs(Long number){
        // Round-trips through text and BigDecimal so both abs overloads share one path: -5 gives
        // 5.
        String temp = ""+number;
        BigDecimal absolute = abs(BigDecimal.valueOf(Long.valueOf(temp)));
        return Long.valueOf(""+absolute);
    }
    
    public BigDecimal log10(BigDecimal number){
        // Every double-based math function here wraps its result with BigDecimal.valueOf(double),
        // which throws NumberFormatException for NaN or infinity. So log10 of 0 or a negative
        // number, acos of 2 and sqrt of -1 throw rather than return. log10(1000) gives 3.0.
        return BigDecimal.valueOf(Math.log10(Double.valueOf(""+number)));
    }

    public BigDecimal log10(Long number){
        return log10(BigDecimal.valueOf(number));
    }
    
    public BigDecimal cos(BigDecimal i)
    {
        // The argument is in radians: cos(0) gives 1.0.
        return BigDecimal.valueOf(Math.cos(Double.valueOf(""+i)));
    }

    public BigDecimal cos(Long number){
        String temp = ""+number;
        return cos(BigDecimal.valueOf(Long.valueOf(temp)));
    }

    public static BigDecimal exp(final BigDecimal i) {
		// e raised to the argument; large arguments overflow to infinity and throw as noted for
		// log10.
		return BigDecimal.valueOf(Math.exp(Double.valueOf(""+i)));
	}

    public static BigDecimal exp(Long i) {
		return BigDecimal.valueOf(Math.exp(Double.valueOf(""+i)));
	}

    public static BigDecimal acos(final BigDecimal i) {
		// Defined only for -1..1; outside that, Math.acos returns NaN, which throws on wrapping.
		return BigDecimal.valueOf(Math.acos(Double.valueOf(""+i)));
	}

    public static BigDecimal acos(Long i) {
		return BigDecimal.valueOf(Math.acos(Double.valueOf(""+i)));
	}

    public static BigDecimal asin(final BigDecimal i) {
		return BigDecimal.valueOf(Math.asin(Double.valueOf(""+i)));
	}

    public static BigDecimal asin(Long i) {
		return BigDecimal.valueOf(Math.asin(Double.valueOf(""+i)));
	}

    public static BigDecimal atan(final BigDecimal i) {
		return BigDecimal.valueOf(Math.atan(Double.valueOf(""+i)));
	}

    public static BigDecimal atan(Long i) {
		return BigDecimal.valueOf(Math.atan(Double.valueOf(""+i)));
	}

    public static BigDecimal atanh(final BigDecimal x) {
        // Computes 0.5 × ln((1 + x)/(1 − x)), defined for |x| < 1: 0.5 gives about 0.5493. At 1
        // the quotient is infinite and wrapping throws.
        return BigDecimal.valueOf(0.5 * Math.log((1 + x.doubleValue()) / (1 - x.doubleValue())));
    }

    public static BigDecimal atanh(Long x) {
        return BigDecimal.valueOf(0.5 * Math.log((1 + x.doubleValue()) / (1 - x.doubleValue())));
    }

    public static BigDecimal acosh(final BigDecimal x) {
        // Computes ln(x + √(x² − 1)), defined for x ≥ 1: 1 gives 0.
        return BigDecimal.valueOf(Math.log(x.doubleValue() + Math.sqrt((x.doubleValue()) * x.doubleValue() - 1)));
    }

    public static BigDecimal acosh(Long x) {
        return BigDecimal.valueOf(Math.log(x + Math.sqrt((x.doubleValue()) * x - 1)));
    }

    public static BigDecimal asinh(final BigDecimal x){
        // Works on |x| and restores the sign with copySign, so asinh(-1) is the negative of
        // asinh(1), about -0.8814.
        return BigDecimal.valueOf(Math.copySign(Math.log(Math.abs(x.doubleValue()) + Math.sqrt((x.doubleValue()) * x.doubleValue() + 1)), x.doubleValue()));
    }

    public static BigDecimal asinh(Long x){
        return BigDecimal.valueOf(Math.copySign(Math.log(Math.abs(x.doubleValue()) + Math.sqrt((x.doubleValue()) * x + 1)), x.doubleValue()));
    }

    public static BigDecimal tanh(BigDecimal value){
        return BigDecimal.valueOf(Math.tanh(value.doubleValue()));
    }

    public static BigDecimal tanh(Long value){
        return BigDecimal.valueOf(Math.tanh(value.doubleValue()));
    }

    public static BigDecimal cosh(BigDecimal value){
        return BigDecimal.valueOf(Math.cosh(value.doubleValue()));
    }

    public static BigDecimal cosh(Long value){
        return BigDecimal.valueOf(Math.cosh(value.doubleValue()));
    }

    public static BigDecimal sinh(BigDecimal value){
        return BigDecimal.valueOf(Math.sinh(value.doubleValue()));
    }

    public static BigDecimal sinh(Long value){
        return BigDecimal.valueOf(Math.sinh(value.doubleValue()));
    }

    public static BigDecimal atan2(Long y, Long x){
        // y comes first, as in Math.atan2: (1, 1) gives π/4, about 0.7854. The sign of each
        // argument picks the quadrant.
        return BigDecimal.valueOf(Math.atan2(y.doubleValue(), x.doubleValue()));
    }

    public static BigDecimal atan2(BigDecimal y, BigDecimal x){
        return BigDecimal.valueOf(Math.atan2(y.doubleValue(), x.doubleValue()));
    }
    public static BigDecimal atan2(BigDecimal y, Long x){
        return BigDecimal.valueOf(Math.atan2(y.doubleValue(), x.doubleValue()));
    }
    public static BigDecimal atan2(Long y, BigDecimal x){
        return BigDecimal.valueOf(Math.atan2(y.doubleValue(), x.doubleValue()));
    }

    public static BigDecimal log(final BigDecimal i) {
		// Natural logarithm; the non-positive inputs throw as noted for log10.
		return BigDecimal.valueOf(Math.log(Double.valueOf(""+i)));
	}

    public static BigDecimal log(final Long i) {
		return log(BigDecimal.valueOf(i));
	}

    public BigDecimal max(BigDecimal d1, BigDecimal d2)
    {
        // BigDecimal.max returns this value when both compare equal, so 2.0 against 2.00 gives
        // 2.0.
        return d1.max(d2);
    }
    public Long max(Long d1, Long d2)
    {
        // Both Longs go through text into BigDecimal and back so they share the decimal path; the
        // result is a Long.
        BigDecimal bigd = max(BigDecimal.valueOf(Long.valueOf(""+d1)), BigDecimal.valueOf(Long.valueOf(""+d2)));
        return new Long(""+bigd);
    }
    public Object max(BigDecimal d1, Long d2){
        // A mixed pair widens the Long to BigDecimal and returns a BigDecimal, typed as Object.
        return max(d1, BigDecimal.valueOf(Long.valueOf(""+d2)));
    }
    public Object max(Long d1, BigDecimal d2){
        return max(BigDecimal.valueOf(Long.valueOf(""+d1)), d2);
    }
    public BigDecimal min(BigDecimal d1, BigDecimal d2)
    {
        // BigDecimal.min also returns this value on a tie, so the first argument's scale wins.
        return d1.min(d2);
    }
    public Long min(Long d1, Long d2)
    {
        BigDecimal bigd = min(BigDecimal.valueOf(Long.valueOf(""+d1)), BigDecimal.valueOf(Long.valueOf(""+d2)));
        return new Long(""+bigd);
    }
    public Object min(BigDecimal d1, Long d2){
        return min(d1, BigDecimal.valueOf(Long.valueOf(""+d2)));
    }
    public Object min(Long d1, BigDecimal d2){
        return min(BigDecimal.valueOf(Long.valueOf(""+d1)), d2);
    }

    public BigDecimal degrees(Long number) {
        // The Long is widened to double: 180 degrees of π are not involved; 1 radian gives about
        // 57.2958.
        return BigDecimal.valueOf(Math.toDegrees(number));
    }

    public BigDecimal degrees(BigDecimal number) {
        return BigDecimal.valueOf(Math.toDegrees(number.doubleValue()));
    }

    public BigDecimal signum(Long number)
    {
        // Math.signum gives -1.0, 0.0 or 1.0, wrapped as BigDecimal.
        return BigDecimal.valueOf(Math.signum(number.doubleValue()));
    }

    public BigDecimal signum(BigDecimal number)
    {
        return BigDecimal.valueOf(Math.signum(number.doubleValue()));
    }

    public BigDecimal truncate(BigDecimal number, Long scale) {
        // RoundingMode.DOWN cuts toward zero: -2.789 at scale 2 gives -2.78. A negative scale cuts
        // integer digits: 1234.5 at -2 gives 1.2E+3.
        return number.setScale(scale.intValue(), RoundingMode.DOWN);
    }

    public Long randomnumber()
    {
        // The default bound gives a value in 0..99999.
        return randomnumber(100000l);
    }

    public Long randomnumber(Long number)
    {
        try {
            Random rand = new Random();
            // nextInt(bound) needs a positive bound. Zero or negative throws
            // IllegalArgumentException, and a bound beyond int throws ArithmeticException from
            // toIntExact. Both are wrapped as InvalidRange. The result lies in [0, bound).
            return (long) rand.nextInt(Math.toIntExact(number));
        }catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "Error while executing randomnumber", e);
            throw ExecutionException.getInstance(1, "InvalidRange", "Arguments of the function - randomNumber must be between 0 and 2 billion", 0);
        }
    }
    public Long randomnumber(Long number1, Long number2){
        // The argument order does not matter: (10, 20) and (20, 10) both give a value in 10..19,
        // cut toward zero by the long cast.
        if(number1 > number2){
            return (long) (number2 + Math.random() * (number1 - number2));
        }
        return (long) (number1 + Math.random() * (number2 - number1));
    }

    public BigDecimal randomnumber(BigDecimal number1, BigDecimal number2){
        // The doubles are boxed, so the call resolves to the Double overload and yields a
        // fractional value between the two bounds.
        return BigDecimal.valueOf(randomnumber(number1.doubleValue(), number2.doubleValue())); 
    }

    public BigDecimal randomnumber(BigDecimal number1, Long number2){
        return  BigDecimal.valueOf(randomnumber(number1.doubleValue(), number2.doubleValue()));  
    }

    public BigDecimal randomnumber(Long number1, BigDecimal number2){
        return BigDecimal.valueOf(randomnumber(number1.doubleValue(), number2.doubleValue()));  
    }

    public double randomnumber(Double number1, Double number2){
        // Order-insensitive, with the result in [low, high); equal bounds give that bound.
        if(number1 > number2){
            return number2 + Math.random() * (number1 - number2);
        }
        return number1 + Math.random() * (number2 - number1);
    }

    public BigDecimal frac(BigDecimal number){
        // toBigInteger cuts toward zero, so the fraction keeps the sign: 3.75 gives 0.75 and -3.75
        // gives -0.75.
        BigDecimal frac = number.subtract(new BigDecimal(number.toBigInteger()));
        return frac;
    }

    public static BigDecimal power(final BigDecimal base, final BigDecimal exponent) {
		// Computed in double, so 2.5 to the power 2 gives 6.25, but long decimals lose precision.
		return BigDecimal.valueOf(Math.pow(Double.valueOf(""+base), Double.valueOf(""+exponent)));
	}

    public static Object power(final Long base, final Long exponent) {
        // A non-negative exponent returns a long: 2 to the 10 gives 1024. A negative exponent
        // returns the BigDecimal: 2 to the -1 gives 0.5.
        final BigDecimal ret = BigDecimal.valueOf(Math.pow(Double.valueOf(""+base), Double.valueOf(""+exponent)));
        if(exponent >= 0){
            return ret.longValue();
        }
        LOGGER.log(Level.SEVERE, "DIFFFUNCTION---power--866---{0}", new Object[]{exponent});
        return ret;
	}

    public static BigDecimal power(final BigDecimal base, final Long exponent) {
		return BigDecimal.valueOf(Math.pow(Double.valueOf(""+base), Double.valueOf(""+exponent)));
	}

    public static BigDecimal power(final Long base, final BigDecimal exponent) {
		return BigDecimal.valueOf(Math.pow(Double.valueOf(""+base), Double.valueOf(""+exponent)));
	}

    public BigDecimal round(BigDecimal d, Long decimal) {
        // A null scale means 0; above 20 throws roundLimit. HALF_UP sends ties away from zero:
        // 2.345 at 2 gives 2.35 and -2.345 gives -2.35. A negative scale rounds integer digits:
        // 1250 at -2 gives 1.3E+3.
        int a = decimal == null? 0 : decimal.intValue();
        if(a > 20){
            LOGGER.log(Level.SEVERE, "roundOff value to :::NEW::{0}", new Object[]{a});
            throw ExecutionException.getInstance(1, "roundLimit", "roundLimit", a);
        }
        return d.setScale(a, BigDecimal.ROUND_HALF_UP);
    }

    public Long round(BigDecimal d) {
        // Math.round on double sends ties toward positive infinity: 2.5 gives 3 and -2.5 gives -2.
        return Math.round(Double.valueOf(""+d));
    }
    public Long round(Long d) {
        // Goes through double, so a Long beyond 2^53 may come back changed; smaller values are
        // unchanged.
        return round(BigDecimal.valueOf(d));
    }
    public BigDecimal round(Long a, Long i){
        // The scale argument is not used; the integer comes back as a BigDecimal unchanged.
        return BigDecimal.valueOf(a);
    }

    public static BigDecimal sin(final BigDecimal i) {
		return BigDecimal.valueOf(Math.sin(Double.valueOf(""+i)));
	}

    public static BigDecimal sin(Long i) {
		return BigDecimal.valueOf(Math.sin(Double.valueOf(""+i)));
	}

    public static BigDecimal sqrt(final BigDecimal i) {
		// A negative input gives NaN, which throws on wrapping.
		return BigDecimal.valueOf(Math.sqrt(Double.valueOf(""+i)));
	}

        public static BigDecimal sqrt(Long value) {
        BigDecimal output = BigDecimal.valueOf(Math.sqrt(Double.valueOf("" + value)));
        return output;
    }

    public static BigDecimal tan(BigDecimal value) {
        BigDecimal output = BigDecimal.valueOf(Math.tan(Double.valueOf("" + value)));
        return output;
    }

    public static BigDecimal tan(Long value) {
        BigDecimal output = BigDecimal.valueOf(Math.tan(Double.valueOf("" + value)));
        return output;
    }

    public BigDecimal radians(BigDecimal value) {
        BigDecimal output = BigDecimal.valueOf(Math.toRadians(value.doubleValue()));
        return output;
    }

    public BigDecimal radians(Long value) {
        // The long is widened to double before conversion: 180 gives about 3.14159.
        BigDecimal output = BigDecimal.valueOf(Math.toRadians(value.longValue()));
        return output;
    }

    public BigDecimal todecimal(String value) { 
        try {
            // Uses BigDecimal's own grammar: "1e3" gives 1E+3, while " 1" and "1,000" fail with
            // unparsableString. A result without a fraction is only logged.
            BigDecimal result = new BigDecimal(value);
        if(result.scale() == 0){
            LOGGER.log(java.util.logging.Level.SEVERE, "todecimal builtin is used with String arg as without decimal point");
        }
        return result;
        }
        catch (NumberFormatException e) {
            LOGGER.log(java.util.logging.Level.SEVERE, "Error while executing todecimal", e);
            ErrorConstants.fileError(120, "unparsableString", "stringToDeciErr", -1);
            LOGGER.log(java.util.logging.Level.SEVERE, "DIFFFUNCTION---todecimal--934---{0}", new Object[]{value});
        } 
        return null;
    }

    public BigDecimal todecimal(Long value) {
        LOGGER.log(java.util.logging.Level.SEVERE, "todecimal builtin is used with long arg");
        // Exact conversion with scale 0: 5 gives 5, not 5.0.
        return new BigDecimal(value.longValue());
    }

    public BigDecimal todecimal(BigDecimal value) {
        return value;
    }

    public BigDecimal todecimal(Boolean value) {
       LOGGER.log(java.util.logging.Level.SEVERE, "todecimal builtin is used with boolean arg");
        return null;
    }

    public void todecimal(Date value) {
        // Returns nothing; a date cannot become a decimal, so it only files the conversion error.
        ErrorConstants.fileError(102, "dataTypError", "convertionError", new String[]{"DATE", "Decimal"}, -1);
    }

    public void todecimal(Timestamp value) {
        ErrorConstants.fileError(102, "dataTypError", "convertionError", new String[]{"DATE-TIME", "Decimal"}, -1);
    }

    public BigDecimal todecimal(List value) {
        LOGGER.log(java.util.logging.Level.SEVERE, "todecimal builtin is used with list arg");
        return null;
    }

    public BigDecimal todecimal(Map value) {
        LOGGER.log(java.util.logging.Level.SEVERE,"todecimal builtin is used with map arg");
        return null;

    }

    public Long tolong(String value) {
        try {
            Long convertVal = null;
            // Hex branch: the two-character prefix is dropped and the rest is parsed base 16
            // without a sign. Values above 0x7FFFFFFFFFFFFFFF throw NumberFormatException and file
            // the conversion error.
            if (value != null && long_pattern.matcher(value).matches()) {
                convertVal = Long.parseLong(value.substring(2), 16);
            } else if (value.contains(".")) {
                // Decimal text is truncated toward zero, so "2.9" gives 2 and "-2.9" gives -2.
                // Beyond the long range it is a conversion error.
                BigDecimal d = new BigDecimal(value);
                convertVal = d.toBigInteger().longValueExact();
            } else {
                // Long parsing accepts a leading + or -, so "+42" gives 42; spaces or a trailing
                // "L" fail with the conversion error.
                convertVal = new Long(value);
            }
            return convertVal;
        } catch (NumberFormatException | ArithmeticException nfe) {
            LOGGER.log(java.util.logging.Level.SEVERE, "Error while executing tolong", nfe);
            ErrorConstants.fileError(102, "dataTypError", "convertionError", new String[]{value, "Long"}, -1);
            LOGGER.log(java.util.logging.Level.SEVERE, "DIFFFUNCTION---tolong--980---{0}", new Object[]{value});
        }
        return null;
    }

    public Long tolong(Long value) {
        return value.longValue();
    }

    public Long tolong(BigDecimal value) {
        // longValue cuts the fraction toward zero: 2.9 gives 2 and -2.9 gives -2.
        return value.longValue();
    }

    public Long tolong(Boolean bool) {
        LOGGER.log(java.util.logging.Level.SEVERE, ":: toLong is used with Boolean");
        return null;
    }

    public Long tolong(Date date) {
        // Returns midnight of the date's day in the JVM default zone as epoch millis, dropping any
        // time part the Date carried.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public Long tolong(Timestamp time) {
        return time.getTime();
    }

    public Long tolong(List value) {
        LOGGER.log(java.util.logging.Level.SEVERE, ":: toLong is used with List");
        return null;
    }

    public Long tolong(Map value) {
        LOGGER.log(java.util.logging.Level.SEVERE, ":: toLong is used with Map");
        return null;
    }

    public Long unixepoch(String time) throws ParseException {
        // Uses the instance's fromTimeZone as the zone for the wall-clock reading.
        return unixepoch(time, getFromTimeZone());
    }

    public Long unixepoch(String time, String timeZone) throws ParseException {
        if (time != null) {
            // Unknown zone ids fall back to GMT, as TimeZone.getTimeZone does.
            TimeZone timezone = TimeZone.getTimeZone(timeZone);
            Timestamp timestamp = totime(time);
            SimpleDateFormat dfm = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss SSS");
            // The parsed Timestamp is printed in the JVM default zone and re-read in the given
            // zone, so the same wall-clock reading is taken as local to that zone. In a UTC JVM,
            // 10:00 read in a +05:30 zone becomes 04:30 UTC in the returned epoch millis.
            String dtString = dfm.format(timestamp);
            SimpleDateFormat dfm1 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss SSS");
            dfm1.setTimeZone(timezone);
            Date ptTime = dfm1.parse(dtString);
            LOGGER.log(java.util.logging.Level.SEVERE, "EvalBuiltInFunction :: unixEpoch");
            return ptTime.getTime();
        }
        return null;
    }

    public Long tonumber(String value) {
        // Each tonumber overload forwards to the tolong overload of the same type; the Boolean,
        // List and Map forms return nothing and only file the conversion error through tolong1.
        return tolong(value);
    }

    public Long tonumber(Long value) {
        return tolong(value);
    }

    public Long tonumber(BigDecimal value) {
        return tolong(value);
    }

    public void tonumber(Boolean bool) {
        tolong1(bool);
    }

    public Long tonumber(Date date) {
        return tolong(date);
    }

    public Long tonumber(Timestamp time) {
        return tolong(time);
    }

    public void tonumber(List value) {
        tolong1(value);
    }

    public void tonumber(Map value) {
        tolong1(value);
    }

    public void tolong1(Boolean bool) {
        ErrorConstants.fileError(102, "dataTypError", "convertionError", new String[]{"TRUE/FALSE", "Long"}, -1);

    }

    public void tolong1(Map value) {
        ErrorConstants.fileError(102, "dataTypError", "convertionError", new String[]{"KEY-VALUE", "Long"}, -1);
    }

    public void tolong1(List value) {
        ErrorConstants.fileError(102, "dataTypError", "convertionError", new String[]{"LIST", "Long"}, -1);
    }

    public static Object tohex(BigDecimal value) {
        LOGGER.log(java.util.logging.Level.SEVERE, "tohex{0}", new Object[]{value});
        // The fraction is dropped first: 255.9 gives "ff". Negative values print in two's
        // complement: -1 gives sixteen f digits.
        return Long.toHexString(value.longValue());
    }

    public Object tohex(Long value) {
        LOGGER.log(java.util.logging.Level.SEVERE, "tohex{0}", new Object[]{value});
        return Long.toHexString(value.longValue());
    }

    public String towords(BigDecimal number,String language) {
        // A null number or language files an error naming which one is missing.
        if(number == null || language == null){
            ErrorConstants.fileError(102, "unexpectedValue", number ==null ? "numbercannotbenull":"languagecannotbenull" , new String[0], -1);
        }
        if(language.equals("")) {
            ErrorConstants.fileError(102, "unexpectedValue","languagecannotbeempty", new String[0], -1);
        }
        // The sign is stripped only for the length check; the formatter still receives the signed
        // number. The length counts digits and the decimal point: "-123.45" counts 6.
        String numberString = number.toString().startsWith("-") ? number.toString().replace("-","") : number.toString();

        int maxLengthSupported = (Integer) DelugeFunctionUtil.Functions_Default_Limits.MAXIMUM_DECIMAL_LENGTH_SUPPORTED_FOR_TOWORDS.getLimitation();
       
        if (numberString.length() > maxLengthSupported) {
            ErrorConstants.fileError(102, "unexpectedValue", "exceedsMaximumDecimalLimit", new String[0], -1);
        }
        // The code is lower-cased for the lookup. A null locale, returned for the en-gb code,
        // makes ICU use its spell-out rules for the default locale.
        ULocale locale = Language.getLanguage(language.toLowerCase());
        RuleBasedNumberFormat formatter = locale == null? new RuleBasedNumberFormat(RuleBasedNumberFormat.SPELLOUT) : new RuleBasedNumberFormat(locale,RuleBasedNumberFormat.SPELLOUT);
        return formatter.format(number);
    }

    public String towords(Long number,String language) {
        Long maxPositiveNumber = (Long) DelugeFunctionUtil.Functions_Default_Limits.MAXIMUM_NUMBER_SUPPORTED_FOR_TOWORDS.getLimitation();
        Long maxNegativeNumber = (Long) DelugeFunctionUtil.Functions_Default_Limits.MAXIMUM_NEGATIVE_NUMBER_SUPPORTED_FOR_TOWORDS.getLimitation();
        if(number == null || language == null){
            ErrorConstants.fileError(102, "unexpectedValue", number ==null ? "numbercannotbenull":"languagecannotbenull" , new String[0], -1);
        }
        if(language.equals("")) {
            ErrorConstants.fileError(102, "unexpectedValue","languagecannotbeempty", new String[0], -1);
        }
        // Values outside the configured positive and negative limits file exceedsMaximumLimit
        // before formatting.
        if (number > maxPositiveNumber || number < maxNegativeNumber ){
            ErrorConstants.fileError(102, "unexpectedValue", "exceedsMaximumLimit", new String[0], -1);
        }
        ULocale locale = Language.getLanguage(language.toLowerCase());
        RuleBasedNumberFormat formatter = locale == null? new RuleBasedNumberFormat(RuleBasedNumberFormat.SPELLOUT) : new RuleBasedNumberFormat(locale,RuleBasedNumberFormat.SPELLOUT);
        return formatter.format(number);
    }

    /**
     * Maps lower-case language codes to ICU locales for spell-out; ENGLISH_UK carries no locale on
     * purpose of its null value, and the name field is not read by the lookup.
     */
    public enum Language  {
        ENGLISH_UK("en-gb", null),
        FRENCH("fr", ULocale.FRENCH),
        GERMAN("de", ULocale.GERMAN),
        ITALIAN("it", ULocale.ITALIAN),
        JAPANESE("ja", ULocale.JAPANESE),
        KOREAN("ko", ULocale.KOREAN),
        CHINESE("zh", ULocale.CHINESE),
        ENGLISH_US("en-us", ULocale.US),
        ENGLISH_IN("en-in",new ULocale("en_IN")),
        SPANISH("es",new ULocale("es_ES")),
        PORTUGUESE("pt",new ULocale("pt"));

        private String name;
        private ULocale language;

        private Language(String name, ULocale language) {
            this.name = name;
            this.language = language;
        }
        public static ULocale getLanguage(String language) {
            // The switch compares the already lower-cased code. Unknown codes file invalidLanguage
            // and return null if that call comes back, which sends the caller to the
            // default-locale formatter.
            switch (language) {
                case "pt": return Language.PORTUGUESE.language;
                case "en-gb": return Language.ENGLISH_UK.language;
                case "fr": return Language.FRENCH.language;
                case "de": return Language.GERMAN.language;
                case "it": return Language.ITALIAN.language;
                case "ja": return Language.JAPANESE.language;
                case "ko": return Language.KOREAN.language;
                case "zh": return Language.CHINESE.language;
                case "en-us": return Language.ENGLISH_US.language;
                case "en-in": return Language.ENGLISH_IN.language;
                case "es": return Language.SPANISH.language;
                default:
                    ErrorConstants.fileError(102, "unexpectedValue",  "invalidLanguage",  new String[]{language}, -1);
            }
            return null;
        }
    }

    public Long getseconds(Timestamp dt) {
        // Seconds come from a Calendar in the JVM default zone.
        return getSeconds(dt.getTime());
    }

    public Long getseconds(Date date) {
        return getSeconds(date.getTime());
    }

    public Long getseconds(Time time) {
        // A Time already carries its own fields, so its second is read directly through a text
        // round-trip.
        return Long.parseLong("" + time.getSecond());
    }

    private Long getSeconds(Long timeMilliSec) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMilliSec);
        return (long) cal.get(Calendar.SECOND);
    }

    public Long second(Timestamp dt) {
        return getseconds(dt);
    }

    public Long second(Date date) {
        return getseconds(date);
    }

    public Long getminutes(Timestamp dt) {
        return getMinutes(dt.getTime());
    }

    public Long getminutes(Date date) {
        return getMinutes(date.getTime());
    }

    public Long getminutes(Time time) {
        return Long.parseLong("" + time.getMinute());
    }

    private Long getMinutes(Long timeMilliSec) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMilliSec);
        return (long) cal.get(Calendar.MINUTE);
    }

    public Long minute(Date date) {
        return getminutes(date);
    }

    public Long minute(Timestamp date) {
        return getminutes(date);
    }

    public Long gethour(Timestamp dt) {
        return getHour(dt.getTime());
    }

    public Long gethour(Date date) {
        return getHour(date.getTime());
    }

    public Long gethour(Time time) {
        return Long.parseLong("" + time.getHour());
    }
    private Long getHour(Long timeMilliSec) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMilliSec);
        return (long) cal.get(Calendar.HOUR_OF_DAY);
    }

    public Long hour(Date date) {
        return gethour(date);
    }

    public Long hour(Timestamp date) {
        return gethour(date);
    }

    public Long getday(Timestamp dt) {
        return getDay(dt.getTime());
    }

    public Long getday(Date date) {
        return getDay(date.getTime());
    }

    private Long getDay(Long timeMilliSec) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMilliSec);
        return (long) cal.get(Calendar.DAY_OF_MONTH);
    }

    public Long day(Date date) {
        return getday(date);
    }

    public Long day(Timestamp dt) {
        return getday(dt);
    }

    public Long getmonth(Timestamp dt) {
        return getMonth(dt.getTime());
    }

    public Long getmonth(Date date) {
        return getMonth(date.getTime());
    }

    private Long getMonth(Long timeMilliSec) {
        // Calendar.MONTH counts from 0, so January reads 0 and the +1 makes it 1.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMilliSec);
        return (long) (cal.get(Calendar.MONTH) + 1);
    }

    public Long month(Date date) {
        return getmonth(date);
    }

    public Long month(Timestamp dt) {
        return getmonth(dt);
    }

    public Long getyear(Timestamp date) {
        return getYear(date.getTime());
    }

    public Long getyear(Date date) {
        return getYear(date.getTime());
    }

    private Long getYear(Long timeMilliSec) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMilliSec);
        return (long) cal.get(Calendar.YEAR);
    }

    public Long year(Date date) {
        return getyear(date);
    }

    public Long year(Timestamp value) {
        // The Timestamp is cut to midnight by todate first; the year is the same.
        return year(todate(value));
    }

    public Long getdayofweek(Timestamp dt) {
        return getDayOfWeek(dt.getTime());
    }

    public Long getdayofweek(Date date) {
        return getDayOfWeek(date.getTime());
    }

    private Long getDayOfWeek(Long timeMilliSec) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMilliSec);
        // Calendar numbering: Sunday is 1 and Saturday 7, in the JVM default zone.
        return (long) cal.get(Calendar.DAY_OF_WEEK);
    }

    public Long getweekofyear(Timestamp dt, String day) {
        // The day name is lower-cased and looked up, so "Monday" and "MONDAY" both work; an
        // unknown name reaches getWeekOfYear as null.
        return getWeekOfYear(dt.getTime(), MyDayOfWeek.getValue(day.toLowerCase()));
    }

    public Long getweekofyear(Date date, String day) {
        return getWeekOfYear(date.getTime(), MyDayOfWeek.getValue(day.toLowerCase()));
    }

    public Long getweekofyear(Timestamp dt) {
        // Without a day name, weeks start on Sunday.
        return getWeekOfYear(dt.getTime(), MyDayOfWeek.SUNDAY);
    }

    public Long getweekofyear(Date date) {
        return getWeekOfYear(date.getTime(), MyDayOfWeek.SUNDAY);
    }

    public Long getWeekOfYear(Long timeMilliSec, MyDayOfWeek firstDayOfWeek) {
        if(firstDayOfWeek!=null){
        Calendar cal = Calendar.getInstance();
        // Only the first day of the week is set. The minimum number of days in week 1 stays the
        // default locale's value, so week numbers near the year boundary depend on the locale.
        cal.setFirstDayOfWeek(firstDayOfWeek.getId());
        cal.setTimeInMillis(timeMilliSec);
        return (long) (cal.get(Calendar.WEEK_OF_YEAR));
        } else {
			ErrorConstants.fileError(102, "invalidFirstDayOfWeek", "invalidFirstDayOfWeek", -1);
		}
		return null;
    }

    public Long weekday(Date date) {
        return getdayofweek(date);
    }

    public Long weekday(Timestamp value) {
        // The Timestamp is cut to midnight first; the weekday follows the Sunday-is-1 numbering.
        return weekday(todate(value));
    }

    public Long getdayofyear(Timestamp dt) {
        return getDayOfYear(dt.getTime());
    }

    public Long getdayofyear(Date date) {
        return getDayOfYear(date.getTime());
    }

    private Long getDayOfYear(Long timeMilliSec) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMilliSec);
        // Day of year starts at 1 for January 1.
        return (long) cal.get(Calendar.DAY_OF_YEAR);
    }

    public String gettime(Timestamp date) {
        // Defaults to the 12-hour form without seconds.
        return gettime(date, 12L);
    }

    public String gettime(Timestamp date, Long format) {
        return gettime(date, format, false);
    }

    public String gettime(Timestamp date, Long format, Boolean showSeconds) {
        return getReadableTime(date.getTime(), format, showSeconds);
    }

    public String gettime(Date date) {
        return gettime(date, 12L);
    }

    public String gettime(Date date, Long format) {
        return gettime(date, format, false);
    }

    public String gettime(Date date, Long format, Boolean showSeconds) {
        return getReadableTime(date.getTime(), format, showSeconds);
    }

    public String getReadableTime(Long date, Long format, Boolean showSeconds) {
        DateFormat dateFormat = null;
        // Only the exact value 12 selects the 12-hour form; any other number gives the 24-hour
        // form. 14:05 reads "02:05 PM" with 12 and "14:05" with 24.
        if (12L == (format)) {
            dateFormat = showSeconds ? tweleveHrsformatWithSec : tweleveHrsformat;
        } else {
            dateFormat = showSeconds ? twentyFourHrsformatWithSec : twentyFourHrsformat;
        }
        // The static formatters are shared across threads, so formatting holds the chosen
        // instance's monitor.
        synchronized (dateFormat) {
            return dateFormat.format(date);
        }
    }

    public String getdate(Timestamp date) {
        return getReadableDate(date.getTime());
    }

    public String getdate(Date date) {
        return getReadableDate(date.getTime());
    }

    public String getReadableDate(Long date) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        String dayNumberSuffix = getOrdinalSuffix(cal.get(Calendar.DAY_OF_MONTH));
        // The ordinal suffix is quoted inside a pattern built per call, with a leading space: day
        // 3 of March reads " 3rd March " followed by the year.
        DateFormat dateFormat = new SimpleDateFormat(" d'" + dayNumberSuffix + "' MMMM yyyy");
        return dateFormat.format(cal.getTime());
    }

    public static String getOrdinalSuffix(int value) {
        // hunRem − tenRem equals 10 exactly when the tens digit is 1, so 11, 12, 13 and 111 take
        // "th". Otherwise the last digit decides: 21 gives "st", 22 "nd", 23 "rd" and 24 "th".
        int hunRem = value % 100; //for 11,12,13
        int tenRem = value % 10;

        if (hunRem - tenRem == 10) {
            return "th";
        }
        switch (tenRem) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    public String getdatetime(Timestamp date) {
        // Defaults to the 12-hour form without seconds.
        return getdatetime(date, 12L);
    }

    public String getdatetime(Timestamp date, Long format) {
        return getdatetime(date, format, false);
    }

    public String getdatetime(Timestamp date, Long format, Boolean showSeconds) {
        return getReadableDateTime(date.getTime(), format, showSeconds);
    }

    public String getdatetime(Date date) {
        return getdatetime(date, 12L);
    }

    public String getdatetime(Date date, Long format) {
        return getdatetime(date, format, false);
    }

    public String getdatetime(Date date, Long format, Boolean showSeconds) {
        return getReadableDateTime(date.getTime(), format, showSeconds);
    }

    public String getReadableDateTime(Long millis, Long format, Boolean showSeconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        String dayNumberSuffix = getOrdinalSuffix(cal.get(Calendar.DAY_OF_MONTH));
        DateFormat dateFormat = null;
        String hrFormat = "";
        // A new SimpleDateFormat is built per call because the day suffix is part of the pattern;
        // only 12 selects the 12-hour patterns.
        if (12L == (format)) {
            dateFormat = showSeconds ? new SimpleDateFormat(" d'" + dayNumberSuffix + "' " + date_tweleveHrsformatWithSec) : new SimpleDateFormat(" d'" + dayNumberSuffix + "' " + date_tweleveHrsformatWithoutSec);
        } else {
            dateFormat = showSeconds ? new SimpleDateFormat(" d'" + dayNumberSuffix + "' " + date_twentyFourHrsformatWithSec) : new SimpleDateFormat(" d'" + dayNumberSuffix + "' " + date_twentyFourHrsformatWithoutSec);
        }
        return dateFormat.format(cal.getTime());
    }

  public Timestamp addseconds(Date value, Long amount) {
      // Works in the JVM default zone; a Date input comes back as a Timestamp.
      return addSeconds(value.getTime(), amount);
  }

  public Timestamp addseconds(Timestamp value, Long amount) {
      return addSeconds(value.getTime(), amount);
  }

    public com.zoho.commons.db.rdbms.datatype.Time addseconds(com.zoho.commons.db.rdbms.datatype.Time value, Long amount){
          try {
        	  // The amount goes through its text into int, so values beyond int throw
        	  // NumberFormatException, which is rethrown as an ExecutionException carrying the
        	  // message.
        	  com.zoho.commons.db.rdbms.datatype.Time calTime = com.zoho.commons.db.rdbms.datatype.Time.from(value.getSQLTime()).addSeconds(Integer.parseInt(amount+""));
              return calTime;
          } catch (Exception e) {
              LOGGER.log(Level.SEVERE, "Error while executing addseconds", e);
              throw ExecutionException.getInstance(1, e.getMessage(), e.getMessage(), 0);
          }
      }

  private Timestamp addSeconds(long timeInMillis, Long amount) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(timeInMillis);
      // Calendar is lenient by default, so an out-of-range second rolls over: 10:00:30 plus 45
      // sets second 75 and gives 10:01:15.
      int baseseconds = cal.get(Calendar.SECOND);
      int computeseconds = baseseconds + amount.intValue();
      cal.set(Calendar.SECOND, computeseconds);
      return new Timestamp(cal.getTimeInMillis());
  }
  
  public Timestamp addminutes(Date value, Long amount) {
      return addMinutes(value.getTime(), amount);
  }

  public Timestamp addminutes(Timestamp value, Long amount) {
      return addMinutes(value.getTime(), amount);
  }

  public com.zoho.commons.db.rdbms.datatype.Time addminutes(com.zoho.commons.db.rdbms.datatype.Time value, Long amount){
        try {
        	com.zoho.commons.db.rdbms.datatype.Time calTime = com.zoho.commons.db.rdbms.datatype.Time.from(value.getSQLTime()).addMinutes(Integer.parseInt(amount+""));
            return calTime;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while executing addminutes", e);
            throw ExecutionException.getInstance(1, e.getMessage(), e.getMessage(), 0);
        }
    }

  private Timestamp addMinutes(long timeInMillis, Long amount) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(timeInMillis);
      // Leniency carries overflow: 10:50 plus 20 sets minute 70 and gives 11:10.
      int baseminutes = cal.get(Calendar.MINUTE);
      int computeminutes = baseminutes + amount.intValue();
      cal.set(Calendar.MINUTE, computeminutes);
      return new Timestamp(cal.getTimeInMillis());
  }

  public Timestamp addhour(Timestamp value, Long amount) {
      return addHour(value.getTime(), amount);
  }

  public Date addhour(Date value, Long amount) {
      return addHour(value.getTime(), amount);
  }

  public com.zoho.commons.db.rdbms.datatype.Time addhour(com.zoho.commons.db.rdbms.datatype.Time value, Long amount){
        try {
            com.zoho.commons.db.rdbms.datatype.Time calTime = com.zoho.commons.db.rdbms.datatype.Time.from(value.getSQLTime()).addHours(Integer.parseInt(amount+""));
            return calTime;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while executing addhour", e);
            throw ExecutionException.getInstance(1, e.getMessage(), e.getMessage(), 0);
        }
    }

  private Timestamp addHour(long timeInMillis, Long amount) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(timeInMillis);
      // Calendar.HOUR is the 12-hour field (0–11) paired with AM_PM, and leniency carries overflow
      // across the marker and the day: 10 AM plus 5 sets hour 15 and gives 3 PM; 11 PM plus 2
      // gives 1 AM the next day.
      int baseHour = cal.get(Calendar.HOUR);
      int calculatedHour = baseHour + amount.intValue();
      cal.set(Calendar.HOUR, calculatedHour);
      return new Timestamp(cal.getTimeInMillis());
  }

  public Timestamp addday(Timestamp value, Long amount) {
      return new Timestamp(addDay(value.getTime(), amount));
  }

  public Date addday(Date value, Long amount) {
      return new java.sql.Date(addDay(value.getTime(), amount));
  }

  private Long addDay(Long timeInMillis, Long amount) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(timeInMillis);
      // Leniency carries overflow into later months: day 30 plus 5 in a 31-day month gives day 4
      // of the next month; the time of day is kept.
      int currentday = cal.get(Calendar.DAY_OF_MONTH);
      int newdate = currentday + amount.intValue();
      cal.set(Calendar.DAY_OF_MONTH, newdate);
      return cal.getTimeInMillis();
  }

  public Date addweek(Date value, Long amount) {
      return new java.sql.Date(addWeek(value.getTime(), amount));
  }

  public Timestamp addweek(Timestamp value, Long amount) {
      return new Timestamp(addWeek(value.getTime(), amount));
  }

  private Long addWeek(Long timeInMillis, Long amount) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(timeInMillis);
      // The week-of-month field is resolved with the existing day of week, so the weekday is kept
      // and the date moves seven days per week, crossing months through leniency.
      int baseWeek = cal.get(Calendar.WEEK_OF_MONTH);
      int calculatedWeek = baseWeek + amount.intValue();
      cal.set(Calendar.WEEK_OF_MONTH, calculatedWeek);
      return cal.getTimeInMillis();
  }

  public Timestamp addmonth(Timestamp value, Long amount) {
      return new Timestamp(addMonth(value.getTime(), amount));
  }

  public Date addmonth(Date value, Long amount) {
      return new java.sql.Date(addMonth(value.getTime(), amount));
  }

  private Long addMonth(Long timeInMillis, Long amount) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(timeInMillis);
      int baseMonth = cal.get(Calendar.MONTH);
      int baseDate = cal.get(Calendar.DAY_OF_MONTH);
      // The day is first set to the month's minimum so the month change cannot overflow into the
      // next month. The day is then clamped to the target month's length: day 31 of January plus 1
      // gives the last day of February. Month index 11 plus 2 gives February of the next year.
      int calculatedMonth = baseMonth + amount.intValue();
      cal.clear(Calendar.DATE);
      cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(cal.DAY_OF_MONTH));
      cal.set(Calendar.MONTH, calculatedMonth);
      cal.set(Calendar.DAY_OF_MONTH, Math.min(baseDate, cal.getActualMaximum(cal.DAY_OF_MONTH)));
      return cal.getTimeInMillis();
  }

  public Date addyear(Date value, Long amount) {
      return new java.sql.Date(addYear(value.getTime(), amount));
  }

  public Timestamp addyear(Timestamp value, Long amount) {
      return new Timestamp(addYear(value.getTime(), amount));
  }

  private Long addYear(Long timeInMillis, Long amount) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(timeInMillis);
      int baseYear = cal.get(Calendar.YEAR);
      int baseDate = cal.get(Calendar.DAY_OF_MONTH);
      // The same clamping on the year change: February 29 plus 1 year gives February 28.
      int calculatedYear = baseYear + amount.intValue();
      cal.clear(Calendar.DATE);
      cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(cal.DAY_OF_MONTH));
      cal.set(Calendar.YEAR, calculatedYear);
      cal.set(Calendar.DAY_OF_MONTH, Math.min(baseDate, cal.getActualMaximum(cal.DAY_OF_MONTH)));
      return cal.getTimeInMillis();
  }

  public Timestamp subseconds(Timestamp value, Long amount) {
      return subSeconds(value.getTime(), amount);
  }

  public Timestamp subseconds(Date value, Long amount) {
      return subSeconds(value.getTime(), amount);
  }

  public com.zoho.commons.db.rdbms.datatype.Time subseconds(com.zoho.commons.db.rdbms.datatype.Time value, Long amount){
        try {
            com.zoho.commons.db.rdbms.datatype.Time calTime = com.zoho.commons.db.rdbms.datatype.Time.from(value.getSQLTime()).subtractSeconds(Integer.parseInt(amount+""));
            return calTime;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while executing subseconds", e);
            throw ExecutionException.getInstance(1, e.getMessage(), e.getMessage(), 0);
        }
    }

  public Timestamp subSeconds(Long timeInMillis, Long amount) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(timeInMillis);
      // Negative fields roll back through leniency: 10:00:10 minus 30 sets second -20 and gives
      // 09:59:40.
      int baseseconds = cal.get(Calendar.SECOND);
      int computeseconds = baseseconds - amount.intValue();
      cal.set(Calendar.SECOND, computeseconds);
      return new Timestamp(cal.getTimeInMillis());
  }

  public Timestamp subminutes(Timestamp value, Long amount) {
      return subMinutes(value.getTime(), amount);
  }

  public Timestamp subminutes(Date value, Long amount) {
      return subMinutes(value.getTime(), amount);
  }

  public com.zoho.commons.db.rdbms.datatype.Time subminutes(com.zoho.commons.db.rdbms.datatype.Time value, Long amount){
        try {
            com.zoho.commons.db.rdbms.datatype.Time calTime = com.zoho.commons.db.rdbms.datatype.Time.from(value.getSQLTime()).subtractMinutes(Integer.parseInt(amount+""));
            return calTime;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while executing subminutes", e);
            throw ExecutionException.getInstance(1, e.getMessage(), e.getMessage(), 0);
        }
    }

  private Timestamp subMinutes(Long timeInMilliSec, Long amount) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(timeInMilliSec);
      int baseminutes = cal.get(Calendar.MINUTE);
      // 10:05 minus 20 sets minute -15 and gives 09:45.
      int computeminutes = baseminutes - amount.intValue();
      cal.set(Calendar.MINUTE, computeminutes);
      return new Timestamp(cal.getTimeInMillis());
  }

  public Timestamp subhour(Date value, Long amount) {
      return subHour(value.getTime(), amount);
  }

  public Timestamp subhour(Timestamp value, Long amount) {
      return subHour(value.getTime(), amount);
  }

  public com.zoho.commons.db.rdbms.datatype.Time subhour(com.zoho.commons.db.rdbms.datatype.Time value, Long amount){
        try {
            com.zoho.commons.db.rdbms.datatype.Time calTime = com.zoho.commons.db.rdbms.datatype.Time.from(value.getSQLTime()).subtractHours(Integer.parseInt(amount+""));
            return calTime;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while executing subhour", e);
            throw ExecutionException.getInstance(1, e.getMessage(), e.getMessage(), 0);
        }
    }

  private Timestamp subHour(Long timeInMillis, Long amount) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(timeInMillis);
      // Uses the 12-hour field as addHour does; 1 AM minus 2 gives 11 PM the day before.
      int baseHour = cal.get(Calendar.HOUR);
      int calculatedHour = baseHour - amount.intValue();
      cal.set(Calendar.HOUR, calculatedHour);
      return new Timestamp(cal.getTimeInMillis());
  }

  public Timestamp subday(Timestamp value, Long amount) {
      return new Timestamp(subDay(value.getTime(), amount));
  }

  public Date subday(Date value, Long amount) {
      return new java.sql.Date(subDay(value.getTime(), amount));
  }

  public Long subDay(Long timeInMillis, Long amount) {
	    Calendar cal = Calendar.getInstance();
	    cal.setTimeInMillis(timeInMillis);
	    // Day 3 minus 5 sets day -2 and lands three days before the end of the previous month.
	    int currentday = cal.get(Calendar.DAY_OF_MONTH);
	    int newdate = currentday - amount.intValue();
	    cal.set(Calendar.DAY_OF_MONTH, newdate);
	    return cal.getTimeInMillis();
}

  public Date subweek(Date value, Long amount) {
      return new java.sql.Date(subWeek(value.getTime(), amount));
  }

  public Timestamp subweek(Timestamp value, Long amount) {
      return new Timestamp(subWeek(value.getTime(), amount));
  }

  private Long subWeek(Long timeInMillis, Long amount) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(timeInMillis);
      int baseWeek = cal.get(Calendar.WEEK_OF_MONTH);
      int calculatedWeek = baseWeek - amount.intValue();
      cal.set(Calendar.WEEK_OF_MONTH, calculatedWeek);
      return cal.getTimeInMillis();
  }

  public Timestamp submonth(Timestamp value, Long amount) {
      return new Timestamp(subMonth(value.getTime(), amount));
  }

  public Date submonth(Date value, Long amount) {
      return new java.sql.Date(subMonth(value.getTime(), amount));
  }

  private Long subMonth(Long timeInMillis, Long amount) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(timeInMillis);
      int baseMonth = cal.get(Calendar.MONTH);
      int baseDate = cal.get(Calendar.DAY_OF_MONTH);
      // Month index 0 minus 1 gives December of the previous year. The day is clamped as in
      // addMonth: March 31 minus 1 gives the last day of February.
      int calculatedMonth = baseMonth - amount.intValue();
      cal.clear(Calendar.DATE);
      cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(cal.DAY_OF_MONTH));
      cal.set(Calendar.MONTH, calculatedMonth);
      cal.set(Calendar.DAY_OF_MONTH, Math.min(baseDate, cal.getActualMaximum(cal.DAY_OF_MONTH)));
      return cal.getTimeInMillis();
  }

  public Date subyear(Date value, Long amount) {
      return new java.sql.Date(subYear(value.getTime(), amount));
  }

  public Timestamp subyear(Timestamp value, Long amount) {
      return new Timestamp(subYear(value.getTime(), amount));
  }

  private Long subYear(Long timeInMillis, Long amount) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(timeInMillis);
      int baseYear = cal.get(Calendar.YEAR);
      int baseDate = cal.get(Calendar.DAY_OF_MONTH);
      // The same clamping on the year: February 29 minus 1 year gives February 28.
      int calculatedYear = baseYear - amount.intValue();
      cal.clear(Calendar.DATE);
      cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(cal.DAY_OF_MONTH));
      cal.set(Calendar.YEAR, calculatedYear);
      cal.set(Calendar.DAY_OF_MONTH, Math.min(baseDate, cal.getActualMaximum(cal.DAY_OF_MONTH)));
      return cal.getTimeInMillis();
  }

  // start add business day
  public Timestamp addbusinessday(Timestamp value, Long amount){
      // Uses the shared default weekend list and no holidays.
      return new Timestamp(addBusinessDay(value.getTime(), amount));
  }

  public Date addbusinessday(Date value, Long amount){
      return new java.sql.Date(addBusinessDay(value.getTime(), amount));
  }

  public Long addBusinessDay(Long timeInMillis, Long amount){
      // The shared default_weekends list is read at call time, so changes to it apply here.
      return addBusinessDay(timeInMillis, amount, default_weekends);
  }

  public Date addbusinessday(Timestamp value, Long amount, List weekends){
    // The result is typed as a date even for Timestamp input, but the millis and so the time of
    // day are kept.
    return new java.sql.Date(addBusinessDay(value.getTime(), amount, weekends));
  }

  public Date addbusinessday(Timestamp value, Long amount, TSCollection collection){
      // Collections are cast to lists first; a failed cast files an error naming addbusinessday.
      return addbusinessday(value , amount , getListTypeCollection(collection,"addbusinessday"));
  }

  public Date addbusinessday(Timestamp value, Long amount, List weekends, List holidays){
    return new java.sql.Date(addBusinessDay(value.getTime(), amount, weekends, holidays));
  }

  public Date addbusinessday(Timestamp value, Long amount, List weekends, TSCollection collection){
      return addbusinessday(value , amount , weekends, getListTypeCollection(collection,"addbusinessday"));
  }

  public Date addbusinessday(Timestamp value, Long amount, TSCollection collection , List holidays){
      return addbusinessday(value , amount , getListTypeCollection(collection,"addbusinessday"), holidays);
  }

  public Date addbusinessday(Timestamp value, Long amount, TSCollection collection1 , TSCollection collection2){
      return addbusinessday(value , amount , getListTypeCollection(collection1,"addbusinessday"), getListTypeCollection(collection2,"addbusinessday"));
  }

  public Date addbusinessday(Date value, Long amount, List weekends){
    return new java.sql.Date(addBusinessDay(value.getTime(), amount, weekends));
  }

  public Date addbusinessday(Date value, Long amount, TSCollection collection){
      return addbusinessday(value , amount , getListTypeCollection(collection,"addbusinessday"));
  }

  public Date addbusinessday(Date value, Long amount, List weekends, List holidays){
    return new java.sql.Date(addBusinessDay(value.getTime(), amount, weekends, holidays));
  }

  public Date addbusinessday(Date value, Long amount, List weekends, TSCollection collection){
      return addbusinessday(value , amount , weekends, getListTypeCollection(collection,"addbusinessday"));
  }

  public Date addbusinessday(Date value, Long amount, TSCollection collection , List holidays){
      return addbusinessday(value , amount , getListTypeCollection(collection,"addbusinessday"), holidays);
  }

  public Date addbusinessday(Date value, Long amount, TSCollection collection1 , TSCollection collection2){
      return addbusinessday(value , amount , getListTypeCollection(collection1,"addbusinessday"), getListTypeCollection(collection2,"addbusinessday"));
  }

  public Long addBusinessDay(Long timeInMillis, Long amount, List<String> weekendsList){
    // No holidays: an empty list is passed so the wrapper has nothing to convert.
    return addBusinessDay(timeInMillis,amount,weekendsList, new ArrayList());
  }

  public Long addBusinessDay(Long timeInMillis, Long amount, List<String> weekendsList, List holidays){
      // More than 365 days files limit error 125; the work goes on only if that call returns. The
      // wrapper fills the two empty lists, and the walk runs forward.
      if(amount != null && amount > 365) ErrorConstants.fileError(125,"dateBuiltInLimit","dateTimeBuiltinArgSizeLimitation",new String[]{"addBusinessDay","number-of-days"},-1);

      List<Integer> weekendListInt = new ArrayList<>();
      List<Date> holidaysList = new ArrayList<>();
      //The below method wraps the weekends and holidays as needed
      businessDayWrapper(weekendsList, holidays, weekendListInt, holidaysList); 

      return computeBusinessDay(timeInMillis, amount, weekendListInt, holidaysList,true);
  }

  // start subBusinessDay 
public Timestamp subbusinessday(Timestamp value, Long amount){
	    // Uses the shared default weekends, moving backward.
	    return new Timestamp(subBusinessDay(value.getTime(),amount));
	}

	public Date subbusinessday(Timestamp value, Long amount,List weekends){
		 return new java.sql.Date(subBusinessDay(value.getTime(),amount,weekends));
	}

	public Date subbusinessday(Timestamp value, Long amount,List weekends,List holidays){
	    return new java.sql.Date(subBusinessDay(value.getTime(),amount,weekends,holidays));
	}

	public Date subbusinessday(Date value, Long amount){
	    return new java.sql.Date(subBusinessDay(value.getTime(),amount));
	}

	public Date subbusinessday(Date value, Long amount,List weekends){
		return new java.sql.Date(subBusinessDay(value.getTime(),amount,weekends));
	}

	public Date subbusinessday(Date value, Long amount,List weekends,List holidays){
	    return new java.sql.Date(subBusinessDay(value.getTime(),amount,weekends,holidays));
	}


	public Long subBusinessDay(Long timeInMillis, Long amount){
	    return subBusinessDay(timeInMillis,amount,default_weekends);
	  }

	public Long subBusinessDay(Long timeInMillis, Long amount, List<String> weekendsList){
	    // The same 365-day check also runs in the four-argument overload this calls.
	    if(amount != null && amount > 365) ErrorConstants.fileError(125,"dateBuiltInLimit","dateTimeBuiltinArgSizeLimitation",new String[]{"subBusinessDay","number-of-days"},-1);
	  return subBusinessDay(timeInMillis,amount,weekendsList, new ArrayList());
	  }

	public Long subBusinessDay(Long timeInMillis, Long amount, List<String> weekendsList, List holidays){
	      if(amount != null && amount > 365) ErrorConstants.fileError(125,"dateBuiltInLimit","dateTimeBuiltinArgSizeLimitation",new String[]{"subBusinessDay","number-of-days"},-1);
	    
	      List<Integer> weekendListInt = new ArrayList<>();
	      List<Date> holidaysList = new ArrayList<>();
	      //The below method wraps the weekends and holidays as needed
	      businessDayWrapper(weekendsList, holidays, weekendListInt, holidaysList);  
	      
	      // false makes computeBusinessDay step backward one day at a time.
	      return computeBusinessDay(timeInMillis, amount, weekendListInt, holidaysList,false);
	}

	public void businessDayWrapper( List<String> weekendsList, List holidays, List<Integer> weekendListInt, List<Date> holidaysList) {

	    // distinct runs before upper-casing, so "sunday" and "Sunday" both survive as "SUNDAY".
	    // The duplicate is harmless because later steps use contains and a distinct count.
	    weekendsList = weekendsList.stream()
	            .distinct()
	            .map(weekend -> weekend.toUpperCase())
	            .collect(Collectors.toList());

	    // Needs full English day names in any case; "SUN" makes valueOf throw
	    // IllegalArgumentException.
	    List<MyDayOfWeek> weekDayList = weekendsList.stream()
	            .map(MyDayOfWeek::valueOf)
	            .collect(Collectors.toList());

	    // The supplier returns the caller's list, so the ids are appended to weekendListInt itself
	    // rather than to a new list.
	    weekDayList.stream()
	               .map(MyDayOfWeek::getId)
	               .collect(Collectors.toCollection(() -> weekendListInt));

	    Object holidayType = null;

	    // The holiday type is taken from the first element only. Dates are copied as they are;
	    // texts are de-duplicated and parsed with todate, so they use the user format and become
	    // midnight dates. Other element types leave the holiday list empty.
	    if(holidays.size() > 0) {
	        holidayType = holidays.get(0);
	        if(holidayType instanceof Date) {
	            holidaysList.addAll(holidays);  
	        } else if(holidayType instanceof String) {

	          ArrayList<String> datesAsString = new ArrayList<String>();      
	          datesAsString.addAll(holidays);     

	          datesAsString.stream()
	                       .distinct()
	                       .map(this::todate)
	                       .collect(Collectors.toCollection(() -> holidaysList));
	        }
	    }
	}

	public Long computeBusinessDay(Long timeInMillis, Long noOfDays, List<Integer> weekendListInt, List<Date> holidaysList, boolean sign) { 

	    Calendar cal = Calendar.getInstance();
	    cal.setTimeInMillis(timeInMillis);

	    // With all seven weekdays marked as weekend, the inner loop could never find a working
	    // day, so the call is rejected before looping.
	    if (noOfDays > 0 && weekendListInt.stream().distinct().count() >= MyDayOfWeek.values().length) {
	        String message = "At least one day of the week must be a working day";
	        throw ExecutionException.getInstance(1, message, message, 0);
	    }

	    // Each requested day steps at least once and keeps stepping past weekends and holidays.
	    // Friday plus 1 with a Saturday–Sunday weekend tries Saturday, then Sunday, and lands on
	    // Monday. The start day itself is never tested. Zero or negative counts return the start
	    // unchanged. The time of day is kept.
	    for (int i = 1; i <= noOfDays; i++) {
	        do {
	            if(sign) {
	                cal.add(Calendar.DATE, 1);
	            } else {
	                cal.add(Calendar.DATE, -1);
	            }
	        } while(!isWorkingDay(cal, weekendListInt, holidaysList));
	    }
	    return cal.getTimeInMillis();
	}

	public Long noOfBusinessDay(Long startDate1, Long endDate1, List weekend, List holidays) {
		LOGGER.log(Level.SEVERE,"-----No Of Bussiness Day-----");
		// Dates are reduced to local dates in the JVM default zone, so the day count ignores the
		// time of day.
		LocalDate sd = new java.sql.Date(startDate1).toLocalDate();
		LocalDate ed = new java.sql.Date(endDate1).toLocalDate();
		int numofDays = (int) ChronoUnit.DAYS.between(sd, ed);
		List<Integer> weekendListInt = new ArrayList<Integer>();
		List<Date> holidaysList = new ArrayList<Date>();
		businessDayWrapper(weekend, holidays, weekendListInt, holidaysList);
		Calendar cal = Calendar.getInstance();
		// The walk starts at the earlier date. The result keeps the sign of the day difference, so
		// an end before the start gives a negative count.
		if (numofDays < 0) {
			cal.setTimeInMillis(endDate1);
		} else {
			cal.setTimeInMillis(startDate1);
		}
		long noOfworkdys = numofDays;
		// With both lists empty, every day counts and the plain day difference is returned.
		// Otherwise the span after the earlier date up to and including the later one is walked.
		// Monday to the next Monday with a Saturday–Sunday weekend starts at 7, drops Saturday and
		// Sunday, and gives 5.
		if (!(weekend.isEmpty() && holidays.isEmpty())) {
			for (int i = 1; i <= numofDays; i++) {
				cal.add(Calendar.DATE, +1);
				if (!isWorkingDay(cal, weekendListInt, holidaysList)) {
					noOfworkdys -= 1;
				}
			}
			// Runs only for a negative difference, walking forward from the end date and moving
			// the negative count toward zero for each non-working day.
			for (int i = -1; i >= numofDays; i--) {
				cal.add(Calendar.DATE, +1);
				if (!isWorkingDay(cal, weekendListInt, holidaysList)) {
					noOfworkdys += 1;
				}
			}
		}
		return noOfworkdys;
	}

	public Date workday(Date startDate, Long days) {
		// Resolves to addbusinessday(Date, Long), which uses the shared default weekends.
		return addbusinessday(startDate, days);
	}

	public Date workday(Timestamp startDate, Long days) {
		// The Timestamp is cut to midnight by todate before counting.
		return workday(todate(startDate), days);
	}

	public Date workday(Date startDate, Long days, List weekends) {
		return addbusinessday(startDate, days, weekends);
	}

	public Date workday(Date startDate, Long days, TSCollection weekends) {
		return workday(startDate, days, getListTypeCollection(weekends, "workday"));
	}

	public Date workday(Timestamp startDate, Long days, List weekends) {
		return workday(todate(startDate), days, weekends);
	}

	public Date workday(Timestamp startDate, Long days, TSCollection weekends) {
		return workday(startDate, days, getListTypeCollection(weekends, "workday"));
	}

	public Date workday(Date startDate, Long days, List weekends, List holidays) {
		return addbusinessday(startDate, days, weekends, holidays);
	}

	public Date workday(Date startDate, Long days, List weekends, TSCollection holidays) {
		return workday(startDate, days, weekends, getListTypeCollection(holidays, "workday"));
	}

	public Date workday(Date startDate, Long days, TSCollection weekends, List holidays) {
		return workday(startDate, days, getListTypeCollection(weekends, "workday"), holidays);
	}

	public Date workday(Date startDate, Long days, TSCollection weekends, TSCollection holidays) {
		return workday(startDate, days, getListTypeCollection(weekends, "workday"), getListTypeCollection(holidays, "workday"));
	}

	public Date workday(Timestamp startDate, Long days, List weekends, List holidays) {
		return workday(todate(startDate), days, weekends, holidays);
	}

	public Date workday(Timestamp startDate, Long days, List weekends, TSCollection holidays) {
		return workday(startDate, days, weekends, getListTypeCollection(holidays, "workday"));
	}

	public Date workday(Timestamp startDate, Long days, TSCollection weekends, List holidays) {
		return workday(todate(startDate), days, getListTypeCollection(weekends, "workday"), holidays);
	}

	public Date workday(Timestamp startDate, Long days, TSCollection weekends, TSCollection holidays) {
		return workday(startDate, days, getListTypeCollection(weekends, "workday"), getListTypeCollection(holidays, "workday"));
	}


	//function todate
	public java.sql.Date todate(String text) {
		// Text is parsed with the user format; a Timestamp result is cut to midnight. A parse
		// failure files unParsableDateError. A null result files the same error. Any other
		// non-date result falls through to the log line and null.
		Object toRet = null;
		try {
			toRet = DataTypes.convertStringToDate(text, getUserFormat());
			if(toRet instanceof Timestamp) {
				toRet = todate((Timestamp)toRet);
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error while executing todate", e);
			ErrorConstants.fileError(115,"unParsableDateDet","unParsableDateError",-1);
		}
		if(toRet != null && DataTypes.isDate(toRet)) {
			return (java.sql.Date)toRet;
		} else if(toRet == null || DataTypes.isDate(toRet)) {
			ErrorConstants.fileError(115,"unParsableDateDet","unParsableDateError",-1);
		}
		LOGGER.log(Level.SEVERE,"DIFFFUNCTION---toDate--1479---{0}",new Object[] {text});
		return null;
	}

	public java.sql.Date todate(Long millis) {
		// Wraps the epoch millis as they are, so a time of day in them is kept.
		return new java.sql.Date(millis);
	}

	public java.sql.Date todate(BigDecimal number) {
		try {
			// longValueExact needs a whole number within long range: 1.5 throws
			// ArithmeticException and files the parse error.
			Long temp = number.longValueExact();
			return todate(temp);
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error while executing todate", e);
			ErrorConstants.fileError(115,"unParsableDateDet","unParsableDateError",-1);
		}
		return null;
	}

	public java.sql.Date todate(Boolean flag) {
		LOGGER.log(Level.SEVERE, "todate builtin is used with boolean arg");
		return null;
	} 

	public java.sql.Date todate(Date date) {
		// Copies the millis without cutting the time. A static type of Timestamp picks the
		// overload below instead, which does cut it.
		return todate(date.getTime());
	}  

	public java.sql.Date todate(Timestamp timestamp) {
		// Cuts to midnight in the JVM default zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp.getTime());
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		return todate(calendar.getTimeInMillis()); 
	}

	public java.sql.Date todate(List list) { 
		LOGGER.log(Level.SEVERE, "todate builtin is used with list arg");
		return null;
	}

	public java.sql.Date todate(Map map) { 
		LOGGER.log(Level.SEVERE, "todate builtin is used with map arg");
		return null;
	}

	public java.sql.Date todate(String text, String format) {
		Object toRet = null;
		try {
			// Parsing uses the given format instead of the user format. A Timestamp result is cut
			// to midnight, and a null or non-date result files the parse error.
			toRet  = DataTypes.convertStringToDate(text, format, true);
		} catch(ParseException e) {
			ErrorConstants.fileError(115,"unParsableDateDet","unParsableDateError",-1);
		}
		if(toRet instanceof Timestamp) {
			toRet = todate((Timestamp)toRet);
		}
		if(toRet == null || !DataTypes.isDate(toRet)) {
			ErrorConstants.fileError(115,"unParsableDateDet","unParsableDateError",-1);
		}
		return (java.sql.Date)toRet;
	} 

	public java.sql.Date todate(Long millis, String format) {
		// The format is not used for a number; the millis are wrapped as they are.
		return todate(millis);
	} 

	public java.sql.Date todate(Date date, String format) throws ParseException {
		return todate(date);
	}

	public java.sql.Date todate(Timestamp timestamp, String format) throws ParseException {
		return todate(timestamp);
	}

	//function datevalue

	public java.sql.Date datevalue(String text) {
		// Mirrors todate(String) with its own log tags.
		Object toRet = null;
		try {
			toRet = DataTypes.convertStringToDate(text, getUserFormat());
			if(toRet instanceof Timestamp) {
				toRet = todate((Timestamp)toRet);
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error while executing datevalue", e);
			ErrorConstants.fileError(115,"unParsableDateDet","unParsableDateError",-1);
		}
		if(toRet != null && DataTypes.isDate(toRet)) {
			return (java.sql.Date)toRet;
		} else if(toRet == null || DataTypes.isDate(toRet)) {
			ErrorConstants.fileError(115,"unParsableDateDet","unParsableDateError",-1);
		}
		LOGGER.log(Level.SEVERE,"DIFFFUNCTION---datevalue--1582---{0}",new Object[] {text});
		return null;
	}

	public java.sql.Date datevalue(Long millis) {
		return new java.sql.Date(millis);
	} 

	public java.sql.Date datevalue(BigDecimal number) {
		try {
			Long temp = number.longValueExact();
			return todate(temp);
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error while executing datevalue", e);
			ErrorConstants.fileError(115,"unParsableDateDet","unParsableDateError",-1);
		}
		return null;
	}

	public java.sql.Date datevalue(Date date) {
		return todate(date.getTime());
	}  

	public java.sql.Date datevalue(Timestamp timestamp) {
		// Unlike todate(Timestamp), this passes the raw millis, so the time of day is kept.
		return todate(timestamp.getTime());
	}

	public java.sql.Date Datevalue(String text, String dateFormat) {
		Object toRet = null;
		// Same as datevalue(String) but with the caller's format; a null format skips parsing and
		// goes straight to the parse error.
		if(dateFormat != null) {
			try {
				toRet = DataTypes.convertStringToDate(text,dateFormat);
				if(toRet instanceof Timestamp) {
					toRet = todate((Timestamp)toRet);
				}
			} catch(Exception e) {
				LOGGER.log(Level.SEVERE, "Error while executing DateValue", e);
				ErrorConstants.fileError(115,"unParsableDateDet","unParsableDateError",-1);
			} 
			if(toRet != null && DataTypes.isDate(toRet)) {
				return (java.sql.Date)toRet;
			}
		}
		if(toRet == null || DataTypes.isDate(toRet)) {
			ErrorConstants.fileError(115,"unParsableDateDet","unParsableDateError",-1);
		}
		LOGGER.log(Level.SEVERE,"DIFFFUNCTION---Datevalue--1631---{0}---{1}",new Object[] {text,dateFormat});
		return null;
	}

	public java.sql.Date datevalue(String text, String format) {
		Object toRet = null;
		try {
			toRet  = DataTypes.convertStringToDate(text, format, true);
		} catch(ParseException e) {
			ErrorConstants.fileError(115,"unParsableDateDet","unParsableDateError",-1);
		}
		if(toRet instanceof Timestamp) {
			toRet = todate((Timestamp)toRet);
		}
		if(toRet == null || !DataTypes.isDate(toRet)) {
			ErrorConstants.fileError(115,"unParsableDateDet","unParsableDateError",-1);
		}
		return (java.sql.Date)toRet;
	} 

	public java.sql.Date datevalue(Long millis, String format) {
		return todate(millis);
	} 

	public Timestamp totime(String text) throws ParseException {
		Object toRet = null;
		try {
			// A java.sql.Date result becomes a Timestamp at the same millis. Any exception files
			// the parse error and returns null at once.
			toRet = DataTypes.convertStringToDate(text, getUserFormat(), false);
			if(toRet instanceof java.sql.Date) {
				toRet = totime((java.sql.Date)toRet); 
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "totime builtin is used with unparsable String");
			ErrorConstants.fileError(115,"unParsableDateDet","unParsableDateError",-1);
			return null;
		}
		if(toRet == null || !DataTypes.isDateTime(toRet)) { 
			ErrorConstants.fileError(115,"unParsableDateDet","unParsableDateError",-1);
		} 
		return (Timestamp)toRet;
	}

	public Timestamp totime(Long millis) {
		return new Timestamp(millis);
	} 

	public Timestamp totime(BigDecimal number) { 
		try {
			Long temp = number.longValueExact();
			return totime(temp);
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error while executing totime", e);
			ErrorConstants.fileError(115,"unParsableDateDet","unParsableDateError",-1);
		}
		return null;
	}

	public Timestamp totime(Boolean flag) {
		LOGGER.log(Level.SEVERE, "totime builtin is used with boolean arg");
		return null;
	} 

	public Timestamp totime(Date date) {
		return totime(date.getTime());
	}  

	public Timestamp totime(java.sql.Date date) {
		// This more specific overload is chosen for java.sql.Date arguments; it keeps the same
		// millis.
		return totime(date.getTime());
	} 
	public Timestamp totime(Timestamp timestamp) {
		// Returns a new Timestamp at the same millis; each call is logged.
		LOGGER.log(Level.SEVERE, "TO TIME IMPLEMENTATION - STATS");
		return totime(timestamp.getTime());
	} 

	public Timestamp totime(List list) {
		LOGGER.log(Level.SEVERE, "totime builtin is used with list arg");
		return null;
	}

	public Timestamp totime(Map map) {
		LOGGER.log(Level.SEVERE, "totime builtin is used with map arg");
		return null;
	}

	public Timestamp totime(String text, String format) throws ParseException {
		// Text without a colon gets " 00:00:00" appended, so a date alone is read as midnight. The
		// format then has to account for that time part.
		text = text.contains(":")?text:(text+" 00:00:00");
		Object toRet  = DataTypes.convertStringToDate(text, format, true);
		if(toRet instanceof java.sql.Date) {
			toRet = totime((java.sql.Date)toRet);
		}
		if(toRet == null || !DataTypes.isDateTime(toRet)) {
			ErrorConstants.fileError(115,"unParsableDateDet","unParsableDateError",-1);
		}
		return (Timestamp)toRet;
	} 

	public Timestamp totime(Long millis, String format) {
		return totime(millis);
	}

	public Timestamp totime(Date date, String format) throws ParseException {
		return totime(date.getTime());
	}

	public Timestamp totime(Timestamp timestamp, String format) throws ParseException {
		return totime(timestamp.getTime());
	}

	public Timestamp totime(String text, String format, String toZone) throws ParseException {
		LOGGER.log(Level.SEVERE, "TO TIME IMPLEMENTATION - NEW POP{0}----{1}",new Object[] {toZone,fromTimeZone });
		// The argument zone is passed as the source and the instance's fromTimeZone as the target,
		// so the parsed wall-clock reading is moved from that zone into the instance zone.
		Timestamp ts = totime(text, format);
		ts = DataTypes.convertTimeZone(ts, toZone,fromTimeZone);
		return ts;
	}
	public Timestamp totime(Long millis, String fromZone, String toZone) throws ParseException {
		// Wraps the millis and shifts them from the first zone to the second.
		Timestamp ts = new Timestamp(millis);
		ts = DataTypes.convertTimeZone(ts, fromZone, toZone);
		return ts;
	}

	//function todatetime
	public Timestamp todatetime(String text) throws ParseException {
		// Each todatetime overload forwards to the totime overload of the same types; the Boolean,
		// List and Map forms only file the conversion error through totime1.
		return totime(text);
	}

	public Timestamp todatetime(Long millis) {
		return totime(millis);
	} 

	public Timestamp todatetime(BigDecimal number) { 
		return totime(number);
	}

	public void todatetime(Boolean flag) {
		totime1(flag);
	} 

	public Timestamp todatetime(Date date) {
		return totime(date);
	}  
	public Timestamp todatetime(Timestamp timestamp) {
		return totime(timestamp);
	} 

	public void todatetime(List list) {
		totime1(list);
	}

	public void todatetime(Map map) {
		totime1(map);
	}

	public void totime1(Boolean flag) {
		ErrorConstants.fileError(102,"dataTypError","convertionError",new String[] {"TRUE/FALSE","DATE-TIME"},-1);
	}

	public void totime1(List list) {
		ErrorConstants.fileError(102,"dataTypError","convertionError",new String[] {"LIST","DATE-TIME"},-1);
	} 

	public void totime1(Map map) {
		ErrorConstants.fileError(102,"dataTypError","convertionError",new String[] {"KEY-VALUE","DATE-TIME"},-1);
	}

	public Timestamp todatetime(String text, String format) throws ParseException {
		return totime(text, format);
	} 

	public Timestamp todatetime(Long millis, String format) {
		return totime(millis,format);
	}

	public Timestamp todatetime(Date date, String format) throws ParseException {
		return totime(date,format);
	}

	public Timestamp todatetime(Timestamp timestamp, String format) throws ParseException {
		return totime(timestamp,format);
	} 

	public Timestamp todatetime(String text, String format, String toZone) throws ParseException {
		return totime(text, format, toZone);
	}

	//function hoursbetween

	public Long hoursbetween(Timestamp startDate, Timestamp endDate) {
		// The deprecated getters read the year from 1900 and the month from 0, hence the +1900 and
		// +1, and they work in the JVM default zone. Seconds are dropped. A three-letter id such
		// as "EST" is first mapped through ZoneId.SHORT_IDS.
		LocalDateTime dt1 = Year.of(startDate.getYear() + 1900).atMonth(startDate.getMonth()+1).atDay(startDate.getDate()).atTime(startDate.getHours(), startDate.getMinutes());
		String timeZone = ZoneId.SHORT_IDS.containsKey(fromTimeZone) ? ZoneId.SHORT_IDS.get(fromTimeZone) : fromTimeZone;
		OffsetDateTime date1 =dt1.atOffset( dt1.atZone(ZoneId.of(timeZone)).getOffset());

		LocalDateTime dt2 = Year.of(endDate.getYear() + 1900).atMonth(endDate.getMonth()+1).atDay(endDate.getDate()).atTime(endDate.getHours(), endDate.getMinutes());
		OffsetDateTime date2 =dt2.atOffset(dt2.atZone(ZoneId.of(timeZone)).getOffset());

		// Offsets are resolved per instant, so a span across a daylight-saving change counts real
		// elapsed hours. Partial hours are cut toward zero: 10:00 to 12:59 gives 2.
		Duration total2 = Duration.ofHours(ChronoUnit.HOURS.between(date1, date2));

		return total2.toHours();
	} 

	public Long hoursbetween(Date startDate, Date endDate) {
		return hoursbetween(totime(startDate), totime(endDate));
	} 
	public Long hoursbetween(Date startDate, Timestamp endDate) {
		return hoursbetween(totime(startDate), endDate);
	} 
	public Long hoursbetween(Timestamp startDate, Date endDate) {
		return hoursbetween(startDate, totime(endDate));
	} 

	public Long hoursbetween(Time startTime,Time endTime){
		long MILLIS_PER_HOUR=1000*60*60;
		// Rounds to the nearest hour: 1 h 30 min gives Math.round(1.5), which is 2. An end before
		// the start gives a negative count.
		long hoursBetween=Math.round((double)(endTime.getMillis()-startTime.getMillis())/MILLIS_PER_HOUR);
		return hoursBetween;    
	}
	// function timebetween
	public String timebetween(Timestamp startDate, Timestamp endDate) {
		return timeBetween(startDate, endDate);
	}

	public String timebetween(Timestamp startDate, Date endDate) {
		return timeBetween(startDate, endDate);
	}

	public String timebetween(Date startDate, Date endDate) {
		return timeBetween(startDate, endDate);
	}

	public String timebetween(Date startDate, Timestamp endDate) {
		return timeBetween(startDate, endDate);
	}

	public String timeBetween(Object startDate, Object endDate) {
		String timeBtw = null;
		try {
			// java.sql.Date.toInstant throws UnsupportedOperationException, so dates are copied
			// into a java.util.Date before conversion.
			Instant stIns = startDate instanceof Timestamp ? ((Timestamp) startDate).toInstant() : new Date(((Date)startDate).getTime()).toInstant();
			Instant endIns = endDate instanceof Timestamp ? ((Timestamp) endDate).toInstant() : new Date(((Date)endDate).getTime()).toInstant();
			Duration duration = Duration.between(stIns, endIns);
			// Each part is made absolute and printed without zero padding: 1 h 30 min 5 s in
			// either direction reads "1:30:5". Hours are not capped at 24.
			long hours = Math.abs(duration.toHours());
			int minutes = Math.abs((int) ((duration.getSeconds() % 3600)/60));
			int seconds = Math.abs((int) (duration.getSeconds() % 60));
			return hours+":"+minutes+":"+seconds;
		} catch(Exception e) {
			ErrorConstants.fileError(102,"dataTypError","convertionError",new String[] {"Input contains invalid entries hence","valid date and perfom expected operation"},-1);
			throw e;
		}			
	}

	public Long daysbetween(Date startDate, Date endDate) {
		// Forwards to days360, which counts elapsed days rather than using a 360-day year.
		return days360(startDate, endDate);
	}

	public Long daysbetween(Timestamp startDate, Timestamp endDate) {
		return days360(startDate, endDate);
	}

	public Long daysbetween(Date startDate, Timestamp endDate) {
		return days360(startDate, endDate);
	}

	public Long daysbetween(Timestamp startDate, Date endDate) {
		return days360(startDate, endDate);
	}

	public Long monthsbetween(Date startDate, Date endDate) {
		// Integer division by 30 cuts toward zero: 59 days gives 1 and -45 gives -1.
		return days360(startDate, endDate)/30;
	}

	public Long monthsbetween(Timestamp startDate, Timestamp endDate) {
		return monthsbetween(todate(startDate),todate(endDate));
	}

	public Long monthsbetween(Date startDate, Timestamp endDate) {
		return monthsbetween(startDate, todate(endDate));
	}

	public Long monthsbetween(Timestamp startDate, Date endDate) {
		return monthsbetween(todate(startDate), endDate);
	}

	public Long yearsbetween(Date startDate, Date endDate) {
		// Integer division by 365: 730 days gives 2 and 364 gives 0.
		return days360(startDate, endDate)/365;
	}

	public Long yearsbetween(Timestamp startDate, Timestamp endDate) {
		return yearsbetween(todate(startDate), todate(endDate));
	}

	public Long yearsbetween(Date startDate, Timestamp endDate) {
		return yearsbetween(startDate, todate(endDate));
	}

	public Long yearsbetween(Timestamp startDate, Date endDate) {
		return yearsbetween(todate(startDate), endDate);
	}

	public Long days360(Date startDate, Date endDate) {
		LOGGER.log(Level.SEVERE,"days360{0}",new Object[] {startDate});
		// The millisecond difference is divided by a 24-hour day and rounded, so a 23-hour or
		// 25-hour daylight-saving day still counts as 1. An end before the start gives a negative
		// count.
		long MILLIS_PER_DAY = 1000*60*60*24;
		long msDiff = (endDate.getTime() - startDate.getTime());
		long retVal = Math.round((double)(msDiff)/MILLIS_PER_DAY);
		return retVal;
	}

	public Long days360(Timestamp startDate, Timestamp endDate) {
		// Both Timestamps are cut to midnight first, so their times of day do not shift the count.
		return days360(todate(startDate), todate(endDate));
	}

	public Long days360(Date startDate, Timestamp endDate) {
		return days360(startDate, todate(endDate));
	}

	public Long days360(Timestamp startDate, Date endDate) {
		return days360(todate(startDate), endDate);
	}

	public Long workdaysbetween(Timestamp startDate, Timestamp endDate) {
		// Uses the shared default weekends and no holidays, through noOfBusinessDay.
		return workdaysbetween(startDate, endDate, default_weekends); 
	}

	// Date,timestamp etc., functions
	public Long workdaysbetween(Timestamp startDate, Timestamp endDate, List weekend) {
		return this.workdaysbetween(startDate, endDate, weekend, new ArrayList<>());
	}

	public Long workdaysbetween(Timestamp startDate, Timestamp endDate, List weekend, List holidays) {
		return this.workdaysBetweenDays(startDate.getTime(), endDate.getTime(), weekend, holidays);
	}

	public Long workdaysbetween(Date startDate, Date endDate) {
		return this.workdaysbetween(startDate, endDate, default_weekends);
	}

	public Long workdaysbetween(Date startDate, Date endDate, List weekend) {
		return this.workdaysbetween(startDate, endDate, weekend, new ArrayList<>());
	}

	public Long workdaysbetween(Date startDate, Date endDate, List weekend, List holidays) {
		return this.workdaysBetweenDays(startDate.getTime(), endDate.getTime(), weekend, holidays);
	}

	public Long workdaysbetween(Date startDate, Timestamp endDate) {
		return this.workdaysbetween(startDate, endDate, default_weekends);
	}

	public Long workdaysbetween(Date startDate, Timestamp endDate, List weekend) {
		return this.workdaysbetween(startDate, endDate, weekend, new ArrayList<>());
	}

	public Long workdaysbetween(Date startDate, Timestamp endDate, List weekend, List holidays) {
		return this.workdaysBetweenDays(startDate.getTime(), endDate.getTime(), weekend, holidays);
	}

	public Long workdaysbetween(Timestamp startDate, Date endDate) {
		return this.workdaysbetween(startDate, endDate, default_weekends);
	}

	public Long workdaysbetween(Timestamp startDate, Date endDate, List weekend) {
		return this.workdaysbetween(startDate, endDate, weekend, new ArrayList<>());
	}

	public Long workdaysbetween(Timestamp startDate, Date endDate, List weekend, List holidays) {
		return this.workdaysBetweenDays(startDate.getTime(), endDate.getTime(), weekend, holidays);
	}

	public Long workdaysBetweenDays(long startDate, long endDate, List weekend, List holidays) {
		// A single path, so every workdaysbetween overload counts the same half-open span as
		// noOfBusinessDay.
		return this.noOfBusinessDay(startDate, endDate, weekend, holidays);
	}

	public boolean isWorkingDay(Calendar cal, List<Integer> weekendListInt, List<Date> holidaysList) {
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		List<LocalDate> containsList = new ArrayList<LocalDate>();
		// Holidays are compared as local dates in the JVM default zone, so their times of day do
		// not matter. The first match ends the scan.
		LocalDate passedDate = new java.sql.Date(cal.getTimeInMillis()).toLocalDate();
		for (Date d : holidaysList) {
			LocalDate sd = new java.sql.Date(d.getTime()).toLocalDate();
			if (sd.equals(passedDate)) {
				containsList.add(passedDate);
				break;
			}
		}
		// A day works only when it is not a holiday and its Sunday-is-1 weekday is not among the
		// weekend ids.
		boolean isWorkingDay = containsList.isEmpty() && !weekendListInt.contains(dayOfWeek);
		return isWorkingDay;
	}

	/*
	 * Date,timestamp etc., functions
	 */
	public List workdayslist(Timestamp startDate, Timestamp endDate) {
		// Uses the shared default weekends and no holidays.
		return this.workdayslist(startDate, endDate, default_weekends);
	}

	public List workdayslist(Timestamp startDate, Timestamp endDate, List weekend) {
		return this.workdayslist(startDate, endDate, weekend, new ArrayList<>());
	}

	public List workdayslist(Timestamp startDate, Timestamp endDate, TSCollection collection) {
		// Collections are cast to lists first; a failed cast files an error naming workdayslist.
		return this.workdayslist(startDate, endDate, this.getListTypeCollection(collection, "workdayslist"));
	}

	public List workdayslist(Timestamp startDate, Timestamp endDate, List weekend, List holidays) {
		return this.daysBetweenList(startDate.getTime(), endDate.getTime(), weekend, holidays);
	}

	public List workdayslist(Timestamp startDate, Timestamp endDate, List weekend, TSCollection collection) {
		return this.daysBetweenList(startDate.getTime(), endDate.getTime(), weekend,
				this.getListTypeCollection(collection, "workdayslist"));
	}

	public List workdayslist(Timestamp startDate, Timestamp endDate, TSCollection collection, List holidays) {
		return this.daysBetweenList(startDate.getTime(), endDate.getTime(),
				this.getListTypeCollection(collection, "workdayslist"), holidays);
	}

	public List workdayslist(Timestamp startDate, Timestamp endDate, TSCollection collection1, TSCollection collection2) {
		return this.daysBetweenList(startDate.getTime(), endDate.getTime(),
				this.getListTypeCollection(collection1, "workdayslist"),
				this.getListTypeCollection(collection2, "workdayslist"));
	}

	public List workdayslist(Date startDate, Date endDate) {
		return this.workdayslist(startDate, endDate, default_weekends);
	}

	public List workdayslist(Date startDate, Date endDate, List weekend) {
		return this.workdayslist(startDate, endDate, weekend, new ArrayList<>());
	}

	public List workdayslist(Date startDate, Date endDate, TSCollection collection) {
		return this.workdayslist(startDate, endDate, this.getListTypeCollection(collection, "workdayslist"));
	}

	public List workdayslist(Date startDate, Date endDate, List weekend, List holidays) {
		return this.daysBetweenList(startDate.getTime(), endDate.getTime(), weekend, holidays);
	}

	public List workdayslist(Date startDate, Date endDate, List weekend, TSCollection collection) {
		return this.daysBetweenList(startDate.getTime(), endDate.getTime(), weekend,
				this.getListTypeCollection(collection, "workdayslist"));
	}

	public List workdayslist(Date startDate, Date endDate, TSCollection collection, List holidays) {
		return this.daysBetweenList(startDate.getTime(), endDate.getTime(),
				this.getListTypeCollection(collection, "workdayslist"), holidays);
	}

	public List workdayslist(Date startDate, Date endDate, TSCollection collection1, TSCollection collection2) {
		return this.daysBetweenList(startDate.getTime(), endDate.getTime(),
				this.getListTypeCollection(collection1, "workdayslist"),
				this.getListTypeCollection(collection2, "workdayslist"));
	}

	public List workdayslist(Date startDate, Timestamp endDate) {
		return this.workdayslist(startDate, endDate, default_weekends);
	}

	public List workdayslist(Date startDate, Timestamp endDate, List weekend) {
		return this.workdayslist(startDate, endDate, weekend, new ArrayList<>());
	}

	public List workdayslist(Date startDate, Timestamp endDate, TSCollection collection) {
		return this.workdayslist(startDate, endDate, this.getListTypeCollection(collection, "workdayslist"));
	}

	public List workdayslist(Date startDate, Timestamp endDate, List weekend, List holidays) {
		return this.daysBetweenList(startDate.getTime(), endDate.getTime(), weekend, holidays);
	}

	public List workdayslist(Date startDate, Timestamp endDate, List weekend, TSCollection collection) {
		return this.daysBetweenList(startDate.getTime(), endDate.getTime(), weekend,
				this.getListTypeCollection(collection, "workdayslist"));
	}

	public List workdayslist(Date startDate, Timestamp endDate, TSCollection collection, List holidays) {
		return this.daysBetweenList(startDate.getTime(), endDate.getTime(),
				this.getListTypeCollection(collection, "workdayslist"), holidays);
	}

	public List workdayslist(Date startDate, Timestamp endDate, TSCollection collection1, TSCollection collection2) {
		return this.daysBetweenList(startDate.getTime(), endDate.getTime(),
				this.getListTypeCollection(collection1, "workdayslist"),
				this.getListTypeCollection(collection2, "workdayslist"));
	}

	public List workdayslist(Timestamp startDate, Date endDate) {
		return this.workdayslist(startDate, endDate, default_weekends);
	}

	public List workdayslist(Timestamp startDate, Date endDate, List weekend) {
		return this.workdayslist(startDate, endDate, weekend, new ArrayList<>());
	}

	public List workdayslist(Timestamp startDate, Date endDate, TSCollection collection) {
		return this.workdayslist(startDate, endDate, this.getListTypeCollection(collection, "workdayslist"));
	}

	public List workdayslist(Timestamp startDate, Date endDate, List weekend, List holidays) {
		return this.daysBetweenList(startDate.getTime(), endDate.getTime(), weekend, holidays);
	}

	public List workdayslist(Timestamp startDate, Date endDate, List weekend, TSCollection collection) {
		return this.daysBetweenList(startDate.getTime(), endDate.getTime(), weekend,
				this.getListTypeCollection(collection, "workdayslist"));
	}

	public List workdayslist(Timestamp startDate, Date endDate, TSCollection collection, List holidays) {
		return this.daysBetweenList(startDate.getTime(), endDate.getTime(),
				this.getListTypeCollection(collection, "workdayslist"), holidays);
	}

	public List workdayslist(Timestamp startDate, Date endDate, TSCollection collection1, TSCollection collection2) {
		return this.daysBetweenList(startDate.getTime(), endDate.getTime(),
				this.getListTypeCollection(collection1, "workdayslist"),
				this.getListTypeCollection(collection2, "workdayslist"));
	}

	public List daysBetweenList(long startDate, long endDate, List weekend, List holidays) {
		LocalDate sd = new java.sql.Date(startDate).toLocalDate();
		LocalDate ed = new java.sql.Date(endDate).toLocalDate();
		// Unlike noOfBusinessDay, both ends are included: the loop runs from 0 to the day
		// difference. An end before the start makes the loop skip and returns an empty list.
		int numofDays = (int) ChronoUnit.DAYS.between(sd, ed);
		List<Integer> weekendListInt = new ArrayList<Integer>();
		List<Date> holidaysList = new ArrayList<Date>();
		this.businessDayWrapper(weekend, holidays, weekendListInt, holidaysList);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startDate);
		ArrayList datesList = new ArrayList();

		for (int i = 0; i <= numofDays; i++) {
			// Each day is added first and then removed by equals if it is not a working day.
			// Earlier entries differ by whole days, so the removal hits the entry just added.
			// Entries are java.util.Date values carrying the start's time of day.
			datesList.add(cal.getTime());
			if (!weekend.isEmpty() || !holidays.isEmpty()) {
				if (!isWorkingDay(cal, weekendListInt, holidaysList)) {
					datesList.remove(cal.getTime());
				}
			}
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}

		return datesList;
	}

	public List daysBetweenList(Timestamp startDate, Timestamp endDate) {
		LocalDate sd = new java.sql.Date(startDate.getTime()).toLocalDate();
		LocalDate ed = new java.sql.Date(endDate.getTime()).toLocalDate();
		// Elements are LocalDate values, unlike the other overload's Date values. An end before
		// the start gives a negative limit, which throws IllegalArgumentException.
		int numofDays = (int) ChronoUnit.DAYS.between(sd, ed);
		// Consecutive dates from the start date, the end date excluded
		List<LocalDate> daysRange = Stream.iterate(sd, date -> date.plusDays(1)).limit(numofDays)
				.collect(Collectors.toList());
		return daysRange;
	}

	public Timestamp previousweekday(Timestamp date, String weekdayName) {
		// The Timestamp is cut to midnight first. The search is strictly earlier, so a date
		// already on the named weekday gives the one a week before.
		return new Timestamp(this.iterateweekday(this.todate(date), weekdayName, false));

	}

	public java.util.Date previousweekday(Date date, String weekdayName) {
		return new java.sql.Date(this.iterateweekday(date, weekdayName, false));
	}

	public Timestamp nextweekday(Timestamp date, String weekdayName) {
		// Strictly later: a Monday asking for "monday" gives the following Monday.
		return new Timestamp(this.iterateweekday(this.todate(date), weekdayName, true));
	}

	public java.util.Date nextweekday(Date date, String weekdayName) {
		return new java.sql.Date(this.iterateweekday(date, weekdayName, true));
	}

	public long iterateweekday(Date date, String weekdayName, boolean forward) {
		// Needs a full English day name in any case; "mon" makes valueOf throw
		// IllegalArgumentException.
		int weekday = MyDayOfWeek.valueOf(weekdayName.toUpperCase()).getId();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date.getTime());
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		// At least one step is always taken, and at most seven are needed to reach any weekday.
		do {
			if (forward) {
				cal.add(Calendar.DAY_OF_MONTH, 1);
			} else {
				cal.add(Calendar.DAY_OF_MONTH, -1);
			}
			dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		} while (dayOfWeek != weekday);
		return cal.getTimeInMillis();
	}

	public java.util.Date edate(java.util.Date date, Long months) {
		// Same clamping as addmonth: January 31 with 1 month gives the last day of February.
		return this.addmonth(date, months);
	}

	public java.util.Date edate(Timestamp date, Long months) {
		return this.edate(this.todate(date), months);
	}

	public java.util.Date eomonth(java.util.Date date, Long months) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date.getTime());
		int basemonth = cal.get(Calendar.MONTH);
		int computemonth = basemonth + months.intValue();
		cal.set(Calendar.YEAR, cal.get(Calendar.YEAR));
		// The day is set to 1 before the month changes so a long month cannot overflow into the
		// next. The last day of the target month is then applied. Month index 0 plus 1 gives
		// February 28 or 29. Negative counts move back, and the time of day is kept.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.MONTH, computemonth);
		cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
		return new java.sql.Date(cal.getTimeInMillis());
	}

	public java.util.Date eomonth(Timestamp date, Long months) {
		return this.eomonth(this.todate(date), months);
	}

	public java.util.Date tostartofweek(java.util.Date date) {
		// Moves back to the Sunday of the same week; a Sunday stays put. This Date version keeps
		// the time of day.
		return new java.sql.Date(this.subday(date, this.getdayofweek(date) - 1).getTime());
	}

	public Timestamp tostartofweek(Timestamp date) {
		Calendar cal = Calendar.getInstance();
		// Same Sunday start; the Timestamp version also zeroes the time.
		cal.setTimeInMillis(this.subday(date, this.getdayofweek(date) - 1).getTime());
		this.setTimeToZero(cal);
		return new Timestamp(cal.getTimeInMillis());
	}

	public java.util.Date tostartofmonth(java.util.Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date.getTime());
		// Day 1 of the same month, keeping the time of day.
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
		return new java.sql.Date(cal.getTimeInMillis());
	}

	public Timestamp tostartofmonth(Timestamp date) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date.getTime());
		// Day 1 of the same month with the time zeroed.
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
		this.setTimeToZero(cal);
		return new Timestamp(cal.getTimeInMillis());
	}

	public java.util.Date tostartofyear(java.util.Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date.getTime());
		// The day is set to 1 before the month changes to January so a day such as 31 cannot
		// overflow.
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
		cal.set(Calendar.MONTH, cal.getActualMinimum(Calendar.MONTH));
		return new java.sql.Date(cal.getTimeInMillis());
	}

	public Timestamp tostartofyear(Timestamp date) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date.getTime());
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
		cal.set(Calendar.MONTH, cal.getActualMinimum(Calendar.MONTH));
		this.setTimeToZero(cal);
		return new Timestamp(cal.getTimeInMillis());
	}

	public void setTimeToZero(Calendar cal) {
		// Zeroes the time fields of the given Calendar in place; callers read its millis
		// afterwards.
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
	}

	public Timestamp setTimeToZero(Timestamp time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time.getTime());
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		return new Timestamp(cal.getTimeInMillis());
	}

	public Timestamp setTimeToZero(java.util.Date addday) {
		return null;
	}

	public Integer totalmonths(java.util.Date startDate, java.util.Date endDate) {
		// The signed month difference is start minus end, then reduced by one when the later
		// date's day of month has not reached the earlier one's. From January 15 to March 10 of
		// one year: 10 is below 15, so 2 becomes 1. The absolute value makes the argument order
		// irrelevant.
		int totalmonths = (int) (this.getmonth(startDate) - this.getmonth(endDate));
		int yeardiff = (int) (this.getyear(startDate) - this.getyear(endDate));
		int monthsBetween = (yeardiff * 12) + totalmonths;
		if (monthsBetween > 0) {
			if (this.getday(startDate) < this.getday(endDate)) {
				monthsBetween -= 1;
			}
		} else if (monthsBetween < 0) {
			if (this.getday(endDate) < this.getday(startDate)) {
				monthsBetween += 1;
			}
		}
		return Math.abs(monthsBetween);
	}

	public Integer totalmonths(Timestamp startDate, Timestamp endDate) {
		return this.totalmonths(this.todate(startDate), this.todate(endDate));
	}

	public Integer totalmonths(java.util.Date startDate, Timestamp endDate) {
		return this.totalmonths(startDate, this.todate(endDate));
	}

	public Integer totalmonths(Timestamp startDate, java.util.Date endDate) {
		return this.totalmonths(this.todate(startDate), endDate);
	}

	public Integer totalyears(java.util.Date startDate, java.util.Date endDate) {
		// Whole years from whole months: 23 months gives 1.
		return this.totalmonths(startDate, endDate) / 12;
	}

	public Integer totalyears(Timestamp startDate, Timestamp endDate) {
		return this.totalyears(this.todate(startDate), this.todate(endDate));
	}

	public Integer totalyears(java.util.Date startDate, Timestamp endDate) {
		return this.totalyears(startDate, this.todate(endDate));
	}

	public Integer totalyears(Timestamp startDate, java.util.Date endDate) {
		return this.totalyears(this.todate(startDate), endDate);
	}

	public Integer monthsdiff(java.util.Date startDate, java.util.Date endDate) {

		LOGGER.log(Level.SEVERE, ":::monthsdiff::usage::stats:::");

		// The same computation as totalmonths; each use is logged.
		int monthsdiff = (int) (this.getmonth(startDate) - this.getmonth(endDate));
		int yeardiff = (int) (this.getyear(startDate) - this.getyear(endDate));
		int monthsBetween = (yeardiff * 12) + monthsdiff;
		if (monthsBetween > 0) {
			if (this.getday(startDate) < this.getday(endDate)) {
				monthsBetween -= 1;
			}
		} else if (monthsBetween < 0) {
			if (this.getday(endDate) < this.getday(startDate)) {
				monthsBetween += 1;
			}
		}
		return Math.abs(monthsBetween);
	}

	public Integer monthsdiff(Timestamp startDate, Timestamp endDate) {
		return this.monthsdiff(this.todate(startDate), this.todate(endDate));
	}

	public Integer monthsdiff(java.util.Date startDate, Timestamp endDate) {
		return this.monthsdiff(startDate, this.todate(endDate));
	}

	public Integer monthsdiff(Timestamp startDate, java.util.Date endDate) {
		return this.monthsdiff(this.todate(startDate), endDate);
	}

	public Integer yearsdiff(java.util.Date startDate, java.util.Date endDate) {
		// Whole years from monthsdiff: 35 months gives 2.
		return this.monthsdiff(startDate, endDate) / 12;
	}

	public Integer yearsdiff(Timestamp startDate, Timestamp endDate) {
		return this.yearsdiff(this.todate(startDate), this.todate(endDate));
	}

	public Integer yearsdiff(java.util.Date startDate, Timestamp endDate) {
		return this.yearsdiff(startDate, this.todate(endDate));
	}

	public Integer yearsdiff(Timestamp startDate, java.util.Date endDate) {
		return this.yearsdiff(this.todate(startDate), endDate);
	}

	public java.math.BigDecimal yearfraction(Timestamp startDate, Timestamp endDate) {
		long MILLIS_PER_DAY = 1000 * 60 * 60 * 24;
		long msDiff = endDate.getTime() - startDate.getTime();
		// Elapsed days over 365, keeping the fraction and the sign: 182.5 days gives 0.5.
		double retVal = (double) msDiff / (double) MILLIS_PER_DAY;
		double yearFraction = retVal / 365.0;
		return BigDecimal.valueOf(yearFraction);
	}

	public BigDecimal yearfraction(java.util.Date startDate, java.util.Date endDate) {
		// Dates become Timestamps at the same millis, so a date's own time part takes part in the
		// span.
		return this.yearfraction(this.totime(startDate), this.totime(endDate));
	}

	public BigDecimal yearfraction(java.util.Date startDate, Timestamp endDate) {
		return this.yearfraction(this.totime(startDate), endDate);
	}

	public BigDecimal yearfraction(Timestamp startDate, java.util.Date endDate) {
		return this.yearfraction(startDate, this.totime(endDate));
	}

	//////////////////////////
	// List Func
	public boolean contains(List list, Object element) {

		// A null list contains nothing; otherwise equals decides, so 1L and a decimal 1 differ.
		if (list == null) {
			return false;
		}
		return list.contains(element);
	}

	public Object get(List list, Long index) {
		try {
			// The index is zero-based and narrowed to int. An index out of range files
			// indexGreaterMessage with the index and the list text.
			Object value = list.get(index.intValue());
			if (value instanceof JSONObject || value instanceof JSONArray) {
				LOGGER.log(Level.SEVERE, "::: JSON Object or JSON Array in List :::");
			}
			return value;
		} catch (IndexOutOfBoundsException indexEx) {
			LOGGER.log(Level.SEVERE, "Error while executing get", indexEx);
			ErrorConstants.fileError(102, "indexOutOfBoundsExcep",
					"indexGreaterMessage", new String[]{index.toString(), list.toString()}, -1);
			return null;
		}
	}

	public Long indexof(List list, Object element) {
		try {
			// Searches by equals, giving -1 when absent. A ClassCastException from a typed list
			// files a type-mismatch error and gives -1.
			return (long) list.indexOf(element);
		} catch (ClassCastException ex) {
			LOGGER.log(Level.SEVERE, "Error while executing indexof", ex);
			ErrorConstants.fileError(102, "incompatiableExpception",
					"dataTypeMismatchForList", new String[]{element.toString(), list.toString()}, -1);
			LOGGER.log(Level.SEVERE, "DIFFFUNCTION---indexof--1986---");
			return -1l;
		}
	}

	public Object getasstring(List list, Long index) throws Exception {
		try {
			Object item = list.get(index.intValue());
			// Map items are wrapped as TSHashMap first so they cast to text the same way as script
			// maps.
			if (item instanceof Map) {
				item = new TSHashMap((Map) item, DataTypes.DelugeType.STRING, this.userFormat, this.datatypeFactory,
						Boolean.valueOf(this.is24HrFormat));
			}
			return DataTypes.typeCast(item, DataTypes.DelugeType.STRING, this.userFormat, fromTimeZone, toTimeZone,
					null, null, is24HrFormat);
		} catch (IndexOutOfBoundsException indexEx) {
			LOGGER.log(Level.SEVERE, "Error while executing getasstring", indexEx);
			ErrorConstants.fileError(102, "indexOutOfBoundsExcep",
					"indexGreaterMessage", new String[]{index.toString(), list.toString()}, -1);
			return null;
		}
	}

    public Long lastindexof(List list, Object element) {
        try {
    		return (long) list.lastIndexOf(element);
    	} 
    	catch (ClassCastException ex) {
                LOGGER.log(Level.SEVERE, "Error while executing lastindexof", ex);
    		ErrorConstants.fileError(102, "incompatiableExpception", "dataTypeMismatchForList", new String[]{element.toString()}, -1);
                LOGGER.log(Level.SEVERE, "DIFFFUNCTION---lastindexof--1998---");
    		return -1L;
    	}
    }

    public Object remove(List list, Long index) {
        try {
            // Removes by index because intValue gives an int, and returns the removed element. The
            // error distinguishes an empty list from an index out of range.
            return list.remove(index.intValue());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while executing remove", ex);
            if(list.isEmpty()) {
                ErrorConstants.fileError(102, "emptyListError", "emptyList", new String[]{"remove"}, -1);
            }
            else {
                ErrorConstants.fileError(102, "indexOutOfBoundsExcep", "indexGreaterMessage", new String[]{index.toString(), list.toString()}, -1);
            }
            LOGGER.log(Level.SEVERE, "DIFFFUNCTION---remove--2010---");
            return null;
		}
    }

    public Object smallest(List numbers)
    {
        // 0 selects the minimum in minOrMax.
        return minOrMax(0, numbers);
    }

    public Object largest(List numbers) 
    {
        return minOrMax(1, numbers);
    }

    public Object minOrMax(int order, List numbers)
    {
        try{
            // Each element is parsed from its text as a double, so values above 2^53 may lose
            // precision. An empty list throws NoSuchElementException from getAsDouble. Any failure
            // files the conversion error and is rethrown.
            double[] doubleArray = numbers.stream()
            .mapToDouble(i -> Double.parseDouble(""+i)).toArray();
		    double small = 0;
            if(order == 0){
                small = DoubleStream.of( doubleArray ).min().getAsDouble();
            }
            else{
                small = DoubleStream.of( doubleArray ).max().getAsDouble();
            }
            // Whole results come back as Long and others as double: [3, 1.5, 7] gives 7L as
            // largest and 1.5 as smallest.
            boolean isInt = small % 1 == 0;
		    if(isInt){
		    	BigDecimal k = BigDecimal.valueOf(small);
                return k.toBigInteger().longValue();
		    }
		    return small;
        }
        catch(Exception e) 
        {
            ErrorConstants.fileError(102, "dataTypError", "listEntriesConvertionError", new String[]{"List contains invalid(TEXT) entries hence","valid list and perfom desired operations"}, -1);
            throw e;
        }
    }

    public Object average(List numbers)
    {
        try{
            double[] doubleArray = numbers.stream()
            .mapToDouble(i -> Double.parseDouble(""+i)).toArray();
            // Whole averages come back as int: [1, 2, 3] gives 2 and [1, 2] gives 1.5.
            double avg = DoubleStream.of( doubleArray ).average().getAsDouble();
		    boolean isInt = avg % 1 == 0;
		    if(isInt){
                return (int) avg;
		    }
		    return avg;
        }
        catch(Exception e) 
        {
            ErrorConstants.fileError(102, "dataTypError", "listEntriesConvertionError", new String[]{"List contains invalid(TEXT) entries hence","valid list and perfom desired operations"}, -1);
            throw e;
        }
        
    }

    public Object percentile(List latencies, Long percentile) 
    {
        try{
            double[] doubleArray = latencies.stream()
            .mapToDouble(i -> Double.parseDouble(""+i)).toArray();
            Arrays.sort(doubleArray);
            // Nearest-rank method on the sorted values: index = ceil(p/100 × n). With n = 5 and p
            // = 40 the index is 2, the second smallest. p must be in 1..100; outside it the array
            // access throws, and the conversion error is filed before rethrowing.
            double percentVal = percentile / (double) 100 * doubleArray.length;
            int index = (int) Math.ceil(percentVal);
            double obj = doubleArray[index - 1];
            boolean isInt = obj % 1 == 0;
		    if(isInt){
                return (int) obj;
		    }
            return obj;
        }
        catch(Exception e) 
        {
            ErrorConstants.fileError(102, "dataTypError", "listEntriesConvertionError", new String[]{"List contains invalid(TEXT) entries hence","valid list and perfom desired operations"}, -1);
            throw e;
        }
    }

    public Object percentile(TSCollection latencies, Long percentile)
    {
        return percentile(getListTypeCollection(latencies, "percentile"), percentile);
    }

    public Object percentile(TSCollection latencies, BigDecimal percentile)
    {
        // The decimal percentile is rounded half up first, so 49.5 becomes 50.
        return percentile(latencies, round(percentile));
    }

    public Object median(List numbers)
    {
        try{
            double[] doubleArray = numbers.stream()
            .mapToDouble(i -> Double.parseDouble(""+i)).toArray();
            Arrays.sort(doubleArray);
            int middle = doubleArray.length / 2;
            // Odd counts take the middle value; even counts average the middle pair: [4, 1, 3, 2]
            // sorts to 1, 2, 3, 4 and gives 2.5. An empty list reads index -1, and the error is
            // filed before rethrowing.
            double median = doubleArray.length % 2 == 1 ? doubleArray[middle] : (doubleArray[middle - 1] + doubleArray[middle]) / 2.0;
            boolean isInt = median % 1 == 0;
            if(isInt){
                return (int) median;
            }
            return median;
        }
        catch(Exception e) 
        {
            ErrorConstants.fileError(102, "dataTypError", "listEntriesConvertionError", new String[]{"List contains invalid(TEXT) entries hence","valid list and perfom desired operations"}, -1);
            throw e;
        }
    }

    public Object nthsmallest(List numbers, Long k) 
    {
        try{
            double[] doubleArray = numbers.stream()
            .mapToDouble(i -> Double.parseDouble(""+i)).toArray();
            Arrays.sort(doubleArray);
            // k is 1-based: 1 gives the smallest. A k of 0 or above the size files the index error
            // before rethrowing.
            int nth = k.intValue();
            double obj = doubleArray[nth - 1];
            boolean isInt = obj % 1 == 0;
		    if(isInt){
                return (int) obj;
		    }
            return obj;
        }
        catch(Exception e) 
        {
            if(e instanceof ArrayIndexOutOfBoundsException)
            {
                ErrorConstants.fileError(102, "indexOutOfCause", "indexOutOfBoundsExcep", new String[]{}, -1);
            }
            else 
            {
                ErrorConstants.fileError(102, "dataTypError", "listEntriesConvertionError", new String[]{"List contains invalid(TEXT) entries hence","valid list and perfom desired operations"}, -1);
            }
            throw e;
        }
    }

    public Object nthsmallest(TSCollection numbers, Long largest)
    {
        return nthsmallest(getListTypeCollection(numbers,"nthsmallest"), largest);
    }

    public Object nthlargest(List numbers, Long largest) 
    {
        try{
            double[] doubleArray = numbers.stream()
            .mapToDouble(i -> Double.parseDouble(""+i)).toArray();
            Arrays.sort(doubleArray);
            int nth = largest.intValue();
            // Counts from the top of the ascending sort: [5, 1, 9] with 1 reads index 2 and gives
            // 9.
            double obj = doubleArray[doubleArray.length - nth];
            boolean isInt = obj % 1 == 0;
            if(isInt) {
                return (int) obj;
            }
            return obj;
        }
        catch(Exception e) 
        {
            if(e instanceof ArrayIndexOutOfBoundsException) 
            {
                ErrorConstants.fileError(102, "indexOutOfCause", "indexOutOfBoundsExcep", new String[]{}, -1);
            }
            else 
            {
                ErrorConstants.fileError(102, "dataTypError", "listEntriesConvertionError", new String[]{"List contains invalid(TEXT) entries hence","valid list and perfom desired operations"}, -1);
            }
            throw e;
        }
        
    }

    public Object nthlargest(TSCollection numbers, Long largest)
    {
        return nthlargest(getListTypeCollection(numbers,"nthlargest"), largest);
    }

    public Object rank(TSCollection numbers, Long k)
    {
        // Collections are cast to lists first; the Long rank value is widened to double.
        return rank(getListTypeCollection(numbers,"rank"), k.doubleValue());
    }

    public Object rank(List numbers, Long k)
    {
        return rank(numbers, k.doubleValue());
    }

    public Object rank(List numbers, Long k,  String order)
    {
        return rank(numbers, k.doubleValue(), order);
    }

    public Object rank(TSCollection numbers, Long k, String order)
    {
        return rank(getListTypeCollection(numbers,"rank"), k.doubleValue(), order);
    }

    public Object rank(TSCollection numbers, BigDecimal k)
    {
        return rank(getListTypeCollection(numbers,"rank"), k.doubleValue());
    }

    public Object rank(List numbers, BigDecimal k)
    {
        return rank(numbers, k.doubleValue());
    }

    public Object rank(TSCollection numbers, BigDecimal k, String order)
    {
        return rank(getListTypeCollection(numbers,"rank"), k.doubleValue(), order);
    }

    public Object rank(List numbers, BigDecimal k, String order)
    {
        return rank(numbers, k.doubleValue(), order);
    }

    public Object rank(List numbers, double k)
    {
        return rank(numbers, k, "DESC");
    }

    public Object rank(TSCollection numbers, double k)
    {
        // A collection left as is ranks itself through its own rank method, descending by default.
        return numbers.rank(k, "DESC");
    }
    public Object rank(TSCollection numbers, double k, String order) {
        return numbers.rank(k, order);
    }
    public Object rank(List numbers, double k, String order)
    {
        try{
            Double[] doubleArray = numbers.stream()
            .mapToDouble(i -> Double.parseDouble(""+i)).boxed().toArray(Double[]::new);
            // Only "ASC" in any case sorts ascending; any other order sorts descending.
            if("ASC".equals(order.toUpperCase()))
            {
                Arrays.sort(doubleArray);
            }
            else{
                Arrays.sort(doubleArray, Collections.reverseOrder());
            }
            // Ranks are 1-based positions of the first exact double match, so ties share the best
            // rank: [10, 20, 20, 5] descending gives 1 for 20 and 3 for 10. A missing value leaves
            // the array empty, and the read of index 0 files elememtNotPresentExcep.
            int[] filteredArr = IntStream.range(0, doubleArray.length)
            .filter(i -> doubleArray[i] == k).toArray();
            int rank = filteredArr[0] + 1;
            return rank;
        }
        catch(Exception e) 
        {
            if(e instanceof ArrayIndexOutOfBoundsException) 
            {
                ErrorConstants.fileError(102, "dataTypError", "elememtNotPresentExcep", new String[]{}, -1);
            }
            else 
            {
                ErrorConstants.fileError(102, "dataTypError", "listEntriesConvertionError", new String[]{"List contains invalid(TEXT) entries hence","valid list and perfom desired operations"}, -1);
            }
            throw e;
        }
    }

    public List sort(List list) {
        // sort returns a sorted copy and leaves the argument alone; _sort below sorts the argument
        // in place.
        return sort(list, true);
    }

    public List _sort(List list) {
        return _sort(list, true);
    }

    public List distinct(List list) {
        // Keeps the first occurrence of each value in order: [3, 1, 3, 2, 1] gives [3, 1, 2].
        return new ArrayList<>(new LinkedHashSet<>(list));
    }

    public List intersect(List first, List second) {
        // Both sides are de-duplicated first, so each common value appears once: [1, 1, 2] with
        // [1, 3] gives [1].
        return (List) CollectionUtils.intersection(new LinkedHashSet<>(first), new LinkedHashSet<>(second));
    }

    public List sort(List list, Boolean sortorder) {
        // Elements must be mutually comparable. A failure such as mixed text and numbers is
        // logged, and the copy is returned instead of raising an error.
        List retList = new ArrayList<>(list);
        try {
            if (!sortorder) {
                Collections.sort(retList, Collections.reverseOrder());
            } else {
                Collections.sort(retList);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "List_Sort_Exception", e);
        }
        return retList;
    }

    public List _sort(List list, Boolean sortorder) {
        // Sorts the caller's list in place and returns the same list; comparison failures
        // propagate.
        if (!sortorder) {
            Collections.sort(list, Collections.reverseOrder());
        } else {
            Collections.sort(list);
        }
        return list;
    }

    public Long size(List list) {
        // A null list has size 0.
        if (list == null) {
            return new Long(0L);
        } else {
            return (long) list.size();
        }
    }

    public boolean isempty(String value) {
        return (value == null || value.equals("")); 
    }

    public boolean isempty(Long value) {
        // A number is empty only when null; 0 is not empty.
        return (value == null);
    }

    public boolean isempty(BigDecimal value) {
        return (value == null);
    }

    public boolean isempty(List list) {
        LOGGER.log(Level.SEVERE, ":: List is Used with isEmpty function");
        return list == null || list.isEmpty();
    }

    public boolean isempty(Map map) {
        return map.isEmpty();
    }

    public List sublist(List list, Long startInd) {
        // Defaults the end to the list size, so the sublist runs to the end.
        Integer length = list.size();
        return sublist(list, startInd, Long.valueOf(length.longValue()));
    }

    public List sublist(List list, Long startInd, Long endIndex) {
        Integer ind1 = Integer.valueOf(""+startInd);
        Integer ind2 = Integer.valueOf(""+endIndex);
        try {
            // List.subList returns a view backed by the original, so changes through either side
            // are visible in the other: [a, b, c, d] from 1 to 3 gives [b, c].
            return list.subList(ind1, ind2);
        } catch(IndexOutOfBoundsException indEx) {
            LOGGER.log(Level.SEVERE, "Error while executing sublist1", indEx);
            // The error names the offending bound: a negative start, an end past the size, or a
            // start after the end.
            if(startInd < 0L) {
                ErrorConstants.fileError(102, "indexOutOfBoundsExcep", "startIndexZero", -1);
            } else if(endIndex > list.size()) {
                ErrorConstants.fileError(102, "indexOutOfBoundsExcep", "endInexGreater", -1);
            }
        } catch (IllegalArgumentException ex) {
                LOGGER.log(Level.SEVERE, "Error while executing sublist2", ex);
                if(startInd > endIndex) {
                    ErrorConstants.fileError(102, "indexOutOfBoundsExcep", "startGreaterThanEnd", -1);
                } 
        }
        LOGGER.log(Level.SEVERE, "DIFFFUNCTION---sublist--2101---");
        return null;
    }

    public void add(List list, Date date) {
        int oldsize = list.size();
        list.add(date);
        // Each threshold is logged once, when a single add carries the size from below it to at or
        // above it.
        if ((oldsize < 10000 && list.size() >= 10000 ) || (oldsize < 25000 && list.size() >= 25000 ) || 
            (oldsize < 50000 && list.size() >= 50000 )) {
            LOGGER.log(Level.SEVERE, "List Element Length Check :: Current Length => {0}", new String[] {String.valueOf(list.size())});
        }
    }

    public void add(List list, Object element) {
        int oldsize = list.size();
        // The element is static type Object, so a Long is added as a value, never read as an
        // index.
        list.add(element);
        if ((oldsize < 10000 && list.size() >= 10000 ) || (oldsize < 25000 && list.size() >= 25000 ) || 
            (oldsize < 50000 && list.size() >= 50000 )) {
            LOGGER.log(Level.SEVERE, "List Element Length Check :: Current Length => {0}", new String[] {String.valueOf(list.size())});
        }
    }

    public void addall(List list, List other) {
        boolean restrictionsize_enabled = Configuration.getBoolean("com.zoho.deluge.list_addall.restrictionsize_enabled");
        int oldsize = list.size();
        // The limit applies only when the configuration flag is on, and it counts the combined
        // size: at or above LIST_ADDALL_LIMIT files the error before adding.
        if(restrictionsize_enabled && (list.size()+other.size())>=((Integer)DelugeFunctionUtil.Functions_Default_Limits.LIST_ADDALL_LIMIT.getLimitation()).intValue())
        {
            ErrorConstants.fileError(102, "listaddallSizeLimitError","listaddallSizeLimitError", -1);
        }
        list.addAll(other);
        if ((oldsize < 10000 && list.size() >= 10000 ) || (oldsize < 25000 && list.size() >= 25000 ) || 
            (oldsize < 50000 && list.size() >= 50000 )) {
            LOGGER.log(Level.SEVERE, "List Element Length Check :: Current Length => {0}", new String[] {String.valueOf(list.size())});
        }
    }

    public void clear(List list) {
        list.clear();
    }

    public void removeelement(List list, Object element) {
        // The element is static type Object, so List.remove(Object) runs and removes the first
        // equal value, not an index.
        list.remove(element);
    }

    public void removeall(List list, List elements) {
        // Removes every occurrence of each listed value.
        list.removeAll(elements);
    }

    public void setfilename(File file, String name) {
        file.setName(name);
    }

    public String getfilename(File file) {
        return file.getName();
    }

    //Sets encoding type of file object.
    public void setcharset(File file, String charset) {
        file.setEncodingType(charset);
    }

    //Sets the multipart field name.
    public void setparamname(File file, String name) throws UnsupportedEncodingException {
        file.setMultiPartFieldName(name);
    }

    public Long getfilesize(File file) {
        // Narrows the stored size to int before returning it as Long.
        return (long) file.getSize().intValue();
    }

    public String getcharset(File file) {
        return file.getEncodingType();
    }

    //Retrieves content of file object.
    public String getfilecontent(File file) throws ExecutionException, UnsupportedEncodingException {
        try {
            // taskLimitations must hold DL_FILE_SIZE_LIMIT as a number. A file above it throws
            // fileSizeLimitExceeded with the limit in whole MB, rethrown by the ExecutionException
            // catch. The file type, taken from the last dot segment of the name, is used only for
            // logging.
            int maxSize = (int) taskLimitations.get("DL_FILE_SIZE_LIMIT");
            String fileType = "";
            if (file != null) {
                if (file.getSize().intValue() > maxSize) {
                    int noOfMB = maxSize/(1024 * 1024);
                    ExecutionException eex = ExecutionException.getInstance(101, "fileLimitCause", "fileSizeLimitExceeded", new String[]{""+noOfMB}, -1);
                    throw eex;
                }
                String[] filetypearray = file.getName().split("\\.");
                fileType = filetypearray.length > 1 ? filetypearray[filetypearray.length - 1] : (fileType);
            }
            int size = file == null ? 0 : file.getSize().intValue();
            // These tiers only log; the content is read in every case once the limit check has
            // passed. Other exceptions in this block are logged and swallowed.
            if (size > 50 * 1024 * 1024) {
                LOGGER.log(Level.SEVERE, "FILE SIZE LIMIT EXCEEDED 50MB :: size :: {0}", new Object[] {size / (1024 * 1024), fileType});
            } else if (size > 15 * 1024 * 1024) {
                LOGGER.log(Level.SEVERE, "FILE SIZE LIMIT EXCEEDED 15MB :: size :: {0}", new Object[] {size / (1024 * 1024), fileType});
            } else if (size > 10 * 1024 * 1024) {
                LOGGER.log(Level.SEVERE, "FILE SIZE LIMIT EXCEEDED 10MB :: size :: {0}", new Object[] {size / (1024 * 1024), fileType});
            } else if (size > 5 * 1024 * 1024) {
                LOGGER.log(Level.SEVERE, "FILE SIZE LIMIT EXCEEDED 5MB :: size :: {0}", new Object[] {size / (1024 * 1024), fileType});
            } else if(size > 1024 * 1024 && size < 5 * 1024 * 1024){
                LOGGER.log(Level.SEVERE, "FILE SIZE LIMIT LESS THAN 5MB :: size :: {0}", new Object[] {size / (1024 * 1024), fileType});
            }
        } catch(ExecutionException exp) {
        	throw exp;
        } catch (Exception z) {
            LOGGER.log(Level.SEVERE, "Exception Occured");
        }
        return file.getContent();
    }

    public void setcontenttype(File file, String contentType) {
        LOGGER.log(Level.SEVERE, "setcontenttype is used instead of setFileType");
        file.setFormat(contentType);
    }

    public String getfiletype(File file) {
        return file.getFormat();
    }

    public void setfiletype(File file, String fileType) {
        file.setFormat(fileType);
    }

    public Map extract(File file) {
        LOGGER.log(Level.SEVERE, "::::::: Extract Function :::::::");
        // EXTRACT_FILE_SIZE only triggers a log line; the archive is still extracted.
        int FILE_SIZE = (int) DelugeFunctionUtil.Functions_Default_Limits.EXTRACT_FILE_SIZE.getLimitation();
        if(file.getSize().intValue() > FILE_SIZE) {
            LOGGER.log(Level.SEVERE, "size of all the files in the extracted map is greater than 3MB :: size = {0}", new Object[] {file.getSize()});
        }
        Map<String, Object> files = new HashMap<>();
        Map parentMap = files;
        int fileSize = 0;
        ZipInputStreamWrapper zis = null;
        try {
            // Each entry is read through the sanitizing wrapper with the extraction limit set on
            // this rule, so over-limit or unsafe archives end in the catch below.
            ZipSanitizerRule rule=new ZipSanitizerRule();
            rule.setMax_extraction_size(10*1024L);
            zis = new ZipInputStreamWrapper(file.getInputStream(),rule);
            ZSecZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                String fileName = ze.getName();
                String[] names = fileName.split("/");
                int i;
                // Path segments become nested maps: "a/b/c.txt" becomes {a: {b: {"c.txt": File}}}.
                // Empty segments from a leading or doubled slash are skipped.
                for(i = 0; i < names.length - 1; ++i) {
                    if(!names[i].isEmpty()) {
                        if(files.get(names[i]) == null) {
                            files.put(names[i], new HashMap<>());
                        }
                        files = (Map) files.get(names[i]);
                    }
                }
                if (ze.isDirectory()) {
                    Map<String, Object> folder = new HashMap<>();
                    files.put(names[i], folder);
                } 
                else {
                    ByteArrayOutputStream fos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    // Entry bytes are copied in 1024-byte chunks into memory and wrapped as a File
                    // named after the last segment.
                    while ((len = zis.read(buffer, 0, buffer.length)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                    File newFile = new File(names[i], fos.toByteArray());
                    files.put(names[i], newFile);
                    fileSize += newFile.getSize().intValue();
                    fos.close();
                }
                ze = zis.getNextEntry();
                // The cursor goes back to the root map so the next entry's path starts from the
                // top.
                files = parentMap;
            }
            zis.close();
        } catch (Exception e) {
            // The stream is closed and fileExtractError filed; entries read before the failure
            // stay in the map returned if that call comes back.
            if (zis != null) {
                try {
                    zis.close();
                } catch (Exception ce) {
                    LOGGER.log(Level.SEVERE, "Exception while closing zip stream", ce);
                }
            }
            ErrorConstants.fileError(102, "fileExtractErr","fileExtractError", -1);
        }
        if(fileSize >= 10 * 1024 * 1024) {
            LOGGER.log(Level.SEVERE, "size of all the files in the extracted map :: size = {0}", new Object[] {fileSize / (10 * 1024 * 1024)});
        } else if(fileSize >= 5 * 1024 * 1024) {
            LOGGER.log(Level.SEVERE, "size of all the files in the extracted map :: size = {0}", new Object[] {fileSize});
        }
        return files;
    }

    public File compress(File file) {
        // The file's own name becomes the archive base, with ".zip" appended.
        return compress(file, file.getName());
    }

    public File compress(File file, String name) {
        Map<String, Object> fileToCompress = new HashMap<>();
        // A one-entry map keyed by the file's name.
        fileToCompress.put(file.getName(), file);
        return compress(fileToCompress, name);
    }

    public File compress(List filesList) {
        return compress(filesList, "compress");
    }
    public File compress(List filesList, String name) {
        Map<String, Object> fileToCompress = new HashMap<>();
        // Each element must be a File, or fileCompressErr is filed. Files with the same name
        // overwrite each other, so only the last one is zipped.
        for(Object eachFile : filesList) {
            if(!(eachFile instanceof File)) {
                ErrorConstants.fileError(102, "fileCompressErr", "listOfFileCompressErr", -1);
            }
            fileToCompress.put(((File)eachFile).getName(), eachFile);
        }
        return compress(fileToCompress, name);
    }

    public File compress(Map<String, Object> fileDetailsMap) {
        // Without a name the archive is called "compress.zip".
        return compressFile(fileDetailsMap, "compress.zip");
    }

    public File compress(Map<String, Object> fileDetailsMap, String name) {
        return compressFile(fileDetailsMap, name.concat(".zip"));
    }

    public File compressFile(Map<String, Object> fileDetailsMap, String name) {
        LOGGER.log(Level.SEVERE, "::::::: Compress Function :::::::");
        // finish writes the central directory before toByteArray; without it the bytes would not
        // form a complete archive. ExecutionException is rethrown so limit errors from zipFile
        // keep their own message.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream(); ZipOutputStream zos = new ZipOutputStream(baos)) {
            zipFile("", fileDetailsMap, zos, baos);
            zos.finish();
            return new File(name, baos.toByteArray());
        } catch (ExecutionException ex) {
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while compressing file", ex);
            ErrorConstants.fileError(102, "fileCompressErr", "fileCompressErr", -1);
        }
        return null;
    }

    public File compress(TSCollection filesList) {
        // Map-backed collections zip as maps; others are cast to lists of files.
        if (filesList.getObj() instanceof TSHashMap) {
            return compress((Map) filesList.getObj());
        }
        return compress(getListTypeCollection(filesList, "compress"));
    }

    public File compress(TSCollection filesList, String name) {
        if (filesList.getObj() instanceof TSHashMap) {
            return compress((Map) filesList.getObj(), name);
        }
        return compress(getListTypeCollection(filesList, "compress"), name);
    }

    // Writes every file of the map into the archive; nested maps become folders.
    private void zipFile(String name, Map<String, Object> fileDetailsMap, ZipOutputStream zos, ByteArrayOutputStream baos) throws IOException {
        for (Map.Entry<String, Object> fileEntry : fileDetailsMap.entrySet()) {
            // Nested maps produce slash-joined paths, so {docs: {"a.txt": f}} becomes the entry
            // "docs/a.txt".
            String fileName = name != "" ? name + "/" + fileEntry.getKey() : fileEntry.getKey();
            if (fileEntry.getValue() instanceof Map) {
                zipFile(fileName, (Map) fileEntry.getValue(), zos, baos);
            } else if (fileEntry.getValue() instanceof TSCollection && ((TSCollection) fileEntry.getValue()).getObj() instanceof TSHashMap) {
                LOGGER.log(Level.SEVERE, "In compress builtin filedetails as tscollection(map)");
                zipFile(fileName, (Map) ((TSCollection) fileEntry.getValue()).getObj(), zos, baos);
            } else if (fileEntry.getValue() instanceof File) {
                ZipEntry ze = new ZipEntry(fileName);
                zos.putNextEntry(ze);
                zos.write(((File) fileEntry.getValue()).getContentByteArray());
                zos.closeEntry();
                // The limit is checked after each file against the compressed bytes written so
                // far, so the archive can reach just past it before the error is filed.
                int FILE_SIZE = (Integer) DelugeFunctionUtil.Functions_Default_Limits.FILE_COMPRESS_LIMIT.getLimitation();
                if (baos.size() > (FILE_SIZE)) {
                    ErrorConstants.fileError(102, "fileLimitError", "fileLimitError", -1);
                }
            } else {
                // Anything other than a map, a map-backed collection or a File files
                // invalidFileMap with the key.
                ErrorConstants.fileError(102, "invalidFileMap", "invalidFileMap", new String[]{fileEntry.getKey()}, -1);
            }
        }
    }


    public boolean containkey(Map map, Object key) {
        // Null arguments are only logged; a null map still throws NullPointerException at
        // containsKey.
        if (map == null || key == null) {
            LOGGER.log(Level.SEVERE, "containkey builtin is used with arg1 or arg2 as null");
        }
        return map.containsKey(key);
    }

    public boolean containvalue(Map map, Object value) {
        return map.containsValue(value);
    }

    public Object get(Map map, String key) {
        // Chosen when the key's static type is String. Unlike get(Map, Object), this reads the map
        // directly, even a TSHashMap.
        return map.get(key);
    }

    public List keys(Map map) {
        // Copies the keys in the map's own iteration order into a new list, so later changes to
        // the map do not affect it.
        List keysList = new ArrayList<>();
        Set keys = map.keySet();
        Iterator iterator = keys.iterator();
        if (iterator != null) {
            while (iterator.hasNext()) {
                keysList.add(iterator.next());
            }
        }
        return keysList;
    }

    public Long size(Map map) {
        return (long) map.size();
    }

    public List toxmllist(String xmlString) {
        return EvaluateXmlFunction.toxmllist(xmlString);
    }

    public void put(Map map, Object entries) {
        int oldsize = map.size();

        // The entries argument must be a Map; the cast throws ClassCastException otherwise.
        putall(map, (Map) entries);

        if ((oldsize < 10000 && map.size() >= 10000) || (oldsize < 25000 && map.size() >= 25000) || (oldsize < 50000 && map.size() >= 50000)) {
            LOGGER.log(Level.SEVERE, "Map Element Length Check :: Current Length => {0}", new String[]{String.valueOf(map.size())});
        }

    }

    public void putall(Map map, Map entries) {
        int oldsize = map.size();

        // A TSHashMap converts entries through tsPutAll with this instance's format and factory;
        // any other map takes them as they are.
        if (map instanceof TSHashMap) {
            ((TSHashMap) map).tsPutAll(entries, userFormat, datatypeFactory, is24HrFormat);
        } else {
            map.putAll(entries);
        }

        if ((oldsize < 10000 && map.size() >= 10000) || (oldsize < 25000 && map.size() >= 25000) || (oldsize < 50000 && map.size() >= 50000)) {
            LOGGER.log(Level.SEVERE, "Map Element Length Check :: Current Length => {0}", new String[]{String.valueOf(map.size())});
        }
    }

    public Object remove(Map map, Object key) {
        // Returns the old value, or null if the key was absent.
        Object value = map.get(key);
        map.remove(key);
        return value;
    }

    public void clear(Map map) {
        map.clear();
    }

    public void put(Map map, Object key, Object value) {
        int oldsize = map.size();

        // A key-value pair passed as a key or value is only logged.
        if (key instanceof AbstractMap.SimpleEntry || value instanceof AbstractMap.SimpleEntry) {
            LOGGER.log(Level.SEVERE, "-----keyvalue used in put function-----");
        }

        if (map instanceof TSHashMap) {
            ((TSHashMap) map).tsPut(key, value, userFormat, datatypeFactory, is24HrFormat);
        } else {
            map.put(key, value);
        }

        if ((oldsize < 10000 && map.size() >= 10000) || (oldsize < 25000 && map.size() >= 25000) || (oldsize < 50000 && map.size() >= 50000)) {
            LOGGER.log(Level.SEVERE, "Map Element Length Check :: Current Length => {0}", new String[]{String.valueOf(map.size())});
        }
    }

    public Object get(Map map, Object key) {
        if (map instanceof TSHashMap) {
            // A TSHashMap lookup goes through tsGet with this instance's format and factory.
            return ((TSHashMap) map).tsGet(key, userFormat, datatypeFactory, is24HrFormat);
        }
        return map.get(key);
    }

    public Object getjson(String appliedVal, String key) {
        try {
            // Parses the whole text on every call and reads one top-level key; nested keys are not
            // followed.
            Map details = FunctionsUtil.tomap(appliedVal);
            return details.get(key);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while executing getjson", ex);
            ErrorConstants.fileError(102, "unparseableExcep", "unparsableDet", -1);
        }
        return null;
    }

    public TSCollection insert(TSCollection collection, Object value) {
        Long oldLength = collection.size();
        // insertall is used even for a single value, so the collection decides how to add it.
        collection.insertall(value);
        if ((oldLength < 10000 && collection.size() >= 10000) || (oldLength < 25000 && collection.size() >= 25000) || (oldLength < 50000 && collection.size() >= 50000)) {
            LOGGER.log(Level.SEVERE, "List Element Length Check :: Current Length => {0}", new String[]{String.valueOf(collection.size())});
        }
        return collection;
    }

    public TSCollection insertall(TSCollection collection, Map map) {
        collection.insertall(map);
        return collection;
    }

    public TSCollection insertall(TSCollection collection, List list) {
        collection.insertall(list);
        return collection;
    }

    public TSCollection insertall(TSCollection collection, TSCollection tscollection) {
        collection.insertall(tscollection);
        return collection;
    }

    public TSCollection update(TSCollection collection, Object index, Object value) {
        collection.update(index, value);
        return collection;
    }

    public Object delete(TSCollection collection, Object keys) {
        // The keys must be a List, or the cast throws ClassCastException.
        return collection.delete((List) keys);
    }

    public String remove(TSCollection collection, String target) {
        LOGGER.log(Level.SEVERE, "remove builtin is used with TSCollection as list and object");
        // Works on the collection's text form, not its elements: a literal remove of every
        // occurrence.
        return remove(tostring(collection), target.toString());
    }

    public TSCollection deleteall(TSCollection collection, List list) {
        collection.deleteall(list);
        return collection;
    }

    public Object deletekey(TSCollection collection, Object key) {
        return collection.deletekey(key);
    }

    public TSCollection deletekeys(TSCollection collection, List list) {
        collection.deletekeys(list);
        return collection;
    }

    public TSCollection deletekeys(TSCollection collection, Object obj) throws Exception {
        // Anything but a List files keysCollectionTypeReq. The argument must then be an ArrayList
        // for the casts below.
        if (!(obj instanceof List)) {
            ErrorConstants.fileError(102, "mismatchCollectionTypeErr", "keysCollectionTypeReq", new String[]{"deletekeys"}, -1);
        }
        // A single nested list is unwrapped: [[k1, k2]] deletes k1 and k2 rather than treating the
        // inner list as one key.
        if ((((ArrayList) obj).size()) == 1) {
            if (((ArrayList) obj).get(0) instanceof ArrayList) {
                collection.deletekeys((List) ((ArrayList) obj).get(0));
                return collection;
            }

            else if (((ArrayList) obj).get(0) instanceof TSCollection && ((TSCollection) ((ArrayList) obj).get(0)).getObj() instanceof TSArrayList) {
                collection.deletekeys((List) ((TSCollection) ((ArrayList) obj).get(0)).getObj());
                return collection;
            }
        }

        collection.deletekeys((List) obj);
        return collection;
    }

    public TSCollection sort(TSCollection collection) {
        // Ascending by default; returns the collection's own sorted result.
        return collection.sort(true);
    }

    public TSCollection sort(TSCollection collection, Boolean sortorder) {
        return collection.sort(sortorder);
    }

    public TSCollection _sort(TSCollection collection) {
        // sortin sorts in place, and the same collection is returned.
        collection.sortin(true);
        return collection;
    }

    public TSCollection _sort(TSCollection collection, Boolean sortorder) {
        collection.sortin(sortorder);
        return collection;
    }

    public TSCollection sortkey(TSCollection collection) {
        return collection.sortkey(true);
    }

    public TSCollection sortkey(TSCollection collection, Boolean sortorder) {
        return collection.sortkey(sortorder);
    }

    public TSCollection sortkey(Map map) {
        return sortkey(new TSCollection(map));
    }

    public TSCollection sortkey(Map map, Boolean sortorder) {
        return sortkey(new TSCollection(map), sortorder);
    }

    public TSCollection _sortkey(TSCollection collection) {
        collection.sortinkey(true);
        return collection;
    }

    public TSCollection _sortkey(TSCollection collection, Boolean sortorder) {
        collection.sortinkey(sortorder);
        return collection;
    }

    public Boolean containskey(TSCollection collection, Object key) {
        return collection.containskey(key);
    }

    public Boolean containsvalue(TSCollection collection, Object value) {
        return collection.containsvalue(value);
    }

    public Object get(TSCollection collection, Object key) {
        return collection.get(key);
    }

    public Object getkey(TSCollection collection, Object key) {
        return collection.getkey(key);
    }

    public Object getlastkey(TSCollection collection, Object key) {
        return collection.getlastkey(key);
    }

    public TSCollection keys(TSCollection collection) {
        return collection.keys();
    }

    public TSCollection values(TSCollection collection) {
        return collection.values();
    }

    public TSCollection distinct(TSCollection collection) {
        return collection.distinct();
    }

    public TSCollection intersect(TSCollection collection, TSCollection tscollection) {
        return collection.intersect(tscollection);
    }

    public TSCollection duplicate(TSCollection collection) {
        // Copies from index 0 to the collection's size, the whole range.
        return collection.duplicate(new Long(0), collection.size());
    }

    public TSCollection duplicate(TSCollection collection, Long fromInd) {
        if (collection.getObj() instanceof Map) {
            LOGGER.log(Level.SEVERE, "duplicate function on map with 1 argument:: fromInd = {0}", new Object[] {fromInd});
        }
        return collection.duplicate(fromInd, collection.size());
    }

    public TSCollection duplicate(TSCollection collection, Long fromInd, Long endInd) {
        if (collection.getObj() instanceof Map) {
            LOGGER.log(Level.SEVERE, "duplicate function on map with 2 arguments:: fromInd = {0}:: endInd = {1}", new Object[] {fromInd, endInd});
        }
        return collection.duplicate(fromInd, endInd);
    }

    public Long size(TSCollection collection) {
        return collection.size();
    }

    public void clear(TSCollection collection) {
        collection.clear();
    }

    public Boolean isempty(TSCollection collection) {
        return collection.isempty();
    }

    public boolean containkey(TSCollection collection, Object key) {
        // Casts the collection to a map first; a failed cast files the argument type error naming
        // containkey.
        return containkey(getMapTypeCollection(collection, "containkey"), key);
    }

    public boolean containvalue(TSCollection collection, Object value) {
        return containvalue(getMapTypeCollection(collection, "containvalue"), value);
    }

    public Object get_map_string(Map map, Object key) {
        // Returns the value's text form; the key must be present.
        return map.get(key).toString();
    }

    public Object getjson(Map appliedVal, String key) {
        return appliedVal.get(key);
    }

    public TSCollection intersect(List list, TSCollection tscollection) {
        return new TSCollection(list).intersect(tscollection);
    }

    public TSCollection intersect(TSCollection collection, List list) {
        return collection.intersect(new TSCollection(list));
    }

    public TSCollection reverse(TSCollection collection) {
        return collection.reverse();
    }

    public Long indexof(TSCollection collection, String str) {
        LOGGER.log(Level.SEVERE, "indexof builtin is used with TSCollection and string");
        // Searches the collection's text form, not its elements.
        return indexof(tostring(collection), str);
    }

    public Long lastindexof(TSCollection collection, String str) {
        LOGGER.log(Level.SEVERE, "lastindexof builtin is used with TSCollection and string");
        return lastindexof(tostring(collection), str.toString());
    }

    public TSArrayList getListTypeCollection(TSCollection collection, String functionName) {
        try {
            // A failed cast to a list files collectiondatatypeErr with the calling function's
            // name, and null is returned if that call comes back.
            return (TSArrayList) DataTypes.typeCast(collection, DataTypes.DelugeType.LIST, getUserFormat(), getToTimeZone(), getFromTimeZone(), null, null, is24HrFormat);
        } catch (Exception e) {
            ErrorConstants.fileError(102, "dataTypError", "collectiondatatypeErr", new String[]{functionName}, -1);
        }
        return null;
    }

    public TSHashMap getMapTypeCollection(TSCollection collection, String functionName) {
        try {
            // A failed cast to a map files argumentsTypeCastErrForBuiltIns naming the collection
            // type, the map type and the function.
            return (TSHashMap) DataTypes.typeCast(collection, DataTypes.DelugeType.MAP, getUserFormat(), getToTimeZone(), getFromTimeZone(), null, null, is24HrFormat);
        } catch (Exception e) {
            ErrorConstants.fileError(102, "dataTypError", "argumentsTypeCastErrForBuiltIns", new String[] {DataTypes.DelugeType.COLLECTION.getTypeAsString(), FunctionsUtil.getDataTypeText("MAP"), functionName}, -1);
        }
        return null;
    }

    // Tries each accepted type in turn and returns the first successful cast.
    public Object getTypeCastedArgumentValue(Object val, String functionName, String appliedType, int argInd, boolean isTask) {
        // Index 0 takes the types the function accepts as its applied value. Other indexes take
        // the types of argument argInd − 1, from the task table when isTask is set.
        List<String> possibleTypes = new ArrayList<>();
        if (argInd == 0) {
            possibleTypes = (ArrayList) DelugeFunctionUtil.PossibleAppliedDataTypes(functionName);
        } else {
            for (DataTypes.DelugeType eachDelugeType : isTask ? DelugeFunctionUtil.getTaskArgTypes(functionName, appliedType, argInd - 1) : DelugeFunctionUtil.getArgTypes(functionName, appliedType, argInd - 1)) {
                possibleTypes.add(eachDelugeType.toString());
            }
        }
        // The general collection type is removed so only concrete types are tried.
        possibleTypes.remove(DataTypes.DelugeType.COLLECTION.getTypeAsString());
        for (String eachType : possibleTypes) {
            // For the function "get", text is tried only when the value's text starts with "<".
            // Otherwise a list or map value would cast to text before reaching its own type.
            if (functionName.equalsIgnoreCase("get") && !val.toString().startsWith("<") && eachType.equalsIgnoreCase(DataTypes.DelugeType.STRING.getTypeAsString())) {
                continue;
            }
            // The first type whose cast succeeds wins, so the order of the candidate list decides
            // ambiguous cases; every failure is ignored until the list runs out.
            try {
                return EvalExpression.typeCastAdditionalTypes(val, DataTypes.DelugeType.fromStringType(eachType), userFormat, Boolean.valueOf(is24HrFormat));
            } catch (Exception e) {
                /* ignore and continue */
            }
        }
        ErrorConstants.fileError(102, "dataTypError", "argumentsTypeCastErrForBuiltIns", new String[] { FunctionsUtil.getDataTypeText(DataTypes.DelugeType.getDataType(val).getTypeAsString()), FunctionsUtil.getDataTypeText(possibleTypes.toString()),
                functionName }, -1);
        return null;
    }

    public String htmlencode(String str) {
        // Escapes &, <, >, " and characters with named HTML 4 entities, such as é to &eacute;.
        return StringEscapeUtils.escapeHtml4(str);
    }

    public String htmldecode(String str) {
        // Reverses named and numeric HTML 4 entities; unknown entities stay as written.
        return StringEscapeUtils.unescapeHtml4(str);
    }


    public String xmlencode(String str) {
        // Escapes &, <, >, " and ', and handles the characters XML 1.1 restricts or forbids.
        return StringEscapeUtils.escapeXml11(str);
    }

    public String xmldecode(String str) {
        return StringEscapeUtils.unescapeXml(str);
    }

    public static String encodeurl(String url) {
        try {
            // Form encoding as used in query strings: a space becomes "+", not "%20", so "a b&c"
            // gives "a+b%26c".
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            String errorMessage = ex.getMessage();
            if (errorMessage == null) {
                errorMessage = "Internal Exception";
            }
            ErrorConstants.fileError(102, "internalExcep", "internalExcep", new String[]{errorMessage}, -1);
            return null;
        }
    }

    public static String encodeurl(Long url) {
        // Each non-text overload encodes the value's toString form, so a map is encoded as its
        // "{k=v}" text.
        return encodeurl(url.toString());
    }

    public static String encodeurl(Map url) {
        return encodeurl(url.toString());
    }

    public static String encodeurl(List url) {
        return encodeurl(url.toString());
    }

    public static String encodeurl(Date url) {
        return encodeurl(url.toString());
    }

    public static String encodeurl(Timestamp url) {
        return encodeurl(url.toString());
    }

    public static String encodeurl(BigDecimal url) {
        return encodeurl(url.toString());
    }

    public static String encodeurl(Boolean url) {
        return encodeurl(url.toString());
    }
}
