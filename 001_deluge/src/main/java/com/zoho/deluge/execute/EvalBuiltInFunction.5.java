package com.zoho.deluge.execute;

import com.zoho.commons.db.rdbms.datatype.Time;
import com.zoho.deluge.collectionobject.TSCollection;
import com.zoho.deluge.error.ErrorConstants;
import com.zoho.deluge.error.ExecutionException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class EvalBuiltInFunction {

  /**
   * Day names mapped to ids 1 (Sunday) to 7 (Saturday), the same numbering as
   * Calendar.DAY_OF_WEEK, so getId() can be compared with a calendar's weekday.
   */
  public enum MyDayOfWeek {

    SATURDAY(7, "saturday"), SUNDAY(1, "sunday"), MONDAY(2, "monday"), TUESDAY(3, "tuesday"), WEDNESDAY(4, "wednesday"), THURSDAY(5, "thursday"), FRIDAY(6, "friday");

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
     * Matching is exact and case-sensitive against the lowercase names, returns null when nothing
     * matches, and a null argument throws NullPointerException.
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
   * Shared by every instance and empty unless filled elsewhere. The overloads without a weekend
   * list use whatever it holds at call time. With it empty, only holidays are skipped.
   */
  static List<String> default_weekends = new ArrayList<>();

  private static final Logger LOGGER = Logger.getLogger(EvalBuiltInFunction.class.getName());

  public Timestamp addseconds(Date value, Long amount) {
      return addSeconds(value.getTime(), amount);
  }

  public Timestamp addseconds(Timestamp value, Long amount) {
      return addSeconds(value.getTime(), amount);
  }

    public com.zoho.commons.db.rdbms.datatype.Time addseconds(com.zoho.commons.db.rdbms.datatype.Time value, Long amount){
          try {
        	  // Integer.parseInt(amount + "") throws for amounts outside the int range or for a
        	  // null amount. The catch turns that, or any failure inside Time, into an
        	  // ExecutionException.
        	  com.zoho.commons.db.rdbms.datatype.Time calTime = com.zoho.commons.db.rdbms.datatype.Time.from(value.getSQLTime()).addSeconds(Integer.parseInt(amount+""));
              return calTime;
          } catch (Exception e) {
              LOGGER.log(Level.SEVERE, "Error while executing addseconds", e);
              throw ExecutionException.getInstance(1, e.getMessage(), e.getMessage(), 0);
          }
      }

  /**
   * Relies on the default lenient Calendar in the default time zone: an out-of-range SECOND
   * carries into larger fields, e.g. second 50 plus 20 gives second 10 of the next minute. Longs
   * beyond int range are truncated by intValue().
   */
  private Timestamp addSeconds(long timeInMillis, Long amount) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(timeInMillis);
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

  /**
   * Same lenient carry as addSeconds: minute 50 plus 15 becomes minute 5 of the next hour.
   */
  private Timestamp addMinutes(long timeInMillis, Long amount) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(timeInMillis);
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

  /**
   * Uses the 12-hour HOUR field, and leniency carries across AM/PM and days: 10 AM (HOUR 10) plus
   * 5 sets HOUR 15, which resolves to 3 PM.
   */
  private Timestamp addHour(long timeInMillis, Long amount) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(timeInMillis);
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

  /**
   * Lenient DAY_OF_MONTH overflow moves into the next month, e.g. the 30th of January plus 5 gives
   * the 4th of February.
   */
  private Long addDay(Long timeInMillis, Long amount) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(timeInMillis);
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

  /**
   * Setting WEEK_OF_MONTH leniently shifts the date by seven days per week and keeps the weekday,
   * even across month ends.
   */
  private Long addWeek(Long timeInMillis, Long amount) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(timeInMillis);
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

  /**
   * Month arithmetic that clamps the day: 31 January plus 1 month gives 28 February, or the 29th
   * in a leap year.
   */
  private Long addMonth(Long timeInMillis, Long amount) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(timeInMillis);
      int baseMonth = cal.get(Calendar.MONTH);
      int baseDate = cal.get(Calendar.DAY_OF_MONTH);
      int calculatedMonth = baseMonth + amount.intValue();
      // The day is parked on the 1st before the month changes. Without that, a lenient calendar
      // would roll 31 January into March when the month becomes February.
      cal.clear(Calendar.DATE);
      cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(cal.DAY_OF_MONTH));
      cal.set(Calendar.MONTH, calculatedMonth);
      // Restores the original day, capped at the length of the target month.
      cal.set(Calendar.DAY_OF_MONTH, Math.min(baseDate, cal.getActualMaximum(cal.DAY_OF_MONTH)));
      return cal.getTimeInMillis();
  }

  public Date addyear(Date value, Long amount) {
      return new java.sql.Date(addYear(value.getTime(), amount));
  }

  public Timestamp addyear(Timestamp value, Long amount) {
      return new Timestamp(addYear(value.getTime(), amount));
  }

  /**
   * Same clamping as addMonth, so 29 February 2024 plus 1 year gives 28 February 2025 instead of 1
   * March.
   */
  private Long addYear(Long timeInMillis, Long amount) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(timeInMillis);
      int baseYear = cal.get(Calendar.YEAR);
      int baseDate = cal.get(Calendar.DAY_OF_MONTH);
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

  /**
   * Mirror of addDay: day 3 minus 5 leniently becomes the 29th or 30th of the previous month,
   * depending on its length.
   */
  public Long subDay(Long timeInMillis, Long amount) {
	    Calendar cal = Calendar.getInstance();
	    cal.setTimeInMillis(timeInMillis);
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

  /**
   * Mirror of addMonth: 31 March minus 1 month gives 28 or 29 February.
   */
  private Long subMonth(Long timeInMillis, Long amount) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(timeInMillis);
      int baseMonth = cal.get(Calendar.MONTH);
      int baseDate = cal.get(Calendar.DAY_OF_MONTH);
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
      int calculatedYear = baseYear - amount.intValue();
      cal.clear(Calendar.DATE);
      cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(cal.DAY_OF_MONTH));
      cal.set(Calendar.YEAR, calculatedYear);
      cal.set(Calendar.DAY_OF_MONTH, Math.min(baseDate, cal.getActualMaximum(cal.DAY_OF_MONTH)));
      return cal.getTimeInMillis();
  }

  // start add business day
  public Timestamp addbusinessday(Timestamp value, Long amount){
      return new Timestamp(addBusinessDay(value.getTime(), amount));
  }

  public Date addbusinessday(Date value, Long amount){
      return new java.sql.Date(addBusinessDay(value.getTime(), amount));
  }

  /**
   * Uses the shared default_weekends list, so the result depends on its contents at call time.
   */
  public Long addBusinessDay(Long timeInMillis, Long amount){
      return addBusinessDay(timeInMillis, amount, default_weekends);
  }

  public Date addbusinessday(Timestamp value, Long amount, List weekends){
    return new java.sql.Date(addBusinessDay(value.getTime(), amount, weekends));
  }

  public Date addbusinessday(Timestamp value, Long amount, TSCollection collection){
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

  /**
   * An empty holiday list means only weekends are skipped.
   */
  public Long addBusinessDay(Long timeInMillis, Long amount, List<String> weekendsList){
    return addBusinessDay(timeInMillis,amount,weekendsList, new ArrayList());
  }

  public Long addBusinessDay(Long timeInMillis, Long amount, List<String> weekendsList, List holidays){
      // Only an upper limit of 365 days is checked here. Zero or negative amounts pass and leave
      // the date unchanged in computeBusinessDay.
      if(amount != null && amount > 365) ErrorConstants.fileError(125,"dateBuiltInLimit","dateTimeBuiltinArgSizeLimitation",new String[]{"addBusinessDay","number-of-days"},-1);

      List<Integer> weekendListInt = new ArrayList<>();
      List<Date> holidaysList = new ArrayList<>();
      //The below method wraps the weekends and holidays as needed
      businessDayWrapper(weekendsList, holidays, weekendListInt, holidaysList); 

      return computeBusinessDay(timeInMillis, amount, weekendListInt, holidaysList,true);
  }

  // start subBusinessDay 
public Timestamp subbusinessday(Timestamp value, Long amount){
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

	/**
	 * The same 365-day limit is checked here and again in the four-argument overload, so callers
	 * entering at either level are limited.
	 */
	public Long subBusinessDay(Long timeInMillis, Long amount, List<String> weekendsList){
	    if(amount != null && amount > 365) ErrorConstants.fileError(125,"dateBuiltInLimit","dateTimeBuiltinArgSizeLimitation",new String[]{"subBusinessDay","number-of-days"},-1);
	  return subBusinessDay(timeInMillis,amount,weekendsList, new ArrayList());
	  }

	public Long subBusinessDay(Long timeInMillis, Long amount, List<String> weekendsList, List holidays){
	      if(amount != null && amount > 365) ErrorConstants.fileError(125,"dateBuiltInLimit","dateTimeBuiltinArgSizeLimitation",new String[]{"subBusinessDay","number-of-days"},-1);
	    
	      List<Integer> weekendListInt = new ArrayList<>();
	      List<Date> holidaysList = new ArrayList<>();
	      //The below method wraps the weekends and holidays as needed
	      businessDayWrapper(weekendsList, holidays, weekendListInt, holidaysList);  
	      
	      return computeBusinessDay(timeInMillis, amount, weekendListInt, holidaysList,false);
	}

	/**
	 * Fills the caller's weekendListInt and holidaysList in place. Reassigning weekendsList
	 * affects only this method's copy, so the caller's list is never changed.
	 */
	public void businessDayWrapper( List<String> weekendsList, List holidays, List<Integer> weekendListInt, List<Date> holidaysList) {

	    // Names are deduplicated before upper-casing, so "Sunday" and "sunday" survive as two
	    // SUNDAY entries. computeBusinessDay counts distinct ids for that reason.
	    weekendsList = weekendsList.stream()
	            .distinct()
	            .map(weekend -> weekend.toUpperCase())
	            .collect(Collectors.toList());

	    // valueOf needs an exact constant name after upper-casing. An unknown name throws
	    // IllegalArgumentException and a null entry throws NullPointerException.
	    List<MyDayOfWeek> weekDayList = weekendsList.stream()
	            .map(MyDayOfWeek::valueOf)
	            .collect(Collectors.toList());

	    weekDayList.stream()
	               .map(MyDayOfWeek::getId)
	               .collect(Collectors.toCollection(() -> weekendListInt));

	    Object holidayType = null;

	    // The first element alone decides how the whole list is read. A list whose first element
	    // is neither Date nor String contributes no holidays, and an empty list contributes none.
	    if(holidays.size() > 0) {
	        holidayType = (Object)holidays.get(0);
	        if(holidayType instanceof Date) {
	            // Date holidays are added as given, without deduplication.
	            holidaysList.addAll(holidays);  
	        } else if(holidayType instanceof String) {

	          ArrayList<String> datesAsString = new ArrayList<String>();      
	          datesAsString.addAll(holidays);     

	          // String holidays are deduplicated and converted one by one with todate before being
	          // added.
	          datesAsString.stream()
	                       .distinct()
	                       .map(this::todate)
	                       .collect(Collectors.toCollection(() -> holidaysList));
	        }
	    }
	}

	/**
	 * sign true walks forward and false walks backward. A null noOfDays throws on unboxing, and
	 * zero or negative counts return the start time unchanged.
	 */
	public Long computeBusinessDay(Long timeInMillis, Long noOfDays, List<Integer> weekendListInt, List<Date> holidaysList, boolean sign) { 

	    Calendar cal = Calendar.getInstance();
	    cal.setTimeInMillis(timeInMillis);

	    // With all seven days marked as weekend, the do-while below could never find a working day
	    // and would loop forever. Hence the guard, which is only needed when at least one step
	    // will be taken.
	    if (noOfDays > 0 && weekendListInt.stream().distinct().count() >= MyDayOfWeek.values().length) {
	        String message = "At least one day of the week must be a working day";
	        throw ExecutionException.getInstance(1, message, message, 0);
	    }

	    // Each counted day steps at least once, then keeps stepping past non-working days. The
	    // start day itself is never checked. Example: Friday plus 1 with Saturday and Sunday as
	    // weekends gives Monday, and Saturday plus 1 also gives Monday.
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
}
