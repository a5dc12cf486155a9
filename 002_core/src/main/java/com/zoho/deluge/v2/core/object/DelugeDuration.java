/*
 * Represents a Deluge duration as eight separate unit counts, from years down to milliseconds,
 * each kept between 0 and 999. Text such as 1y2M3d is shape-checked by isDurationLiteral and read
 * by the nested parser into a Builder. Every instance, whether parsed, computed or duplicated,
 * goes through the private constructor, which checks the limit, clamps negatives to zero and
 * charges memory to the usage holder. Arithmetic works unit by unit with no carrying, and date,
 * datetime and time operands are shifted through java.time with the larger units applied first.
 */
package com.zoho.deluge.v2.core.object;

import com.zoho.deluge.v2.core.exception.ConstantException;
import com.zoho.deluge.v2.core.exception.DelugeAdminException;
import com.zoho.deluge.v2.core.exception.ExpressionException;
import com.zoho.deluge.v2.core.limit.UsageHolder;
import com.zoho.deluge.v2.core.logger.ExecutionLogger;
import com.zoho.deluge.v2.core.object.datatype.DatatypeHandler;
import com.zoho.deluge.v2.core.object.operation.OperationReturnType;
import com.zoho.deluge.v2.core.object.operation.OperationUtil;
import com.zoho.deluge.v2.core.object.util.DelugeObject;
import com.zoho.deluge.v2.core.object.util.DelugeObjectUtil;

import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(value = NonNull.class)
public class DelugeDuration extends DelugeObject implements OperationUtil.AddOperation, OperationUtil.SubtractOperation, OperationUtil.EqualsOperation {

    public static final String DISPLAY_NAME = "'duration'";

    /**
     * Conversion accepts only a duration or a generic object, and typecast just casts, so any
     * other value that reaches it throws ClassCastException.
     */
    public static final DatatypeHandler DATA_TYPE_INFO = new DatatypeHandler() {

        @Override
        public List<String> getDataTypeAliases() {
            return List.of("duration");
        }

        @Override
        public String getDataTypeDisplayName() {
            return "'duration'";
        }

        @Override
        public boolean canTypeCastFrom(Class<?> c) {
            return c == DelugeDuration.class || c == DelugeObject.class;
        }

        @Override
        public DelugeObject typecast(Object value) {
            return (DelugeObject) value;
        }
    };

    /**
     * The units are stored as written and never normalised, so 90m stays 90m and is not turned
     * into 1h30m.
     */
    private final short years;
    private final short months;
    private final short days;
    private final short weeks;
    private final short hours;
    private final short minutes;
    private final short seconds;
    private final short milliseconds;
    /**
     * This is the inclusive upper bound for each unit on its own, not for the duration as a whole.
     */
    private static final short MAX_DURATION_VALUE = 999;

    /**
     * Every construction path ends here, so the limit check, the clamping and the memory charge
     * apply to parsed, summed, subtracted and duplicated values alike.
     */
    private DelugeDuration(
            short years, short months, short weeks, short days,
            short hours, short minutes, short seconds, short milliseconds
    ) {
        validateLimit(years, "years");
        validateLimit(months, "months");
        validateLimit(weeks, "weeks");
        validateLimit(days, "days");
        validateLimit(hours, "hours");
        validateLimit(minutes, "minutes");
        validateLimit(seconds, "seconds");
        validateLimit(milliseconds, "milliseconds");
        // Negative values are clamped to zero rather than rejected, so after this point every
        // field is 0 or more, and later code tests "> 0" on that basis.
        this.years = years < 0 ? 0 : years;
        this.months = months < 0 ? 0 : months;
        this.days = days < 0 ? 0 : days;
        this.weeks = weeks < 0 ? 0 : weeks;
        this.hours = hours < 0 ? 0 : hours;
        this.minutes = minutes < 0 ? 0 : minutes;
        this.seconds = seconds < 0 ? 0 : seconds;
        this.milliseconds = milliseconds < 0 ? 0 : milliseconds;
        // The memory charge happens on each construction, so duplicates and intermediate
        // arithmetic results count against the limit too.
        UsageHolder.USAGE.get().increaseObjectMemory(memSize());
    }

    /**
     * Takes an int so the parser can check a value before narrowing it to short, for example
     * "1000d" fails here as days=1000 instead of being cast. Only the upper bound is checked.
     */
    private static void validateLimit(int value, String component) {
        if (value > MAX_DURATION_VALUE) {
            throw new ConstantException(ConstantException.Type.DURATION_VALUE_EXCEEDED, new Object[]{component, value});
        }
    }

    public short getYears() { return years; }
    public short getMonths() { return months; }
    public short getDays() { return days; }
    public short getWeeks() { return weeks; }
    public short getHours() { return hours; }
    public short getMinutes() { return minutes; }
    public short getSeconds() { return seconds; }
    public short getMilliseconds() { return milliseconds; }

    /**
     * A leading quote is stripped first. An empty string, or a number with no unit after it such
     * as "5", ends in an IndexOutOfBoundsException, which is reported as an invalid format.
     */
    public static DelugeDuration getValueFromConstantText(String obj) {
        try {
            if (obj.charAt(0) == '\'') {
                obj = DelugeObjectUtil.unQouteString(obj);
            }
            DurationParser parser = new DurationParser(obj);
            return parser.parse();
        } catch (IndexOutOfBoundsException ex) {
            throw new DelugeAdminException("Invalid duration format");
        }
    }

    /**
     * Checks shape only: one or more digit runs, each followed by exactly one unit letter. For
     * example, "1y2M" passes, while "1y2", "y" and "" fail. Zero values, repeated units and the
     * 999 limit are left to the parser.
     */
    public static boolean isDurationLiteral(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }

        int i = 0;
        int len = str.length();
        boolean hasUnit = false;

        while (i < len) {
            // Each segment must begin with a digit, so a unit letter with no number before it is
            // rejected.
            if (str.charAt(i) < '0' || str.charAt(i) > '9') {
                return false;
            }
            while (i < len && str.charAt(i) >= '0' && str.charAt(i) <= '9') {
                i++;
            }

            // The digits ran to the end of the string with no unit letter after them.
            if (i >= len) {
                return false;
            }

            if (!isDurationUnit(str.charAt(i))) {
                return false;
            }
            i++;
            hasUnit = true;
        }

        return hasUnit;
    }

    /**
     * This is the same letter set as the parser's getUnitIndex, and the two must stay in step.
     * Case matters: M is months and m is minutes, while S is milliseconds and s is seconds.
     */
    private static boolean isDurationUnit(char c) {
        switch (c) {
            case 'y': case 'M': case 'w': case 'd':
            case 'h': case 'm': case 's': case 'S':
                return true;
            default:
                return false;
        }
    }

    /**
     * Order matters because of month-length clamping. For example, 2023-01-31 plus 1M1d gives
     * 02-28 after the month and 03-01 after the day. Day-based steps move local date-time, while
     * hour and smaller steps follow the instant, so they differ across DST changes.
     */
    public ZonedDateTime applyToZonedDateTime(ZonedDateTime zdt) {
        // Date components
        zdt = zdt.plusYears(years);
        zdt = zdt.plusMonths(months);
        zdt = zdt.plusWeeks(weeks);
        zdt = zdt.plusDays(days);

        // Time components
        zdt = zdt.plusHours(hours);
        zdt = zdt.plusMinutes(minutes);
        zdt = zdt.plusSeconds(seconds);
        zdt = zdt.plus(milliseconds, ChronoUnit.MILLIS);

        return zdt;
    }

    /**
     * Uses the same largest-to-smallest order as applyToZonedDateTime. Zero units are skipped, and
     * since fields are never negative, this only ever moves backwards.
     */
    public ZonedDateTime subtractFromZonedDateTime(ZonedDateTime zdt) {
        // Date components
        if (years > 0) zdt = zdt.minusYears(years);
        if (months > 0) zdt = zdt.minusMonths(months);
        if (weeks > 0) zdt = zdt.minusWeeks(weeks);
        if (days > 0) zdt = zdt.minusDays(days);

        // Time components
        if (hours > 0) zdt = zdt.minusHours(hours);
        if (minutes > 0) zdt = zdt.minusMinutes(minutes);
        if (seconds > 0) zdt = zdt.minusSeconds(seconds);
        if (milliseconds > 0) zdt = zdt.minus(milliseconds, ChronoUnit.MILLIS);

        return zdt;
    }

    /**
     * The fields are never negative, so "> 0" here is the same as "non-zero".
     */
    public boolean hasDateComponents() {
        return years > 0 || months > 0 || weeks > 0 || days > 0;
    }

    /**
     * A LocalTime has no date, so any date unit is refused. The result wraps around midnight, for
     * example 23:00 plus 2h gives 01:00.
     */
    public LocalTime applyTimeComponentsToLocalTime(LocalTime time) {
        if (hasDateComponents()) {
            throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION, new Object[]{"duration with date components on time"});
        }

        if (hours > 0) {
            time = time.plusHours(hours);
        }
        if (minutes > 0) {
            time = time.plusMinutes(minutes);
        }
        if (seconds > 0) {
            time = time.plusSeconds(seconds);
        }
        if (milliseconds > 0) {
            time = time.plus(milliseconds, ChronoUnit.MILLIS);
        }
        return time;
    }

    /**
     * As with addition, date units are refused, and the result wraps backwards past midnight, for
     * example 01:00 minus 2h gives 23:00.
     */
    public LocalTime subtractTimeComponentsFromLocalTime(LocalTime time) {
        if (hasDateComponents()) {
            throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION, new Object[]{"duration with date components on time"});
        }

        if (hours > 0) {
            time = time.minusHours(hours);
        }
        if (minutes > 0) {
            time = time.minusMinutes(minutes);
        }
        if (seconds > 0) {
            time = time.minusSeconds(seconds);
        }
        if (milliseconds > 0) {
            time = time.minus(milliseconds, ChronoUnit.MILLIS);
        }
        return time;
    }


    @Override
    @OperationReturnType(
            inputClasses = {DelugeDuration.class, DelugeDateTime.class, DelugeDate.class, DelugeTime.class, DelugeText.class},
            returnClasses = {DelugeDuration.class, DelugeDateTime.class, DelugeDate.class, DelugeTime.class, DelugeText.class}
    )
    public DelugeObject add(@Nullable DelugeObject rhs) {
        if (rhs instanceof DelugeDuration) {
            // duration + duration
            DelugeDuration other = (DelugeDuration) rhs;
            // The sum is unit by unit with no carrying, so 50m + 30m gives 80m. The sum of two 999
            // values still fits in a short, and the constructor rejects anything above 999, for
            // example 600d + 500d fails as days=1100.
            return new Builder()
                    .setYears((short) (years + other.years))
                    .setMonths((short) (months + other.months))
                    .setWeeks((short) (weeks + other.weeks))
                    .setDays((short) (days + other.days))
                    .setHours((short) (hours + other.hours))
                    .setMinutes((short) (minutes + other.minutes))
                    .setSeconds((short) (seconds + other.seconds))
                    .setMilliseconds((short) (milliseconds + other.milliseconds))
                    .build();
        } else if (rhs instanceof DelugeDateTime) {
            // duration + datetime
            DelugeDateTime dateTime = (DelugeDateTime) rhs;
            // The result keeps the operand's formatter so that it prints in the same style.
            ZonedDateTime result = applyToZonedDateTime(dateTime.getZonedTimeObject());
            return new DelugeDateTime(result, dateTime.getUserFormatter());
        } else if (rhs instanceof DelugeDate) {
            // duration + date
            DelugeDate date = (DelugeDate) rhs;
            // A date is shifted through its ZonedDateTime, so any time units in the duration are
            // applied to that value as well.
            ZonedDateTime result = applyToZonedDateTime(date.getZonedTimeObject());
            return new DelugeDate(result, date.getUserFormatter());
        } else if (rhs instanceof DelugeTime) {
            // duration + time
            DelugeTime time = (DelugeTime) rhs;
            // This throws if the duration has any year, month, week or day part.
            LocalTime result = applyTimeComponentsToLocalTime(time.getLocalTime());
            return new DelugeTime(result, time.getUserFormatter());
        } else if (rhs instanceof DelugeText) {
            // duration + string => string
            DelugeText textRhs = (DelugeText) rhs;
            // Concatenation is handled by the text type, with this duration passed as the
            // right-hand side.
            return textRhs.rhsAdd(this);
        } else if (rhs == null) {
            throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE);
        }

        // All other operand types, for example numbers, are rejected with the operator symbol in
        // the error.
        throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION, new Object[]{"+"});
    }

    @Override
    @OperationReturnType(
            inputClasses = {DelugeDuration.class},
            returnClasses = {DelugeDuration.class}
    )
    public DelugeObject subtract(@Nullable DelugeObject rhs) {
        if (rhs instanceof DelugeDuration) {
            // duration - duration
            DelugeDuration other = (DelugeDuration) rhs;
            // Subtraction is unit by unit with no borrowing, and negative results clamp to zero in
            // the constructor. For example, 1h30m - 2h gives hours -1 clamped to 0, leaving 30m.
            return new Builder()
                    .setYears((short) (years - other.years))
                    .setMonths((short) (months - other.months))
                    .setWeeks((short) (weeks - other.weeks))
                    .setDays((short) (days - other.days))
                    .setHours((short) (hours - other.hours))
                    .setMinutes((short) (minutes - other.minutes))
                    .setSeconds((short) (seconds - other.seconds))
                    .setMilliseconds((short) (milliseconds - other.milliseconds))
                    .build();
        } else if (rhs == null) {
            throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE);
        }

        // Only duration minus duration is supported. Subtracting a duration from a date is done
        // through subtractFromZonedDateTime, not here.
        throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION, new Object[]{"-"});
    }

    @Override
    @OperationReturnType(
            inputClasses = {DelugeObject.class},
            returnClasses = {DelugeBoolean.class}
    )
    public DelugeObject isEquals(DelugeObject rhs) {
        // The comparison is structural and unnormalised, so 60m is not equal to 1h. Any
        // non-duration operand, null included, gives FALSE.
        if (!(rhs instanceof DelugeDuration)) {
            return DelugeBoolean.FALSE;
        }
        DelugeDuration other = (DelugeDuration) rhs;

        boolean equal =
                this.years == other.years &&
                        this.months == other.months &&
                        this.weeks == other.weeks &&
                        this.days == other.days &&
                        this.hours == other.hours &&
                        this.minutes == other.minutes &&
                        this.seconds == other.seconds &&
                        this.milliseconds == other.milliseconds;

        return equal ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;
    }

    @Override
    @OperationReturnType(
            inputClasses = {DelugeObject.class},
            returnClasses = {DelugeBoolean.class}
    )
    public DelugeObject isNotEquals(DelugeObject rhs) {
        // This mirrors isEquals, so a non-duration operand is always "not equal".
        if (!(rhs instanceof DelugeDuration)) {
            return DelugeBoolean.TRUE;
        }
        DelugeDuration other = (DelugeDuration) rhs;

        boolean equal =
                this.years == other.years &&
                        this.months == other.months &&
                        this.weeks == other.weeks &&
                        this.days == other.days &&
                        this.hours == other.hours &&
                        this.minutes == other.minutes &&
                        this.seconds == other.seconds &&
                        this.milliseconds == other.milliseconds;

        return equal ? DelugeBoolean.FALSE : DelugeBoolean.TRUE;
    }


    @Override
    public @NonNull String getTextValue() {
        return toString();
    }

    @Override
    public String toString() {
        // Units print in the fixed order y M w d h m s S, and zero units are left out. A non-zero
        // duration therefore prints in the form the parser reads, while an all-zero duration
        // prints as an empty string.
        StringBuilder s = new StringBuilder();
        if (years != 0) {
            s.append(years);
            s.append("y");
        }
        if (months != 0) {
            s.append(months);
            s.append("M");
        }
        if (weeks != 0) {
            s.append(weeks);
            s.append("w");
        }
        if (days != 0) {
            s.append(days);
            s.append("d");
        }
        if (hours != 0) {
            s.append(hours);
            s.append("h");
        }
        if (minutes != 0) {
            s.append(minutes);
            s.append("m");
        }
        if (seconds != 0) {
            s.append(seconds);
            s.append("s");
        }
        if (milliseconds != 0) {
            s.append(milliseconds);
            s.append("S");
        }
        return s.toString();
    }

    @Override
    public int memSize() {
        // This is a fixed cost for the eight short fields, used both for the charge at
        // construction and for reference accounting.
        return 16; // 8 shorts
    }

    @Override
    public int calculateObjectReferedMemory(Set<DelugeObject> visitedObjectList) {
        // A duration refers to no other Deluge objects, so only its own size is returned.
        visitedObjectList.add(this);
        return memSize();
    }

    @Override
    public @NonNull Object getJavaObject() {
        return getTextValue();
    }

    @Override
    public ExecutionLogger.DataType getObjectDataType() {
        return ExecutionLogger.DataType.DURATION;
    }

    @Override
    public DelugeObject duplicate() {
        // This is rebuilt through the Builder, so the copy is validated again and charged its own
        // memory.
        return new Builder()
                .setYears(years)
                .setMonths(months)
                .setWeeks(weeks)
                .setDays(days)
                .setHours(hours)
                .setMinutes(minutes)
                .setSeconds(seconds)
                .setMilliseconds(milliseconds)
                .build();
    }

    @Override
    public void addObjectCreationMemory() {
        // This charges the same amount as the constructor does.
        UsageHolder.USAGE.get().increaseObjectMemory(memSize());
    }


    @Override
    public boolean equals(Object obj) {

        // This agrees with isEquals and hashCode: all eight fields must match exactly.
        if (this == obj) return true;

        if (!(obj instanceof DelugeDuration)) return false;

        DelugeDuration other = (DelugeDuration) obj;

        return years == other.years &&
                months == other.months &&
                weeks == other.weeks &&
                days == other.days &&
                hours == other.hours &&
                minutes == other.minutes &&
                seconds == other.seconds &&
                milliseconds == other.milliseconds;
    }

    @Override
    public int hashCode() {

        // This is a standard 31-multiplier fold over the eight fields. For example, 1y alone gives
        // 31 to the power of 7, and 1d alone gives 31 to the power of 4.
        int result = years;
        result = 31 * result + months;
        result = 31 * result + weeks;
        result = 31 * result + days;
        result = 31 * result + hours;
        result = 31 * result + minutes;
        result = 31 * result + seconds;
        result = 31 * result + milliseconds;
        return result;
    }

    /**
     * Single-use cursor parser. parse and parseNumber share pos, and each loop turn takes one
     * number and then one unit letter.
     */
    private static class DurationParser {
        private final String obj;
        private int pos;
        /**
         * Slot order matches UNIT_NAMES and getUnitIndex. A slot left at 0 means the unit was not
         * given.
         */
        private final int[] values; // y, M, w, d, h, m, s, S
        private static final String[] UNIT_NAMES = {"years", "months", "weeks", "days", "hours", "minutes", "seconds", "milliseconds"};

        DurationParser(String obj) {
            this.obj = obj;
            this.pos = 0;
            this.values = new int[8];
        }

        DelugeDuration parse() {
            while (pos < obj.length()) {
                int val = parseNumber();

                // No bounds check here: a trailing number with no unit throws
                // IndexOutOfBoundsException, which getValueFromConstantText turns into a format
                // error.
                char unit = obj.charAt(pos++);
                setUnitValue(unit, val);
            }

            return new Builder()
                    .setYears((short) values[0])
                    .setMonths((short) values[1])
                    .setWeeks((short) values[2])
                    .setDays((short) values[3])
                    .setHours((short) values[4])
                    .setMinutes((short) values[5])
                    .setSeconds((short) values[6])
                    .setMilliseconds((short) values[7])
                    .build();
        }

        /**
         * Reads decimal digits from pos. If no digits are present, val stays 0, so a unit letter
         * with no number in front of it is rejected as well.
         */
        private int parseNumber() {
            int val = 0;
            while (pos < obj.length() && obj.charAt(pos) >= '0' && obj.charAt(pos) <= '9') {
                val = val * 10 + (obj.charAt(pos) - '0');
                pos++;
            }
            // After the digit loop, the next character is never a digit, so this amounts to
            // rejecting val == 0. For example, both "0h" and "h" fail.
            if (val == 0 && (pos >= obj.length() || obj.charAt(pos) < '0' || obj.charAt(pos) > '9')) {
                throw new DelugeAdminException("Invalid duration format");
            }
            return val;
        }

        /**
         * A unit is rejected if it is unknown, repeated or over the limit, and is stored only when
         * all three checks pass.
         */
        private void setUnitValue(char unit, int val) {
            int index = getUnitIndex(unit);
            if (index == -1) {
                throw new DelugeAdminException("Invalid duration format");
            }
            // Zero is never stored, because parseNumber refuses it, so a non-zero slot means the
            // unit already appeared, as in "1d2d".
            if (values[index] != 0) {
                throw new DelugeAdminException("Invalid duration format");
            }
            // Checked as an int before build() narrows it to short.
            validateLimit(val, UNIT_NAMES[index]);
            values[index] = val;
        }

        // Returns the index of 'values' array based on the Deluge time unit character
        private int getUnitIndex(char unit) {
            switch (unit) {
                case 'y': return 0; // Years
                case 'M': return 1; // Months
                case 'w': return 2; // Weeks
                case 'd': return 3; // Days
                case 'h': return 4; // Hours
                case 'm': return 5; // Minutes
                case 's': return 6; // Seconds
                case 'S': return 7; // Milliseconds
                default: return -1; // Invalid unit
            }
        }
    }

    /**
     * Unset units default to 0. build() passes everything through the private constructor, so the
     * builder itself does no checking.
     */
    public static class Builder {
        private short years, months, days, weeks, hours, minutes, seconds, milliseconds;

        public Builder setYears(short years) { this.years = years; return this; }
        public Builder setMonths(short months) { this.months = months; return this; }
        public Builder setDays(short days) { this.days = days; return this; }
        public Builder setWeeks(short weeks) { this.weeks = weeks; return this; }
        public Builder setHours(short hours) { this.hours = hours; return this; }
        public Builder setMinutes(short minutes) { this.minutes = minutes; return this; }
        public Builder setSeconds(short seconds) { this.seconds = seconds; return this; }
        public Builder setMilliseconds(short milliseconds) { this.milliseconds = milliseconds; return this; }

        public DelugeDuration build() {
            return new DelugeDuration(years, months, weeks, days, hours, minutes, seconds, milliseconds);
        }
    }
}
