/*
 * Reports errors in defining and calling functions, such as lookup failures, argument count or
 * type mismatches, return problems, and call-depth, recursion and time limits. Messages are Type
 * templates filled by String.format. One constructor turns an array of expected Java classes into
 * a bracketed list of data-type display names. Equality and hashing depend only on the Type.
 */
package com.zoho.deluge.v2.core.exception;

import com.zoho.deluge.v2.core.object.datatype.DatatypeEngine;

import java.util.StringJoiner;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class FunctionException extends SuperDelugeException {

	private static final long serialVersionUID = -653263637499808031L;

	@Override
	public String getDisplayExceptionType() {
		return "FunctionException";
	}

	public static enum Type {
		FUNCTION_NOT_FOUND("Not able to find %s function"),
		ARGUMENT_COUNT_MISMATCHES("No. of arguments mismatch for the function '%s'"),
		INVALID_ARGUMENTS_FOR_FUNCTION("Invalid arguments for function"),
		ARGUMENTS_DATATYPE_ERROR("Data type of the argument of the function %s did not match the required data type of %s"),
		CANT_BE_ASSIGNED("%s function cant be assigned to variable or used in expression"),
		DUPLICATE_PARAM_NAME("Duplicate parameter name exists : %s"),
		ARGUMENT_VALUES_COUNT_MISMATCH("The arugment count does not match. Expected count %s"),
		MAX_FUNCTION_CALL_DEPTH_EXCEEDED("Maximum function call depth exceeded. Allowed limit is %s."),
		RETURN_TYPE_MISMATCH("Return type mismatch"),
		VOID_MUST_NOT_RETURN("VOID function cannot return a value"),
		MISSING_RETURN_EXPRESSION("Return statement must be %s expression found INVALID expression"),
		COMPUTATION_TIME_LIMIT_EXCEEDED("Computation time limit exceeded in function execution"),
		MISSING_RETURN("Missing return statement"),
		EXECUTION_TIME_LIMIT_EXCEEDED("Execution Time exceeded"),
		FUNCTION_EXECUTION_ERROR("Error while executing function '%s'"),
		RECURSION_LIMIT_EXCEEDED("Recursion limit exceeded. Allowed limit is %s."),
		CPU_TIME_LIMIT_EXCEEDED("CPU Time Exceeded"),
		NULL_ARGUMENT_NOT_ALLOWED("Null value cannot be passed as argument to function '%s'"),
		PARAMETER_DATATYPE_MISMATCH("Data type of the value passed for parameter '%s' did not match the required data type of %s");
		// Add more cases if required
		
		String text;
		Type(String text) {
			this.text = text;
		}
	}


	private final Type t;

	public FunctionException(Type t) {
		super(t.text, null);
		this.t =t;
	}

	/**
	 * In the varargs form, FunctionException(t, "f") formats FUNCTION_NOT_FOUND into "Not able to
	 * find f function". A (Type, String, Class[]) call instead selects the more specific
	 * constructor below, because it matches without varargs expansion.
	 */
	public FunctionException(Type t, Object... values) {
		super(String.format(t.text, values), null);
		this.t =t;
	}

	/**
	 * The boxed lineNumber is unboxed for the superclass, so passing null throws
	 * NullPointerException.
	 */
	public FunctionException(Type t, Object[] values, Integer lineNumber) {
		super(String.format(t.text, values), null, lineNumber);
		this.t =t;
	}

	public FunctionException(Type t, String functionName, Class<?>[] expectedTypes) {
		super(String.format(t.text, functionName, formatExpectedTypes(expectedTypes)), null);
		this.t =t;
	}

	/**
	 * Joins the DatatypeEngine display names with commas inside brackets, so two classes with
	 * names A and B give "[A,B]", and an empty array gives "[]".
	 */
	private static String formatExpectedTypes(Class<?>[] dataTypes) {
        StringJoiner joiner = new StringJoiner(",", "[", "]");
        for (Class<?> dataType : dataTypes) {
			joiner.add(DatatypeEngine.getDataTypeDisplayName(dataType));
        }
        return joiner.toString();
	}

	@Override
	public int hashCode() {
		return t.text.hashCode();
	}

	/**
	 * Ignores message, line and range, so exceptions of the same Type are equal; hashCode hashes
	 * the Type text to match.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof FunctionException && ((FunctionException) obj).t.equals(this.t);
	}
}
