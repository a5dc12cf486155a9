/*
 * Base class for the exceptions in this package. It holds an optional cause, a line number (-1
 * when unknown) and an optional Range, and decorates getMessage with whichever location is known.
 */
package com.zoho.deluge.v2.core.exception;

import com.zoho.deluge.v2.core.details.Range;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public abstract class SuperDelugeException extends RuntimeException {

	private static final long serialVersionUID = 317875302852574860L;

	private int lineNumber = -1;
	protected @Nullable Range range;

	public abstract String getDisplayExceptionType();

	public SuperDelugeException(String errorMessage, @Nullable Exception cause) {
		super(errorMessage);
		// initCause may run only once per throwable, so skipping it for null leaves callers free
		// to attach a cause later.
		if (cause != null) initCause(cause);
	}

	SuperDelugeException(String errorMessage, @Nullable Exception cause, int lineNumber) {
		super(errorMessage);
		if (cause != null) initCause(cause);
		this.lineNumber = lineNumber;
	}

	public void setLineNumber(int lineNumber) {
		this.lineNumber =lineNumber;
	}

	@Override
	public String getMessage() {
		if(range != null)
			return String.format("%s (at line %d:%d to %d:%d)", super.getMessage(), range.getStartLine(), range.getStartColumn(),
																				range.getEndLine(), range.getEndColumn());
		if (lineNumber!=-1) {
			return String.format("%s (at line %d)", super.getMessage(),lineNumber);
		}
		return super.getMessage();
	}

	public void setRange(Range range) {
		this.range = range;
	}

	public int getLineNumber() {
		return this.lineNumber;
	}

	public @Nullable Range getRange() {
		return this.range;
	}

}
