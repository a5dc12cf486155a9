/*
 * Wraps a java.time LocalTime as a Deluge 'time' value, paired with the formatter used to render
 * it as text. Values come either from parsing constant text through getValueFromConstantText or
 * directly from an existing LocalTime. Each construction charges 32 bytes to UsageHolder.USAGE,
 * matching memSize. Adding or subtracting a duration builds a new time that keeps this formatter,
 * while date and text operands hand the addition to the other object. Ordering and equality
 * compare only the LocalTime, never the formatter.
 */
package com.zoho.deluge.v2.core.object;

import com.zoho.deluge.v2.core.exception.ConstantException;
import com.zoho.deluge.v2.core.exception.ExpressionException;
import com.zoho.deluge.v2.core.limit.UsageHolder;
import com.zoho.deluge.v2.core.logger.ExecutionLogger;
import com.zoho.deluge.v2.core.object.datatype.DatatypeHandler;
import com.zoho.deluge.v2.core.object.operation.OperationReturnType;
import com.zoho.deluge.v2.core.object.operation.OperationUtil;
import com.zoho.deluge.v2.core.object.util.DelugeObject;
import com.zoho.deluge.v2.core.object.util.DelugeObjectUtil;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class DelugeTime extends DelugeObject
		implements OperationUtil.AddOperation, OperationUtil.SubtractOperation, OperationUtil.ComparisonOperation,
		OperationUtil.EqualsOperation, OperationUtil.TextComparable {

	public static final String DISPLAY_NAME = "'time'";

	/**
	 * Handler registered under the alias "time". A cast is allowed only from DelugeTime or a plain
	 * DelugeObject, and typecast performs no conversion: it returns the value cast to
	 * DelugeObject.
	 */
	public static final DatatypeHandler DATA_TYPE_INFO = new DatatypeHandler() {

		@Override
		public List<String> getDataTypeAliases() {
			return List.of("time");
		}

		@Override
		public String getDataTypeDisplayName() {
			return DISPLAY_NAME;
		}

		@Override
		public boolean canTypeCastFrom(Class<?> c) {
			return c == DelugeTime.class || c == DelugeObject.class;
		}

		@Override
		public DelugeObject typecast(Object value) {
			return (DelugeObject) value;
		}

	};
	/**
	 * The actual time of day, and the only state that equality, hashing and ordering look at.
	 */
	private final LocalTime time;
	/**
	 * Decides how getTextValue renders the time. It is transient, so it is not kept when the
	 * object is serialized, and it can be replaced later through setFormatter.
	 */
	private transient DateTimeFormatter formatter;

	/**
	 * Parses text with the given formatter. A DateTimeParseException becomes a ConstantException
	 * carrying both the text and the formatter, and because the throw leaves the constructor
	 * first, no memory is charged for a failed parse.
	 */
	private DelugeTime(String timeValue, DateTimeFormatter dateFormat) {
		try {
			time = LocalTime.parse(timeValue, dateFormat);
		} catch (DateTimeParseException e) {
			throw new ConstantException(e, ConstantException.Type.UNPARSABLE_DATE_TIME,
					new Object[] { timeValue, dateFormat });
		}
		formatter = dateFormat;
		// Same 32 bytes that memSize reports, so each created time is charged once on creation.
		UsageHolder.USAGE.get().increaseObjectMemory(32);
	}

	public DelugeTime(LocalTime time, DateTimeFormatter format) {
		this.time = time;
		this.formatter = format;
		UsageHolder.USAGE.get().increaseObjectMemory(32);
	}

	public LocalTime getLocalTime() {
		return time;
	}

	public DateTimeFormatter getUserFormatter() {
		return formatter;
	}

	public void setFormatter(DateTimeFormatter format) {
		formatter = format;
	}

	public void validate() {
	}
	
	/**
	 * Strips surrounding quotes only when the first character is a single quote, so 'HH:mm' text
	 * from source and bare text both reach the parsing constructor. The timeZone argument is not
	 * read.
	 */
	public static DelugeTime getValueFromConstantText(String timeString, DateTimeFormatter format, String timeZone) {
		if (timeString.charAt(0) == '\'') {
			timeString = DelugeObjectUtil.unQouteString(timeString);
		}
		return new DelugeTime(timeString, format);
	}

	@Override
	public void addObjectCreationMemory() {
		UsageHolder.USAGE.get().increaseObjectMemory(32);
	}

	/**
	 * Renders with the stored formatter. For example, 14:05 gives "14:05" with pattern HH:mm but
	 * "02:05 PM" with hh:mm a.
	 */
	@Override
	public @NonNull String getTextValue() {
		return time.format(formatter);
	}

	@Override
	public String toString() {
		return getTextValue();
	}

	/**
	 * Equality depends on the LocalTime alone and ignores the formatter. It stays consistent with
	 * hashCode, which hashes the same field.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DelugeTime) {
			DelugeTime dateObj = (DelugeTime) obj;
			return time.equals(dateObj.getLocalTime());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return time.hashCode();
	}

	@OperationReturnType(inputClasses = { DelugeDuration.class, DelugeDate.class,
			DelugeText.class }, returnClasses = { DelugeTime.class, DelugeDateTime.class, DelugeText.class })
	@Override
	public DelugeObject add(@Nullable DelugeObject rhs) {
		// The duration's time components are applied to this time, and the result is wrapped with
		// this object's formatter so it prints the same way.
		if (rhs instanceof DelugeDuration) {
			var duration = ((DelugeDuration) rhs);
			var result = duration.applyTimeComponentsToLocalTime(time);
			return new DelugeTime(result, formatter);
		} else if (rhs instanceof DelugeDate) {
			// A date takes this time of day, as date + time does.
			return ((DelugeDate) rhs).add(this);
		} else if (rhs instanceof DelugeText) {
			// Text on the right delegates to DelugeText.rhsAdd, so the text side decides how the
			// time joins the string.
			return ((DelugeText) rhs).rhsAdd(this);
		} else if (rhs == null) {
			// A Java null gets its own null-operand error. Any other unsupported type falls
			// through to the generic "+" error below.
			throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE,
					new Object[] { "right operand" });
		}
		throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION, new Object[] { "+" });
	}

	@OperationReturnType(inputClasses = DelugeDuration.class, returnClasses = DelugeTime.class)
	@Override
	public DelugeObject subtract(@Nullable DelugeObject rhs) {
		if (rhs instanceof DelugeDuration) {
			var duration = ((DelugeDuration) rhs);
			// Mirrors add: the duration's time components are taken away from this time, and the
			// result keeps this formatter.
			var result = duration.subtractTimeComponentsFromLocalTime(time);
			return new DelugeTime(result, formatter);
		} else {
			if (rhs == null) {
				throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE);
			}
		}
		throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION, new Object[] { "-" });
	}

	@OperationReturnType(inputClasses = DelugeTime.class, returnClasses = DelugeBoolean.class)
	@Override
	public DelugeObject lesserThan(@Nullable DelugeObject rhs) {
		// Both a Java null and the DelugeObject.NULL singleton count as a null operand. The same
		// guard opens all four comparison methods.
		if (rhs == null || rhs == DelugeObject.NULL) {

			throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE,
					new Object[] { "right operand" });
		}
		if (rhs instanceof DelugeTime) {
			DelugeTime dateTimeObj = (DelugeTime) rhs;

			return time.isBefore(dateTimeObj.getLocalTime()) ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;
		}
		throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION);

	}

	@OperationReturnType(inputClasses = DelugeTime.class, returnClasses = DelugeBoolean.class)
	@Override
	public DelugeObject lesserThanEquals(@Nullable DelugeObject rhs) {

		if (rhs == null || rhs == DelugeObject.NULL) {

			throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE,
					new Object[] { "right operand" });
		}
		if (rhs instanceof DelugeTime) {
			DelugeTime dateTimeObj = (DelugeTime) rhs;

			// Inclusive comparison written as "not after", so equal times give TRUE. For example,
			// 10:00 <= 10:00 takes isAfter false and returns TRUE.
			return !time.isAfter(dateTimeObj.getLocalTime()) ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;
		}
		throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION);
	}

	@OperationReturnType(inputClasses = DelugeTime.class, returnClasses = DelugeBoolean.class)
	@Override
	public DelugeObject greaterThan(@Nullable DelugeObject rhs) {

		if (rhs == null || rhs == DelugeObject.NULL) {

			throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE,
					new Object[] { "right operand" });
		}
		if (rhs instanceof DelugeTime) {
			DelugeTime dateTimeObj = (DelugeTime) rhs;

			return time.isAfter(dateTimeObj.getLocalTime()) ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;
		}
		throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION);
	}

	@OperationReturnType(inputClasses = DelugeTime.class, returnClasses = DelugeBoolean.class)
	@Override
	public DelugeObject greaterThanEquals(@Nullable DelugeObject rhs) {
		if (rhs == null || rhs == DelugeObject.NULL) {

			throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE,
					new Object[] { "right operand" });
		}
		if (rhs instanceof DelugeTime) {
			DelugeTime dateTimeObj = (DelugeTime) rhs;

			// Inclusive "not before": 10:00 >= 09:59 and 10:00 >= 10:00 both return TRUE.
			return !time.isBefore(dateTimeObj.getLocalTime()) ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;
		}
		throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION);
	}

	@OperationReturnType(inputClasses = DelugeObject.class, returnClasses = DelugeBoolean.class)
	@Override
	public DelugeObject isEquals(DelugeObject rhs) {
		// Unlike the ordering methods, a null or non-time operand never throws here. isEquals
		// returns FALSE and isNotEquals returns TRUE.
		if (!(rhs instanceof DelugeTime)) {
			return DelugeBoolean.FALSE;
		}

		DelugeTime timeObj = (DelugeTime) rhs;
		return time.equals(timeObj.getLocalTime()) ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;

	}

	@OperationReturnType(inputClasses = DelugeObject.class, returnClasses = DelugeBoolean.class)
	@Override
	public DelugeObject isNotEquals(DelugeObject rhs) {
		if (!(rhs instanceof DelugeTime)) {
			return DelugeBoolean.TRUE;
		}

		DelugeTime timeObj = (DelugeTime) rhs;
		return time.equals(timeObj.getLocalTime()) ? DelugeBoolean.FALSE : DelugeBoolean.TRUE;

	}

	@Override
	public int memSize() {
		return 32;
	}

	/**
	 * A time refers to no other objects, so it only marks itself as visited and counts its own 32
	 * bytes.
	 */
	@Override
	public int calculateObjectReferedMemory(Set<DelugeObject> visitedObjectList) {
		visitedObjectList.add(this);
		return memSize();
	}

	@Override
	public @NonNull Object getJavaObject() {
		return getTextValue();
	}

	@Override
	public ExecutionLogger.DataType getObjectDataType() {
		return ExecutionLogger.DataType.TIME;
	}

	@Override
	public DelugeObject duplicate() {
		// The copy shares the same LocalTime and formatter instances, and its constructor charges
		// a further 32 bytes.
		return new DelugeTime(time, formatter);
	}

}
