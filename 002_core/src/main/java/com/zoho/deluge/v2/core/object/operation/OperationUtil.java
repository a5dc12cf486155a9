/*
 * Works out which DelugeObject result types an operation can produce from the possible types of
 * its operands, by reading the OperationReturnType annotation on the operation's method through
 * reflection. loadOutputClasses is the entry point. If either operand may be any DelugeObject, it
 * reads the annotation from the operation interface itself. Otherwise it reads the annotation from
 * each left-operand class that implements that interface and filters by the right-operand types. A
 * null second set marks a unary operation, which is looked up as a method with no parameters. The
 * nested interfaces declare the operations and carry the annotations.
 */
package com.zoho.deluge.v2.core.object.operation;

import com.zoho.deluge.v2.core.exception.DelugeAdminException;
import com.zoho.deluge.v2.core.object.DelugeBoolean;
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class OperationUtil {

	private OperationUtil() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}
	
	/**
	 * Adds to resultClasses rather than replacing it, so several calls can accumulate into one
	 * set. Example: targetClass AddOperation, methodName "add", classes1 {DelugeObject} and
	 * classes2 {DelugeNumber} take the generic path, read add(DelugeObject) on AddOperation, and
	 * add DelugeText and DelugeNumber. A method missing for the chosen arity surfaces as a
	 * DelugeAdminException naming the method and class.
	 */
	public static void loadOutputClasses(Class<?> targetClass, String methodName, Set<Class<? extends DelugeObject>> classes1,
			@Nullable Set<Class<? extends DelugeObject>> classes2, Set<Class<? extends DelugeObject>> resultClasses) {
		try {
			if (hasGenericOperand(classes1, classes2)) {
				OperationReturnType ort = resolveOperationReturnType(targetClass, methodName, classes2 != null);
				addReturnClasses(resultClasses, ort);
				return;
			}

			for (Class<? extends DelugeObject> c1 : classes1) {
				addReturnClassesForOperand(targetClass, methodName, classes2, resultClasses, c1);
			}
		} catch (NoSuchMethodException ex) {
			throw new DelugeAdminException("No such method found " + methodName + " in class " + targetClass.getName(), ex);
		}
	}

	private static void addReturnClassesForOperand(Class<?> targetClass, String methodName,
			@Nullable Set<Class<? extends DelugeObject>> classes2, Set<Class<? extends DelugeObject>> resultClasses,
			Class<? extends DelugeObject> c1) throws NoSuchMethodException {
		// Left-operand types that do not implement the operation interface contribute nothing and
		// are skipped without error.
		if (!targetClass.isAssignableFrom(c1)) {
			return;
		}
		// Here the annotation is looked up on the operand's own class, not on targetClass.
		OperationReturnType ort = resolveOperationReturnType(c1, methodName, classes2 != null);
		if (shouldAddWithoutSecondOperand(ort, classes2)) {
			addReturnClasses(resultClasses, ort);
			return;
		}
		addMatchingReturnClasses(classes2, resultClasses, ort);
	}

	/**
	 * && binds tighter than ||, so the second set is only checked when it is present.
	 */
	private static boolean hasGenericOperand(Set<Class<? extends DelugeObject>> classes1,
			@Nullable Set<Class<? extends DelugeObject>> classes2) {
		return classes1.contains(DelugeObject.class) || classes2 != null && classes2.contains(DelugeObject.class);
	}

	private static OperationReturnType resolveOperationReturnType(Class<?> targetClass, String methodName,
			boolean hasSecondOperand) throws NoSuchMethodException {
		// A binary lookup needs exactly one DelugeObject parameter, and a unary lookup needs none.
		// getMethod finds only public methods, including those inherited from supertypes.
		Method method = hasSecondOperand
				? targetClass.getMethod(methodName, DelugeObject.class)
				: targetClass.getMethod(methodName);
		return method.getAnnotation(OperationReturnType.class);
	}

	/**
	 * Only a unary call whose annotation lists no input classes adds the return types directly.
	 */
	private static boolean shouldAddWithoutSecondOperand(OperationReturnType ort,
			@Nullable Set<Class<? extends DelugeObject>> classes2) {
		return ort.inputClasses().length == 0 && classes2 == null;
	}

	/**
	 * Adds the return types once any right-operand type is assignable to a listed input class;
	 * repeated adds collapse in the set. With an empty inputClasses array, as in each annotation
	 * declared below, nothing is added on this path.
	 */
	private static void addMatchingReturnClasses(@Nullable Set<Class<? extends DelugeObject>> classes2,
			Set<Class<? extends DelugeObject>> resultClasses, OperationReturnType ort) {
		if (classes2 == null) {
			return;
		}
		for (Class<? extends DelugeObject> c2 : classes2) {
			for (Class<?> tempC : ort.inputClasses()) {
				if (tempC.isAssignableFrom(c2)) {
					addReturnClasses(resultClasses, ort);
				}
			}
		}
	}

	/**
	 * An annotation left at its default returnClasses adds nothing.
	 */
	private static void addReturnClasses(Set<Class<? extends DelugeObject>> resultClasses, OperationReturnType ort) {
		resultClasses.addAll(Arrays.asList(ort.returnClasses()));
	}

	/**
	 * Marker interface that declares no methods.
	 */
	public interface TextComparable {}
	
	/**
	 * Lookups are keyed by method name, so each operation below is resolved separately; add
	 * reports text or number.
	 */
	public interface AddOperation {
		@OperationReturnType(inputClasses = {}, returnClasses = { DelugeText.class, DelugeNumber.class })
		DelugeObject add(DelugeObject value);
	}
	
	public interface SubtractOperation {
		@OperationReturnType(inputClasses = {}, returnClasses = { DelugeNumber.class })
		DelugeObject subtract(DelugeObject value);
	}
	
	public interface ModuloOperation {
		@OperationReturnType(inputClasses = {}, returnClasses = { DelugeNumber.class })
		DelugeObject modulo(DelugeObject value);
	}
	
	public interface MultiplyDivideOperations {
		@OperationReturnType(inputClasses = {}, returnClasses = { DelugeNumber.class })
		DelugeObject multiply(DelugeObject value);
		@OperationReturnType(inputClasses = {}, returnClasses = { DelugeNumber.class } )
		DelugeObject divide(DelugeObject value);
	}

	/**
	 * Resolved under the name rhsAdd, separately from add, though both report the same result
	 * types.
	 */
	public interface RHSAddOperation {
		/**
		 * For example: 40 + "Test"
		 * @param value
		 * @return text or number
		 */
		@OperationReturnType(inputClasses = {}, returnClasses = { DelugeText.class, DelugeNumber.class })
		DelugeObject rhsAdd(DelugeObject value);
	}
	
	public interface RHSInOperation {
		/**
		 * For Collections
		 * @param value
		 * @return boolean
		 */
		@OperationReturnType(inputClasses = {}, returnClasses = { DelugeBoolean.class })
		DelugeObject rhsIn(DelugeObject value);
		@OperationReturnType(inputClasses = {}, returnClasses = { DelugeBoolean.class })
		DelugeObject rhsNotIn(DelugeObject value);
	}
	
	public interface EqualsOperation {
		/**
		 * @param value
		 * @return boolean
		 */
		@OperationReturnType(inputClasses = {}, returnClasses = { DelugeBoolean.class })
		DelugeObject isEquals(DelugeObject value);
		@OperationReturnType(inputClasses = {}, returnClasses = { DelugeBoolean.class })
		DelugeObject isNotEquals(DelugeObject value);
	}
	
	public interface InOperation {
		/**
		 * For Collections
		 * @param value
		 * @return boolean
		 */
		@OperationReturnType(inputClasses = {}, returnClasses = { DelugeBoolean.class })
		DelugeObject in(DelugeObject value);
		@OperationReturnType(inputClasses = {}, returnClasses = { DelugeBoolean.class })
		DelugeObject notIn(DelugeObject value);
	}
	
	public interface ComparisonOperation {
		/**
		 * @param value
		 * @return boolean
		 */
		@OperationReturnType(inputClasses = {}, returnClasses = { DelugeBoolean.class })
		DelugeObject greaterThan(DelugeObject value);
		@OperationReturnType(inputClasses = {}, returnClasses = { DelugeBoolean.class })
		DelugeObject greaterThanEquals(DelugeObject value);
		@OperationReturnType(inputClasses = {}, returnClasses = { DelugeBoolean.class })
		DelugeObject lesserThan(DelugeObject value);
		@OperationReturnType(inputClasses = {}, returnClasses = { DelugeBoolean.class })
		DelugeObject lesserThanEquals(DelugeObject value);
	}

	/**
	 * Unlike the other operations, these declare DelugeBoolean as the Java return type as well as
	 * in the annotation.
	 */
	public interface AndOrOperation {
		@OperationReturnType(inputClasses = {}, returnClasses = { DelugeBoolean.class })
		DelugeBoolean and(DelugeObject value);
		@OperationReturnType(inputClasses = {}, returnClasses = { DelugeBoolean.class })
		DelugeBoolean or(DelugeObject value);
	}
	
	/**
	 * Unary operation: loadOutputClasses resolves it with a null second set, which looks up a
	 * no-argument method.
	 */
	public interface NotOperation {
		@OperationReturnType(inputClasses = {}, returnClasses = { DelugeBoolean.class })
		DelugeObject not();
	}
	
	public interface NegativeOperation {
		@OperationReturnType(inputClasses = {}, returnClasses = { DelugeNumber.class })
		DelugeObject negative();
	}
	
	/**
	 * Offers a nested iterator over DelugeObject values. It carries no OperationReturnType
	 * annotation.
	 */
	public interface ValueIteratorOperation {
		interface DelugeValueIterator {
			boolean hasNext();
			DelugeObject getNextValue();
		}
		
		DelugeValueIterator getDelugeValueIterator();
	}
	
	/**
	 * Each entry from getNextKeyValue is declared non-null in both key and value.
	 */
	public interface KeyValueIteratorOperation {
		interface DelugeKeyValueIterator {
			boolean hasNext();
			Map.@NonNull Entry<@NonNull DelugeObject, @NonNull DelugeObject> getNextKeyValue();
		}
		
		DelugeKeyValueIterator getDelugeKeyValueIterator();
	}
	
	/**
	 * Declares no methods, so implementing it only marks a class.
	 */
	public interface DotOperation {
		
	}
	
}
