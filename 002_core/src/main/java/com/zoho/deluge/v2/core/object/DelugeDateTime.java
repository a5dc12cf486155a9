/*
 * Represents a script date-time value as a ZonedDateTime plus the formatter used to parse and show
 * it. Text becomes a value through getValueFromConstantText or the public string constructor,
 * which parses a full local date and time and places it in the named zone. Arithmetic results wrap
 * an existing ZonedDateTime directly. Durations can be added or subtracted, text addition is
 * delegated to the text object, and ordering compares instants against any DelugeDateTimeInterface
 * operand, dates included, while equality holds only between two date-times.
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

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class DelugeDateTime extends AbstractDelugeDateTime
        implements OperationUtil.AddOperation, OperationUtil.SubtractOperation,
        OperationUtil.ComparisonOperation, OperationUtil.EqualsOperation,
        OperationUtil.TextComparable {
    public static final String DISPLAY_NAME = "date_time";

    /**
     * Type descriptor under the alias "datetime". Casts are allowed only from this class or the
     * generic DelugeObject, and typecast does no conversion.
     */
    public static final DatatypeHandler DATA_TYPE_INFO = new DatatypeHandler() {

        @Override
        public List<String> getDataTypeAliases() {
            return List.of("datetime");
        }

        @Override
        public String getDataTypeDisplayName() {
            return DISPLAY_NAME;
        }

        @Override
        public boolean canTypeCastFrom(Class<?> c) {
            return c == DelugeDateTime.class || c == DelugeObject.class;
        }

        @Override
        public DelugeObject typecast(Object value) {
            return (DelugeObject) value;
        }
    };

    /**
     * Public, unlike the matching date constructor, so callers may pass text that still carries
     * quotes; only getValueFromConstantText strips them.
     */
    public DelugeDateTime(String timeValue, DateTimeFormatter dateTimeFormat, String timeZone) {
        super(createZonedDateTime(timeValue, dateTimeFormat, timeZone), dateTimeFormat);
        addObjectCreationMemory();
    }

    /**
     * ZonedDateTime.of resolves local times that a zone skips or repeats. A time in a gap moves
     * forward by the gap's length, and an ambiguous time takes the earlier offset. A text the
     * formatter rejects becomes a ConstantException with the value and format, while a bad zone id
     * escapes as the DateTimeException from ZoneId.of.
     */
    private static ZonedDateTime createZonedDateTime(String timeValue, DateTimeFormatter dateTimeFormat,
            String timeZone) {
        try {
            return ZonedDateTime.of(LocalDateTime.parse(timeValue, dateTimeFormat),
                    ZoneId.of(timeZone));
        } catch (DateTimeParseException e) {
            throw new ConstantException(e, ConstantException.Type.UNPARSABLE_DATE_TIME,
                    new Object[]{timeValue, dateTimeFormat});
        }
    }

    /**
     * Used for arithmetic results and duplicates; the value and formatter pass through unchanged.
     */
    public DelugeDateTime(ZonedDateTime dateTime, DateTimeFormatter format) {
        super(dateTime, format);
        addObjectCreationMemory();
    }

    /**
     * Reads the first character, so the text must not be empty. A leading single quote triggers
     * unquoting before parsing.
     */
    public static DelugeDateTime getValueFromConstantText(String dateTimeString,
            DateTimeFormatter dateTimeFormat, String timeZone) {
        if (dateTimeString.charAt(0) == '\'') {
            dateTimeString = DelugeObjectUtil.unQouteString(dateTimeString);
        }
        return new DelugeDateTime(dateTimeString, dateTimeFormat, timeZone);
    }

    @Override
    @OperationReturnType(inputClasses = {DelugeDuration.class, DelugeText.class},
                         returnClasses = {DelugeDateTime.class, DelugeText.class})
    public DelugeObject add(@Nullable DelugeObject rhs) {
        // The result keeps this value's formatter and remains a date-time.
        if (rhs instanceof DelugeDuration duration) {
            ZonedDateTime result = duration.applyToZonedDateTime(dateTime);
            return new DelugeDateTime(result, formatter);
        }
        // Text on the right is delegated, so the text type decides the result.
        if (rhs instanceof DelugeText text) {
            return text.rhsAdd(this);
        }
        // Reached only after the type tests, since instanceof is false for null. There is no
        // DelugeTime case here, so adding a time ends in the unsupported-operation error.
        if (rhs == null) {
            throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE);
        }
        throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION, new Object[]{"+"});
    }

    @Override
    @OperationReturnType(inputClasses = {DelugeDuration.class}, returnClasses = DelugeDateTime.class)
    public DelugeObject subtract(@Nullable DelugeObject rhs) {
        // Only a duration is accepted; the shifted instant keeps the same formatter.
        if (rhs instanceof DelugeDuration duration) {
            ZonedDateTime result = duration.subtractFromZonedDateTime(dateTime);
            return new DelugeDateTime(result, formatter);
        }
        if (rhs == null) {
            throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE);
        }
        throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION, new Object[]{"-"});
    }

    @Override
    @OperationReturnType(inputClasses = {DelugeDateTime.class, DelugeDate.class},
            returnClasses = {DelugeBoolean.class})
    public DelugeObject greaterThan(@Nullable DelugeObject rhs){
        // Also treats the DelugeObject.NULL value as a null operand, so it gets the null error
        // rather than the unsupported-operation one. The DelugeDate comparisons check only for a
        // Java null.
        if (rhs == null || rhs == DelugeObject.NULL) {
            throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE,
                    new Object[]{"right operand"});
        }
        // A date operand is compared by its instant. A date-time later in the day is therefore
        // after a text-built date of that day in the same zone.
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
    public DelugeObject greaterThanEquals(DelugeObject rhs) {
        if (rhs == null || rhs == DelugeObject.NULL) {
            throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE,
                    new Object[]{"right operand"});
        }
        if (rhs instanceof DelugeDateTimeInterface dateTimeObj) {
            // Greater-or-equal is computed as not before, so equal instants give TRUE.
            return !this.dateTime.isBefore(dateTimeObj.getZonedTimeObject()) ?
                    DelugeBoolean.TRUE :
                    DelugeBoolean.FALSE;
        }
        throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION);
    }

    @Override
    @OperationReturnType(inputClasses = {DelugeDateTime.class, DelugeDate.class},
            returnClasses = {DelugeBoolean.class})
    public DelugeObject lesserThan(@Nullable DelugeObject rhs) {
        if (rhs == null || rhs == DelugeObject.NULL) {
            throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE,
                    new Object[]{"right operand"});
        }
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
    public DelugeObject lesserThanEquals(DelugeObject rhs) {
        if (rhs == null || rhs == DelugeObject.NULL) {
            throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE,
                    new Object[]{"right operand"});
        }
        if (rhs instanceof DelugeDateTimeInterface dateTimeObj) {
            // Less-or-equal is computed as not after, so equal instants give TRUE, even against a
            // DelugeDate.
            return !this.dateTime.isAfter(dateTimeObj.getZonedTimeObject()) ?
                    DelugeBoolean.TRUE :
                    DelugeBoolean.FALSE;
        }
        throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION);
    }

    @Override
    @OperationReturnType(inputClasses = DelugeObject.class, returnClasses = DelugeBoolean.class)
    public DelugeObject isEquals(DelugeObject rhs) {
        // Only another DelugeDateTime can be equal. A DelugeDate at exactly this instant gives
        // FALSE, although both inclusive comparisons return TRUE for it.
        if (!(rhs instanceof DelugeDateTime dateTimeObj)) {
            return DelugeBoolean.FALSE;
        }
        return this.dateTime.isEqual(dateTimeObj.getZonedTimeObject()) ? DelugeBoolean.TRUE :
                DelugeBoolean.FALSE;
    }

    @Override
    @OperationReturnType(inputClasses = DelugeObject.class, returnClasses = DelugeBoolean.class)
    public DelugeObject isNotEquals(DelugeObject rhs) {
        // Mirrors isEquals: every operand that is not a date-time is reported as not equal.
        if (!(rhs instanceof DelugeDateTime dateTimeObj)) {
            return DelugeBoolean.TRUE;
        }
        return this.dateTime.isEqual(dateTimeObj.getZonedTimeObject()) ? DelugeBoolean.FALSE :
                DelugeBoolean.TRUE;
    }

    @Override
    public boolean equals(Object obj) {
        // isEqual compares instants, so equal moments in different zones or formats match; a
        // DelugeDate never does.
        if (obj instanceof DelugeDateTime dateTimeObj) {
            return this.dateTime.isEqual(dateTimeObj.getZonedTimeObject());
        }
        return false;
    }

    @Override
    public int memSize() {
        // The same fixed figure as a date, whatever formatter is held.
        return 32;
    }

    @Override
    public int calculateObjectReferedMemory(Set<DelugeObject> visitedObjectList) {
        // Adds itself to the visited set and returns the fixed size even if it was already
        // present.
        visitedObjectList.add(this);
        return this.memSize();
    }

    @Override
    public @NonNull Object getJavaObject() {
        // Hands out the held ZonedDateTime directly; java.time keeps it immutable.
        return dateTime;
    }

    @Override
    public ExecutionLogger.DataType getObjectDataType() {
        return ExecutionLogger.DataType.DATE_TIME;
    }

    @Override
    public DelugeObject duplicate() {
        // Reuses the same immutable ZonedDateTime and formatter.
        return new DelugeDateTime(dateTime, formatter);
    }
}
