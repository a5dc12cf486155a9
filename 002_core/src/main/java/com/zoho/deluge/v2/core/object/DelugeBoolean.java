package com.zoho.deluge.v2.core.object;

import com.zoho.deluge.v2.core.exception.ExpressionException;
import com.zoho.deluge.v2.core.exception.TypeCastException;
import com.zoho.deluge.v2.core.limit.UsageHolder;
import com.zoho.deluge.v2.core.logger.ExecutionLogger;
import com.zoho.deluge.v2.core.object.datatype.DatatypeHandler;
import com.zoho.deluge.v2.core.object.operation.OperationReturnType;
import com.zoho.deluge.v2.core.object.operation.OperationUtil;
import com.zoho.deluge.v2.core.object.util.DelugeObject;
import com.zoho.deluge.v2.core.object.util.DelugeObjectUtil;

import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * Boolean value implementation of deluge
 * 
 * 
 *         The <code>DelugeBoolean</code> class implementation is used for Deluge
 *         boolean objects.
 * 
 * 
 */
@DefaultQualifier(NonNull.class)
public class DelugeBoolean extends DelugeObject
		implements OperationUtil.NotOperation, OperationUtil.EqualsOperation, OperationUtil.AndOrOperation {

	/** Supported serial version. */
	private static final long serialVersionUID = 1274670621630911435L;

	/** The Constant LOGGER. */
	public static final Logger LOGGER = Logger.getLogger(DelugeBoolean.class.getName());
	
	/** The display name for Boolean. */
	public static final String DISPLAY_NAME = "'boolean'";

	/** The boolean data type info implementation instance. */
	public static final DatatypeHandler DATA_TYPE_INFO = new DatatypeHandler() {

		@Override
		public List<String> getDataTypeAliases() {
			return List.of("bool", "boolean");
		}

		@Override
		public String getDataTypeDisplayName() {
			return DISPLAY_NAME;
		}

		@Override
		public boolean canTypeCastFrom(Class<?> inputType) {
			// The check uses exact class equality, so Integer.class does not match here even
			// though getValueFromJavaObject accepts any Number.
			return inputType == Boolean.class || inputType == String.class || inputType == Number.class
					|| inputType == DelugeBoolean.class || inputType == DelugeText.class
					|| inputType == DelugeNumber.class || inputType == DelugeObject.class;
		}

		@Override
		public DelugeObject typecast(Object obj) {
			if (obj instanceof DelugeObject) {
				return getValueFromDelugeObject(obj);
			} else {
				return getValueFromJavaObject(obj);
			}
		}
	};

	/** DelugeBoolean object representing true. */
	public static final DelugeBoolean TRUE = new DelugeBoolean(true);

	/** DelugeBoolean object representing false. */
	public static final DelugeBoolean FALSE = new DelugeBoolean(false);

	/** The text value for true */
	public static final String TRUE_TEXT = "true";

	/** The text value for false */
	public static final String FALSE_TEXT = "false";

	/** The memory bytes. */
	public static final int MEMORY_BYTES = 0;

	/** The boolean data value. */
	public final boolean value;

	/**
	 * Instantiates a new deluge boolean.
	 *
	 * @param value the value
	 */
	private DelugeBoolean(boolean value) {
		this.value = value;
	}

	/**
	 * Gets the value from Deluge constant text object for boolean(true, false).
	 *
	 * @param obj the obj
	 * @return the value from deluge constant text object
	 */
	public static DelugeBoolean getValueFromConstantText(String obj) {
		// The match ignores case, so "TRUE" and "False" both work; "yes", "1" and null all throw.
		if (TRUE_TEXT.equalsIgnoreCase(obj)) {
			return TRUE;
		} else if (FALSE_TEXT.equalsIgnoreCase(obj)) {
			return FALSE;
		}
		throw new TypeCastException(TypeCastException.Type.INCOMPATIBLE_TYPE_CONVERSION, new Object[]{obj, DISPLAY_NAME});
	}

	/**
	 * Gets the value from java object for given datatype. Supported types are: Boolean, String, Number
	 *
	 * @param obj the obj
	 * @return the value from java object
	 */
	public static DelugeBoolean getValueFromJavaObject(Object obj) {
		if (obj instanceof Boolean) {
			return ((Boolean) obj) ? TRUE : FALSE;
		} else if (obj instanceof String) {
			return getValueFromConstantText((String) obj);
		} else if (obj instanceof Number) {
			// doubleValue keeps fractions and high bits, so only zero maps to FALSE.
			return ((Number) obj).doubleValue() == 0 ? FALSE : TRUE;
		}
		throw new TypeCastException(TypeCastException.Type.INCOMPATIBLE_TYPE_CONVERSION, new Object[]{obj, DISPLAY_NAME});
	}

	/**
	 * Gets the value from deluge object. Supported types are: DelugeBoolean,
	 * DelugeNumber(zero -&gt; false, non-zero -&gt; true), DelugeText (value should be
	 * "true" or "false"(ignoring case))
	 *
	 * @param obj the obj
	 * @return the value from deluge object
	 */
	public static DelugeBoolean getValueFromDelugeObject(Object obj) {
		if (obj instanceof DelugeText) {
			return getValueFromConstantText(((DelugeText) obj).getTextValue());
		} else if (obj instanceof DelugeNumber) {
			// The zero test relies on DelugeNumber.equals against ZERO.
			return obj.equals(DelugeNumber.ZERO) ? FALSE : TRUE;
		} else if (obj instanceof DelugeBoolean) {
			// Returned as is, because instances are immutable.
			return (DelugeBoolean) obj;
		}
		throw new TypeCastException(TypeCastException.Type.INCOMPATIBLE_TYPE_CONVERSION, new Object[]{obj, DISPLAY_NAME});
	}

	@Override
	public String toString() {
		return getTextValue();
	}

	@Override
	public void addObjectCreationMemory() {
		// Creation charges zero bytes, while recalculation still counts the 8 bytes from
		// memSize().
		UsageHolder.USAGE.get().increaseObjectMemory(0);
	}

	@Override
	public @NonNull String getTextValue() {
		return value ? TRUE_TEXT : FALSE_TEXT;
	}

	@Override
	public boolean equals(Object obj) {
		// The test compares values rather than identity, so it still works for any instance that
		// is not TRUE or FALSE.
		return obj instanceof DelugeBoolean && ((DelugeBoolean) obj).value == this.value;
	}

	@Override
	public int hashCode() {
		// Consistent with equals, which compares only the boolean value.
		return this.value ? 1 : 0;
	}

	@Override
	@OperationReturnType(inputClasses = {}, returnClasses = DelugeBoolean.class)
	public DelugeObject not() {
		if (value) {
			return FALSE;
		} else {
			return TRUE;
		}
	}

	@Override
	@OperationReturnType(inputClasses = DelugeObject.class, returnClasses = DelugeBoolean.class)
	public DelugeObject isEquals(DelugeObject rhs) {
		// A text operand is compared by DelugeText's own rules, so boolean == text and text ==
		// boolean agree.
		if (rhs instanceof DelugeText) {
			return ((DelugeText) rhs).isEquals(this);
		}
		return this.equals(rhs) ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;
	}

	@Override
	@OperationReturnType(inputClasses = DelugeObject.class, returnClasses = DelugeBoolean.class)
	public DelugeObject isNotEquals(DelugeObject rhs) {
		if (rhs instanceof DelugeText) {
			return ((DelugeText) rhs).isNotEquals(this);
		}
		return this.equals(rhs) ? DelugeBoolean.FALSE : DelugeBoolean.TRUE;
	}

	@Override
	@OperationReturnType(inputClasses = DelugeBoolean.class, returnClasses = DelugeBoolean.class)
	public DelugeBoolean and(DelugeObject rhs) {
		// Both operands are already evaluated here, so there is no short-circuit. Any rhs that is
		// not boolean throws, with the operator named.
		if (rhs instanceof DelugeBoolean) {
			return this.value && ((DelugeBoolean) rhs).value ? TRUE : FALSE;
		}
		// rhs is non-null under the default qualifier; a null would fail at getClass before the
		// exception is built.
		throw new ExpressionException(ExpressionException.Type.INVALID_DATATYPE_ON_LOGICAL_OPERATION_RHS,
				new Object[]{DelugeObjectUtil.getDisplayName(rhs.getClass()), "&&"});
	}

	@Override
	@OperationReturnType(inputClasses = DelugeBoolean.class, returnClasses = DelugeBoolean.class)
	public DelugeBoolean or(DelugeObject rhs) {
		if (rhs instanceof DelugeBoolean) {
			// The result is false only when both operands are false.
			return !this.value && !((DelugeBoolean) rhs).value ? FALSE : TRUE;
		}
		throw new ExpressionException(ExpressionException.Type.INVALID_DATATYPE_ON_LOGICAL_OPERATION_RHS,
				new Object[]{DelugeObjectUtil.getDisplayName(rhs.getClass()), "||"});
	}

	@Override
	public int memSize() {
		return 8;
	}

	@Override
	public @NonNull int calculateObjectReferedMemory(Set<DelugeObject> visitedObjectList) {
		// Marking itself visited makes repeated references count once in recalculateUsedMemory.
		visitedObjectList.add(this);
		return this.memSize();
	}

	@Override
	public Object getJavaObject() {
		// The primitive is autoboxed to a Boolean.
		return this.value;
	}

	@Override
	public ExecutionLogger.DataType getObjectDataType() {
		return ExecutionLogger.DataType.BOOLEAN;
	}

	@Override
	public DelugeObject duplicate() {
		// Returning the same instance is enough, because the value can never change.
		return this;
	}
}
