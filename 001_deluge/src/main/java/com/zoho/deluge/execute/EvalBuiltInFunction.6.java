package com.zoho.deluge.execute;
import com.zoho.commons.db.rdbms.datatype.Time;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.error.ErrorConstants;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.Year;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EvalBuiltInFunction {

	/**
	 * This list is static and shared by every instance. A change made through one instance is seen
	 * by all callers.
	 */
	static List<String> default_weekends = new ArrayList<String>();

	private String fromTimeZone;

	private static final Logger LOGGER = Logger.getLogger(EvalBuiltInFunction.class.getName());

	public Long noOfBusinessDay(Long startDate1, Long endDate1, List weekend, List holidays) {
		LOGGER.log(Level.SEVERE,"-----No Of Bussiness Day-----");
		LocalDate sd = new java.sql.Date(startDate1).toLocalDate();
		LocalDate ed = new java.sql.Date(endDate1).toLocalDate();
		// The span is counted between local dates, so the time of day in either argument never
		// changes it.
		int numofDays = (int) ChronoUnit.DAYS.between(sd, ed);
		List<Integer> weekendListInt = new ArrayList<Integer>();
		List<Date> holidaysList = new ArrayList<Date>();
		businessDayWrapper(weekend, holidays, weekendListInt, holidaysList);
		Calendar cal = Calendar.getInstance();
		// The calendar starts at the earlier of the two instants, so both loops can always step
		// forward.
		if (numofDays < 0) {
			cal.setTimeInMillis(endDate1);
		} else {
			cal.setTimeInMillis(startDate1);
		}
		long noOfworkdys = numofDays;
		// The day-by-day loops are skipped only when both lists are empty. In that case the plain
		// calendar-day difference is returned.
		if (!(weekend.isEmpty() && holidays.isEmpty())) {
			// Only one of the two loops runs: the first when the end date is later, the second
			// when it is earlier. Both step forward one day before testing, so the starting day is
			// skipped and the last day is counted. From Monday to Friday with a Saturday/Sunday
			// weekend, Tuesday to Friday are tested, giving 4.
			for (int i = 1; i <= numofDays; i++) {
				cal.add(Calendar.DATE, +1);
				if (!isWorkingDay(cal, weekendListInt, holidaysList)) {
					noOfworkdys -= 1;
				}
			}
			// A negative span walks forward from the end date and adds back each non-working day,
			// so the result stays negative. From Friday back to Monday gives -4.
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
		return addbusinessday(startDate, days);
	}

	/**
	 * The start is truncated to midnight, so its time of day never affects the result.
	 */
	public Date workday(Timestamp startDate, Long days) {
		return workday(todate(startDate), days);
	}

	public Date workday(Date startDate, Long days, List weekends) {
		return addbusinessday(startDate, days, weekends);
	}

	public Date workday(Date startDate, Long days, TSCollection weekends) {
		// TSCollection arguments are converted to plain lists under the function name "workday"
		// before use.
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
		Object toRet = null;
		try {
			toRet = DataTypes.convertStringToDate(text, getUserFormat());
			// A date-time result is cut down to its date at local midnight.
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
		return new java.sql.Date(millis);
	}

	public java.sql.Date todate(BigDecimal number) {
		try {
			// longValueExact throws when there is a fractional part or the value is outside the
			// long range: 2.0 converts, 1.5 does not.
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
		return todate(date.getTime());
	}  

	/**
	 * Truncates to midnight in the JVM default time zone, so 14:35:20.250 becomes 00:00:00.000 of
	 * the same local day.
	 */
	public java.sql.Date todate(Timestamp timestamp) {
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
			// Only a ParseException is caught here. Any other exception from the parser reaches
			// the caller.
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

	/**
	 * The format is ignored; the millis are used as given.
	 */
	public java.sql.Date todate(Long millis, String format) {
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
		// Unlike todate(Timestamp), this keeps the time-of-day millis.
		return todate(timestamp.getTime());
	}

	public java.sql.Date Datevalue(String text, String dateFormat) {
		Object toRet = null;
		// With a null format no parsing is tried, and the error is filed below.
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
			// Passes false where the format-taking overloads pass true.
			toRet = DataTypes.convertStringToDate(text, getUserFormat(), false);
			if(toRet instanceof java.sql.Date) {
				toRet = totime((java.sql.Date)toRet); 
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "totime builtin is used with unparsable String");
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
			// The same exactness rule as todate(BigDecimal): 1.5 or a value beyond the long range
			// is reported as unparsable.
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
		return totime(date.getTime());
	} 
	public Timestamp totime(Timestamp timestamp) {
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
		// Text without a colon gets a midnight time appended, so "x" is parsed as "x 00:00:00". A
		// ParseException is thrown to the caller.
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

	/**
	 * The format is ignored; the millis are used as given.
	 */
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
		// Parses first, then converts using the instance's fromTimeZone together with toZone.
		Timestamp ts = totime(text, format);
		ts = DataTypes.convertTimeZone(ts, toZone,fromTimeZone);
		return ts;
	}
	public Timestamp totime(Long millis, String fromZone, String toZone) throws ParseException {
		Timestamp ts = new Timestamp(millis);
		ts = DataTypes.convertTimeZone(ts, fromZone, toZone);
		return ts;
	}

	//function todatetime
	public Timestamp todatetime(String text) throws ParseException {
		return totime(text);
	}

	public Timestamp todatetime(Long millis) {
		return totime(millis);
	} 

	public Timestamp todatetime(BigDecimal number) { 
		return totime(number);
	}

	/**
	 * These overloads return nothing. They only file a conversion error through totime1.
	 */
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
		// Only wall-clock fields down to minutes are kept, so seconds and millis are dropped. The
		// month from Timestamp is zero-based, hence the +1.
		LocalDateTime dt1 = Year.of(startDate.getYear()).atMonth(startDate.getMonth()+1).atDay(startDate.getDate()).atTime(startDate.getHours(), startDate.getMinutes());
		// Short ids found in ZoneId.SHORT_IDS are mapped to their region id before ZoneId.of.
		// ZoneId.of throws for a null or unknown id.
		String timeZone = ZoneId.SHORT_IDS.containsKey(fromTimeZone) ? ZoneId.SHORT_IDS.get(fromTimeZone) : fromTimeZone;
		// Each end gets the offset in force at its own moment, so a daylight-saving change between
		// them shifts the hour count.
		OffsetDateTime date1 =dt1.atOffset( dt1.atZone(ZoneId.of(timeZone)).getOffset());

		LocalDateTime dt2 = Year.of(endDate.getYear()).atMonth(endDate.getMonth()+1).atDay(endDate.getDate()).atTime(endDate.getHours(), endDate.getMinutes());
		OffsetDateTime date2 =dt2.atOffset(dt2.atZone(ZoneId.of(timeZone)).getOffset());

		// HOURS.between truncates toward zero: 1 h 59 min gives 1 and -1 h 59 min gives -1.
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
		// The result is rounded to the nearest hour: 90 minutes gives 2 and -90 minutes gives -1,
		// because Math.round rounds halves upward.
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
			Instant stIns = startDate instanceof Timestamp ? ((Timestamp) startDate).toInstant() : new Date(((Date)startDate).getTime()).toInstant();
			Instant endIns = endDate instanceof Timestamp ? ((Timestamp) endDate).toInstant() : new Date(((Date)endDate).getTime()).toInstant();
			Duration duration = Duration.between(stIns, endIns);
			// Each part is made positive and not padded, so -3 h 5 min 7 s and +3 h 5 min 7 s both
			// give "3:5:7". The sign of the span is lost.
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
		// Integer division truncates toward zero: 59 days gives 1 and -45 days gives -1.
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
		// Integer division truncates toward zero: 730 days gives 2 and 364 days gives 0.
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
		long MILLIS_PER_DAY = 1000*60*60*24;
		long msDiff = (endDate.getTime() - startDate.getTime());
		// The millisecond difference is rounded to the nearest whole day: 36 hours gives 2, and a
		// 23-hour daylight-saving day gives 1. 86,400,000 fits in an int, so the constant does not
		// overflow.
		long retVal = Math.round((double)(msDiff)/MILLIS_PER_DAY);
		return retVal;
	}

	public Long days360(Timestamp startDate, Timestamp endDate) {
		// Timestamp arguments are truncated to local midnight first, so only calendar days count.
		// Two Date arguments keep their time of day.
		return days360(todate(startDate), todate(endDate));
	}

	public Long days360(Date startDate, Timestamp endDate) {
		return days360(startDate, todate(endDate));
	}

	public Long days360(Timestamp startDate, Date endDate) {
		return days360(todate(startDate), endDate);
	}

	public Long workdaysbetween(Timestamp startDate, Timestamp endDate) {
		// Uses the shared default weekend list.
		return workdaysbetween(startDate, endDate, default_weekends); 
	}

}
