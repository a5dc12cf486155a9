/*
 * Describes one builtin function and checks and runs calls to it. It holds the possible return
 * types, the identifier parts, one array of accepted classes per argument position, and the
 * FunctionHolder that does the work. validate compares the types each argument may have against
 * those arrays before running, and throws on the first position with no possible conversion.
 * execute converts each runtime argument in place, or rejects a NULL one, and then hands the
 * converted array to the holder.
 */
package com.zoho.deluge.v2.core.engine.expression.function.builtin;

import com.zoho.deluge.v2.core.details.ExecutionDetails;
import com.zoho.deluge.v2.core.engine.expression.ExpressionEngine;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionDetail;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionHolder;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionIdentifier;
import com.zoho.deluge.v2.core.exception.FunctionException;
import com.zoho.deluge.v2.core.object.datatype.DatatypeEngine;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(value = NonNull.class)
public class BuiltinFunctionDetails implements FunctionDetail {

	/**
	 * Possible result types. getReturnType hands back this same array, and
	 * BuiltinFunctions.validateFunction turns it into the result type set for a call.
	 */
	private final Class<? extends DelugeObject> @NonNull [] returnTypeClass;
	private final boolean isAppliedFunction;
	private final @Nullable String packageName;
	private final String name;
	private final int argumentCount;
	/**
	 * Entry i lists the classes that argument i may be converted to; both validate and execute
	 * index this list by argument position.
	 */
	private final List<Class<?> @NonNull []> argumentClasses;

	private final FunctionHolder functionHolder;
	private final boolean isMutable;
	@SuppressWarnings("unused")
	private final Field functionField;

	/**
	 * Delegates with a null Field, so the details carry no reference to a backing field.
	 */
	public BuiltinFunctionDetails(Class<? extends DelugeObject> @NonNull [] returnTypeClass, boolean isAppliedFunction,
			@Nullable String packageName, String name, int argumentCount, List<Class<?> @NonNull []> argumentClasses,
			FunctionHolder functionHolder, boolean isMutable) {
		this(returnTypeClass, isAppliedFunction, packageName, name, argumentCount, argumentClasses, functionHolder,
				null, isMutable);
	}

	public BuiltinFunctionDetails(Class<? extends DelugeObject> @NonNull [] returnTypeClass, boolean isAppliedFunction,
			@Nullable String packageName, String name, int argumentCount, List<Class<?> @NonNull []> argumentClasses,
			FunctionHolder functionHolder, Field functionField, boolean isMutable) {
		this.returnTypeClass = returnTypeClass;
		this.isAppliedFunction = isAppliedFunction;
		this.packageName = packageName;
		this.name = name;
		this.argumentCount = argumentCount;
		this.argumentClasses = argumentClasses;
		this.functionHolder = functionHolder;
		this.functionField = functionField;
		this.isMutable = isMutable;
	}

	@Override
	public FunctionIdentifier getFunctionIdenttifier() {
		return FunctionIdentifier.getFunctionIdentifier(isAppliedFunction,
				packageName != null ? packageName.toLowerCase() : null, name.toLowerCase(), argumentCount);
	}

	@Override
	public Class<? extends DelugeObject> @NonNull [] getReturnType() {
		return returnTypeClass;
	}

	@Override
	public List<Class<?> @NonNull []> getArgumentValueClasses() {
		return argumentClasses;
	}

	@Override
	public void validate(Set<Class<? extends DelugeObject>> @NonNull [] argumentsReturnTypes) {
		for (int i = 0; i < getArgumentValueClasses().size(); i++) {
			Class<?>[] toClasses = getArgumentValueClasses().get(i);
			Set<Class<? extends DelugeObject>> fromClasses = argumentsReturnTypes[i];
			argumentsTypeCheck(fromClasses, toClasses);
		}
	}

	/**
	 * Passes when DatatypeEngine reports a conversion from the inferred types to the accepted
	 * classes; otherwise the error names the function and the expected classes.
	 */
	private void argumentsTypeCheck(Set<Class<? extends DelugeObject>> fromClasses, Class<?> @NonNull [] toClasses) {
		if (DatatypeEngine.canTypeCastFrom(fromClasses, toClasses)) {
			return;
		}
		throw new FunctionException(FunctionException.Type.ARGUMENTS_DATATYPE_ERROR, name, toClasses);
	}

	@Override
	public DelugeObject execute(ExpressionEngine ee, DelugeObject @NonNull [] arguments,
			ExecutionDetails executionDetails) throws Exception {
		for (int i = 0; i < arguments.length; i++) {
			// NULL is a shared sentinel, compared by identity. It passes only where the position
			// lists DelugeObject.class itself.
			if (arguments[i] == DelugeObject.NULL) {
				if (!acceptsDelugeObject(argumentClasses.get(i))) {
					throw new FunctionException(FunctionException.Type.NULL_ARGUMENT_NOT_ALLOWED, name);
				}
			} else {
				try {
					// Any conversion failure is reported as a datatype error for this position,
					// and the original exception is not attached.
					arguments[i] = DatatypeEngine.typecast(arguments[i], argumentClasses.get(i));
				} catch (Exception ex) {
					throw new FunctionException(FunctionException.Type.ARGUMENTS_DATATYPE_ERROR, name,
							argumentClasses.get(i));
				}
			}
		}
		return functionHolder.execute(ee, arguments);
	}

	/**
	 * Needs an exact match with DelugeObject.class; entries that are subclasses of it do not
	 * count.
	 */
	private static boolean acceptsDelugeObject(Class<?> @NonNull [] targetClasses) {
		for (Class<?> clazz : targetClasses) {
			if (clazz == DelugeObject.class) {
				return true;
			}
		}
		return false;

	}

	@Override
	public boolean isMutable() {
		return isMutable;
	}

}
