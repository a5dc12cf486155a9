/*
 * Represents a script date value as a ZonedDateTime at the start of a day in a given zone,
 * together with the formatter used to read and show it. Values come from constant text through
 * getValueFromConstantText, which strips a leading quote and parses with LocalDate, or directly
 * from an existing ZonedDateTime when arithmetic builds a result. Adding or subtracting a duration
 * returns a new date with the same formatter, and adding a time yields a DelugeDateTime.
 * Comparisons measure instants against anything exposing getZonedTimeObject, while equality holds
 * only between two dates.
 */
package com.zoho.deluge.v2.core.object;

import com.zoho.deluge.v2.core.exception.ConstantException;
import com.zoho.deluge.v2.core.exception.ExpressionException;
import com.zoho.deluge.v2.core.logger.ExecutionLogger;
import com.zoho.deluge.v2.core.object.datatype.DatatypeHandler;
import com.zoho.deluge.v2.core.object.operation.OperationReturnType;
import com.zoho.deluge.v2.core.object.operation.OperationUtil;
import com.zoho.deluge.v2.core.object.util.DelugeObject;
import com.zoho.deluge.v2.core.object.util.DelugeObjectUtil;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class DelugeDate extends AbstractDelugeDateTime
        implements OperationUtil.AddOperation, OperationUtil.SubtractOperation,
        OperationUtil.ComparisonOperation, OperationUtil.EqualsOperation,
        OperationUtil.TextComparable {
    public static final String DISPLAY_NAME = "'date'";

    /**
     * Type descriptor under the alias "date". It accepts casts only from this class or the generic
     * DelugeObject, and typecast does no conversion, only a cast of the given value.
     */
    public static final DatatypeHandler DATA_TYPE_INFO = new DatatypeHandler() {
        @Override
        public List<String> getDataTypeAliases() {
            return List.of("date");
        }

        @Override
        public String getDataTypeDisplayName() {
            return DISPLAY_NAME;
        }

        @Override
        public boolean canTypeCastFrom(Class<?> c) {
            return c == DelugeDate.class || c == DelugeObject.class;
        }

        @Override
        public DelugeObject typecast(Object value) {
            return (DelugeObject) value;
        }
    };

    /**
     * Kept private, so text reaches this class only through getValueFromConstantText, which
     * unquotes it first. addObjectCreationMemory runs after the parsed value is handed to the
     * superclass.
     */
    private DelugeDate(String timeValue, DateTimeFormatter dateFormat, String timeZone) {
        super(createZonedDateTime(timeValue, dateFormat, timeZone), dateFormat);
        addObjectCreationMemory();
    }

    /**
     * Parses only the date fields and fixes the time to the zone's first instant of that day, so a
     * date built from text sits at local midnight unless a gap makes the day start later. A text
     * the formatter rejects becomes a ConstantException carrying the value and format. A zone id
     * that ZoneId.of rejects throws its own DateTimeException, which this catch does not cover.
     */
    private static ZonedDateTime createZonedDateTime(String timeValue, DateTimeFormatter dateFormat,
            String timeZone) {
        try {
            return LocalDate.parse(timeValue, dateFormat).atStartOfDay(ZoneId.of(timeZone));
        } catch (DateTimeParseException e) {
            throw new ConstantException(e, ConstantException.Type.UNPARSABLE_DATE_TIME,
                    new Object[]{timeValue, dateFormat});
        }
    }

    public DelugeDate(ZonedDateTime zonedDateTime, DateTimeFormatter format) {
        super(zonedDateTime, format);
        addObjectCreationMemory();
    }

    public void validate() {
    }

    /**
     * The first character is read before anything else, so the text must be non-empty. Only a
     * leading single quote triggers unquoting; other text is parsed as is.
     */
    public static DelugeDate getValueFromConstantText(String dateString,
            DateTimeFormatter dateFormat, String timeZone) {
        if (dateString.charAt(0) == '\'') {
            dateString = DelugeObjectUtil.unQouteString(dateString);
        }
        return new DelugeDate(dateString, dateFormat, timeZone);
    }

    @Override
    public boolean equals(Object obj) {
        // Uses isEqual, so two dates match when they denote the same instant even if their zones
        // or formatters differ. A DelugeDateTime never matches.
        if (obj instanceof DelugeDate dateObj) {
            return this.dateTime.isEqual(dateObj.getZonedTimeObject());
        }
        return false;
    }

    @Override
    @OperationReturnType(inputClasses = {DelugeDuration.class, DelugeTime.class, DelugeText.class},
            returnClasses = {DelugeDate.class, DelugeDateTime.class, DelugeText.class})
    public DelugeObject add(@Nullable DelugeObject rhs) {
        // The duration decides how the ZonedDateTime moves; the result keeps this date's formatter
        // and stays a date.
        if (rhs instanceof DelugeDuration duration) {
            ZonedDateTime result = duration.applyToZonedDateTime(dateTime);
            return new DelugeDate(result, formatter);
        }
        // Replaces the time of day on the stored value, which is midnight for text-built dates, so
        // the result is a date-time. It is printed with this date's pattern, a space, then the
        // time's own formatter.
        if (rhs instanceof DelugeTime time) {
            ZonedDateTime result = dateTime.with(time.getLocalTime());
            DateTimeFormatter dateTimeFormatter = new DateTimeFormatterBuilder().append(formatter)
                    .appendLiteral(' ').append(time.getUserFormatter()).toFormatter();
            return new DelugeDateTime(result, dateTimeFormatter);
        }
        // Text on the right is handed to the text object, which builds the result itself.
        if (rhs instanceof DelugeText text) {
            return text.rhsAdd(this);
        }
        // Checked after the type tests because instanceof is false for null. A null operand
        // therefore reaches this branch only once every supported type has been ruled out.
        if (rhs == null) {
            throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE,
                    new Object[]{"right operand"});
        }
        throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION, new Object[]{"+"});
    }

    @Override
    @OperationReturnType(inputClasses = {DelugeDuration.class}, returnClasses = {DelugeDate.class})
    public DelugeObject subtract(@Nullable DelugeObject rhs) {
        // Only a duration can be subtracted; the result keeps this date's formatter.
        if (rhs instanceof DelugeDuration duration) {
            ZonedDateTime result = duration.subtractFromZonedDateTime(dateTime);
            return new DelugeDate(result, formatter);
        }
        // Unlike add, this null error carries no operand argument.
        if (rhs == null) {
            throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE);
        }
        throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION, new Object[]{"-"});
    }

    @Override
    @OperationReturnType(inputClasses = {DelugeDateTime.class, DelugeDate.class},
            returnClasses = {DelugeBoolean.class})
    public DelugeObject lesserThan(@Nullable DelugeObject rhs) {
        if (rhs == null) {
            throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE,
                    new Object[]{"right operand"});
        }
        // Any operand exposing getZonedTimeObject is compared by instant. A date built from text
        // therefore counts as earlier than a date-time later on the same day in the same zone.
        if (rhs instanceof DelugeDateTimeInterface dateTimeObj) {
            return this.dateTime.isBefore(dateTimeObj.getZonedTimeObject()) ?
                    DelugeBoolean.TRUE :
                    DelugeBoolean.FALSE;
        }
        throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION);
    }

    @Override
    @OperationReturnType(inputClasses = {DelugeDateTime.class, DelugeDate.class},
            returnClasses = {DelugeBoolean.class})
    public DelugeObject lesserThanEquals(@Nullable DelugeObject rhs) {
        if (rhs == null) {
            throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE,
                    new Object[]{"right operand"});
        }
        // Less-or-equal is computed as not after, so equal instants give TRUE.
        if (rhs instanceof DelugeDateTimeInterface dateTimeObj) {
            return !this.dateTime.isAfter(dateTimeObj.getZonedTimeObject()) ?
                    DelugeBoolean.TRUE :
                    DelugeBoolean.FALSE;
        }
        throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION);
    }

    @Override
    @OperationReturnType(inputClasses = {DelugeDateTime.class, DelugeDate.class},
            returnClasses = {DelugeBoolean.class})
    public DelugeObject greaterThan(@Nullable DelugeObject rhs) {
        if (rhs == null) {
            throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE,
                    new Object[]{"right operand"});
        }
        if (rhs instanceof DelugeDateTimeInterface dateTimeObj) {
            return this.dateTime.isAfter(dateTimeObj.getZonedTimeObject()) ?
                    DelugeBoolean.TRUE :
                    DelugeBoolean.FALSE;
        }
        throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION);
    }

    @Override
    @OperationReturnType(inputClasses = {DelugeDateTime.class, DelugeDate.class},
            returnClasses = {DelugeBoolean.class})
    public DelugeObject greaterThanEquals(@Nullable DelugeObject rhs) {
        if (rhs == null) {
            throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE,
                    new Object[]{"right operand"});
        }
        // Greater-or-equal is computed as not before, so a date-time at exactly this date's
        // instant gives TRUE.
        if (rhs instanceof DelugeDateTimeInterface dateTimeObj) {
            return !this.dateTime.isBefore(dateTimeObj.getZonedTimeObject()) ?
                    DelugeBoolean.TRUE :
                    DelugeBoolean.FALSE;
        }
        throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION);

    }

    @Override
    @OperationReturnType(inputClasses = DelugeObject.class, returnClasses = DelugeBoolean.class)
    public DelugeObject isEquals(DelugeObject rhs) {
        // Only another DelugeDate can be equal. A DelugeDateTime at the same instant gives FALSE
        // here, even though lesserThanEquals and greaterThanEquals would both return TRUE for it.
        if (!(rhs instanceof DelugeDate dateObj)) {
            return DelugeBoolean.FALSE;
        }
        return this.dateTime.isEqual(dateObj.getZonedTimeObject()) ? DelugeBoolean.TRUE :
                DelugeBoolean.FALSE;
    }

    @Override
    @OperationReturnType(inputClasses = DelugeObject.class, returnClasses = DelugeBoolean.class)
    public DelugeObject isNotEquals(DelugeObject rhs) {
        // Mirrors isEquals: any non-date operand, including a date-time at the same instant, is
        // reported as not equal.
        if (!(rhs instanceof DelugeDate dateObj)) {
            return DelugeBoolean.TRUE;
        }
        return this.dateTime.isEqual(dateObj.getZonedTimeObject()) ? DelugeBoolean.FALSE :
                DelugeBoolean.TRUE;
    }

    @Override
    public int memSize() {
        // A fixed figure, independent of the formatter or zone held.
        return 32;
    }

    @Override
    public int calculateObjectReferedMemory(Set<DelugeObject> visitedObjectList) {
        // Marks this object as visited and returns the fixed size whether or not it was already in
        // the set.
        visitedObjectList.add(this);
        return memSize();
    }

    @Override
    public @NonNull Object getJavaObject() {
        // Returns the held ZonedDateTime itself, which java.time keeps immutable.
        return dateTime;
    }

    @Override
    public ExecutionLogger.DataType getObjectDataType() {
        return ExecutionLogger.DataType.DATE;
    }

    @Override
    public DelugeObject duplicate() {
        // Shares the same ZonedDateTime and formatter; both java.time types are immutable, so
        // neither object can change the other.
        return new DelugeDate(dateTime, formatter);
    }
}
