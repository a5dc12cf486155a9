package com.zoho.deluge.v2.core.object;

import com.zoho.deluge.v2.core.limit.UsageHolder;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * The <code>AbstractDelugeDateTime</code> abstract class implementation is
 * used for Deluge datetime objects like date, time, duration, datetime etc.
 * 
 */
@DefaultQualifier(NonNull.class)
public abstract class AbstractDelugeDateTime extends DelugeObject implements DelugeDateTimeInterface {

	/** The memory bytes. */
	public static final int MEMORY_BYTES = 32;
	
	/** The date time. */
	protected final ZonedDateTime dateTime;

	/**
	 * Intended to be transient. this will be provided at runtime to extract date
	 * time string
	 */
	protected transient DateTimeFormatter formatter;

	/**
	 * Instantiates a new common abstract date time object.
	 *
	 * @param dateTime the date time
	 * @param format   the format
	 */
	protected AbstractDelugeDateTime(ZonedDateTime dateTime, DateTimeFormatter format) {
		// Only the zoned value takes part in hashing; the formatter never affects identity.
		this.dateTime = dateTime;
		// The formatter is transient, so after deserialization it is null until setFormatter is
		// called.
		this.formatter = format;
	}

	@Override
	public ZonedDateTime getZonedTimeObject() {
		return this.dateTime;
	}

	@Override
	public DateTimeFormatter getUserFormatter() {
		return this.formatter;
	}

	public void setFormatter(DateTimeFormatter format) {
		this.formatter = format;
	}
	
	@Override
	public void addObjectCreationMemory() {
		// Charges the subclass's memSize() to the current usage holder.
		UsageHolder.USAGE.get().increaseObjectMemory(memSize());
	}

	@Override
	public @NonNull String getTextValue() {
		// This needs a non-null formatter; ZonedDateTime.format rejects null with a
		// NullPointerException.
		return dateTime.format( formatter);
	}

	/**
	 * Abstract equals comparison
	 *
	 * @param obj the object to be compared
	 * @return true if the objects are equal
	 */
	@Override
	public abstract boolean equals(Object obj);

	/**
	 * Generates the hash code based on the zoned date time value.
	 *
	 * @return the hash code of the current <code>DelugeDateTimeInterface</code>
	 */
	@Override
	public int hashCode() {
		// Subclass equals must treat equal zoned values as equal, or this hash breaks the hashCode
		// contract.
		return getZonedTimeObject().hashCode();
	}

	/**
	 * The date time value of the <code>DelugeDateTimeInterface</code> as string
	 *
	 * @return the string representation of the current <code>DelugeDateTimeInterface</code>
	 */
	@Override
	public String toString() {
		// Output follows the current formatter, so the same instance can print differently after
		// setFormatter.
		return getTextValue();
	}
}
