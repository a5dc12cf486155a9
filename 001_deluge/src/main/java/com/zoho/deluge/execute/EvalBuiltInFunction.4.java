package com.zoho.deluge.execute;
import com.ibm.icu.text.RuleBasedNumberFormat;
import com.ibm.icu.util.ULocale;
import com.zoho.commons.db.rdbms.datatype.Time;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.function.DelugeFunctionUtil;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class EvalBuiltInFunction {

    /**
     * Maps lower-case English day names to Calendar day constants. The ids follow Calendar, Sunday
     * 1 to Saturday 7, not the declaration order.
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

        MyDayOfWeek(int id, String day) {
            this.day_of_week = id;
            this.week_day = day;
        }

        public int getId() {
            return this.day_of_week;
        }

        public String getValue() {
            return this.week_day;
        }

        /**
         * Exact, case-sensitive match. Callers lower-case first, and an unknown name returns null.
         */
        public static MyDayOfWeek getValue(String week_day) {
            for (MyDayOfWeek day : MyDayOfWeek.values()) {
                if (week_day.equals(day.getValue())) {
                    return day;
                }
            }
            return null;
        }
    }
    
    static SimpleDateFormat twentyFourHrsformat = new SimpleDateFormat("HH:mm");
    static SimpleDateFormat twentyFourHrsformatWithSec = new SimpleDateFormat("HH:mm:ss");
    /**
     * hh runs 01 to 12 and aa prints the AM/PM marker.
     */
    static SimpleDateFormat tweleveHrsformat = new SimpleDateFormat("hh:mm aa");
    static SimpleDateFormat tweleveHrsformatWithSec = new SimpleDateFormat("hh:mm:ss aa");

    /**
     * These are appended after the " d'<suffix>' " day prefix in getReadableDateTime. The comma
     * before the time has no space after it.
     */
    static String date_twentyFourHrsformatWithSec = "MMMM yyyy,HH:mm:ss";
    static String date_twentyFourHrsformatWithoutSec = "MMMM yyyy,HH:mm";
    static String date_tweleveHrsformatWithSec = "MMMM yyyy,hh:mm:ss a";
    static String date_tweleveHrsformatWithoutSec = "MMMM yyyy,hh:mm a";

        public static BigDecimal sqrt(Long value) {
        // Computed in double precision. A negative input gives NaN, which BigDecimal.valueOf
        // rejects with NumberFormatException.
        BigDecimal output = BigDecimal.valueOf(Math.sqrt(Double.valueOf("" + value)));
        return output;
    }

    public static BigDecimal tan(BigDecimal value) {
        // The argument is taken in radians.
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
        // The long is widened to double, so 180 gives about 3.141592653589793.
        BigDecimal output = BigDecimal.valueOf(Math.toRadians(value.longValue()));
        return output;
    }

    private final Pattern long_pattern = Pattern.compile("0[xX][A-Fa-f0-9]+");
    
    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(EvalBuiltInFunction.class.getName());

    public BigDecimal todecimal(String value) { 
        try {
            BigDecimal result = new BigDecimal(value);
        // Scale 0 means the text had no fractional digits, so "12" is logged while "12.0" (scale
        // 1) is not. Exponent forms such as "1E3" have negative scale and are not logged either.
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
        // The result is exact with scale 0.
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
            // A 0x or 0X prefix is stripped and the rest parsed in base 16, so "0x1F" gives 31.
            // More than 16 hex digits, or 16 with the top bit set, exceeds Long.MAX_VALUE and
            // throws NumberFormatException, which the catch below handles.
            if (value != null && long_pattern.matcher(value).matches()) {
                convertVal = Long.parseLong(value.substring(2), 16);
            } else if (value.contains(".")) {
                // Decimal text is truncated toward zero by longValue, so "2.9" gives 2 and "-2.9"
                // gives -2.
                BigDecimal d = new BigDecimal(value);
                convertVal = d.longValue();
            } else {
                convertVal = new Long(value);
            }
            return convertVal;
        } catch (NumberFormatException nfe) {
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
        return value.longValue();
    }

    public Long tolong(Boolean bool) {
        LOGGER.log(java.util.logging.Level.SEVERE, ":: toLong is used with Boolean");
        return null;
    }

    /**
     * Truncates to midnight in the JVM default zone and returns that instant in epoch millis. The
     * Timestamp overload keeps the time of day. Overload choice follows the static type, so a
     * Timestamp passed as a Date comes here.
     */
    public Long tolong(Date date) {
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
        return unixepoch(time, getFromTimeZone());
    }

    /**
     * Reads the timestamp's wall-clock text in the JVM default zone, then parses the same text in
     * timeZone. The result is the epoch millis of that reading taken in the given zone: 10:00 read
     * as UTC+05:30 lands 5.5 hours before 10:00 UTC. The SSS field carries milliseconds across the
     * round trip. An unknown zone ID makes TimeZone.getTimeZone return GMT.
     */
    public Long unixepoch(String time, String timeZone) throws ParseException {
        if (time != null) {
            TimeZone timezone = TimeZone.getTimeZone(timeZone);
            Timestamp timestamp = totime(time);
            SimpleDateFormat dfm = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss SSS");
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
        return tolong(value);
    }

    public Long tonumber(Long value) {
        return tolong(value);
    }

    public Long tonumber(BigDecimal value) {
        return tolong(value);
    }

    /**
     * Unlike tolong, which only logs and returns null for Boolean, List and Map, tonumber files a
     * conversion error for these types.
     */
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
        // Any fractional part is dropped first, so 255.9 gives "ff". Negatives print as 64-bit
        // two's complement, so -1 gives "ffffffffffffffff", in lower case with no 0x prefix.
        return Long.toHexString(value.longValue());
    }

    public Object tohex(Long value) {
        LOGGER.log(java.util.logging.Level.SEVERE, "tohex{0}", new Object[]{value});
        return Long.toHexString(value.longValue());
    }

    public String towords(BigDecimal number,String language) {
        if(number == null || language == null){
            ErrorConstants.fileError(102, "unexpectedValue", number ==null ? "numbercannotbenull":"languagecannotbenull" , new String[0], -1);
        }
        if(language.equals("")) {
            ErrorConstants.fileError(102, "unexpectedValue","languagecannotbeempty", new String[0], -1);
        }
        // Only the minus sign is dropped before the length check, so "-123.45" counts as 6
        // characters, the decimal point included.
        String numberString = number.toString().startsWith("-") ? number.toString().replace("-","") : number.toString();

        int maxLengthSupported = (Integer) DelugeFunctionUtil.Functions_Default_Limits.MAXIMUM_DECIMAL_LENGTH_SUPPORTED_FOR_TOWORDS.getLimitation();
       
        if (numberString.length() > maxLengthSupported) {
            ErrorConstants.fileError(102, "unexpectedValue", "exceedsMaximumDecimalLimit", new String[0], -1);
        }
        // Lower-casing lets "FR" match "fr". "en-gb" maps to a null locale, and so does an
        // unrecognised name after its error is filed. Both fall back to the no-locale SPELLOUT
        // constructor below, which uses ICU's default locale.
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
        // Both limits are inclusive, so a number equal to either bound is still formatted.
        if (number > maxPositiveNumber || number < maxNegativeNumber ){
            ErrorConstants.fileError(102, "unexpectedValue", "exceedsMaximumLimit", new String[0], -1);
        }
        ULocale locale = Language.getLanguage(language.toLowerCase());
        RuleBasedNumberFormat formatter = locale == null? new RuleBasedNumberFormat(RuleBasedNumberFormat.SPELLOUT) : new RuleBasedNumberFormat(locale,RuleBasedNumberFormat.SPELLOUT);
        return formatter.format(number);
    }

    /**
     * The name field is never read by the lookup. getLanguage matches on its own switch, so a new
     * constant also needs a case there.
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
        return getSeconds(dt.getTime());
    }

    public Long getseconds(Date date) {
        return getSeconds(date.getTime());
    }

    public Long getseconds(Time time) {
        return Long.parseLong("" + time.getSecond());
    }

    /**
     * All of these field helpers read the calendar in the JVM default zone and locale, so the same
     * instant can give a different hour or day under another zone.
     */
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
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMilliSec);
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12.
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
        // Calendar numbering: Sunday is 1 and Saturday is 7.
        return (long) cal.get(Calendar.DAY_OF_WEEK);
    }

    public Long getweekofyear(Timestamp dt, String day) {
        // The day name is lower-cased before lookup. A name outside the seven English names yields
        // null, and getWeekOfYear then files invalidFirstDayOfWeek and returns null.
        return getWeekOfYear(dt.getTime(), MyDayOfWeek.getValue(day.toLowerCase()));
    }

    public Long getweekofyear(Date date, String day) {
        return getWeekOfYear(date.getTime(), MyDayOfWeek.getValue(day.toLowerCase()));
    }

    public Long getweekofyear(Timestamp dt) {
        return getWeekOfYear(dt.getTime(), MyDayOfWeek.SUNDAY);
    }

    public Long getweekofyear(Date date) {
        return getWeekOfYear(date.getTime(), MyDayOfWeek.SUNDAY);
    }

    /**
     * The week number depends on the chosen first day and on the default locale's minimum days in
     * the first week. Days at the very end of a year can therefore report week 1.
     */
    public Long getWeekOfYear(Long timeMilliSec, MyDayOfWeek firstDayOfWeek) {
        if(firstDayOfWeek!=null){
        Calendar cal = Calendar.getInstance();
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
        return (long) cal.get(Calendar.DAY_OF_YEAR);
    }

    public String gettime(Timestamp date) {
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
        // Only 12 selects the 12-hour patterns. Any other value, 24, 0 or 13 alike, gives 24-hour
        // output.
        if (12L == (format)) {
            dateFormat = showSeconds ? tweleveHrsformatWithSec : tweleveHrsformat;
        } else {
            dateFormat = showSeconds ? twentyFourHrsformatWithSec : twentyFourHrsformat;
        }
        return dateFormat.format(date);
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
        // The suffix comes from the same Calendar the pattern formats, so it always agrees with
        // the printed day.
        String dayNumberSuffix = getOrdinalSuffix(cal.get(Calendar.DAY_OF_MONTH));
        // The suffix is quoted so SimpleDateFormat prints it literally, and the leading space is
        // part of the result. Day 22 gives " 22nd", then the full month name and year.
        DateFormat dateFormat = new SimpleDateFormat(" d'" + dayNumberSuffix + "' MMMM yyyy");
        return dateFormat.format(cal.getTime());
    }

    public static String getOrdinalSuffix(int value) {
        // Picks the English ordinal suffix for a day number. The difference equals 10 only when
        // the tens digit is 1, so 11, 12, 13 and 111 get "th", while 21 gives 21-1=20 and gets
        // "st". Negative input leaves a non-positive tens remainder and falls through to "th".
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
        if (12L == (format)) {
            dateFormat = showSeconds ? new SimpleDateFormat(" d'" + dayNumberSuffix + "' " + date_tweleveHrsformatWithSec) : new SimpleDateFormat(" d'" + dayNumberSuffix + "' " + date_tweleveHrsformatWithoutSec);
        } else {
            dateFormat = showSeconds ? new SimpleDateFormat(" d'" + dayNumberSuffix + "' " + date_twentyFourHrsformatWithSec) : new SimpleDateFormat(" d'" + dayNumberSuffix + "' " + date_twentyFourHrsformatWithoutSec);
        }
        return dateFormat.format(cal.getTime());
    }

}
