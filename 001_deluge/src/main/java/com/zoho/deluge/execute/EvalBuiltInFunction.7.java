package com.zoho.deluge.execute;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.collectionobject.TSHashMap;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.v1.core.datatype.DatatypeFactory;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONObject;

public class EvalBuiltInFunction {
	/**
	 * Ids follow Calendar.DAY_OF_WEEK numbering (SUNDAY = 1 through SATURDAY = 7), so getId() can
	 * be compared directly with cal.get(Calendar.DAY_OF_WEEK).
	 */
	public static enum MyDayOfWeek {

		SATURDAY(7, "saturday"), SUNDAY(1, "sunday"), MONDAY(2, "monday"), TUESDAY(3, "tuesday"), WEDNESDAY(4,
				"wednesday"), THURSDAY(5, "thursday"), FRIDAY(6, "friday");

		private int day_of_week;
		private String week_day;

		MyDayOfWeek(int id, String day) {
			this.day_of_week = id;
			this.week_day = day;
		}

		public int getId() {
			return day_of_week;
		}

		public String getValue() {
			return week_day;
		}

		/**
		 * Matching is exact and case-sensitive against the lowercase names, and the result is null
		 * when nothing matches.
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

	/**
	 * Static, so it is shared by every instance; each overload without a weekend argument passes
	 * this same list.
	 */
	static List<String> default_weekends = new ArrayList<String>();

	private String userFormat;
	private String fromTimeZone;
	private String toTimeZone;
	private DatatypeFactory datatypeFactory;
	private boolean is24HrFormat = true;

	private static final Logger LOGGER = Logger.getLogger(EvalBuiltInFunction.class.getName());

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
		return this.noOfBusinessDay(startDate, endDate, weekend, holidays);
	}

	/**
	 * Holidays match on the calendar date only, so a holiday's time of day is ignored. Both sides
	 * become LocalDate in the default time zone. containsList only serves as a found flag.
	 */
	public boolean isWorkingDay(Calendar cal, List<Integer> weekendListInt, List<Date> holidaysList) {
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		List<LocalDate> containsList = new ArrayList<LocalDate>();
		LocalDate passedDate = new java.sql.Date(cal.getTimeInMillis()).toLocalDate();
		for (Date d : holidaysList) {
			LocalDate sd = new java.sql.Date(d.getTime()).toLocalDate();
			if (sd.equals(passedDate)) {
				containsList.add(passedDate);
				break;
			}
		}
		boolean isWorkingDay = containsList.isEmpty() && !weekendListInt.contains(dayOfWeek);
		return isWorkingDay;
	}

	/*
	 * Date,timestamp etc., functions
	 */
	public List workdayslist(Timestamp startDate, Timestamp endDate) {
		return this.workdayslist(startDate, endDate, default_weekends);
	}

	public List workdayslist(Timestamp startDate, Timestamp endDate, List weekend) {
		return this.workdayslist(startDate, endDate, weekend, new ArrayList<>());
	}

	/**
	 * Collection arguments are turned into plain lists through getListTypeCollection before the
	 * range is built.
	 */
	public List workdayslist(Timestamp startDate, Timestamp endDate, TSCollection collection) {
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

	/**
	 * Both ends are included: the loop runs numofDays + 1 times, so equal start and end dates give
	 * one entry. If the end falls before the start, numofDays is negative and the result is empty.
	 */
	public List daysBetweenList(long startDate, long endDate, List weekend, List holidays) {
		LocalDate sd = new java.sql.Date(startDate).toLocalDate();
		LocalDate ed = new java.sql.Date(endDate).toLocalDate();
		// The day count comes from local dates, so the times of day do not affect it. Each listed
		// date keeps the start's time of day.
		int numofDays = (int) ChronoUnit.DAYS.between(sd, ed);
		List<Integer> weekendListInt = new ArrayList<Integer>();
		List<Date> holidaysList = new ArrayList<Date>();
		// The two empty lists are filled through businessDayWrapper, and isWorkingDay reads them
		// afterwards.
		this.businessDayWrapper(weekend, holidays, weekendListInt, holidaysList);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startDate);
		ArrayList datesList = new ArrayList();

		for (int i = 0; i <= numofDays; i++) {
			datesList.add(cal.getTime());
			// With no weekend days and no holidays given, nothing is filtered and every day in the
			// range is returned.
			if (!weekend.isEmpty() || !holidays.isEmpty()) {
				if (!isWorkingDay(cal, weekendListInt, holidaysList)) {
					// cal.getTime() builds a new Date equal to the one just added, so this removes
					// that entry.
					datesList.remove(cal.getTime());
				}
			}
			// Stepping by calendar day keeps the same time of day even across a daylight-saving
			// change.
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}

		return datesList;
	}

	public List daysBetweenList(Timestamp startDate, Timestamp endDate) {
		LocalDate sd = new java.sql.Date(startDate.getTime()).toLocalDate();
		LocalDate ed = new java.sql.Date(endDate.getTime()).toLocalDate();
		// Stream.limit throws IllegalArgumentException when the end falls before the start,
		// because the count is then negative.
		int numofDays = (int) ChronoUnit.DAYS.between(sd, ed);
		// Consecutive dates from the start date, the end date excluded
		List<LocalDate> daysRange = Stream.iterate(sd, date -> date.plusDays(1)).limit(numofDays)
				.collect(Collectors.toList());
		return daysRange;
	}

	public Timestamp previousweekday(Timestamp date, String weekdayName) {
		return new Timestamp(this.iterateweekday(this.todate(date), weekdayName, false));

	}

	public java.util.Date previousweekday(Date date, String weekdayName) {
		return new java.sql.Date(this.iterateweekday(date, weekdayName, false));
	}

	public Timestamp nextweekday(Timestamp date, String weekdayName) {
		return new Timestamp(this.iterateweekday(this.todate(date), weekdayName, true));
	}

	public java.util.Date nextweekday(Date date, String weekdayName) {
		return new java.sql.Date(this.iterateweekday(date, weekdayName, true));
	}

	/**
	 * The do-while always moves at least one day first. A date that already falls on the named
	 * weekday therefore gives the date a full week later or earlier. The time of day is carried
	 * over.
	 */
	public long iterateweekday(Date date, String weekdayName, boolean forward) {
		// valueOf throws IllegalArgumentException for a name that is not a weekday. Case does not
		// matter here because of toUpperCase().
		int weekday = MyDayOfWeek.valueOf(weekdayName.toUpperCase()).getId();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date.getTime());
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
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
		return this.addmonth(date, months);
	}

	public java.util.Date edate(Timestamp date, Long months) {
		return this.edate(this.todate(date), months);
	}

	/**
	 * The month offset may be negative or above 11, and the lenient Calendar moves the year to
	 * match. For example, November with months = 3 lands on February of the next year.
	 */
	public java.util.Date eomonth(java.util.Date date, Long months) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date.getTime());
		int basemonth = cal.get(Calendar.MONTH);
		int computemonth = basemonth + months.intValue();
		cal.set(Calendar.YEAR, cal.get(Calendar.YEAR));
		// The day is set to 1 before the month changes. Without this, a day such as the 31st would
		// overflow into the following month, and the last-day lookup would then use the wrong
		// month. For example, 31 Jan + 1 would become early March.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.MONTH, computemonth);
		cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
		return new java.sql.Date(cal.getTimeInMillis());
	}

	public java.util.Date eomonth(Timestamp date, Long months) {
		return this.eomonth(this.todate(date), months);
	}

	public java.util.Date tostartofweek(java.util.Date date) {
		// The Date variant keeps the time of day, while the Timestamp variant below zeroes it.
		return new java.sql.Date(this.subday(date, this.getdayofweek(date) - 1).getTime());
	}

	public Timestamp tostartofweek(Timestamp date) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(this.subday(date, this.getdayofweek(date) - 1).getTime());
		this.setTimeToZero(cal);
		return new Timestamp(cal.getTimeInMillis());
	}

	public java.util.Date tostartofmonth(java.util.Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(((java.util.Date) date).getTime());
		// getActualMinimum(DAY_OF_MONTH) is always 1. The time of day is not cleared here, unlike
		// the Timestamp overload.
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
		return new java.sql.Date(cal.getTimeInMillis());
	}

	public Timestamp tostartofmonth(Timestamp date) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(((Timestamp) date).getTime());
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
		this.setTimeToZero(cal);
		return new Timestamp(cal.getTimeInMillis());
	}

	public java.util.Date tostartofyear(java.util.Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(((java.util.Date) date).getTime());
		// The day is set before the month. The minimums are day 1 and month 0, January.
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
		cal.set(Calendar.MONTH, cal.getActualMinimum(Calendar.MONTH));
		return new java.sql.Date(cal.getTimeInMillis());
	}

	public Timestamp tostartofyear(Timestamp date) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(((Timestamp) date).getTime());
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
		cal.set(Calendar.MONTH, cal.getActualMinimum(Calendar.MONTH));
		this.setTimeToZero(cal);
		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * This changes the calendar passed in and returns nothing.
	 */
	public void setTimeToZero(Calendar cal) {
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

	/**
	 * The result counts only whole months, regardless of argument order. For example, if the
	 * months differ by 2 while the start's day (10) is below the end's day (15), the second month
	 * is not complete and the result is 1.
	 */
	public Integer totalmonths(java.util.Date startDate, java.util.Date endDate) {
		int totalmonths = (int) (this.getmonth(startDate) - this.getmonth(endDate));
		int yeardiff = (int) (this.getyear(startDate) - this.getyear(endDate));
		// The year difference is folded in, so 1 Dec to 1 Feb of the next year gives -12 + 10 = -2
		// before the absolute value is taken.
		int monthsBetween = (yeardiff * 12) + totalmonths;
		if (monthsBetween > 0) {
			if (this.getday(startDate) < this.getday((java.util.Date) endDate)) {
				monthsBetween -= 1;
			}
		} else if (monthsBetween < 0) {
			if (this.getday((java.util.Date) endDate) < this.getday(startDate)) {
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
		// Integer division truncates, so 23 whole months give 1 year.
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

	/**
	 * Same rule as totalmonths, but every call also logs at SEVERE.
	 */
	public Integer monthsdiff(java.util.Date startDate, java.util.Date endDate) {

		LOGGER.log(Level.SEVERE, ":::monthsdiff::usage::stats:::");

		int monthsdiff = (int) (this.getmonth(startDate) - this.getmonth(endDate));
		int yeardiff = (int) (this.getyear(startDate) - this.getyear(endDate));
		int monthsBetween = (yeardiff * 12) + monthsdiff;
		if (monthsBetween > 0) {
			if (this.getday(startDate) < this.getday((java.util.Date) endDate)) {
				monthsBetween -= 1;
			}
		} else if (monthsBetween < 0) {
			if (this.getday((java.util.Date) endDate) < this.getday(startDate)) {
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
		// 86,400,000 fits in an int, so the int arithmetic does not overflow before widening to
		// long.
		long MILLIS_PER_DAY = 1000 * 60 * 60 * 24;
		long msDiff = endDate.getTime() - startDate.getTime();
		double retVal = (double) msDiff / (double) MILLIS_PER_DAY;
		// A flat 365-day year is used, so 366 days give about 1.0027. A day that spans a
		// daylight-saving change adds a fraction of a day. The result is negative when the end is
		// before the start.
		double yearFraction = retVal / 365.0;
		return BigDecimal.valueOf(yearFraction);
	}

	public BigDecimal yearfraction(java.util.Date startDate, java.util.Date endDate) {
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

		// A null list counts as not containing the element.
		if (list == null) {
			return false;
		}
		return list.contains(element);
	}

	public Object get(List list, Long index) {
		try {
			// A negative or too-large index ends up in the catch and returns null after the error
			// is filed. A null index is not caught.
			Object value = list.get(index.intValue());
			// JSON elements are only logged and are returned unchanged.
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
			// Returns -1 both when the element is absent and when the list rejects the element's
			// type.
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
			// A map element is wrapped in a TSHashMap first, so that its values go through the
			// same string conversion settings.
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

}
