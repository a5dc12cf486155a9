/*
 * Builds a static registry of builtin functions when the class loads. It scans the public fields
 * of a fixed list of holder classes for FunctionHolderAnnotation. For each annotated field it
 * reads the return types, the argument count and the per-position accepted classes through
 * reflection, then registers BuiltinFunctionDetails under every alias. Each alias is registered
 * twice, once with the applied flag set and once without. Three static structures are filled
 * together: package names, lowercase full names, and identifier-to-detail mappings. The
 * FunctionEngine methods then answer lookups and validation from these structures, and a duplicate
 * identifier aborts class initialization.
 */
package com.zoho.deluge.v2.core.engine.expression.function.builtin;

import com.zoho.deluge.v2.core.details.TokenRange;
import com.zoho.deluge.v2.core.details.ValidationDetails;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionDetail;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionEngine;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionHolder;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionHolderAnnotation;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionIdentifier;
import com.zoho.deluge.v2.core.engine.expression.function.builtin.xml.XMLFunctions;
import com.zoho.deluge.v2.core.exception.DelugeAdminException;
import com.zoho.deluge.v2.core.exception.DelugeException;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(value = NonNull.class)
public class BuiltinFunctions implements FunctionEngine {
	/**
	 * Gets whatever getPackageName returns for each registered identifier; every registration here
	 * passes a null package.
	 */
	private static final Set<String> PACKAGE_NAMES = new HashSet<>();
	private static final Set<String> FUNCTION_NAMES = new HashSet<>();
	/**
	 * The key combines the applied flag, the lowercased name and the argument count, so one name
	 * with different counts gives separate entries.
	 */
	private static final Map<FunctionIdentifier, FunctionDetail> FUNCTION_MAPPING = new HashMap<>();

	static {

		// The classes load in this order. An identifier that repeats one already loaded makes the
		// later load throw, and the static initializer fails.
		loadFunction(CommonFunctions.class);
		loadFunction(TextFunctions.class);
		loadFunction(NumberFunctions.class);
		loadFunction(DateTimeFunctions.class);
		loadFunction(CryptoFunctions.class);
		loadFunction(ConditionalFunctions.class);
		loadFunction(CollectionFunctions.class);
		loadFunction(XMLFunctions.class);
	}

	private static void loadFunctionDetail(FunctionDetail functionDetail) {
		FunctionIdentifier functionIdentifier = functionDetail.getFunctionIdenttifier();
		PACKAGE_NAMES.add(functionIdentifier.getPackageName());
		// A duplicate throws before the name set or the mapping change, but its package name has
		// already been added.
		if (FUNCTION_MAPPING.containsKey(functionIdentifier)) {
			throw new DelugeException(DelugeException.Type.BUILTIN_LOAD_ERROR, new Object[] { functionIdentifier });
		}
		// Stored lowercase, so hasFullName only matches lowercase input, because its lookup is an
		// exact set check.
		FUNCTION_NAMES.add(functionIdentifier.getFullName().toLowerCase());
		FUNCTION_MAPPING.put(functionIdentifier, functionDetail);
	}

	/**
	 * Resolves fully qualified class names. An unknown name becomes an admin exception that stops
	 * loading.
	 */
	private static Class<?> @NonNull [] getClasses(String[] input) {
		try {
			Class<?>[] output = new Class[input.length];
			for (int i = 0; i < input.length; i++) {
				output[i] = Class.forName(input[i]);
			}
			return output;
		} catch (Exception ex) {
			throw new DelugeAdminException("Error while loading builtin functions", ex);
		}
	}

	/**
	 * The attribute names are numbered and built as strings, so the annotation method is looked up
	 * and invoked by name.
	 */
	private static Object invokeAnnotationMethod(FunctionHolderAnnotation annotationDetails, String methodName) {
		try {
			Method method = FunctionHolderAnnotation.class.getMethod(methodName);
			return method.invoke(annotationDetails);
		} catch (Exception ex) {
			throw new DelugeAdminException("Error while processing argument via " + methodName, ex);
		}
	}

	private static Class<?> @NonNull [] processArgumentForIndex(FunctionHolderAnnotation annotationDetails,
			int argumentIndex) {
		// For example, index 2 reads "argument2" first and falls back to "argumenttext2".
		String methodName = "argument" + argumentIndex;
		String textMethodName = "argumenttext" + argumentIndex;

		Class<?>[] argumentClasses = (Class<?>[]) invokeAnnotationMethod(annotationDetails, methodName);

		// Classes given directly take precedence; the text names are resolved only when the direct
		// array is empty.
		if (argumentClasses.length > 0) {
			return argumentClasses;
		}

		String[] argumentText = (String[]) invokeAnnotationMethod(annotationDetails, textMethodName);

		if (argumentText.length > 0) {
			return getClasses(argumentText);
		}

		return new Class<?>[0]; // Return an empty array when no valid data is found
	}

	private static List<Class<?> @NonNull []> collectArgumentClasses(FunctionHolderAnnotation annotationDetails,
			int argumentCount) {
		List<Class<?>[]> argumentClasses = new ArrayList<>();

		// At most six positions are read. Positions with neither attribute set are skipped, so for
		// argumentCount 3 with only argument1 and argument3 set, the list has two entries and
		// index 1 holds argument3's classes.
		for (int argIndex = 1; argIndex <= argumentCount && argIndex <= 6; argIndex++) {
			Class<?>[] argClasses = processArgumentForIndex(annotationDetails, argIndex);

			if (argClasses.length > 0) {
				argumentClasses.add(argClasses);
			}
		}

		return argumentClasses;
	}

	private static void registerFunctionDetails(FunctionHolderAnnotation annotationDetails,
			Class<? extends DelugeObject>[] returnTypeClass, int argumentCount, List<Class<?>[]> argumentClasses,
			FunctionHolder functionHolder, Field field, boolean isMutable) {
		// Every alias shares the same holder, return types and argument lists, and the package is
		// always null.
		for (String name : annotationDetails.names()) {
			loadFunctionDetail(new BuiltinFunctionDetails(returnTypeClass, true, null, name, argumentCount,
					argumentClasses, functionHolder, field, isMutable));
			loadFunctionDetail(new BuiltinFunctionDetails(returnTypeClass, false, null, name, argumentCount,
					argumentClasses, functionHolder, field, isMutable));
		}
	}

	private static void loadFunction(Class<?> cls) {
		// getFields returns only public fields, inherited ones included.
		for (Field field : cls.getFields()) {
			FunctionHolderAnnotation annotationDetails = field.getAnnotation(FunctionHolderAnnotation.class);
			if (annotationDetails == null) {
				// not a builtin function field
				continue;
			}
			// Reflection access errors and duplicate registrations from loadFunctionDetail are
			// wrapped in DelugeAdminException.
			try {
				Class<? extends DelugeObject>[] returnTypeClass = annotationDetails.returnClass();
				int argumentCount = annotationDetails.argumentCount();
				List<Class<?>[]> argumentClasses = collectArgumentClasses(annotationDetails, argumentCount);

				FunctionHolder functionHolder = (FunctionHolder) field.get(null); // null is ok, because static.
				registerFunctionDetails(annotationDetails, returnTypeClass, argumentCount, argumentClasses,
						functionHolder, field, annotationDetails.isMutable());

			} catch (IllegalArgumentException | IllegalAccessException | DelugeException e) {
				throw new DelugeAdminException("Error while loading builtin functions", e);
			}
		}
	}

	@Override
	public FunctionIdentifier getFunctionIdentifier(boolean isAppliedFunction, String packageName, String functionName,
			int numberOfArgs) {
		// Normalizes the same way as BuiltinFunctionDetails, so a lookup matches however the
		// caller cases the name.
		return FunctionIdentifier.getFunctionIdentifier(isAppliedFunction,
				packageName != null ? packageName.toLowerCase() : null, functionName.toLowerCase(), numberOfArgs);
	}

	@Override
	public boolean hasPackageName(String packageName) {
		// An exact, case-sensitive membership check.
		return PACKAGE_NAMES.contains(packageName);
	}

	@Override
	public boolean hasFullName(String fullName) {
		return FUNCTION_NAMES.contains(fullName);
	}

	@Override
	public FunctionDetail getFunctionDetails(FunctionIdentifier functionIdentifier) {
		return FUNCTION_MAPPING.get(functionIdentifier);
	}

	@Override
	public Set<Class<? extends DelugeObject>> validateFunction(FunctionIdentifier functionIdentifier,
			Set<Class<? extends DelugeObject>>[] argumentsReturnTypes, TokenRange functionCallContext,
			ValidationDetails vd) {
		// Expects a registered identifier; an unknown one gives null from the map, so callers
		// check hasFunctionDetails first.
		BuiltinFunctionDetails builtinFunctionDetails = (BuiltinFunctionDetails) getFunctionDetails(functionIdentifier);
		builtinFunctionDetails.validate(argumentsReturnTypes);
		// Copies the return type array into a new set, so repeated entries collapse and the caller
		// may change the result.
		return new HashSet<>(List.of(builtinFunctionDetails.getReturnType()));
	}

	@Override
	public boolean hasFunctionDetails(FunctionIdentifier functionIdentifier) {
		return BuiltinFunctions.FUNCTION_MAPPING.containsKey(functionIdentifier);
	}

}
