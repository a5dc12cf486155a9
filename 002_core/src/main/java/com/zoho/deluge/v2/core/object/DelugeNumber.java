/*
 * Represents Deluge number values in one of two forms, picked by the type tag: a plain long for
 * integers that fit, or a BigDecimal for decimal values and integers beyond the long range. Values
 * come in through the static factories (literal text, Java objects, other Deluge objects, raw
 * longs) and through the results of arithmetic. Every BigDecimal-backed construction runs
 * validate, which allows at most 25 digits before the point and 6 after it. Addition, subtraction
 * and multiplication try exact long math first and fall back to BigDecimal on overflow, while
 * division always uses BigDecimal. Each constructor charges memSize to UsageHolder.USAGE, and
 * hasDecimalValue decides whether the text form must show a decimal point.
 */
package com.zoho.deluge.v2.core.object;

import com.zoho.deluge.v2.core.exception.DelugeAdminException;
import com.zoho.deluge.v2.core.exception.DelugeArithmeticException;
import com.zoho.deluge.v2.core.exception.DelugeException;
import com.zoho.deluge.v2.core.exception.ExpressionException;
import com.zoho.deluge.v2.core.exception.NumberFormatException;
import com.zoho.deluge.v2.core.exception.SuperDelugeException;
import com.zoho.deluge.v2.core.exception.TypeCastException;
import com.zoho.deluge.v2.core.limit.UsageHolder;
import com.zoho.deluge.v2.core.logger.ExecutionLogger;
import com.zoho.deluge.v2.core.object.datatype.DatatypeHandler;
import com.zoho.deluge.v2.core.object.operation.OperationReturnType;
import com.zoho.deluge.v2.core.object.operation.OperationUtil;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * base class to handle all forms of number operations by deluge
 *
 */
@DefaultQualifier(NonNull.class)
public class DelugeNumber extends DelugeObject implements OperationUtil.NegativeOperation, OperationUtil.AddOperation, OperationUtil.SubtractOperation, OperationUtil.MultiplyDivideOperations, OperationUtil.ModuloOperation, OperationUtil.ComparisonOperation, OperationUtil.EqualsOperation, OperationUtil.TextComparable {
	private static final long serialVersionUID = -5331448874675854885L;
	public static final Logger LOGGER = Logger.getLogger(DelugeNumber.class.getName());
	public static final String DISPLAY_NAME = "'number'";

	/**
	 * Type handler for numbers. The four aliases int, bigint, float and decimal all map to this
	 * one class. typecast sends Deluge objects to getValueFromDelugeObject and everything else to
	 * getValueFromJavaObject.
	 */
	public static final DatatypeHandler DATA_TYPE_INFO = new DatatypeHandler() {
		@Override
		public List<String> getDataTypeAliases() {
			return List.of("int", "bigint", "float", "decimal");
		}

		@Override
		public String getDataTypeDisplayName() {
			return DISPLAY_NAME;
		}

		@Override
		public boolean canTypeCastFrom(Class<?> fromClass) {
			// DelugeObject.class is accepted here, but converting a DelugeObject still throws
			// TypeCastException unless it is a number, text or boolean.
			return fromClass == Long.class || fromClass == Double.class || fromClass == BigDecimal.class || fromClass == String.class || fromClass == DelugeNumber.class
					|| fromClass == DelugeText.class || fromClass == DelugeBoolean.class || fromClass == DelugeObject.class;
		}

		@Override
		public DelugeObject typecast(Object value) {
			if (value instanceof DelugeObject) {
				return getValueFromDelugeObject(value);
			}
			return getValueFromJavaObject(value);
		}
	};

	/**
	 * When type is TYPE_LONG, longVal holds the value and bigDecimalVal is null. When it is
	 * TYPE_BIG_DECIMAL, bigDecimalVal holds the value and longVal is 0.
	 */
	private static final byte TYPE_LONG = 0;
	private static final byte TYPE_BIG_DECIMAL = 1;

	public static final long INTEGER_LOWER_BOUND = Long.MIN_VALUE; // -9223372036854775808
	public static final long INTEGER_UPPER_BOUND = Long.MAX_VALUE; // 9223372036854775807

	/**
	 * validate enforces the integer-digit and scale caps. The literal constructor enforces the
	 * 32-character cap. DIVISION_PRECISION is the fixed scale of every quotient.
	 */
	public static final int MAX_INTEGER_DIGITS = 25;
	public static final int MAX_DECIMAL_SCALE = 6;
	public static final int MAX_NUMBER_LITERAL_LENGTH = 32;
	public static final int DIVISION_PRECISION = 6;
	public static final int MAX_SCIENTIFIC_EXPONENT_DIGITS = 2;

	/**
	 * memSize charges 32 bytes for each long-backed instance and 104 bytes for each
	 * BigDecimal-backed one.
	 */
	public static final int INTEGER_MEMORY_BYTES = 32;
	public static final int DECIMAL_MEMORY_BYTES = 104;

	/**
	 * getValueFromDelugeObject returns these shared instances for booleans, so true and false
	 * convert to 1 and 0 without allocating.
	 */
	public static final DelugeNumber ZERO = new DelugeNumber(0L);
	public static final DelugeNumber ONE = new DelugeNumber(1L);

	private final byte type;
	private final long longVal;
	private final @Nullable BigDecimal bigDecimalVal;
	/**
	 * When true, getTextValue makes sure the text contains a decimal point. It is set by a literal
	 * containing '.', by Double input, or by a BigDecimal with positive scale. Arithmetic sets it
	 * when either operand has it.
	 */
	private final boolean hasDecimalValue;

	/**
	 * This constructor skips validate because a long has at most 19 digits, which is under the
	 * 25-digit cap.
	 */
	private DelugeNumber(long value) {
		this.type = TYPE_LONG;
		this.longVal = value;
		this.bigDecimalVal = null;
		this.hasDecimalValue = false;

		addObjectCreationMemory();
	}

	/**
	 * validate runs before memory is charged, so an out-of-range value throws and nothing is
	 * charged.
	 */
	private DelugeNumber(BigDecimal numberValue, boolean hasDecimal) {
		this.type = TYPE_BIG_DECIMAL;
		this.longVal = 0L;
		this.bigDecimalVal = numberValue;
		this.hasDecimalValue = hasDecimal;
		validate();

		addObjectCreationMemory();
	}

	private DelugeNumber(String numberString) {
		if (numberString.isEmpty()) {
			throw new NumberFormatException(NumberFormatException.Type.NUMBER_LITERAL_CANNOT_BE_EMPTY);
		}
		if (numberString.length() > MAX_NUMBER_LITERAL_LENGTH) {
			throw new NumberFormatException(NumberFormatException.Type.DECIMAL_DIGIT_PLACES_EXCEEDED, MAX_NUMBER_LITERAL_LENGTH);
		}

		// exponential digits will be handled here to align with deluge
		if (numberString.matches(".*[eE][+-]?\\d{2,}.*")) {
			throw new NumberFormatException(NumberFormatException.Type.EXPONENTIAL_DIGITS_EXCEEDED);
		}

		// if we can parse the string to a long value and we dont have the decimal part
		// use the long representation
		boolean hasDecimal = numberString.contains(".");
		boolean useLong = false;
		long tempLongVal = 0L;

		if (!hasDecimal) {
			try {
				// Long.parseLong accepts only plain integers in range. Both "12345678901234567890"
				// (too large for a long) and "1e5" (has an exponent) fall through to BigDecimal.
				tempLongVal = Long.parseLong(numberString);
				useLong = true;
			} catch (java.lang.NumberFormatException ignored) {
				// ok then go for bigdecimal
			}
		}

		if (useLong) {
			this.type = TYPE_LONG;
			this.longVal = tempLongVal;
			this.bigDecimalVal = null;
			this.hasDecimalValue = false;
		} else {
			this.type = TYPE_BIG_DECIMAL;
			this.longVal = 0L;
			try {
				// The fully qualified java.lang.NumberFormatException is caught here and replaced
				// by the Deluge NumberFormatException imported by this file, which carries the
				// offending text.
				this.bigDecimalVal = new BigDecimal(numberString);
			} catch (java.lang.NumberFormatException ex) {
				throw new NumberFormatException(NumberFormatException.Type.INVALID_NUMBER_CHARACTER, numberString);
			}

			this.hasDecimalValue = hasDecimal;
			validate();
		}

		addObjectCreationMemory();
	}

	/**
	 * get the number object from the number literal string
	 *
	 * @param constantString string format of the number
	 * @return DelugeNumber object from the given string
	 */
	public static DelugeNumber getValueFromConstantText(String constantString) {
		try {
			// A leading or trailing dot is rejected before parsing, so ".5" and "5." fail here
			// even though BigDecimal would accept both.
			if (constantString.startsWith(".") || constantString.endsWith(".")) {
				throw new NumberFormatException(NumberFormatException.Type.UNSUPPORTED_NUMBER);
			}

			return new DelugeNumber(constantString);
		} catch (SuperDelugeException ex) {
			throw ex;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception occured while parsing number literal::", ex);
			throw new DelugeAdminException("Error while parsing number literal: " + constantString);
		}
	}

	/**
	 *
	 * @param obj Java given object
	 * @return Corresponding DelugeNumber for the given Java object
	 * @throws TypeCastException If the conversion is not supported for the given obj
	 */
	public static DelugeNumber getValueFromJavaObject(Object obj) {
		if (obj instanceof Long val) {
			return new DelugeNumber(val);
		} else if (obj instanceof Integer val) {
			return new DelugeNumber(val.longValue());
		} else if (obj instanceof Double val) {
			if (val.isInfinite()) {
				throw new NumberFormatException(NumberFormatException.Type.NUMBER_REACHED_INFINITY);
			}
			// BigDecimal.valueOf uses the double's shortest decimal text, so 0.1 becomes exactly
			// 0.1 and 2.0 keeps scale 1. The result is always flagged as decimal.
			return new DelugeNumber(BigDecimal.valueOf(val), true);
		} else if (obj instanceof String val) {
			return new DelugeNumber(val);
		} else if (obj instanceof BigDecimal decimalVal) {
			// A BigDecimal with scale zero or below that fits a long is stored in long form. For
			// example, new BigDecimal("1E+3") becomes long 1000. Values such as 1E+20 make
			// longValueExact throw and stay BigDecimal.
			if (decimalVal.scale() <= 0) {
				try {
					return new DelugeNumber(decimalVal.longValueExact());
				} catch (ArithmeticException ignored) {
					// ok then proceed with bigdecimal handling
				}
			}
			// A positive scale marks the value as decimal, so 2.50 keeps its scale and prints as
			// "2.50".
			return new DelugeNumber(decimalVal, decimalVal.scale() > 0);
		}

		throw new TypeCastException(TypeCastException.Type.INCOMPATIBLE_TYPE_CONVERSION, obj, DelugeNumber.DISPLAY_NAME);
	}

	/**
	 *
	 * @param obj {@link DelugeObject} given object
	 * @return Corresponding DelugeNumber for the given {@link DelugeObject}
	 * @throws TypeCastException If the conversion is not supported for the given obj
	 */
	public static DelugeNumber getValueFromDelugeObject(Object obj) {
		// An existing number is returned as the same instance, not copied. Text goes through the
		// literal constructor, so the length, exponent and digit limits apply, but the dot check
		// of getValueFromConstantText does not. Text "5." therefore parses to scale 0 with the
		// decimal flag set and prints as "5.0".
		if (obj instanceof DelugeNumber) {
			return (DelugeNumber) obj;
		} else if (obj instanceof DelugeText) {
			return new DelugeNumber(((DelugeText) obj).getTextValue());
		} else if (obj instanceof DelugeBoolean) {
			return ((DelugeBoolean) obj).value ? DelugeNumber.ONE : DelugeNumber.ZERO;
		}

		throw new TypeCastException(TypeCastException.Type.INCOMPATIBLE_TYPE_CONVERSION, obj, DelugeNumber.DISPLAY_NAME);
	}

	/**
	 *
	 * @param longValue long value containing number
	 * @return DelugeNumber object for the given longValue
	 */
	public static DelugeNumber getInstance(long longValue) {
		return new DelugeNumber(longValue);
	}

	/**
	 * A wrapper method to get the BigDecimal value to perform operations
	 *
	 * @return BigDecimal value stored in the number object either directly or by
	 *         converting the long using valueOf
	 */
	private BigDecimal toBigDecimal() {
		// A long converts with scale 0. This is why equals treats long 2 and BigDecimal 2 alike
		// but not long 2 and 2.0.
		return type == TYPE_LONG ? BigDecimal.valueOf(longVal) : bigDecimalVal;
	}

	/**
	 * check whether the number crossed the allocated digit places or not
	 */
	private void validate() {
		int precision = bigDecimalVal.precision(); // number of significant digits
		int scale = bigDecimalVal.scale(); // number of digits after the decimal point

		// Integer digits are precision minus scale. 123.45 gives 5 - 2 = 3, and 1E+5 gives 1 -
		// (-5) = 6. A value below one, such as 0.001, gives 1 - 3 = -2 and passes.
		int beforeDecimalDigits = precision - scale;

		if (beforeDecimalDigits > MAX_INTEGER_DIGITS) {
			throw new NumberFormatException(NumberFormatException.Type.INTEGER_DIGITS_EXCEEDED, MAX_INTEGER_DIGITS);
		}

		// Excess scale is rejected, not rounded, so 1.1234567 throws.
		if (scale > MAX_DECIMAL_SCALE) {
			throw new NumberFormatException(NumberFormatException.Type.DECIMAL_PLACES_EXCEEDED, MAX_DECIMAL_SCALE);
		}
	}

	@Override
	public String toString() {
		return getTextValue();
	}

	@Override
	public String getTextValue() {
		if (type == TYPE_LONG) {
			return String.valueOf(longVal);
		}

		// toPlainString never uses exponent notation, so 1E+5 prints as 100000.
		String s = bigDecimalVal.toPlainString();
		if (hasDecimalValue) {
			// ".0" is appended when the flag is set but the plain text has no point. Double 1e20
			// becomes BigDecimal 1.0E+20 with scale -19, prints as "100000000000000000000", and is
			// shown with ".0" appended.
			if (s.indexOf('.') >= 0) {
				return s;
			}
			return s + ".0";
		}

		return s;
	}

	@Override
	public void addObjectCreationMemory() {
		// Runs for every construction, including duplicate and every arithmetic result. ZERO and
		// ONE are charged once, during class initialization.
		UsageHolder.USAGE.get().increaseObjectMemory(memSize());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DelugeNumber)) {
			return false;
		}
		DelugeNumber other = (DelugeNumber) obj;
		// Two long forms compare by value. Any other pair goes to BigDecimal.equals, which also
		// compares scale. So long 2 and decimal 2.0 are unequal here, while compareTo and isEquals
		// treat them as equal.
		if (this.type == TYPE_LONG && other.type == TYPE_LONG) {
			return this.longVal == other.longVal;
		}
		return this.toBigDecimal().equals(other.toBigDecimal());
	}

	@Override
	public int hashCode() {
		if (type == TYPE_LONG) {
			return Long.hashCode(longVal);
		}
		// An integral value with scale 0 that fits a long must hash like the long form it equals.
		if (bigDecimalVal.scale() == 0) {
			try {
				// Example: adding 1 to Long.MAX_VALUE and then subtracting 1 leaves a
				// BigDecimal-backed 9223372036854775807 with scale 0. It equals the long form, and
				// this branch gives both the same hash.
				return Long.hashCode(bigDecimalVal.longValueExact());
			} catch (ArithmeticException ignored) {
				// outside the long range, fall back to BigDecimal hash
			}
		}
		return bigDecimalVal.hashCode();
	}

	@Override
	public int memSize() {
		return type == TYPE_LONG ? INTEGER_MEMORY_BYTES : DECIMAL_MEMORY_BYTES;
	}

	@Override
	public int calculateObjectReferedMemory(Set<DelugeObject> visitedObjectList) {
		// object is not holding any inner deluge objects
		visitedObjectList.add(this);
		return memSize();
	}

	@Override
	public Object getJavaObject() {
		// Returns a Long for the long form, otherwise the stored BigDecimal reference itself.
		if (type == TYPE_LONG) {
			return Long.valueOf(longVal);
		}
		return bigDecimalVal;
	}

	@Override
	public ExecutionLogger.DataType getObjectDataType() {
		return ExecutionLogger.DataType.NUMBER;
	}

	@Override
	public DelugeNumber duplicate() {
		// Always builds a fresh instance, which runs validate again and charges memory again.
		// BigDecimal is immutable, so both instances share the same reference.
		if (type == TYPE_LONG) {
			return new DelugeNumber(longVal);
		} else {
			// In DelugeNumber, decimal decides the string representation,
			// Only Integer numbers can store in the long format,
			// scale remains the same (will be 0 or more)
			return new DelugeNumber(bigDecimalVal, this.hasDecimalValue);
		}
	}

	/**
	 * Compare two DelugeNumber objects by their decimal values
	 * 
	 * @param obj The object to compare with
	 * @return negative int, zero, positive int if the current instance value is
	 *         less than, equal to and greater than the value of the object passed
	 *         as the parameter
	 * @throws ExpressionException If the object is not an instance of
	 *                             {@link DelugeNumber}
	 */
	public int compareTo(DelugeObject obj) {
		if (obj instanceof DelugeNumber) {
			DelugeNumber other = (DelugeNumber) obj;
			// Two long forms use Long.compare. Every other pair uses BigDecimal.compareTo, which
			// ignores scale, so 2 against 2.0 gives 0. A non-number argument throws, and isEquals
			// and isNotEquals depend on that.
			if (this.type == TYPE_LONG && other.type == TYPE_LONG) {
				return Long.compare(this.longVal, other.longVal);
			}
			
			// using BigDecimal.compareTo because both are normalized to BigDecimal
			// this will be differenet from BigDecimal.equals which considers scale
			return this.toBigDecimal().compareTo(other.toBigDecimal());
		}

		throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@OperationReturnType(inputClasses = DelugeNumber.class, returnClasses = DelugeBoolean.class)
	public DelugeObject lesserThan(@Nullable DelugeObject rhs) {
		// These four ordering methods throw a null-operand error for null or DelugeObject.NULL,
		// rather than returning FALSE. Any other non-number type gets CANNOT_PERFORM_OPERATION
		// naming the operator.
		if (rhs == null || rhs == DelugeObject.NULL) {
			throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE, "right operand");
		}
		if (rhs instanceof DelugeNumber) {
			return this.compareTo(rhs) < 0 ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;
		}
		throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION, "<");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@OperationReturnType(inputClasses = DelugeNumber.class, returnClasses = DelugeBoolean.class)
	public DelugeObject lesserThanEquals(@Nullable DelugeObject rhs) {
		if (rhs == null || rhs == DelugeObject.NULL) {
			throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE, "right operand");
		}
		if (rhs instanceof DelugeNumber) {
			return this.compareTo(rhs) <= 0 ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;
		}
		throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION, "<=");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@OperationReturnType(inputClasses = DelugeNumber.class, returnClasses = DelugeBoolean.class)
	public DelugeObject greaterThan(@Nullable DelugeObject rhs) {
		if (rhs == null || rhs == DelugeObject.NULL) {
			throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE, "right operand");
		}
		if (rhs instanceof DelugeNumber) {
			return this.compareTo(rhs) > 0 ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;
		}
		throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION, ">");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@OperationReturnType(inputClasses = DelugeNumber.class, returnClasses = DelugeBoolean.class)
	public DelugeObject greaterThanEquals(@Nullable DelugeObject rhs) {
		if (rhs == null || rhs == DelugeObject.NULL) {
			throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE, "right operand");
		}
		if (rhs instanceof DelugeNumber) {
			return this.compareTo(rhs) >= 0 ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;
		}
		throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION, ">=");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@OperationReturnType(inputClasses = DelugeObject.class, returnClasses = DelugeBoolean.class)
	public DelugeObject isEquals(@Nullable DelugeObject rhs) {
		try {
			if (rhs instanceof DelugeText) {
				// Text on the right is handled by DelugeText.isEquals, with this number as its
				// argument, so text-to-number equality follows the rules of DelugeText.
				return ((DelugeText) rhs).isEquals(this);
			}
			// Null gives FALSE. Scale is ignored, so 2 == 2.0 is TRUE. Any exception, such as
			// compareTo rejecting a non-number, is caught below and becomes FALSE.
			return rhs != null && this.compareTo(rhs) == 0 ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;
		} catch (Exception ex) {
			return DelugeBoolean.FALSE;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@OperationReturnType(inputClasses = DelugeObject.class, returnClasses = DelugeBoolean.class)
	public DelugeObject isNotEquals(@Nullable DelugeObject rhs) {
		try {
			if (rhs instanceof DelugeText) {
				return ((DelugeText) rhs).isNotEquals(this);
			}
			// Mirrors isEquals with inverted results: null and anything compareTo cannot handle
			// give TRUE.
			return rhs != null && this.compareTo(rhs) == 0 ? DelugeBoolean.FALSE : DelugeBoolean.TRUE;
		} catch (Exception ex) {
			return DelugeBoolean.TRUE;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@OperationReturnType(inputClasses = { DelugeNumber.class, DelugeText.class }, returnClasses = { DelugeNumber.class, DelugeText.class })
	public DelugeObject add(@Nullable DelugeObject rhs) {
		if (rhs instanceof DelugeNumber) {
			DelugeNumber other = (DelugeNumber) rhs;
			if (this.type == TYPE_LONG && other.type == TYPE_LONG) {
				try {
					// Math.addExact throws on overflow, for example Long.MAX_VALUE + 1. The sum is
					// then redone in BigDecimal as 9223372036854775808, which is within the
					// 25-digit cap.
					return new DelugeNumber(Math.addExact(this.longVal, other.longVal));
				} catch (ArithmeticException ignored) {
					// Overflow detected, escalate to BigDecimal
				}
			}
			// The decimal flag carries over from either operand. 1 + 2.5 gives 3.5, and 1.5 + 0.5
			// gives 2.0, displayed as "2.0".
			return new DelugeNumber(this.toBigDecimal().add(other.toBigDecimal()), this.hasDecimalValue || other.hasDecimalValue);
		} else if (rhs instanceof OperationUtil.RHSAddOperation) {
			// Other types implementing RHSAddOperation (DelugeText per the annotation) compute the
			// result themselves, with this number passed as the left operand.
			return ((OperationUtil.RHSAddOperation) rhs).rhsAdd(this);
		}
		// Null is checked after the type dispatch because null fails every instanceof test above.
		if (rhs == null || rhs == DelugeObject.NULL) {
			throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE, "right operand");
		}

		throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION, "+");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@OperationReturnType(inputClasses = { DelugeNumber.class }, returnClasses = { DelugeNumber.class })
	public DelugeObject subtract(@Nullable DelugeObject rhs) {
		if (rhs instanceof DelugeNumber) {
			DelugeNumber other = (DelugeNumber) rhs;
			if (this.type == TYPE_LONG && other.type == TYPE_LONG) {
				try {
					// Long.MIN_VALUE - 1 overflows here and is recomputed in BigDecimal.
					return new DelugeNumber(Math.subtractExact(this.longVal, other.longVal));
				} catch (ArithmeticException ignored) {
					// Overflow detected, escalate to BigDecimal
				}
			}
			return new DelugeNumber(this.toBigDecimal().subtract(other.toBigDecimal()), this.hasDecimalValue || other.hasDecimalValue);
		}
		if (rhs == null || rhs == DelugeObject.NULL) {
			throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE, "right operand");
		}
		throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION, "-");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@OperationReturnType(inputClasses = { DelugeNumber.class }, returnClasses = { DelugeNumber.class })
	public DelugeObject multiply(@Nullable DelugeObject rhs) {
		if (rhs == null || rhs == DelugeObject.NULL) {
			throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE, "right operand");
		}
		if (rhs instanceof DelugeNumber) {
			DelugeNumber other = (DelugeNumber) rhs;
			if (this.type == TYPE_LONG && other.type == TYPE_LONG) {
				try {
					// On overflow the BigDecimal product is still validated. Long.MAX_VALUE *
					// Long.MAX_VALUE has 38 integer digits and throws INTEGER_DIGITS_EXCEEDED.
					return new DelugeNumber(Math.multiplyExact(this.longVal, other.longVal));
				} catch (ArithmeticException ignored) {
					// Overflow detected, escalate to BigDecimal
				}
			}
			BigDecimal thisBd = this.toBigDecimal();
			BigDecimal otherBd = other.toBigDecimal();
			// A BigDecimal product's scale is the sum of the operand scales, so oversize scales
			// are rejected before multiplying. For example, 0.001 * 0.0001 has scales 3 + 4 = 7
			// and throws.
			if (thisBd.scale() + otherBd.scale() > MAX_DECIMAL_SCALE) {
				throw new NumberFormatException(NumberFormatException.Type.DECIMAL_PLACES_EXCEEDED, MAX_DECIMAL_SCALE);
			}
			return new DelugeNumber(thisBd.multiply(otherBd), this.hasDecimalValue || other.hasDecimalValue);
		}
		throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION, "*");
	}

	/**
	 * {@inheritDoc} Note: Division is always performed using BigDecimal arithmetic
	 * because even two integers can produce a decimal result. For example: 5 / 2 =
	 * 2.5
	 */
	@Override
	@OperationReturnType(inputClasses = { DelugeNumber.class }, returnClasses = { DelugeNumber.class })
	public DelugeObject divide(@Nullable DelugeObject rhs) {
		try {
			if (rhs == null || rhs == DelugeObject.NULL) {
				throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE, "right operand");
			}
			if (!(rhs instanceof DelugeNumber)) {
				throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION, "/");
			}
			DelugeNumber other = (DelugeNumber) rhs;
			BigDecimal thisBd = this.toBigDecimal();
			BigDecimal otherBd = other.toBigDecimal();
			// The same scale-sum check as multiply, although the quotient's scale is fixed. 0.0001
			// / 0.001 throws.
			if (thisBd.scale() + otherBd.scale() > MAX_DECIMAL_SCALE) {
				throw new NumberFormatException(NumberFormatException.Type.DECIMAL_PLACES_EXCEEDED, MAX_DECIMAL_SCALE);
			}
			// The quotient is rounded HALF_UP to exactly six places and flagged decimal. 5 / 2
			// gives 2.500000 and 2 / 3 gives 0.666667, both printed with all six places.
			return new DelugeNumber(thisBd.divide(otherBd, DIVISION_PRECISION, RoundingMode.HALF_UP), true);
		} catch (ArithmeticException ex) {
			String message = ex.getMessage();
			// BigDecimal reports a zero divisor as "Division by zero" or "Division undefined"
			if ("/ by zero".equals(message) || "Division by zero".equals(message) || "Division undefined".equals(message)) {
				throw new DelugeArithmeticException(DelugeArithmeticException.Type.DIVISION_BY_ZERO);
			}
			// Any other ArithmeticException message is reported as MATHEMATICAL_INVALID.
			throw new DelugeArithmeticException(DelugeArithmeticException.Type.MATHEMATICAL_INVALID);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@OperationReturnType(inputClasses = { DelugeNumber.class }, returnClasses = { DelugeNumber.class })
	public DelugeObject modulo(@Nullable DelugeObject rhs) {
		try {
			if (rhs == null || rhs == DelugeObject.NULL) {
				throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION_ON_NULL_VALUE, "right operand");
			}
			if (!(rhs instanceof DelugeNumber)) {
				throw new ExpressionException(ExpressionException.Type.CANNOT_PERFORM_OPERATION, "%");
			}
			DelugeNumber other = (DelugeNumber) rhs;
			
			if (this.type == TYPE_LONG && other.type == TYPE_LONG) {
				// Zero is checked up front so that a zero long divisor reports MODULO_BY_ZERO.
				// long % 0 would otherwise throw with the message "/ by zero", which the switch
				// maps to MATHEMATICAL_INVALID.
				if(other.longVal == 0L) {
					throw new DelugeArithmeticException(DelugeArithmeticException.Type.MODULO_BY_ZERO);
				}
				// Java's % keeps the sign of the dividend, so -7 % 3 = -1. Long.MIN_VALUE % -1
				// gives 0 with no overflow.
				return new DelugeNumber(this.longVal % other.longVal);
			}
			
			// BigDecimal.remainder also follows the dividend's sign, so -7.5 % 2 = -1.5. A zero
			// divisor throws with one of the messages matched below.
			return new DelugeNumber(this.toBigDecimal().remainder(other.toBigDecimal()), this.hasDecimalValue || other.hasDecimalValue);
		} catch (ArithmeticException ex) {
			switch (ex.getMessage()) {
			case "Division by zero":
			case "Division undefined":
				throw new DelugeArithmeticException(DelugeArithmeticException.Type.MODULO_BY_ZERO);

			default:
				throw new DelugeArithmeticException(DelugeArithmeticException.Type.MATHEMATICAL_INVALID);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@OperationReturnType(inputClasses = {}, returnClasses = DelugeNumber.class)
	public DelugeObject negative() {
		
		if(this.type == TYPE_LONG) {
			// Long.MIN_VALUE has no positive long counterpart, so its negation becomes BigDecimal
			// 9223372036854775808 with no decimal flag.
			if(this.longVal == Long.MIN_VALUE) {
				return new DelugeNumber(BigDecimal.valueOf(this.longVal).negate(), false);
			}
			return new DelugeNumber(-this.longVal);
		}
		
		// The decimal flag and the scale are kept, so -(2.50) gives -2.50.
		return new DelugeNumber(this.bigDecimalVal.negate(), this.hasDecimalValue);
	}

	public Double getDecimalValue() {
		if(this.type == TYPE_LONG) {
			// Longs beyond 2^53 lose precision as doubles. For example, 2^53 + 1 becomes 2^53.
			return (double) longVal;
		}
		
		double d = bigDecimalVal.doubleValue();
		if (d == Double.NEGATIVE_INFINITY || d == Double.POSITIVE_INFINITY) {
			throw new DelugeException(false, null, DelugeException.Type.NUMBER_IS_TOO_LARGE, null);
		}
		return d;
	}

	public long getLongValueExact() {
		if(this.type == TYPE_LONG) {
			return longVal;
		}
		// longValueExact throws ArithmeticException for a nonzero fraction or a value outside the
		// long range. 2.0 gives 2, but 2.5 throws.
		return bigDecimalVal.longValueExact();
	}
	
	public long getLongValue() {
		if(this.type == TYPE_LONG) {
			return longVal;
		}
		// Discards the fraction without rounding, so 2.9 gives 2 and -2.9 gives -2. It keeps only
		// the low 64 bits of larger values.
		return bigDecimalVal.longValue();
	}

	/**
	 * A long outside the int range throws INT_VALUE_REQUIRED. A decimal is rounded HALF_UP, which
	 * moves ties away from zero: 2.5 gives 3, -2.5 gives -3, 2.4 gives 2. intValueExact then
	 * throws ArithmeticException if the rounded value is outside the int range.
	 */
	public int getIntegerValue() {
		if(this.type == TYPE_LONG) {
			if(longVal < Integer.MIN_VALUE || longVal > Integer.MAX_VALUE) {
				throw new NumberFormatException(NumberFormatException.Type.INT_VALUE_REQUIRED);
			}
			return (int) longVal;
		}
		
		// round half up to the nearest integer
        return bigDecimalVal.setScale(0, RoundingMode.HALF_UP).intValueExact();
	}

	public BigDecimal getBigDecimalValue() {
		// Returns the stored BigDecimal, or a new scale-0 BigDecimal for the long form.
		return toBigDecimal();
	}
}
