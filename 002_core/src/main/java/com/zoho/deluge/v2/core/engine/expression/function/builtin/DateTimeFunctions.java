/*
 * Built-in date and time functions of the expression engine, each a static FunctionHolder lambda
 * whose FunctionHolderAnnotation gives its callable names, argument count, accepted argument
 * classes and declared result class. Every lambda receives the engine (ee) and an argument array.
 * It unwraps the first argument to a java.time ZonedDateTime or LocalTime, computes with
 * java.time, and wraps the answer in a new DelugeDate, DelugeDateTime, DelugeTime or DelugeNumber.
 * Shifted values mostly carry over the input's user formatter, while now, today and
 * previousWeekDay take zones and formats from ee.getClientInterface(). The business-day functions
 * share addBusinessDays and subtractBusinessDays, hoursBetween falls back to toLocalTime for
 * time-only values, and toText runs through changeFormat. Most lambdas return null for a first
 * argument of no handled class, while hoursBetween raises a BuiltInFunctionException instead.
 */
package com.zoho.deluge.v2.core.engine.expression.function.builtin;

import com.zoho.deluge.v2.core.engine.expression.function.FunctionHolder;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionHolderAnnotation;
import com.zoho.deluge.v2.core.exception.BuiltInFunctionException;
import com.zoho.deluge.v2.core.object.DelugeDate;
import com.zoho.deluge.v2.core.object.DelugeDateTime;
import com.zoho.deluge.v2.core.object.DelugeDateTimeInterface;
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.DelugeTime;
import com.zoho.deluge.v2.core.object.collection.DelugeArrayList;
import com.zoho.deluge.v2.core.object.collection.DelugeCollection;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Arrays;

public class DateTimeFunctions {
    /**
     * Registered as both toText and toString, with the same three value classes that changeFormat
     * accepts. CHANGE_FORMAT is declared further down, but the lambda reads that field only when
     * it runs. By then class initialisation has set every static field, so the forward reference
     * needs no particular declaration order.
     */
    @FunctionHolderAnnotation(name = "", names = {"toText", "toString"}, argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class, DelugeTime.class}, argument2 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "com.zoho.deluge.description.datetime.toText", exampleI18n = "com.zoho.deluge.example.datetime.toText")
    public static final FunctionHolder TO_TEXT = (ee, arguments) -> {
        // The value is formatted with the given pattern the way changeFormat does it, so a bad
        // pattern is refused with DATE_TIME_FORMAT_NOT_ALLOWED.
        return new DelugeText(DateTimeFunctions.CHANGE_FORMAT.execute(ee, arguments).getTextValue());
    };
    /**
     * plusDays works on the local date and time and keeps the zone, so adding 1 day to 10:00 on
     * the eve of a daylight-saving change still gives 10:00, not the moment 24 elapsed hours
     * later. A DelugeDateTime stays a DelugeDateTime and a DelugeDate stays a DelugeDate, each
     * keeping its own user formatter. A negative count moves backwards.
     */
    @FunctionHolderAnnotation(name = "", names = "addDay", argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class}, argument2 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeObject.class, descriptionI18n = "com.zoho.deluge.description.datetime.addDay", exampleI18n = "com.zoho.deluge.example.datetime.addDay")
    public static final FunctionHolder ADD_DAY = (ee, arguments) -> {
        DelugeObject dateTimeObj = arguments[0];
        // The int from getIntegerValue goes to java.time as it is, so a count of 0 returns the
        // same moment wrapped in a new object.
        int daysCount = ((DelugeNumber) arguments[1]).getIntegerValue();
        if (dateTimeObj instanceof DelugeDateTime) {
            ZonedDateTime dateTime = ((DelugeDateTime) dateTimeObj).getZonedTimeObject();
            DateTimeFormatter formatter = ((DelugeDateTime) dateTimeObj).getUserFormatter();
            return new DelugeDateTime(dateTime.plusDays(daysCount), formatter);
        } else if (dateTimeObj instanceof DelugeDate) {
            ZonedDateTime dateTime = ((DelugeDate) dateTimeObj).getZonedTimeObject();
            DateTimeFormatter formatter = ((DelugeDate) dateTimeObj).getUserFormatter();
            return new DelugeDate(dateTime.plusDays(daysCount), formatter);
        }
        // Reached for any first argument that is neither a DelugeDateTime nor a DelugeDate; the
        // caller gets null rather than an error.
        return null;
    };
    /**
     * Mirror of addDay using minusDays, so 2024-03-01 minus 1 day gives 2024-02-29 because 2024 is
     * a leap year. Dates stay DelugeDate and date-times stay DelugeDateTime, each with the input's
     * formatter.
     */
    @FunctionHolderAnnotation(name = "", names = "subDay", argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class}, argument2 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeDateTime.class, descriptionI18n = "com.zoho.deluge.description.datetime.subDay", exampleI18n = "com.zoho.deluge.example.datetime.subDay")
    public static final FunctionHolder SUB_DAY = (ee, arguments) -> {
        DelugeObject dateTimeObj = arguments[0];
        int daysCount = ((DelugeNumber) arguments[1]).getIntegerValue();
        if (dateTimeObj instanceof DelugeDateTime) {
            ZonedDateTime dateTime = ((DelugeDateTime) dateTimeObj).getZonedTimeObject();
            DateTimeFormatter formatter = ((DelugeDateTime) dateTimeObj).getUserFormatter();
            return new DelugeDateTime(dateTime.minusDays(daysCount), formatter);
        } else if (dateTimeObj instanceof DelugeDate) {
            ZonedDateTime dateTime = ((DelugeDate) dateTimeObj).getZonedTimeObject();
            DateTimeFormatter formatter = ((DelugeDate) dateTimeObj).getUserFormatter();
            return new DelugeDate(dateTime.minusDays(daysCount), formatter);
        }
        return null;
    };

    /**
     * plusHours moves along the instant time-line, so across a daylight-saving change the
     * wall-clock hour of the result can differ from plain clock arithmetic.
     */
    @FunctionHolderAnnotation(name = "", names = "addHour", argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class, DelugeTime.class}, argument2 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeDateTime.class, descriptionI18n = "com.zoho.deluge.description.datetime.addHour", exampleI18n = "com.zoho.deluge.example.datetime.addHour")
    public static final FunctionHolder ADD_HOUR = (ee, arguments) -> {
        DelugeObject dateTimeObj = arguments[0];
        int hourCount = ((DelugeNumber) arguments[1]).getIntegerValue();
        if (dateTimeObj instanceof DelugeDateTime) {
            ZonedDateTime dateTime = ((DelugeDateTime) dateTimeObj).getZonedTimeObject();
            DateTimeFormatter formatter = ((DelugeDateTime) dateTimeObj).getUserFormatter();
            return new DelugeDateTime(dateTime.plusHours(hourCount), formatter);
        } else if (dateTimeObj instanceof DelugeDate) {
            ZonedDateTime dateTime = ((DelugeDate) dateTimeObj).getZonedTimeObject();
            DateTimeFormatter formatter = ((DelugeDate) dateTimeObj).getUserFormatter();
            // A DelugeDate input comes back here as a DelugeDateTime that carries the date's
            // formatter.
            return new DelugeDateTime(dateTime.plusHours(hourCount), formatter);
        } else if (dateTimeObj instanceof DelugeTime) {
            LocalTime time = ((DelugeTime) dateTimeObj).getLocalTime();
            DateTimeFormatter formatter = ((DelugeTime) dateTimeObj).getUserFormatter();
            // LocalTime wraps around midnight, so 23:00 plus 2 hours gives 01:00 and no day is
            // carried anywhere.
            return new DelugeTime(time.plusHours(hourCount), formatter);
        }
        return null;
    };
    /**
     * Unlike addHour, this keeps a DelugeDate input as a DelugeDate. For a DelugeTime the result
     * wraps backwards past midnight: 01:00 minus 3 hours gives 22:00.
     */
    @FunctionHolderAnnotation(name = "", names = "subHour", argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class, DelugeTime.class}, argument2 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeDateTime.class, descriptionI18n = "com.zoho.deluge.description.datetime.subHour", exampleI18n = "com.zoho.deluge.example.datetime.subHour")
    public static final FunctionHolder SUB_HOUR = (ee, arguments) -> {
        DelugeObject dateTimeObj = arguments[0];
        int hourCount = ((DelugeNumber) arguments[1]).getIntegerValue();
        if (dateTimeObj instanceof DelugeDateTime) {
            ZonedDateTime dateTime = ((DelugeDateTime) dateTimeObj).getZonedTimeObject();
            DateTimeFormatter formatter = ((DelugeDateTime) dateTimeObj).getUserFormatter();
            return new DelugeDateTime(dateTime.minusHours(hourCount), formatter);
        } else if (dateTimeObj instanceof DelugeDate) {
            ZonedDateTime dateTime = ((DelugeDate) dateTimeObj).getZonedTimeObject();
            DateTimeFormatter formatter = ((DelugeDate) dateTimeObj).getUserFormatter();
            return new DelugeDate(dateTime.minusHours(hourCount), formatter);
        } else if (dateTimeObj instanceof DelugeTime) {
            LocalTime time = ((DelugeTime) dateTimeObj).getLocalTime();
            DateTimeFormatter formatter = ((DelugeTime) dateTimeObj).getUserFormatter();
            return new DelugeTime(time.minusHours(hourCount), formatter);
        }
        return null;
    };
    /**
     * Registered as addMinutes. Zoned values move on the instant time-line, and a DelugeDate input
     * is returned as a DelugeDateTime with the date's formatter. A DelugeTime wraps within one
     * day, so 23:50 plus 20 minutes gives 00:10.
     */
    @FunctionHolderAnnotation(name = "", names = "addMinutes", argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class, DelugeTime.class}, argument2 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeDateTime.class, descriptionI18n = "com.zoho.deluge.description.datetime.addMinutes", exampleI18n = "com.zoho.deluge.example.datetime.addMinutes")
    public static final FunctionHolder ADD_MINUTE = (ee, arguments) -> {
        DelugeObject dateTimeObj = arguments[0];
        int minsCount = ((DelugeNumber) arguments[1]).getIntegerValue();
        if (dateTimeObj instanceof DelugeDateTime) {
            ZonedDateTime dateTime = ((DelugeDateTime) dateTimeObj).getZonedTimeObject();
            DateTimeFormatter formatter = ((DelugeDateTime) dateTimeObj).getUserFormatter();
            return new DelugeDateTime(dateTime.plusMinutes(minsCount), formatter);
        } else if (dateTimeObj instanceof DelugeDate) {
            ZonedDateTime dateTime = ((DelugeDate) dateTimeObj).getZonedTimeObject();
            DateTimeFormatter formatter = ((DelugeDate) dateTimeObj).getUserFormatter();
            return new DelugeDateTime(dateTime.plusMinutes(minsCount), formatter);
        } else if (dateTimeObj instanceof DelugeTime) {
            LocalTime time = ((DelugeTime) dateTimeObj).getLocalTime();
            DateTimeFormatter formatter = ((DelugeTime) dateTimeObj).getUserFormatter();
            return new DelugeTime(time.plusMinutes(minsCount), formatter);
        }
        return null;
    };
    /**
     * Same branches as addMinutes but with minusMinutes, so a DelugeDate input likewise comes back
     * as a DelugeDateTime. A DelugeTime of 00:05 minus 10 minutes gives 23:55.
     */
    @FunctionHolderAnnotation(name = "", names = "subMinute", argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class, DelugeTime.class}, argument2 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeDateTime.class, descriptionI18n = "com.zoho.deluge.description.datetime.subMinute", exampleI18n = "com.zoho.deluge.example.datetime.subMinute")
    public static final FunctionHolder SUB_MINUTE = (ee, arguments) -> {
        DelugeObject dateTimeObj = arguments[0];
        int minsCount = ((DelugeNumber) arguments[1]).getIntegerValue();
        if (dateTimeObj instanceof DelugeDateTime) {
            ZonedDateTime dateTime = ((DelugeDateTime) dateTimeObj).getZonedTimeObject();
            DateTimeFormatter formatter = ((DelugeDateTime) dateTimeObj).getUserFormatter();
            return new DelugeDateTime(dateTime.minusMinutes(minsCount), formatter);
        } else if (dateTimeObj instanceof DelugeDate) {
            ZonedDateTime dateTime = ((DelugeDate) dateTimeObj).getZonedTimeObject();
            DateTimeFormatter formatter = ((DelugeDate) dateTimeObj).getUserFormatter();
            return new DelugeDateTime(dateTime.minusMinutes(minsCount), formatter);
        } else if (dateTimeObj instanceof DelugeTime) {
            LocalTime time = ((DelugeTime) dateTimeObj).getLocalTime();
            DateTimeFormatter formatter = ((DelugeTime) dateTimeObj).getUserFormatter();
            return new DelugeTime(time.minusMinutes(minsCount), formatter);
        }
        return null;
    };
    /**
     * Accepts any DelugeDateTimeInterface value and returns a DelugeDate even when a
     * DelugeDateTime came in; the ZonedDateTime passed on still holds the time of day. plusMonths
     * clamps the day to the target month's length, so 2024-01-31 plus 1 month gives 2024-02-29.
     */
    @FunctionHolderAnnotation(name = "", names = "edate", argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class}, argument2 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeDateTime.class)
    public static final FunctionHolder E_DATE = (ee, arguments) -> {
        DelugeObject dateTimeObj = arguments[0];
        int monthsCount = ((DelugeNumber) arguments[1]).getIntegerValue();
        if (dateTimeObj instanceof DelugeDateTimeInterface) {
            ZonedDateTime dateTime = ((DelugeDateTimeInterface) dateTimeObj).getZonedTimeObject();
            DateTimeFormatter formatter = ((DelugeDateTimeInterface) dateTimeObj).getUserFormatter();
            return new DelugeDate(dateTime.plusMonths(monthsCount), formatter);
        }
        return null;
    };
    /**
     * Any DelugeDateTimeInterface value comes back as a DelugeDateTime with the input's formatter.
     * plusMonths keeps the day when it exists in the target month and otherwise takes that month's
     * last day. For example, 2023-03-31 plus 1 month gives 2023-04-30, and adding 1 again to that
     * result gives 2023-05-30, not 05-31.
     */
    @FunctionHolderAnnotation(name = "", names = "addMonth", argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class}, argument2 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeDateTime.class, descriptionI18n = "com.zoho.deluge.description.datetime.addMonth", exampleI18n = "com.zoho.deluge.example.datetime.addMonth")
    public static final FunctionHolder ADD_MONTH = (ee, arguments) -> {
        DelugeObject dateTimeObj = arguments[0];
        int monthsCount = ((DelugeNumber) arguments[1]).getIntegerValue();
        if (dateTimeObj instanceof DelugeDateTimeInterface) {
            ZonedDateTime dateTime = ((DelugeDateTimeInterface) dateTimeObj).getZonedTimeObject();
            DateTimeFormatter formatter = ((DelugeDateTimeInterface) dateTimeObj).getUserFormatter();
            return new DelugeDateTime(dateTime.plusMonths(monthsCount), formatter);
        }
        return null;
    };
    /**
     * Both accepted classes come back as a DelugeDateTime. Clamping works the same way backwards:
     * 2024-03-31 minus 1 month gives 2024-02-29, and 2023-03-31 minus 1 month gives 2023-02-28.
     */
    @FunctionHolderAnnotation(name = "", names = "subMonth", argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class}, argument2 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeDateTime.class, descriptionI18n = "com.zoho.deluge.description.datetime.subMonth", exampleI18n = "com.zoho.deluge.example.datetime.subMonth")
    public static final FunctionHolder SUB_MONTH = (ee, arguments) -> {
        DelugeObject dateTimeObj = arguments[0];
        int monthsCount = ((DelugeNumber) arguments[1]).getIntegerValue();
        if (dateTimeObj instanceof DelugeDateTime) {
            ZonedDateTime dateTime = ((DelugeDateTime) dateTimeObj).getZonedTimeObject();
            DateTimeFormatter formatter = ((DelugeDateTime) dateTimeObj).getUserFormatter();
            return new DelugeDateTime(dateTime.minusMonths(monthsCount), formatter);
        } else if (dateTimeObj instanceof DelugeDate) {
            ZonedDateTime dateTime = ((DelugeDate) dateTimeObj).getZonedTimeObject();
            DateTimeFormatter formatter = ((DelugeDate) dateTimeObj).getUserFormatter();
            return new DelugeDateTime(dateTime.minusMonths(monthsCount), formatter);
        }
        return null;
    };
    /**
     * Zoned values gain seconds on the instant time-line, and a DelugeDate stays a DelugeDate.
     */
    @FunctionHolderAnnotation(name = "", names = "addSeconds", argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class, DelugeTime.class}, argument2 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeDateTime.class, descriptionI18n = "com.zoho.deluge.description.datetime.addSeconds", exampleI18n = "com.zoho.deluge.example.datetime.addSeconds")
    public static final FunctionHolder ADD_SECONDS = (ee, arguments) -> {
        DelugeObject dateTimeObj = arguments[0];
        int secsCount = ((DelugeNumber) arguments[1]).getIntegerValue();
        if (dateTimeObj instanceof DelugeDateTime) {
            ZonedDateTime dateTime = ((DelugeDateTime) dateTimeObj).getZonedTimeObject();
            DateTimeFormatter formatter = ((DelugeDateTime) dateTimeObj).getUserFormatter();
            return new DelugeDateTime(dateTime.plusSeconds(secsCount), formatter);
        } else if (dateTimeObj instanceof DelugeDate) {
            ZonedDateTime dateTime = ((DelugeDate) dateTimeObj).getZonedTimeObject();
            DateTimeFormatter formatter = ((DelugeDate) dateTimeObj).getUserFormatter();
            return new DelugeDate(dateTime.plusSeconds(secsCount), formatter);
        } else if (dateTimeObj instanceof DelugeTime) {
            LocalTime time = ((DelugeTime) dateTimeObj).getLocalTime();
            DateTimeFormatter formatter = ((DelugeTime) dateTimeObj).getUserFormatter();
            // LocalTime keeps only the remainder within one day, so 23:59:30 plus 45 seconds gives
            // 00:00:15, and adding 86400 seconds returns the same time.
            return new DelugeTime(time.plusSeconds(secsCount), formatter);
        }
        return null;
    };
    /**
     * Mirror of addSeconds using minusSeconds; each class is kept as it came in. A DelugeTime of
     * 00:00:10 minus 20 seconds gives 23:59:50.
     */
    @FunctionHolderAnnotation(name = "", names = "subSeconds", argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class, DelugeTime.class}, argument2 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeDateTime.class, descriptionI18n = "com.zoho.deluge.description.datetime.subSeconds", exampleI18n = "com.zoho.deluge.example.datetime.subSeconds")
    public static final FunctionHolder SUB_SECONDS = (ee, arguments) -> {
        DelugeObject dateTimeObj = arguments[0];
        int secsCount = ((DelugeNumber) arguments[1]).getIntegerValue();
        if (dateTimeObj instanceof DelugeDateTime) {
            ZonedDateTime dateTime = ((DelugeDateTime) dateTimeObj).getZonedTimeObject();
            DateTimeFormatter formatter = ((DelugeDateTime) dateTimeObj).getUserFormatter();
            return new DelugeDateTime(dateTime.minusSeconds(secsCount), formatter);
        } else if (dateTimeObj instanceof DelugeDate) {
            ZonedDateTime dateTime = ((DelugeDate) dateTimeObj).getZonedTimeObject();
            DateTimeFormatter formatter = ((DelugeDate) dateTimeObj).getUserFormatter();
            return new DelugeDate(dateTime.minusSeconds(secsCount), formatter);
        } else if (dateTimeObj instanceof DelugeTime) {
            LocalTime time = ((DelugeTime) dateTimeObj).getLocalTime();
            DateTimeFormatter formatter = ((DelugeTime) dateTimeObj).getUserFormatter();
            return new DelugeTime(time.minusSeconds(secsCount), formatter);
        }
        return null;
    };
    /**
     * plusWeeks adds seven local days per week, so the weekday is kept, and so is the time of day
     * unless it falls into a daylight-saving gap. Dates stay dates and date-times stay date-times,
     * each with its formatter.
     */
    @FunctionHolderAnnotation(name = "", names = "addWeek", argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class}, argument2 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeDateTime.class, descriptionI18n = "com.zoho.deluge.description.datetime.addWeek", exampleI18n = "com.zoho.deluge.example.datetime.addWeek")
    public static final FunctionHolder ADD_WEEK = (ee, arguments) -> {
        DelugeObject dateTimeObj = arguments[0];
        int weekCounts = ((DelugeNumber) arguments[1]).getIntegerValue();
        if (dateTimeObj instanceof DelugeDateTime) {
            ZonedDateTime dateTime = ((DelugeDateTime) dateTimeObj).getZonedTimeObject();
            DateTimeFormatter formatter = ((DelugeDateTime) dateTimeObj).getUserFormatter();
            return new DelugeDateTime(dateTime.plusWeeks(weekCounts), formatter);
        } else if (dateTimeObj instanceof DelugeDate) {
            ZonedDateTime dateTime = ((DelugeDate) dateTimeObj).getZonedTimeObject();
            DateTimeFormatter formatter = ((DelugeDate) dateTimeObj).getUserFormatter();
            return new DelugeDate(dateTime.plusWeeks(weekCounts), formatter);
        }
        return null;
    };
    /**
     * Mirror of addWeek, so 2024-03-05 minus 2 weeks gives 2024-02-20, on the same weekday, with
     * the input's class and formatter kept.
     */
    @FunctionHolderAnnotation(name = "", names = "subWeek", argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class}, argument2 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeDateTime.class, descriptionI18n = "com.zoho.deluge.description.datetime.subWeek", exampleI18n = "com.zoho.deluge.example.datetime.subWeek")
    public static final FunctionHolder SUB_WEEK = (ee, arguments) -> {
        DelugeObject dateTimeObj = arguments[0];
        int weekCounts = ((DelugeNumber) arguments[1]).getIntegerValue();
        if (dateTimeObj instanceof DelugeDateTime) {
            ZonedDateTime dateTime = ((DelugeDateTime) dateTimeObj).getZonedTimeObject();
            DateTimeFormatter formatter = ((DelugeDateTime) dateTimeObj).getUserFormatter();
            return new DelugeDateTime(dateTime.minusWeeks(weekCounts), formatter);
        } else if (dateTimeObj instanceof DelugeDate) {
            ZonedDateTime dateTime = ((DelugeDate) dateTimeObj).getZonedTimeObject();
            DateTimeFormatter formatter = ((DelugeDate) dateTimeObj).getUserFormatter();
            return new DelugeDate(dateTime.minusWeeks(weekCounts), formatter);
        }
        return null;
    };
    /**
     * plusYears keeps the month and day where possible; a 29 February that lands in a common year
     * becomes 28 February, so 2024-02-29 plus 1 year gives 2025-02-28. The class and formatter of
     * the input are kept.
     */
    @FunctionHolderAnnotation(name = "", names = "addYear", argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class}, argument2 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeDateTime.class, descriptionI18n = "com.zoho.deluge.description.datetime.addYear", exampleI18n = "com.zoho.deluge.example.datetime.addYear")
    public static final FunctionHolder ADD_YEAR = (ee, arguments) -> {
        DelugeObject dateTimeObj = arguments[0];
        int yearCount = ((DelugeNumber) arguments[1]).getIntegerValue();
        if (dateTimeObj instanceof DelugeDateTime) {
            ZonedDateTime dateTime = ((DelugeDateTime) dateTimeObj).getZonedTimeObject();
            DateTimeFormatter formatter = ((DelugeDateTime) dateTimeObj).getUserFormatter();
            return new DelugeDateTime(dateTime.plusYears(yearCount), formatter);
        } else if (dateTimeObj instanceof DelugeDate) {
            ZonedDateTime dateTime = ((DelugeDate) dateTimeObj).getZonedTimeObject();
            DateTimeFormatter formatter = ((DelugeDate) dateTimeObj).getUserFormatter();
            return new DelugeDate(dateTime.plusYears(yearCount), formatter);
        }
        return null;
    };
    /**
     * Mirror of addYear using minusYears: 2024-02-29 minus 4 years gives 2020-02-29, and minus 1
     * year gives 2023-02-28.
     */
    @FunctionHolderAnnotation(name = "", names = "subYear", argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class}, argument2 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeDateTime.class, descriptionI18n = "com.zoho.deluge.description.datetime.subYear", exampleI18n = "com.zoho.deluge.example.datetime.subYear")
    public static final FunctionHolder SUB_YEAR = (ee, arguments) -> {
        DelugeObject dateTimeObj = arguments[0];
        int yearCount = ((DelugeNumber) arguments[1]).getIntegerValue();
        if (dateTimeObj instanceof DelugeDateTime) {
            ZonedDateTime dateTime = ((DelugeDateTime) dateTimeObj).getZonedTimeObject();
            DateTimeFormatter formatter = ((DelugeDateTime) dateTimeObj).getUserFormatter();
            return new DelugeDateTime(dateTime.minusYears(yearCount), formatter);
        } else if (dateTimeObj instanceof DelugeDate) {
            ZonedDateTime dateTime = ((DelugeDate) dateTimeObj).getZonedTimeObject();
            DateTimeFormatter formatter = ((DelugeDate) dateTimeObj).getUserFormatter();
            return new DelugeDate(dateTime.minusYears(yearCount), formatter);
        }
        return null;
    };
    /**
     * Registered as day and getDay. The day of month, 1 to 31, is read in the value's own zone, so
     * the same instant can report a different day after changeTimeZone.
     */
    @FunctionHolderAnnotation(name = "", names = {"day", "getDay"}, argumentCount = 1, argument1 = {DelugeDateTime.class, DelugeDate.class}, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.datetime.getDay", exampleI18n = "com.zoho.deluge.example.datetime.getDay")
    public static final FunctionHolder GET_DAY = (ee, arguments) -> {
        DelugeObject dateTimeObj = arguments[0];
        if (dateTimeObj instanceof DelugeDateTimeInterface) {
            ZonedDateTime dateTime = ((DelugeDateTimeInterface) dateTimeObj).getZonedTimeObject();
            return DelugeNumber.getValueFromJavaObject(dateTime.getDayOfMonth());
        }
        return null;
    };
    /**
     * Registered as month and getMonth. The month number runs from 1 for January to 12 and is read
     * in the value's own zone.
     */
    @FunctionHolderAnnotation(name = "", names = {"month", "getMonth"}, argumentCount = 1, argument1 = {DelugeDateTime.class, DelugeDate.class}, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.datetime.getMonth", exampleI18n = "com.zoho.deluge.example.datetime.getMonth")
    public static final FunctionHolder GET_MONTH = (ee, arguments) -> {
        DelugeObject dateTimeObj = arguments[0];
        if (dateTimeObj instanceof DelugeDateTimeInterface) {
            ZonedDateTime dateTime = ((DelugeDateTimeInterface) dateTimeObj).getZonedTimeObject();
            return DelugeNumber.getValueFromJavaObject(dateTime.getMonthValue());
        }
        return null;
    };
    /**
     * The year is read in the value's own zone, so a value at 23:30 on 31 December can report the
     * next year once it is moved to a zone further east.
     */
    @FunctionHolderAnnotation(name = "", names = {"year", "getYear"}, argumentCount = 1, argument1 = {DelugeDateTime.class, DelugeDate.class}, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.datetime.getYear", exampleI18n = "com.zoho.deluge.example.datetime.getYear")
    public static final FunctionHolder GET_YEAR = (ee, arguments) -> {
        DelugeObject dateTimeObj = arguments[0];
        if (dateTimeObj instanceof DelugeDateTimeInterface) {
            ZonedDateTime dateTime = ((DelugeDateTimeInterface) dateTimeObj).getZonedTimeObject();
            int yearValue =dateTime.getYear();
            return DelugeNumber.getValueFromJavaObject(yearValue);
        }
        return null;
    };
    /**
     * The day of the year runs from 1 to 365, or to 366 in leap years; 2024-03-01 gives 61 because
     * January has 31 days and February has 29.
     */
    @FunctionHolderAnnotation(name = "", names = "getDayOfYear", argumentCount = 1, argument1 = {DelugeDateTime.class, DelugeDate.class}, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.datetime.getDayOfYear", exampleI18n = "com.zoho.deluge.example.datetime.getDayOfYear")
    public static final FunctionHolder GET_DAY_OF_YEAR = (ee, arguments) -> {
        DelugeObject dateTimeObj = arguments[0];
        if (dateTimeObj instanceof DelugeDateTimeInterface) {
            ZonedDateTime dateTime = ((DelugeDateTimeInterface) dateTimeObj).getZonedTimeObject();
           int dayValue=  dateTime.getDayOfYear();
            return DelugeNumber.getValueFromJavaObject(dayValue);
        }
        return null;
    };
    /**
     * The annotation accepts only DelugeDateTime. The hour is read on the 24-hour clock in the
     * value's zone, so 3 PM gives 15.
     */
    @FunctionHolderAnnotation(name = "", names = {"hour", "getHour"}, argumentCount = 1, argument1 = {DelugeDateTime.class}, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.datetime.getHour", exampleI18n = "com.zoho.deluge.example.datetime.getHour")
    public static final FunctionHolder GET_HOUR = (ee, arguments) -> {
        DelugeObject dateTimeObj = arguments[0];
        if (dateTimeObj instanceof DelugeDateTimeInterface) {
            ZonedDateTime dateTime = ((DelugeDateTimeInterface)dateTimeObj).getZonedTimeObject();
            int hourValue =dateTime.getHour();
            return DelugeNumber.getValueFromJavaObject(hourValue);
        }
        return null;
    };
    /**
     * Registered as minute and getMinutes.
     */
    @FunctionHolderAnnotation(name = "", names = {"minute", "getMinutes"}, argumentCount = 1, argument1 = {DelugeDateTime.class, DelugeTime.class}, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.datetime.getMinutes", exampleI18n = "com.zoho.deluge.example.datetime.getMinutes")
    public static final FunctionHolder GET_MINUTES = (ee, arguments) -> {
        DelugeObject dateTimeObj = arguments[0];
        // DelugeTime is tested first because its value is read through getLocalTime rather than a
        // ZonedDateTime; other accepted values fall through to the zoned read below.
        if (dateTimeObj instanceof DelugeTime) {
            int minValue = ((DelugeTime) dateTimeObj).getLocalTime().getMinute();
            return DelugeNumber.getValueFromJavaObject(minValue);
        }
        if (dateTimeObj instanceof DelugeDateTimeInterface) {
            ZonedDateTime dateTime = ((DelugeDateTimeInterface) dateTimeObj).getZonedTimeObject();
            int minValue = dateTime.getMinute();
            return DelugeNumber.getValueFromJavaObject(minValue);
        }
        return null;
    };
    /**
     * Uses the same order of checks as getMinutes, first a DelugeTime through its LocalTime and
     * then zoned values. Only the seconds field, 0 to 59, is returned, and fractions of a second
     * are dropped.
     */
    @FunctionHolderAnnotation(name = "", names = {"second", "getSeconds"}, argumentCount = 1, argument1 = {DelugeDateTime.class, DelugeTime.class}, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.datetime.getSeconds", exampleI18n = "com.zoho.deluge.example.datetime.getSeconds")
    public static final FunctionHolder GET_SECONDS = (ee, arguments) -> {
        DelugeObject dateTimeObj = arguments[0];
        if (dateTimeObj instanceof DelugeTime) {
            int secsValue = ((DelugeTime) dateTimeObj).getLocalTime().getSecond();
            return DelugeNumber.getValueFromJavaObject(secsValue);
        }
        if (dateTimeObj instanceof DelugeDateTimeInterface) {
            ZonedDateTime dateTime = ((DelugeDateTimeInterface) dateTimeObj).getZonedTimeObject();
            int secsValue = dateTime.getSecond();
            return DelugeNumber.getValueFromJavaObject(secsValue);
        }
        return null;
    };
    /**
     * One-argument form of getWeekOfYear; the two-argument overload below shares the name and lets
     * the caller choose the first day of the week.
     */
    @FunctionHolderAnnotation(name = "", names = "getWeekOfYear", argumentCount = 1, argument1 = {DelugeDateTime.class, DelugeDate.class}, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.datetime.getWeekOfYear.1", exampleI18n = "com.zoho.deluge.example.datetime.getWeekOfYear.1")
    public static final FunctionHolder GET_WEEK_OF_YEAR = (ee, arguments) -> {
        DelugeObject dateTimeObj = arguments[0];
        // Weeks start on Sunday, and a minimal day count of 1 makes the week holding 1 January
        // week 1. If 1 January is a Wednesday, then 1 to 4 January (Wednesday to Saturday) form
        // week 1 and Sunday 5 January starts week 2. Late-December days keep counting upward and
        // do not roll into the next year's week 1.
        WeekFields weekFields = WeekFields.of(DayOfWeek.SUNDAY,1);
        if (dateTimeObj instanceof DelugeDateTimeInterface) {
            ZonedDateTime dateTime = ((DelugeDateTimeInterface) dateTimeObj).getZonedTimeObject();
            int dayValue = dateTime.get(weekFields.weekOfYear());
            return DelugeNumber.getValueFromJavaObject(dayValue);
        }
        return null;
    };
    /**
     * Overload of getWeekOfYear whose second argument names the day on which each week starts.
     */
    @FunctionHolderAnnotation(name = "", names = "getWeekOfYear", argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class}, argument2 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.datetime.getWeekOfYear.2", exampleI18n = "com.zoho.deluge.example.datetime.getWeekOfYear.2")
    public static final FunctionHolder GET_WEEK_OF_YEAR_WITH_DAY = (ee, arguments) -> {
        String startDay = ((DelugeText) arguments[1]).getTextValue();
        // The name must be a full English day name in any letter case, such as monday or SUNDAY.
        // DayOfWeek.valueOf rejects abbreviations like Mon with an IllegalArgumentException that
        // is not caught here. Because the name is parsed before the first argument is checked, a
        // bad name fails even where the result would have been null.
        DayOfWeek startOfWeek = DayOfWeek.valueOf(startDay.toUpperCase());
        // A minimal day count of 1 again puts 1 January in week 1. With Monday as the start day
        // and 1 January on a Sunday, that single day is week 1 and Monday 2 January begins week 2.
        WeekFields weekFields = WeekFields.of(startOfWeek,1);
        DelugeObject dateTimeObj = arguments[0];
        if (dateTimeObj instanceof DelugeDateTimeInterface) {
            ZonedDateTime dateTime = ((DelugeDateTimeInterface) dateTimeObj).getZonedTimeObject();
            int WeekValue = dateTime.get(weekFields.weekOfYear());
            return DelugeNumber.getValueFromJavaObject(WeekValue);
        }
        return null;
    };

    /**
     * Builds the current moment in the client's time zone and gives it the client's date-time
     * format. If ZoneId.of rejects the client's zone id, the DateTimeException it throws is not
     * caught here.
     */
    @FunctionHolderAnnotation(name = "", names = "now", argumentCount = 0, isAppliedFunction = true, isMutable = false, returnClass = DelugeDateTime.class, descriptionI18n = "com.zoho.deluge.description.datetime.now.1", exampleI18n = "com.zoho.deluge.example.datetime.now.1")
    public static final FunctionHolder NOW = (ee, arguments) -> new DelugeDateTime(ZonedDateTime.now(ZoneId.of(ee.getClientInterface().getTimeZone())), ee.getClientInterface().getDateTimeFormat());
    /**
     * Overload of now that takes a zone id such as Europe/Paris or +05:30. The zone sets only the
     * local fields, and the format still comes from the client. An invalid id throws
     * DateTimeException straight out of ZoneId.of, whereas changeTimeZone maps that case to
     * DATE_TIME_ZONE_NOT_ALLOWED.
     */
    @FunctionHolderAnnotation(name = "", names = "now", argumentCount = 1, argument1 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeDateTime.class, descriptionI18n = "com.zoho.deluge.description.datetime.now.2", exampleI18n = "com.zoho.deluge.example.datetime.now.2")
    public static final FunctionHolder NOW_WITH_ZONE = (ee, arguments) -> {
        String timeZone = ((DelugeText) arguments[0]).getTextValue();
        ZonedDateTime zonedDateTime = ZonedDateTime.now(ZoneId.of(timeZone));
        return new DelugeDateTime(zonedDateTime, ee.getClientInterface().getDateTimeFormat());
    };
    /**
     * The zone id is checked before the first argument is inspected, so an invalid id fails even
     * for a value that would otherwise give null.
     */
    @FunctionHolderAnnotation(name = "", names = "changeTimeZone", argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class}, argument2 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeDateTime.class, descriptionI18n = "com.zoho.deluge.description.datetime.changeTimeZone", exampleI18n = "com.zoho.deluge.example.datetime.changeTimeZone", errorsI18n = "com.zoho.deluge.errors.datetime.changeTimeZone")
    public static final FunctionHolder CHANGE_TIME_ZONE = (ee, arguments) -> {
        DelugeObject dateTimeObj = arguments[0];
        String timeZone = ((DelugeText) arguments[1]).getTextValue();
        ZoneId zone;
        try {
            zone = ZoneId.of(timeZone);
        } catch (DateTimeException e) {
            throw new BuiltInFunctionException(BuiltInFunctionException.Type.DATE_TIME_ZONE_NOT_ALLOWED, new String[]{timeZone});
        }
        if (dateTimeObj instanceof DelugeDateTime) {
            ZonedDateTime zonedDateTime = ((DelugeDateTime) dateTimeObj).getZonedTimeObject();
            // withZoneSameInstant keeps the instant and recomputes the local fields, so 10:00 in
            // Asia/Kolkata becomes 04:30 in UTC. Getters such as getHour or getDay then read the
            // new zone's fields.
            return new DelugeDateTime(zonedDateTime.withZoneSameInstant(zone), ((DelugeDateTime) dateTimeObj).getUserFormatter());
        }
        if (dateTimeObj instanceof DelugeDate) {
            ZonedDateTime zonedDate = ((DelugeDate) dateTimeObj).getZonedTimeObject();
            // A DelugeDate moves the same way, so its local date can change: 00:30 on 2 March in
            // Asia/Tokyo becomes 15:30 on 1 March in UTC.
            return new DelugeDate(zonedDate.withZoneSameInstant(zone), ((DelugeDate) dateTimeObj).getUserFormatter());
        }
        return null;
    };
    /**
     * Returns a new object of the input's class that holds the same value with a formatter built
     * from the text pattern; the value itself is neither shifted nor converted. toText passes its
     * arguments through here, so this is also the pattern that toText applies.
     */
    @FunctionHolderAnnotation(name = "", names = "changeFormat", argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class, DelugeTime.class}, argument2 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeDateTime.class, descriptionI18n = "com.zoho.deluge.description.datetime.changeFormat", exampleI18n = "com.zoho.deluge.example.datetime.changeFormat", errorsI18n = "com.zoho.deluge.errors.datetime.changeFormat")
    public static final FunctionHolder CHANGE_FORMAT = (ee, arguments) -> {
        DelugeObject dateTimeObj = arguments[0];
        String format = arguments[1].getTextValue();
        try {
            // Each branch builds its formatter inside the try, so a bad pattern is reported for an
            // accepted value. An unhandled class skips every branch and gets null without the
            // pattern ever being parsed.
            if (dateTimeObj instanceof DelugeTime) {
                LocalTime localTime = ((DelugeTime) dateTimeObj).getLocalTime();
                return new DelugeTime(localTime, DateTimeFormatter.ofPattern(format));
            }
            if (dateTimeObj instanceof DelugeDateTime) {
                ZonedDateTime zonedDateTime = ((DelugeDateTime) dateTimeObj).getZonedTimeObject();
                return new DelugeDateTime(zonedDateTime, DateTimeFormatter.ofPattern(format));
            }
            if (dateTimeObj instanceof DelugeDate) {
                ZonedDateTime zonedDate = ((DelugeDate) dateTimeObj).getZonedTimeObject();
                return new DelugeDate(zonedDate, DateTimeFormatter.ofPattern(format));
            }
        } catch (IllegalArgumentException e) {
            // DateTimeFormatter.ofPattern throws IllegalArgumentException for an unknown pattern
            // letter or an unclosed quote. That becomes DATE_TIME_FORMAT_NOT_ALLOWED, with the
            // pattern and a fixed reason as message arguments.
            throw new BuiltInFunctionException(BuiltInFunctionException.Type.DATE_TIME_FORMAT_NOT_ALLOWED, new String[]{format, "Invalid DateTimeFormatter pattern"});
        }
        return null;
    };
    /**
     * Builds a DelugeDate from the current moment in the client's zone using the client's date
     * format, not the date-time format that now uses. The ZonedDateTime passed in still carries
     * the current time of day.
     */
    @FunctionHolderAnnotation(name = "", names = "today", argumentCount = 0, isAppliedFunction = true, isMutable = false, returnClass = DelugeDateTime.class, descriptionI18n = "com.zoho.deluge.description.datetime.today", exampleI18n = "com.zoho.deluge.example.datetime.today")
    public static final FunctionHolder TODAY = (ee, arguments) -> {
        ZonedDateTime zonedDateTime = ZonedDateTime.now(ZoneId.of(ee.getClientInterface().getTimeZone()));
        return new DelugeDate(zonedDateTime, ee.getClientInterface().getDateFormat());
    };
    @FunctionHolderAnnotation(name = "", names = "toStartOfMonth", argumentCount = 1, argument1 = {DelugeDateTime.class, DelugeDate.class}, isAppliedFunction = true, isMutable = false, returnClass = DelugeDate.class, descriptionI18n = "com.zoho.deluge.description.datetime.toStartOfMonth", exampleI18n = "com.zoho.deluge.example.datetime.toStartOfMonth")
    public static final FunctionHolder TO_START_OF_MONTH = (ee, arguments) -> {
        DelugeObject dateTimeObj = arguments[0];
        if (dateTimeObj instanceof DelugeDateTimeInterface) {
            ZonedDateTime dateTime = ((DelugeDateTimeInterface) dateTimeObj).getZonedTimeObject();
            // withDayOfMonth(1) moves to the first of the month, and
            // toLocalDate().atStartOfDay(zone) drops the time, so 2024-03-17T15:45 gives
            // 2024-03-01T00:00 in the same zone. If a daylight-saving change skips midnight,
            // atStartOfDay takes the first valid time of that day. The result is a DelugeDate even
            // for a DelugeDateTime input.
            ZonedDateTime startOfMonth = dateTime.withDayOfMonth(1).toLocalDate().atStartOfDay(dateTime.getZone());
            return new DelugeDate(startOfMonth, ((DelugeDateTimeInterface) dateTimeObj).getUserFormatter());
        }
        return null;
    };
    @FunctionHolderAnnotation(name = "", names = "toStartOfWeek", argumentCount = 1, argument1 = {DelugeDateTime.class, DelugeDate.class}, isAppliedFunction = true, isMutable = false, returnClass = DelugeDate.class, descriptionI18n = "com.zoho.deluge.description.datetime.toStartOfWeek", exampleI18n = "com.zoho.deluge.example.datetime.toStartOfWeek")
    public static final FunctionHolder TO_START_OF_WEEK = (ee, arguments) -> {
        DelugeObject dateTimeObj = arguments[0];
        if (dateTimeObj instanceof DelugeDateTimeInterface) {
            ZonedDateTime dateTime = ((DelugeDateTimeInterface) dateTimeObj).getZonedTimeObject();
            // Weeks start on Monday here, while the one-argument getWeekOfYear counts weeks from
            // Sunday. previousOrSame leaves a Monday on the same day, and Sunday 2024-03-17 goes
            // back to Monday 2024-03-11. The time is then reset to the start of that day in the
            // value's zone.
            ZonedDateTime startOfWeek = dateTime.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toLocalDate().atStartOfDay(dateTime.getZone());
            DateTimeFormatter formatter = ((DelugeDateTimeInterface) dateTimeObj).getUserFormatter();
            return new DelugeDate(startOfWeek,formatter);
        }
        return null;
    };
    /**
     * getValue numbers Monday 1 to Sunday 7. Taking it modulo 7 turns Sunday into 0, and adding 1
     * shifts every day up by one, so Sunday gives 1, Monday gives 2 and Saturday gives 6 + 1 = 7.
     */
    @FunctionHolderAnnotation(name = "", names = "weekday", argumentCount = 1, argument1 = {DelugeDateTime.class, DelugeDate.class}, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.datetime.weekday", exampleI18n = "com.zoho.deluge.example.datetime.weekday")
    public static final FunctionHolder WEEKDAY = (ee, arguments) -> {
        DelugeObject dateTimeObj = arguments[0];
        if (dateTimeObj instanceof DelugeDateTimeInterface) {
            ZonedDateTime dateTime = ((DelugeDateTimeInterface) dateTimeObj).getZonedTimeObject();
            // Sunday = 1 ... Saturday = 7
            int dateValue = (dateTime.getDayOfWeek().getValue() % 7) + 1;
            return DelugeNumber.getValueFromJavaObject(dateValue);
        }
        return null;
    };
    @FunctionHolderAnnotation(name = "", names = "hoursBetween", argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class, DelugeTime.class}, argument2 = {DelugeDateTime.class, DelugeDate.class, DelugeTime.class}, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.datetime.hoursBetween", exampleI18n = "com.zoho.deluge.example.datetime.hoursBetween", errorsI18n = "com.zoho.deluge.errors.datetime.hoursBetween")
    public static final FunctionHolder HOURS_BETWEEN = (ee, arguments) -> {
        DelugeObject startDateTimeObj = arguments[0];
        DelugeObject endDateTimeObj = arguments[1];
        if (startDateTimeObj instanceof DelugeDateTimeInterface && endDateTimeObj instanceof DelugeDateTimeInterface) {
            ZonedDateTime start = ((DelugeDateTimeInterface) startDateTimeObj).getZonedTimeObject();
            ZonedDateTime end = ((DelugeDateTimeInterface) endDateTimeObj).getZonedTimeObject();
            // Two zoned values are compared as instants, so zone differences cancel out. toHours
            // truncates toward zero and the sign follows the argument order: 09:00 to 11:59 gives
            // 2, and 11:59 to 09:00 gives -2.
            Duration duration = Duration.between(start, end);
            return DelugeNumber.getValueFromJavaObject(duration.toHours());
        }
        // Reached when at least one argument is not a DelugeDateTimeInterface. Both sides are
        // reduced to times of day and their dates are ignored, so 23:00 to 01:00 gives -22, not 2.
        LocalTime startLocalTime = toLocalTime(startDateTimeObj);
        LocalTime endLocalTime = toLocalTime(endDateTimeObj);
        if (startLocalTime != null && endLocalTime != null) {
            Duration duration = Duration.between(startLocalTime, endLocalTime);
            return DelugeNumber.getValueFromJavaObject(duration.toHours());
        } else {
            // Reached when either side yields no time of day, for example a value of some other
            // class; the error names hoursBetween.
            throw new BuiltInFunctionException(BuiltInFunctionException.Type.DATE_AND_TIME_CONNOT_BE_CALCULATED, new String[]{"hoursBetween"});
        }
    };
    /**
     * Registered as monthsBetween and totalMonths. ChronoUnit.MONTHS brings the end into the
     * start's zone and counts whole months, dropping any part month. At equal times of day,
     * 2024-01-31 to 2024-02-29 gives 0 and 2024-01-15 to 2024-03-15 gives 2. Swapping the
     * arguments makes the count negative.
     */
    @FunctionHolderAnnotation(name = "", names = {"monthsBetween", "totalMonths"}, argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class}, argument2 = {DelugeDateTime.class, DelugeDate.class}, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.datetime.monthsBetween", exampleI18n = "com.zoho.deluge.example.datetime.monthsBetween")
    public static final FunctionHolder MONTHS_BETWEEN = (ee, arguments) -> {
        DelugeObject startDateTimeObj = arguments[0];
        DelugeObject endDateTimeObj = arguments[1];
        if (startDateTimeObj instanceof DelugeDateTimeInterface && endDateTimeObj instanceof DelugeDateTimeInterface) {
            ZonedDateTime startZonedDateTime = ((DelugeDateTimeInterface) startDateTimeObj).getZonedTimeObject();
            ZonedDateTime endZonedDateTime = ((DelugeDateTimeInterface) endDateTimeObj).getZonedTimeObject();
            Long hours = ChronoUnit.MONTHS.between(startZonedDateTime, endZonedDateTime);
            return DelugeNumber.getValueFromJavaObject(hours);
        }
        return null;
    };
    /**
     * Counts whole years the same way as whole months, divided by 12. So 2020-02-29 to 2021-02-28
     * gives 0 because the start's day of month has not yet been reached, while 2020-06-15 to
     * 2023-06-15 gives 3.
     */
    @FunctionHolderAnnotation(name = "", names = "yearsBetween", argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class}, argument2 = {DelugeDateTime.class, DelugeDate.class}, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.datetime.yearsBetween", exampleI18n = "com.zoho.deluge.example.datetime.yearsBetween")
    public static final FunctionHolder YEARS_BETWEEN = (ee, arguments) -> {
        DelugeObject startDateTimeObj = arguments[0];
        DelugeObject endDateTimeObj = arguments[1];
        if (startDateTimeObj instanceof DelugeDateTimeInterface && endDateTimeObj instanceof DelugeDateTimeInterface) {
            ZonedDateTime startZonedDateTime = ((DelugeDateTimeInterface) startDateTimeObj).getZonedTimeObject();
            ZonedDateTime endZonedDateTime = ((DelugeDateTimeInterface) endDateTimeObj).getZonedTimeObject();
            Long years = ChronoUnit.YEARS.between(startZonedDateTime, endZonedDateTime);
            return DelugeNumber.getValueFromJavaObject(years);
        }
        return null;
    };
    /**
     * Runs the same ChronoUnit.YEARS count as yearsBetween, so both names give the same number for
     * the same arguments.
     */
    @FunctionHolderAnnotation(name = "", names = "totalYear", argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class}, argument2 = {DelugeDateTime.class, DelugeDate.class}, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.datetime.totalYear", exampleI18n = "com.zoho.deluge.example.datetime.totalYear")
    public static final FunctionHolder TOTAL_YEAR = (ee, arguments) -> {
        DelugeObject startDateTimeObj = arguments[0];
        DelugeObject endDateTimeObj = arguments[1];
        if (startDateTimeObj instanceof DelugeDateTimeInterface && endDateTimeObj instanceof DelugeDateTimeInterface) {
            ZonedDateTime startZonedDateTime = ((DelugeDateTimeInterface) startDateTimeObj).getZonedTimeObject();
            ZonedDateTime endZonedDateTime = ((DelugeDateTimeInterface) endDateTimeObj).getZonedTimeObject();
            Long years = ChronoUnit.YEARS.between(startZonedDateTime, endZonedDateTime);
            return DelugeNumber.getValueFromJavaObject(years);
        }
        return null;
    };
    /**
     * Registered as daysBetween and days360, and both names run the same count of calendar days.
     * DAYS is a date-based unit, so the end is moved into the start's zone and a final part day is
     * dropped. 2024-03-01T18:00 to 2024-03-03T09:00 gives 1, while the same dates at equal times
     * give 2.
     */
    @FunctionHolderAnnotation(name = "", names = {"daysBetween", "days360"}, argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class}, argument2 = {DelugeDateTime.class, DelugeDate.class}, isAppliedFunction = true, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.datetime.daysBetween", exampleI18n = "com.zoho.deluge.example.datetime.daysBetween")
    public static final FunctionHolder DAYS_BETWEEN = (ee, arguments) -> {
        DelugeObject startDateTimeObj = arguments[0];
        DelugeObject endDateTimeObj = arguments[1];
        if (startDateTimeObj instanceof DelugeDateTimeInterface && endDateTimeObj instanceof DelugeDateTimeInterface) {
            ZonedDateTime startZonedDateTime = ((DelugeDateTimeInterface) startDateTimeObj).getZonedTimeObject();
            ZonedDateTime endZonedDateTime = ((DelugeDateTimeInterface) endDateTimeObj).getZonedTimeObject();
            Long days = ChronoUnit.DAYS.between(startZonedDateTime, endZonedDateTime);
            return DelugeNumber.getValueFromJavaObject(days);
        }
        return null;
    };
    @FunctionHolderAnnotation(name = "", names = "nextWeekDay", argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class}, argument2 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeDate.class, descriptionI18n = "com.zoho.deluge.description.datetime.nextWeekDay", exampleI18n = "com.zoho.deluge.example.datetime.nextWeekDay")
    public static final FunctionHolder NEXT_WEEK_DAY = (ee, arguments) -> {
        DelugeObject dateObject = arguments[0];
        String dayName = ((DelugeText) arguments[1]).getTextValue();
        DayOfWeek targetDay = DayOfWeek.valueOf(dayName.toUpperCase());
        if (dateObject instanceof DelugeDateTimeInterface) {
            ZonedDateTime dateTime = ((DelugeDateTimeInterface) dateObject).getZonedTimeObject();
            // TemporalAdjusters.next always moves forward at least one day, so asking for Monday
            // from a Monday gives the Monday a week later, with the time of day kept. The day name
            // is parsed before the type check and must be a full English name; Mon throws
            // IllegalArgumentException.
            ZonedDateTime nextWeekDay = dateTime.with(TemporalAdjusters.next(targetDay));
            return new DelugeDate(nextWeekDay, ((DelugeDateTimeInterface) dateObject).getUserFormatter());
        }
        return null;
    };
    @FunctionHolderAnnotation(name = "", names = "previousWeekDay", argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class}, argument2 = DelugeText.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeDate.class, descriptionI18n = "com.zoho.deluge.description.datetime.previousWeekDay", exampleI18n = "com.zoho.deluge.example.datetime.previousWeekDay")
    public static final FunctionHolder PREVIOUS_WEEK_DAY = (ee, arguments) -> {
        DelugeObject dateObject = arguments[0];
        String dayName = ((DelugeText) arguments[1]).getTextValue();
        DayOfWeek targetDay = DayOfWeek.valueOf(dayName.toUpperCase());
        if (dateObject instanceof DelugeDateTimeInterface) {
            ZonedDateTime dateTime = ((DelugeDateTimeInterface) dateObject).getZonedTimeObject();
            ZonedDateTime previousWeekDay = dateTime.with(TemporalAdjusters.previous(targetDay));
            // previous always moves back at least one day, so asking for Friday from a Friday
            // gives the Friday a week earlier. The returned DelugeDate takes the client's date
            // format, not the input's formatter.
            return new DelugeDate(previousWeekDay, ee.getClientInterface().getDateFormat());
        }
        return null;
    };
    @FunctionHolderAnnotation(name = "", names = "eomonth", argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class}, argument2 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = DelugeDate.class, descriptionI18n = "com.zoho.deluge.description.datetime.eomonth", exampleI18n = "com.zoho.deluge.example.datetime.eomonth")
    public static final FunctionHolder END_OF_MONTH = (ee, arguments) -> {
        DelugeObject dateObject = arguments[0];
        int numOfMonths = ((DelugeNumber) arguments[1]).getIntegerValue();
        if (dateObject instanceof DelugeDateTimeInterface) {
            ZonedDateTime dateTime = ((DelugeDateTimeInterface) dateObject).getZonedTimeObject();
            // Shifts by the month count first and then moves to that month's last day, keeping the
            // time. From 2024-01-15, a count of 0 gives 2024-01-31, 1 gives 2024-02-29 and -1
            // gives 2023-12-31.
            ZonedDateTime endOfMonthDate = dateTime.plusMonths(numOfMonths).with(TemporalAdjusters.lastDayOfMonth());
            return new DelugeDate(endOfMonthDate, ((DelugeDateTimeInterface) dateObject).getUserFormatter());
        }
        return null;
    };
    /**
     * Two-argument form: Saturday and Sunday are the weekend and there are no holidays. A
     * DelugeDateTime stays a DelugeDateTime and a DelugeDate stays a DelugeDate, each with its
     * formatter.
     */
    @FunctionHolderAnnotation(name = "", names = "addBusinessDay", argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class}, argument2 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = {DelugeDateTime.class, DelugeDate.class}, descriptionI18n = "com.zoho.deluge.description.datetime.addBusinessDay.1", exampleI18n = "com.zoho.deluge.example.datetime.addBusinessDay.1")
    public static final FunctionHolder ADD_BUSINESS_DAY = (ee, arguments) -> {
        DelugeObject dateObject = arguments[0];
        int numOfDays = ((DelugeNumber) arguments[1]).getIntegerValue();
        // These two names go through the same DayOfWeek.valueOf parsing in the helper as weekend
        // lists that callers supply.
        ArrayList<DelugeText> weekends = new ArrayList<>(
                Arrays.asList(new DelugeText("Saturday"), new DelugeText("Sunday")));
        if (dateObject instanceof DelugeDateTime) {
            ZonedDateTime dateTime = ((DelugeDateTime) dateObject).getZonedTimeObject();
            ZonedDateTime endDate = addBusinessDays(dateTime, numOfDays, weekends, new ArrayList<>());
            return new DelugeDateTime(endDate, ((DelugeDateTime) dateObject).getUserFormatter());
        } else if (dateObject instanceof DelugeDate) {
            ZonedDateTime dateTime = ((DelugeDate) dateObject).getZonedTimeObject();
            ZonedDateTime endDate = addBusinessDays(dateTime, numOfDays, weekends, new ArrayList<>());
            return new DelugeDate(endDate, ((DelugeDate) dateObject).getUserFormatter());
        }
        return null;
    };
    /**
     * Two-argument subtraction with the default Saturday and Sunday weekend and no holidays. A
     * count of 0 or less returns the start unchanged, because subtractBusinessDays steps only
     * while the count is positive.
     */
    @FunctionHolderAnnotation(name = "", names = "subBusinessDay", argumentCount = 2, argument1 = {DelugeDateTime.class, DelugeDate.class}, argument2 = DelugeNumber.class, isAppliedFunction = true, isMutable = false, returnClass = {DelugeDateTime.class, DelugeDate.class}, descriptionI18n = "com.zoho.deluge.description.datetime.subBusinessDay.1", exampleI18n = "com.zoho.deluge.example.datetime.subBusinessDay.1")
    public static final FunctionHolder SUB_BUSINESS_DAY = (ee, arguments) -> {
        DelugeObject dateObject = arguments[0];
        int numOfDays = ((DelugeNumber) arguments[1]).getIntegerValue();
        ArrayList<DelugeText> weekends = new ArrayList<>(Arrays.asList(new DelugeText("Saturday"), new DelugeText("Sunday")));
        if (dateObject instanceof DelugeDateTime) {
            ZonedDateTime dateTime = ((DelugeDateTime) dateObject).getZonedTimeObject();
            ZonedDateTime endDate = subtractBusinessDays(dateTime, numOfDays, weekends, new ArrayList<>());
            return new DelugeDateTime(endDate, ((DelugeDateTime) dateObject).getUserFormatter());
        } else if (dateObject instanceof DelugeDate) {
            ZonedDateTime dateTime = ((DelugeDate) dateObject).getZonedTimeObject();
            ZonedDateTime endDate = subtractBusinessDays(dateTime, numOfDays, weekends, new ArrayList<>());
            return new DelugeDate(endDate, ((DelugeDate) dateObject).getUserFormatter());
        }
        return null;
    };
    /**
     * Four-argument form of addBusinessDay: the third argument lists weekend day names and the
     * fourth lists holiday dates. Both collections are unwrapped with getObj, cast to
     * DelugeArrayList and passed to the helper without copying.
     */
    @FunctionHolderAnnotation(name = "", names = "addBusinessDay", argumentCount = 4, argument1 = {DelugeDateTime.class, DelugeDate.class}, argument2 = DelugeNumber.class, argument3 = DelugeCollection.class, argument4 = DelugeCollection.class, isAppliedFunction = true, isMutable = false, returnClass = {DelugeDateTime.class, DelugeDate.class}, descriptionI18n = "com.zoho.deluge.description.datetime.addBusinessDay.3", exampleI18n = "com.zoho.deluge.example.datetime.addBusinessDay.3")
    public static final FunctionHolder ADD_BUSINESS_DAY_WITH_WEEKEND_HOLIDAYS = (ee, arguments) -> {
        DelugeObject dateObject = arguments[0];
        int numOfDays = ((DelugeNumber) arguments[1]).getIntegerValue();
        // Each weekend element is read as text and must be a full English day name. The holiday
        // list is consulted only when its first element is a date value.
        DelugeArrayList weekends = (DelugeArrayList) ((DelugeCollection) arguments[2]).getObj();
        DelugeArrayList holidays = (DelugeArrayList) ((DelugeCollection) arguments[3]).getObj();
        if (dateObject instanceof DelugeDateTime) {
            ZonedDateTime dateTime = ((DelugeDateTime) dateObject).getZonedTimeObject();
            ZonedDateTime endDate = addBusinessDays(dateTime, numOfDays, weekends, holidays);
            return new DelugeDateTime(endDate, ((DelugeDateTime) dateObject).getUserFormatter());
        } else if (dateObject instanceof DelugeDate) {
            ZonedDateTime dateTime = ((DelugeDate) dateObject).getZonedTimeObject();
            ZonedDateTime endDate = addBusinessDays(dateTime, numOfDays, weekends, holidays);
            return new DelugeDate(endDate, ((DelugeDate) dateObject).getUserFormatter());
        }
        return null;
    };
    /**
     * Four-argument form of subBusinessDay. Weekend names and holiday dates come from the two
     * collections exactly as in the matching addBusinessDay form, and the days are walked
     * backwards.
     */
    @FunctionHolderAnnotation(name = "", names = "subBusinessDay", argumentCount = 4, argument1 = {DelugeDateTime.class, DelugeDate.class}, argument2 = DelugeNumber.class, argument3 = DelugeCollection.class, argument4 = DelugeCollection.class, isAppliedFunction = true, isMutable = false, returnClass = {DelugeDateTime.class, DelugeDate.class}, descriptionI18n = "com.zoho.deluge.description.datetime.subBusinessDay.3", exampleI18n = "com.zoho.deluge.example.datetime.subBusinessDay.3")
    public static final FunctionHolder SUB_BUSINESS_DAY_WITH_WEEKEND_HOLIDAYS = (ee, arguments) -> {
        DelugeObject dateObject = arguments[0];
        int numOfDays = ((DelugeNumber) arguments[1]).getIntegerValue();
        DelugeArrayList weekends = (DelugeArrayList) ((DelugeCollection) arguments[2]).getObj();
        DelugeArrayList holidays = (DelugeArrayList) ((DelugeCollection) arguments[3]).getObj();
        if (dateObject instanceof DelugeDateTime) {
            ZonedDateTime dateTime = ((DelugeDateTime) dateObject).getZonedTimeObject();
            ZonedDateTime endDate = subtractBusinessDays(dateTime, numOfDays, weekends, holidays);
            return new DelugeDateTime(endDate, ((DelugeDateTime) dateObject).getUserFormatter());
        } else if (dateObject instanceof DelugeDate) {
            ZonedDateTime dateTime = ((DelugeDate) dateObject).getZonedTimeObject();
            ZonedDateTime endDate = subtractBusinessDays(dateTime, numOfDays, weekends, holidays);
            return new DelugeDate(endDate, ((DelugeDate) dateObject).getUserFormatter());
        }
        return null;
    };
    /**
     * Three-argument form, also registered as workday, with custom weekend names and an empty
     * holiday list. An empty weekend list makes every day a business day, so 3 business days after
     * a Friday lands on the Monday.
     */
    @FunctionHolderAnnotation(name = "", names = {"addBusinessDay", "workday"}, argumentCount = 3, argument1 = {DelugeDateTime.class, DelugeDate.class}, argument2 = DelugeNumber.class, argument3 = DelugeCollection.class, isAppliedFunction = true, isMutable = false, returnClass = {DelugeDateTime.class, DelugeDate.class}, descriptionI18n = "com.zoho.deluge.description.datetime.addBusinessDay.2", exampleI18n = "com.zoho.deluge.example.datetime.addBusinessDay.2")
    public static final FunctionHolder ADD_BUSINESS_DAY_WITH_WEEKEND = (ee, arguments) -> {
        DelugeObject dateObject = arguments[0];
        int numOfDays = ((DelugeNumber) arguments[1]).getIntegerValue();
        DelugeArrayList weekends = (DelugeArrayList) ((DelugeCollection) arguments[2]).getObj();
        if (dateObject instanceof DelugeDateTime) {
            ZonedDateTime dateTime = ((DelugeDateTime) dateObject).getZonedTimeObject();
            ZonedDateTime endDate = addBusinessDays(dateTime, numOfDays, weekends, new ArrayList<>());
            return new DelugeDateTime(endDate, ((DelugeDateTime) dateObject).getUserFormatter());
        } else if (dateObject instanceof DelugeDate) {
            ZonedDateTime dateTime = ((DelugeDate) dateObject).getZonedTimeObject();
            ZonedDateTime endDate = addBusinessDays(dateTime, numOfDays, weekends, new ArrayList<>());
            return new DelugeDate(endDate, ((DelugeDate) dateObject).getUserFormatter());
        }
        return null;
    };
    /**
     * Three-argument subBusinessDay with custom weekend names and no holidays. With only Friday as
     * the weekend, 1 business day before a Saturday is the Thursday, because the Friday is
     * skipped.
     */
    @FunctionHolderAnnotation(name = "", names = "subBusinessDay", argumentCount = 3, argument1 = {DelugeDateTime.class, DelugeDate.class}, argument2 = DelugeNumber.class, argument3 = DelugeCollection.class, isAppliedFunction = true, isMutable = false, returnClass = {DelugeDateTime.class, DelugeDate.class}, descriptionI18n = "com.zoho.deluge.description.datetime.subBusinessDay.2", exampleI18n = "com.zoho.deluge.example.datetime.subBusinessDay.2")
    public static final FunctionHolder SUB_WITH_BUSINESS_DAY_WITH_WEEKEND = (ee, arguments) -> {
        DelugeObject dateObject = arguments[0];
        int numOfDays = ((DelugeNumber) arguments[1]).getIntegerValue();
        DelugeArrayList weekends = (DelugeArrayList) ((DelugeCollection) arguments[2]).getObj();
        if (dateObject instanceof DelugeDateTime) {
            ZonedDateTime dateTime = ((DelugeDateTime) dateObject).getZonedTimeObject();
            ZonedDateTime endDate = subtractBusinessDays(dateTime, numOfDays, weekends, new ArrayList<>());
            return new DelugeDateTime(endDate, ((DelugeDateTime) dateObject).getUserFormatter());
        } else if (dateObject instanceof DelugeDate) {
            ZonedDateTime dateTime = ((DelugeDate) dateObject).getZonedTimeObject();
            ZonedDateTime endDate = subtractBusinessDays(dateTime, numOfDays, weekends, new ArrayList<>());
            return new DelugeDate(endDate, ((DelugeDate) dateObject).getUserFormatter());
        }
        return null;
    };

    /**
     * Walks forward one calendar day at a time and counts only days that are neither weekend days
     * nor holidays. The start day itself is never counted, and the returned day is the last one
     * counted, so it is a business day whenever businessDays is positive. plusDays keeps the time
     * of day and zone. With Saturday and Sunday as the weekend, Friday 2024-03-15 plus 1 skips the
     * 16th and 17th and returns Monday 2024-03-18.
     */
    private static ZonedDateTime addBusinessDays(ZonedDateTime startDate, int businessDays, ArrayList<DelugeText> weekends, ArrayList<DelugeObject> holidays) {
        ArrayList<DayOfWeek> weekendDays = new ArrayList<>();
        // Names are upper-cased before DayOfWeek.valueOf, so saturday and SATURDAY both work but
        // Sat throws IllegalArgumentException. Repeated names do no harm, because the list is only
        // queried with contains. This parsing runs even when businessDays is 0.
        for (DelugeText weekend : weekends) {
            String dayTextVal = weekend.getTextValue();
            weekendDays.add(DayOfWeek.valueOf(dayTextVal.toUpperCase()));
        }
        // With all seven days marked as weekend, the loop below could never count a day, so a
        // positive count is refused here. A count of 0 or less skips the loop anyway and is
        // allowed.
        if (businessDays > 0 && weekendDays.containsAll(Arrays.asList(DayOfWeek.values()))) {
            throw new IllegalArgumentException("Weekends cannot include every day of the week");
        }
        ZonedDateTime currentDate = startDate;
        int daysAdded = 0;
        // A count of 0 or a negative count leaves the loop unrun, and startDate itself is
        // returned.
        while (daysAdded < businessDays) {
            currentDate = currentDate.plusDays(1);
            if (weekendDays.contains(currentDate.getDayOfWeek())) {
                continue;
            }
            // The lambda below needs an effectively final copy of the changing loop variable.
            ZonedDateTime finalCurrentDate = currentDate;
            boolean isHoliday = false;
            // Holidays are only checked when the list holds date values
            if (!holidays.isEmpty() && holidays.get(0) instanceof DelugeDateTimeInterface) {
                // A holiday matches by local date only, each side read in its own zone, so the
                // holiday's time of day plays no part.
                isHoliday = holidays.stream().anyMatch(
                        holiday -> ((DelugeDateTimeInterface) holiday).getZonedTimeObject().toLocalDate().equals(finalCurrentDate.toLocalDate()));
            }
            if (isHoliday) {
                continue;
            }
            daysAdded++;
        }
        return currentDate;
    }
    /**
     * Mirror of addBusinessDays that steps backwards with minusDays and applies the same weekend
     * parsing, all-week guard and holiday test. With Saturday and Sunday as the weekend, Monday
     * 2024-03-18 minus 1 skips the 17th and 16th and returns Friday 2024-03-15. A count of 0 or
     * less returns startDate.
     */
    private static ZonedDateTime subtractBusinessDays(ZonedDateTime startDate, int businessDays, ArrayList<DelugeText> weekends, ArrayList<DelugeObject> holidays) {
        ArrayList<DayOfWeek> weekendDays = new ArrayList<>();
        for (DelugeText weekend : weekends) {
            String dayTextVal = weekend.getTextValue();
            weekendDays.add(DayOfWeek.valueOf(dayTextVal.toUpperCase()));
        }
        if (businessDays > 0 && weekendDays.containsAll(Arrays.asList(DayOfWeek.values()))) {
            throw new IllegalArgumentException("Weekends cannot include every day of the week");
        }
        ZonedDateTime currentDate = startDate;
        int daysSubtracted = 0;
        while (daysSubtracted < businessDays) {
            currentDate = currentDate.minusDays(1);
            if (weekendDays.contains(currentDate.getDayOfWeek())) {
               continue;
            }
            ZonedDateTime finalCurrentDate = currentDate;
            boolean isHoliday = false;
            // As in addBusinessDays, the first element decides: a holiday list whose first element
            // is not a date value is ignored as a whole.
            if (!holidays.isEmpty() && holidays.get(0) instanceof DelugeDateTimeInterface) {
                isHoliday = holidays.stream().anyMatch(
                        holiday -> ((DelugeDateTimeInterface) holiday).getZonedTimeObject().toLocalDate().equals(finalCurrentDate.toLocalDate()));
            }
            if (isHoliday) {
                continue;
            }
            daysSubtracted++;
        }
        return currentDate;
    }
    /**
     * Reduces a value to its time of day for hoursBetween. A DelugeTime gives its LocalTime, a
     * zoned value gives the wall-clock time in its own zone, and anything else gives null, which
     * hoursBetween turns into an error.
     */
    private static LocalTime toLocalTime(DelugeObject obj) {
        if (obj instanceof DelugeTime) {
            return ((DelugeTime) obj).getLocalTime();
        }
        if (obj instanceof DelugeDateTimeInterface) {
            ZonedDateTime zdt = ((DelugeDateTimeInterface) obj).getZonedTimeObject();
            // Converting into the value's own zone keeps the same local fields, so the time read
            // is the one shown in that zone; 10:00 in Asia/Kolkata stays 10:00 rather than
            // becoming 04:30 UTC.
            return zdt.withZoneSameInstant(zdt.getZone()).toLocalTime();
        }
        return null;
    }
}
