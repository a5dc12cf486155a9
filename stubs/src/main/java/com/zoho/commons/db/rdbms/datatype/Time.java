// Stand-in for the database commons' Time type: a time of day (no date, no zone) that parses, formats and shifts.
package com.zoho.commons.db.rdbms.datatype;

import java.io.Serializable;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Immutable; shifting past midnight wraps around the day. */
public final class Time implements Comparable<Time>, Serializable {

    public enum TimeFormat {
        /** 24-hour, e.g. 14:05:09. */
        HH_MM_SS("HH:mm:ss"),
        /** 12-hour with AM/PM, e.g. 02:05:09 PM. */
        HH_MM_SS_XM("hh:mm:ss a");

        private final DateTimeFormatter formatter;

        TimeFormat(String pattern) {
            this.formatter = DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH);
        }
    }

    /** h:mm, h:mm:ss or h:mm:ss.fff, optionally followed by AM or PM (then the hour is 1 to 12). */
    private static final Pattern TIME = Pattern.compile(
            "\\s*(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?\\s*([AaPp][Mm])?\\s*");
    /** A date (yyyy-MM-dd) with an optional time after a space or T. */
    private static final Pattern DATE_TIME = Pattern.compile("\\s*\\d{4}-\\d{2}-\\d{2}(?:[ T](.*))?");

    private final LocalTime time;

    private Time(LocalTime time) {
        this.time = time;
    }

    /**
     * Parses a time of day such as "14:05", "14:05:09" or "2:05 PM"; for a date-time text such as
     * a Timestamp's, the time part is taken (a date alone gives midnight). Throws
     * IllegalArgumentException for any other text.
     */
    public static Time from(String text) {
        if (text == null) {
            throw new IllegalArgumentException("No time given");
        }
        Matcher dateTime = DATE_TIME.matcher(text);
        if (dateTime.matches()) {
            return dateTime.group(1) == null ? new Time(LocalTime.MIDNIGHT) : from(dateTime.group(1));
        }
        LocalTime parsed = parse(text);
        if (parsed == null) {
            throw new IllegalArgumentException("Not a time: " + text);
        }
        return new Time(parsed);
    }

    public static Time from(java.sql.Time time) {
        return new Time(time.toLocalTime());
    }

    /** True for a time of day alone, in one of the forms from(String) reads; a date is not a time. */
    public static boolean isValidTime(String text) {
        return text != null && parse(text) != null;
    }

    /** True for a time as a script may write it: h:mm or h:mm:ss, optionally with AM/PM. */
    public static boolean isValidDelugeInputTime(String text) {
        return isValidTime(text);
    }

    private static LocalTime parse(String text) {
        Matcher m = TIME.matcher(text);
        if (!m.matches()) {
            return null;
        }
        int hour = Integer.parseInt(m.group(1));
        int minute = Integer.parseInt(m.group(2));
        int second = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
        int nano = m.group(4) == null ? 0 : Integer.parseInt((m.group(4) + "00000000").substring(0, 9));
        String marker = m.group(5);
        if (marker != null) {
            if (hour < 1 || hour > 12) {
                return null;
            }
            hour = hour % 12 + (marker.equalsIgnoreCase("PM") ? 12 : 0);
        }
        try {
            return LocalTime.of(hour, minute, second, nano);
        } catch (java.time.DateTimeException e) {
            return null;
        }
    }

    public java.sql.Time getSQLTime() {
        return java.sql.Time.valueOf(time);
    }

    public int getHour() {
        return time.getHour();
    }

    public int getMinute() {
        return time.getMinute();
    }

    public int getSecond() {
        return time.getSecond();
    }

    /** Milliseconds since midnight. */
    public long getMillis() {
        return time.toNanoOfDay() / 1_000_000L;
    }

    public Time addSeconds(int seconds) {
        return new Time(time.plusSeconds(seconds));
    }

    public Time addMinutes(int minutes) {
        return new Time(time.plusMinutes(minutes));
    }

    public Time addHours(int hours) {
        return new Time(time.plusHours(hours));
    }

    public Time subtractSeconds(int seconds) {
        return new Time(time.minusSeconds(seconds));
    }

    public Time subtractMinutes(int minutes) {
        return new Time(time.minusMinutes(minutes));
    }

    public Time subtractHours(int hours) {
        return new Time(time.minusHours(hours));
    }

    public String format(TimeFormat format) {
        return time.format(format.formatter);
    }

    @Override
    public int compareTo(Time other) {
        return time.compareTo(other.time);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Time && time.equals(((Time) o).time);
    }

    @Override
    public int hashCode() {
        return time.hashCode();
    }

    /** HH:mm:ss. */
    @Override
    public String toString() {
        return format(TimeFormat.HH_MM_SS);
    }
}
