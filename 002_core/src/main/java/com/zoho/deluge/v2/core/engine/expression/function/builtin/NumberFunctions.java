/*
 * Provides the number built-in functions as static FunctionHolder lambdas, each paired with an
 * annotation that declares its call name, argument count and types, and return class. Each lambda
 * casts its positional arguments to DelugeNumber, or DelugeText for the toWords language. It reads
 * a decimal, BigDecimal or integer view of the value and checks domain or size limits where
 * needed. It then computes with java.lang.Math, BigDecimal, SecureRandom or ICU, and most lambdas
 * wrap the result through getValueFromJavaObject. Rejected input ends the call with a
 * BuiltInFunctionException, or an ExpressionException for sqrt, and the only shared state is the
 * compiled language-tag pattern that toWords reads.
 */
package com.zoho.deluge.v2.core.engine.expression.function.builtin;

import com.ibm.icu.text.RuleBasedNumberFormat;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionHolder;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionHolderAnnotation;
import com.zoho.deluge.v2.core.exception.BuiltInFunctionException;
import com.zoho.deluge.v2.core.exception.ExpressionException;
import com.zoho.deluge.v2.core.object.DelugeBoolean;
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.DelugeText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.regex.Pattern;

public class NumberFunctions {

	/**
	 * Accepts two lowercase letters, optionally followed by a hyphen and two uppercase letters:
	 * "en" and "en-US" pass, while "EN", "en-us" and "eng" fail.
	 */
	private static final Pattern LANGUAGE_TAG_PATTERN = Pattern.compile("^[a-z]{2}(-[A-Z]{2})?$");

    /**
     * Used by TO_WORDS to reject a language string before any Locale or ICU formatter is built
     * from it; matches() requires the whole string to fit, so the anchors in the pattern are
     * redundant but harmless.
     */
    private static boolean isValidLanguageTag(String language) {
        return LANGUAGE_TAG_PATTERN.matcher(language).matches();
    }

    /**
     * Every function below follows this shape: the annotation declares argument1 (and argument2
     * where present) as the class the body casts arguments[0] (and arguments[1]) to, so the body
     * performs no type checks of its own.
     */
    @FunctionHolderAnnotation(
		name = "",
		names = "degrees",
        argumentCount = 1,
        argument1 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "com.zoho.deluge.description.number.degrees",
        exampleI18n = "com.zoho.deluge.example.number.degrees"
    )
    public static final FunctionHolder DEGREES = (ee, arguments) -> {
        // Converts radians to degrees, so an input of about 3.14159 yields about 180; the double
        // result is wrapped back into a number.
        double deg_value = Math.toDegrees(((DelugeNumber)arguments[0]).getDecimalValue());
        return DelugeNumber.getValueFromJavaObject(deg_value);
    };
    
    @FunctionHolderAnnotation(
		name = "",
		names = "radians",
        argumentCount = 1,
        isMutable = false,
        argument1 = DelugeNumber.class,
        isAppliedFunction = true,
        returnClass = DelugeNumber.class,
        descriptionI18n = "com.zoho.deluge.description.number.radians",
        exampleI18n = "com.zoho.deluge.example.number.radians"
    )
    public static final FunctionHolder RADIANS = (ee, arguments) -> {
        // Converts degrees to radians, so 180 yields about 3.14159.
        double radian_value = Math.toRadians(((DelugeNumber)arguments[0]).getDecimalValue());
        return DelugeNumber.getValueFromJavaObject(radian_value);
    };
    
    @FunctionHolderAnnotation(
		name = "",
		names = "abs",
        argumentCount = 1,
        argument1 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "com.zoho.deluge.description.number.abs",
        exampleI18n = "com.zoho.deluge.example.number.abs"
    )
    public static final FunctionHolder ABS = (ee, arguments) -> {
        // Goes through doubleValue before Math.abs, so -2.5 yields 2.5 and the result is always
        // non-negative except for NaN input.
        double abs_value = Math.abs(((DelugeNumber)arguments[0]).getDecimalValue().doubleValue());
        return DelugeNumber.getValueFromJavaObject(abs_value);
    };
    
    @FunctionHolderAnnotation(
		name = "",
		names = "sin",
        argumentCount = 1,
        argument1 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "com.zoho.deluge.description.number.sin",
        exampleI18n = "com.zoho.deluge.example.number.sin"
    )
    public static final FunctionHolder SIN = (ee, arguments) -> {
    	// The input is taken in radians, so an input of about 1.5708 (pi/2) yields about 1.
    	double sin_value = Math.sin(((DelugeNumber)arguments[0]).getDecimalValue());
        return DelugeNumber.getValueFromJavaObject(sin_value);
    };
    
    @FunctionHolderAnnotation(
		name = "",
		names = "asin",
        argumentCount = 1,
        argument1 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "com.zoho.deluge.description.number.asin",
        exampleI18n = "com.zoho.deluge.example.number.asin",
        errorsI18n = "com.zoho.deluge.errors.number.asin"
    )
    public static final FunctionHolder ASIN =  (ee, arguments) -> {
    	// asin is only defined on [-1, 1]; the bounds themselves are accepted, so 1 yields about
    	// 1.5708 while 1.5 throws with "asin" and the value as message arguments.
    	double deci_val = ((DelugeNumber)arguments[0]).getDecimalValue();
        if (deci_val > 1 || deci_val < -1) {
	        throw new BuiltInFunctionException(BuiltInFunctionException.Type.RESTRICTED_VALUE_FOR_FUNCTION, new String[]{"asin", String.valueOf(deci_val)});
        }
        return DelugeNumber.getValueFromJavaObject(Math.asin(deci_val));
    };

    @FunctionHolderAnnotation(
		name = "",
        names = "sinh",
        argumentCount = 1,
        argument1 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "com.zoho.deluge.description.number.sinh",
        exampleI18n = "com.zoho.deluge.example.number.sinh"
    )
    public static final FunctionHolder SINH = (ee, arguments) -> {
    	double sinh_value = Math.sinh(((DelugeNumber)arguments[0]).getDecimalValue());
        return DelugeNumber.getValueFromJavaObject(sinh_value);
    };

    @FunctionHolderAnnotation(
		name = "",
        names = "asinh",
        argumentCount = 1,
        argument1 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "com.zoho.deluge.description.number.asinh",
        exampleI18n = "com.zoho.deluge.example.number.asinh"
    )
    public static final FunctionHolder ASINH = (ee, arguments) -> {
    	// Computes asinh as log(|x| + sqrt(x*x + 1)) and copies the input's sign back on; for
    	// large negative x, adding x directly would subtract nearly equal numbers and lose
    	// precision, which working on the absolute value avoids.
    	double input_value = ((DelugeNumber)arguments[0]).getDecimalValue();
        double abs_input = Math.abs(input_value);
        // Example: x = -1 gives abs 1, log(1 + 1.41421) is about 0.8814, and copySign makes it
        // about -0.8814; x = 0 gives log(1) = 0.
        double asinh_value = Math.copySign(Math.log(abs_input + Math.sqrt(abs_input * abs_input + 1)), input_value);
        return DelugeNumber.getValueFromJavaObject(asinh_value);
    };

    @FunctionHolderAnnotation(
		name = "",
        names = "cos",
        argumentCount = 1,
        argument1 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "com.zoho.deluge.description.number.cos",
        exampleI18n = "com.zoho.deluge.example.number.cos"
    )
    public static final FunctionHolder COS = (ee, arguments) -> {
    	// The input is taken in radians; cos(0) is 1 and cos(pi) is about -1.
    	double cos_value = Math.cos(((DelugeNumber)arguments[0]).getDecimalValue());
        return DelugeNumber.getValueFromJavaObject(cos_value);
    };

    @FunctionHolderAnnotation(
		name = "",
        names = "acos",
        argumentCount = 1,
        argument1 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "com.zoho.deluge.description.number.acos",
        exampleI18n = "com.zoho.deluge.example.number.acos",
        errorsI18n = "com.zoho.deluge.errors.number.acos"
    )
    public static final FunctionHolder ACOS =  (ee, arguments) -> {
    	// Same [-1, 1] domain check as asin; acos(1) is 0 and acos(-1) is about 3.14159.
    	double deci_val = ((DelugeNumber)arguments[0]).getDecimalValue();
        if (deci_val > 1 || deci_val < -1) {
	        throw new BuiltInFunctionException(BuiltInFunctionException.Type.RESTRICTED_VALUE_FOR_FUNCTION, new String[]{"acos", String.valueOf(deci_val)});
        }
        return DelugeNumber.getValueFromJavaObject(Math.acos(deci_val));
    };

    @FunctionHolderAnnotation(
		name = "",
        names = "cosh",
        argumentCount = 1,
        argument1 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "com.zoho.deluge.description.number.cosh",
        exampleI18n = "com.zoho.deluge.example.number.cosh"
    )
    public static final FunctionHolder COSH = (ee, arguments) -> {
    	double cosh_value = Math.cosh(((DelugeNumber)arguments[0]).getDecimalValue());
        return DelugeNumber.getValueFromJavaObject(cosh_value);
    };

    @FunctionHolderAnnotation(
		name = "",
        names = "acosh",
        argumentCount = 1,
        argument1 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "com.zoho.deluge.description.number.acosh",
        exampleI18n = "com.zoho.deluge.example.number.acosh",
        errorsI18n = "com.zoho.deluge.errors.number.acosh"
    )
    public static final FunctionHolder ACOSH = (ee, arguments) -> {
    	// acosh is only real for inputs of 1 or more, so smaller values throw a distinct exception
    	// type whose message reflects the 1-to-infinity range.
    	double input_value = ((DelugeNumber)arguments[0]).getDecimalValue();
        if (input_value < 1) {
            throw new BuiltInFunctionException(BuiltInFunctionException.Type.RESTRICTED_VALUE_FOR_FUNCTION_1_TO_INFINITY, new String[]{"acosh", String.valueOf(input_value)});
        }
        // Example: 1 gives log(1 + 0) = 0, and 2 gives log(2 + 1.73205), about 1.3170.
        double acosh_value = Math.log(input_value + Math.sqrt(input_value * input_value - 1));
        return DelugeNumber.getValueFromJavaObject(acosh_value);
    };

    @FunctionHolderAnnotation(
		name = "",
        names = "tan",
        argumentCount = 1,
        argument1 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "com.zoho.deluge.description.number.tan",
        exampleI18n = "com.zoho.deluge.example.number.tan"
    )
    public static final FunctionHolder TAN = (ee, arguments) -> {
    	// Radians in; inputs near odd multiples of pi/2 produce very large magnitudes rather than
    	// an error, since no domain check is made here.
    	double tan_value = Math.tan(((DelugeNumber)arguments[0]).getDecimalValue());
        return DelugeNumber.getValueFromJavaObject(tan_value);
    };

    @FunctionHolderAnnotation(
		name = "",
        names = "atan",
        argumentCount = 1,
        argument1 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "com.zoho.deluge.description.number.atan",
        exampleI18n = "com.zoho.deluge.example.number.atan"
    )
    public static final FunctionHolder ATAN = (ee, arguments) -> {
    	// Output lies strictly between about -1.5708 and 1.5708; atan(1) is about 0.7854.
    	double atan_value = Math.atan(((DelugeNumber)arguments[0]).getDecimalValue());
        return DelugeNumber.getValueFromJavaObject(atan_value);
    };

    @FunctionHolderAnnotation(
		name = "",
        names = "tanh",
        argumentCount = 1,
        argument1 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "com.zoho.deluge.description.number.tanh",
        exampleI18n = "com.zoho.deluge.example.number.tanh"
    )
    public static final FunctionHolder TANH = (ee, arguments) -> {
    	// Output lies between -1 and 1 for any finite input; tanh(0) is 0.
    	double tanh_value = Math.tanh(((DelugeNumber)arguments[0]).getDecimalValue());
        return DelugeNumber.getValueFromJavaObject(tanh_value);
    };

    @FunctionHolderAnnotation(
		name = "",
        names = "atanh",
        argumentCount = 1,
        argument1 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "com.zoho.deluge.description.number.atanh",
        exampleI18n = "com.zoho.deluge.example.number.atanh",
        errorsI18n = "com.zoho.deluge.errors.number.atanh"
    )
    public static final FunctionHolder ATANH = (ee, arguments) -> {
    	// atanh is checked against [-1, 1] and computed as 0.5 * log((1 + x) / (1 - x)).
    	double input_value = ((DelugeNumber)arguments[0]).getDecimalValue();
        if (input_value > 1 || input_value < -1) {
            throw new BuiltInFunctionException(BuiltInFunctionException.Type.RESTRICTED_VALUE_FOR_FUNCTION, new String[]{"atanh", String.valueOf(input_value)});
        }
        // Example: x = 0.5 gives 0.5 * log(1.5 / 0.5) = 0.5 * log(3), about 0.5493.
        double atanh_value = 0.5 * Math.log((1 + input_value) / (1 - input_value));
        return DelugeNumber.getValueFromJavaObject(atanh_value);
    };

    @FunctionHolderAnnotation(
		name = "",
        names = "atan2",
        argumentCount = 2,
        argument1 = DelugeNumber.class,
        argument2 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "com.zoho.deluge.description.number.atan2",
        exampleI18n = "com.zoho.deluge.example.number.atan2"
    )
    public static final FunctionHolder ATAN2 = (ee, arguments) -> {
    	// The first argument is y and the second is x, matching Math.atan2's order, so the signs
    	// of both pick the quadrant: (1, 1) yields about 0.7854, while (1, -1) yields about
    	// 2.3562.
    	double y = ((DelugeNumber)arguments[0]).getDecimalValue();
    	double x = ((DelugeNumber)arguments[1]).getDecimalValue();
        double atan2_value = Math.atan2(y, x);
        return DelugeNumber.getValueFromJavaObject(atan2_value);
    };

    @FunctionHolderAnnotation(
		name = "",
        names = "ceil",
        argumentCount = 1,
        argument1 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "com.zoho.deluge.description.number.ceil",
        exampleI18n = "com.zoho.deluge.example.number.ceil"
    )
    public static final FunctionHolder CEIL = (ee, arguments) -> {
    	// Rounds toward positive infinity: 1.2 yields 2 and -1.5 yields -1.
    	double ceil_value = Math.ceil(((DelugeNumber)arguments[0]).getDecimalValue());
        return DelugeNumber.getValueFromJavaObject(ceil_value);
    };
    
    @FunctionHolderAnnotation(
		name = "",
        names = "truncate",
        argumentCount = 2,
        argument1 = DelugeNumber.class,
        argument2 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "com.zoho.deluge.description.number.truncate",
        exampleI18n = "com.zoho.deluge.example.number.truncate"
    )
    public static final FunctionHolder TRUNCATE = (ee, arguments) -> {
        // BigDecimal.valueOf uses the double's shortest decimal string, so 2.678 stays 2.678
        // instead of its longer binary expansion before digits are cut.
        BigDecimal deci_val  = BigDecimal.valueOf(((DelugeNumber)arguments[0]).getDecimalValue().doubleValue());
        // intValue drops any fraction of the digit count, so 1.9 acts as 1.
        int round_val = ((DelugeNumber)arguments[1]).getDecimalValue().intValue();
        // RoundingMode.DOWN cuts toward zero: (2.678, 2) gives 2.67, (-2.678, 2) gives -2.67, and
        // a negative count such as (1234.5, -2) gives 1200.
        return DelugeNumber.getValueFromJavaObject(deci_val.setScale(round_val, RoundingMode.DOWN).doubleValue());
    };

    @FunctionHolderAnnotation(
		name = "",
        names = "exp",
        argumentCount = 1,
        argument1 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "com.zoho.deluge.description.number.exp",
        exampleI18n = "com.zoho.deluge.example.number.exp",
        errorsI18n = "com.zoho.deluge.errors.number.exp"
    )
    public static final FunctionHolder EXP = (ee, arguments) -> {
    	double value = ((DelugeNumber)arguments[0]).getDecimalValue();
        // Keeps the exponent within ±700 so the result stays finite in a double, whose largest
        // value is reached near exp(709.78); exp(700) is about 1.014e304.
        if (value > 700 || value < -700) {
            throw new BuiltInFunctionException(BuiltInFunctionException.Type.RESTRICTED_VALUE_FOR_FUNCTION_EXPONENT, new String[]{"exp", String.valueOf(value)});
        }
        double exp_value = Math.exp(value);
        return DelugeNumber.getValueFromJavaObject(exp_value);
    };
    
    @FunctionHolderAnnotation(
		name = "",
        names = "isEven",
        argumentCount = 1,
        argument1 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeBoolean.class,
        descriptionI18n = "com.zoho.deluge.description.number.isEven",
        exampleI18n = "com.zoho.deluge.example.number.isEven",
        errorsI18n = "com.zoho.deluge.errors.number.isEven"
    )
    public static final FunctionHolder IS_EVEN = (ee, arguments) -> {
        double number = ((DelugeNumber)arguments[0]).getDecimalValue();
        // A non-zero remainder modulo 1 means a fractional part, so 3.5 throws
        // NEITHER_EVEN_NOR_ODD with only the number as message argument.
        if (number % 1 != 0) {
            throw new BuiltInFunctionException(BuiltInFunctionException.Type.NEITHER_EVEN_NOR_ODD, new String[]{Double.toString(number)});
        }
        // Java's % keeps the dividend's sign, but any even value still leaves zero: -4 % 2 is
        // -0.0, which compares equal to 0.
        return number % 2 == 0 ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;
    };
    
    @FunctionHolderAnnotation(
		name = "",
        names = "isOdd",
        argumentCount = 1,
        argument1 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeBoolean.class,
        descriptionI18n = "com.zoho.deluge.description.number.isOdd",
        exampleI18n = "com.zoho.deluge.example.number.isOdd",
        errorsI18n = "com.zoho.deluge.errors.number.isOdd"
    )
    public static final FunctionHolder IS_ODD = (ee, arguments) -> {
        double number = ((DelugeNumber)arguments[0]).getDecimalValue();
        if (number % 1 != 0) {
            throw new BuiltInFunctionException(BuiltInFunctionException.Type.NEITHER_EVEN_NOR_ODD, new String[]{Double.toString(number)});
        }
        // Testing != 0 rather than == 1 is what makes negative odd numbers work, because -3 % 2 is
        // -1, not 1.
        return number % 2 != 0 ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;
    };

    @FunctionHolderAnnotation(
		name = "",
        names = "signum",
        argumentCount = 1,
        argument1 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "com.zoho.deluge.description.number.signum",
        exampleI18n = "com.zoho.deluge.example.number.signum"
    )
    public static final FunctionHolder SIGNNUM = (ee, arguments) -> {
    	// Yields -1, 0 or 1 as a number; 0 yields 0 and -7.2 yields -1.
    	double sign_value = Math.signum(((DelugeNumber)arguments[0]).getDecimalValue().doubleValue());
        return DelugeNumber.getValueFromJavaObject(sign_value);
    };
    
    @FunctionHolderAnnotation(
		name = "",
        names = "floor",
        argumentCount = 1,
        argument1 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "com.zoho.deluge.description.number.floor",
        exampleI18n = "com.zoho.deluge.example.number.floor"
    )
    public static final FunctionHolder FLOOR = (ee, arguments) -> {
        // Rounds toward negative infinity: 1.8 yields 1 and -1.5 yields -2.
        double floor_value = Math.floor(((DelugeNumber)arguments[0]).getDecimalValue());
        return DelugeNumber.getValueFromJavaObject(floor_value);
    };
    
    @FunctionHolderAnnotation(
		name = "",
        names = "frac",
        argumentCount = 1,
        argument1 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "com.zoho.deluge.description.number.frac",
        exampleI18n = "com.zoho.deluge.example.number.frac"
    )
    public static final FunctionHolder FRAC = (ee, arguments) -> {
    	// Uses the BigDecimal view, so the subtraction is decimal rather than binary and avoids
    	// double rounding of the fraction.
    	BigDecimal input_value = ((DelugeNumber)arguments[0]).getBigDecimalValue();
        // toBigInteger drops the fraction toward zero, so the difference keeps the input's sign:
        // 3.75 yields 0.75 and -3.75 yields -0.75; the BigDecimal itself is handed to
        // getValueFromJavaObject.
        return DelugeNumber.getValueFromJavaObject(input_value.subtract(new BigDecimal(input_value.toBigInteger())));
    };
    
    @FunctionHolderAnnotation(
        name = "",
        names = "log",
        argumentCount = 1,
        argument1 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "Returns the natural logarithm",
        exampleI18n = "(2.71828).log() // returns ~1",
        errorsI18n = "com.zoho.deluge.errors.number.log"
    )
    public static final FunctionHolder LOG = (ee, arguments) -> {
        double deci_val = ((DelugeNumber)arguments[0]).getDecimalValue();
        // Zero and negatives throw, since the natural log is only defined for positive inputs;
        // about 2.71828 yields about 1.
        if (deci_val <= 0) {
            throw new BuiltInFunctionException(BuiltInFunctionException.Type.ONLY_POSITIVE_VALUE_RESTRICTED_VALUE, new String[]{"log", String.valueOf(deci_val)});
        } else {
            return DelugeNumber.getValueFromJavaObject(Math.log(deci_val));
        }
    };
    
    @FunctionHolderAnnotation(
    	name = "",
        names = "log10",
        argumentCount = 1,
        argument1 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "Returns the base-10 logarithm",
        exampleI18n = "(10).log10() // returns 1",
        errorsI18n = "com.zoho.deluge.errors.number.log10"
    )
    public static final FunctionHolder LOG10 = (ee, arguments) -> {
        double deci_val = ((DelugeNumber)arguments[0]).getDecimalValue();
        // Same positivity check as log; 1000 yields 3 and 0.01 yields -2.
        if (deci_val <= 0) {
            throw new BuiltInFunctionException(BuiltInFunctionException.Type.ONLY_POSITIVE_VALUE_RESTRICTED_VALUE, new String[]{"log10", String.valueOf(deci_val)});
        } else {
            return DelugeNumber.getValueFromJavaObject(Math.log10(deci_val));
        }
    };
    
    @FunctionHolderAnnotation(
        name = "",
        names = "max",
        argumentCount = 2,
        argument1 = DelugeNumber.class,
        argument2 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "Returns the larger of two numbers",
        exampleI18n = "(5).max(3) // returns 5"
    )
    public static final FunctionHolder MAX = (ee, arguments) -> {
        // Compares as doubles but returns one of the original argument objects rather than a newly
        // wrapped number.
        double number1 = ((DelugeNumber) arguments[0]).getDecimalValue();
        double number2 = ((DelugeNumber) arguments[1]).getDecimalValue();
        
        double max_value = Math.max(number1, number2);
        // On a tie the equality holds, so (5, 5) returns the first argument object.
        return max_value == number1 ? arguments[0] : arguments[1];
    };
    
    @FunctionHolderAnnotation(
        name = "",
        names = "min",
        argumentCount = 2,
        argument1 = DelugeNumber.class,
        argument2 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "Returns the smaller of two numbers",
        exampleI18n = "(5).min(3) // returns 3"
    )
    public static final FunctionHolder MIN = (ee, arguments) -> {
        double number1 = ((DelugeNumber) arguments[0]).getDecimalValue();
        double number2 = ((DelugeNumber) arguments[1]).getDecimalValue();
        
        double min_value = Math.min(number1, number2);
        // Mirrors MAX: (5, 3) returns the second argument object, and a tie returns the first.
        return min_value == number1 ? arguments[0] : arguments[1];
    };
    
    @FunctionHolderAnnotation(
        name = "",
        names = "power",
        argumentCount = 2,
        argument1 = DelugeNumber.class,
        argument2 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "com.zoho.deluge.description.number.power",
        exampleI18n = "com.zoho.deluge.example.number.power",
        errorsI18n = "com.zoho.deluge.errors.number.power"
    )
    public static final FunctionHolder POWER = (ee, arguments) -> {
        double number1 = ((DelugeNumber) arguments[0]).getDecimalValue();
        double number2 = ((DelugeNumber) arguments[1]).getDecimalValue();

        // Exponents with magnitude over 1000 are rejected outright, so power(2, 1001) throws while
        // power(2, 1000), about 1.07e301, is allowed.
        if (Math.abs(number2) > 1000) {
            throw new BuiltInFunctionException(BuiltInFunctionException.Type.RESTRICTED_VALUE_FOR_POWER_FUNCTION, new String[]{"power", String.valueOf(number2)});
        }
        else if (Math.abs(number1) > 1000 && Math.abs(number2) > 10) {
            throw new BuiltInFunctionException(BuiltInFunctionException.Type.RESTRICTED_VALUE_FOR_POWER_FUNCTION, new String[]{"power", String.valueOf(number2)});
        }

        double power_value = Math.pow(number1, number2);
        return DelugeNumber.getValueFromJavaObject(power_value);
    };
    
    @FunctionHolderAnnotation(
        name = "",
        names = "randomNumber",
        argumentCount = 2,
        argument1 = DelugeNumber.class,
        argument2 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "com.zoho.deluge.description.number.randomNumber",
        exampleI18n = "com.zoho.deluge.example.number.randomNumber",
        errorsI18n = "com.zoho.deluge.errors.number.randomNumber"
    )
    public static final FunctionHolder RANDOM_NUMBER = (ee, arguments) -> {
        double minRange = ((DelugeNumber)arguments[0]).getDecimalValue();
        double maxRange = ((DelugeNumber)arguments[1]).getDecimalValue();

        // A reversed range throws with both bounds in the message; equal bounds are allowed and
        // always yield the minimum.
        if (minRange > maxRange) {
            throw new BuiltInFunctionException(BuiltInFunctionException.Type.RESTRICTED_VALUE_FOR_RANDOM_FUNCTION_MAX_MIN, new String[]{"randomNumber", String.valueOf(minRange), String.valueOf(maxRange)});
        }

        double range = maxRange-minRange;
        // Ranges wider than one million are rejected before any random draw.
        if (range > 1e6) {
            throw new BuiltInFunctionException(BuiltInFunctionException.Type.RESTRICTED_VALUE_FOR_RANDOM_FUNCTION_RANGE, new String[]{"randomNumber", String.valueOf(range)});
        }

        // A new SecureRandom is created per call, so nothing is shared between calls or threads.
        SecureRandom secureRandom = new SecureRandom();
        // nextDouble is in [0, 1), scaled by floor(range) + 1 and truncated to an int, giving 0 to
        // floor(range), then offset by min; for (1, 6) that is 0 to 5 plus 1, so 1 to 6 inclusive,
        // and for (1.5, 3.2) it is 1.5 or 2.5, keeping min's fraction.
        double randomValue = (int)(secureRandom.nextDouble() * (Math.floor(maxRange-minRange)+1)) + minRange;

        return DelugeNumber.getValueFromJavaObject(randomValue);
    };
    
    @FunctionHolderAnnotation(
	    name = "",
        names = "round",
        argumentCount = 2,
        argument1 = DelugeNumber.class,
        argument2 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "com.zoho.deluge.description.number.round",
        exampleI18n = "com.zoho.deluge.example.number.round"
    )
    public static final FunctionHolder ROUND = (ee, arguments) -> {
    	BigDecimal bdNumber = ((DelugeNumber)arguments[0]).getBigDecimalValue();
        // The digit count comes from the integer view of the second argument rather than the
        // decimal view used elsewhere.
        int decimalPlaces = ((DelugeNumber)arguments[1]).getIntegerValue();
        // HALF_UP rounds ties away from zero: (2.5, 0) gives 3, (-2.5, 0) gives -3, and a negative
        // count such as (1250, -2) gives 1300; the result is then converted back to a double.
        bdNumber = bdNumber.setScale(decimalPlaces, RoundingMode.HALF_UP);
        return DelugeNumber.getValueFromJavaObject(bdNumber.doubleValue());
    };

    @FunctionHolderAnnotation(
        name = "",
        names = "sqrt",
        argumentCount = 1,
        argument1 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeNumber.class,
        descriptionI18n = "com.zoho.deluge.description.number.sqrt",
        exampleI18n = "com.zoho.deluge.example.number.sqrt",
        errorsI18n = "com.zoho.deluge.errors.number.sqrt"
    )
    public static final FunctionHolder SQRT =  (ee, arguments) -> {
        double deci_val = ((DelugeNumber)arguments[0]).getDecimalValue();
        // Negatives throw an ExpressionException rather than the BuiltInFunctionException used by
        // the other functions here; 0 is accepted and yields 0.
        if(deci_val < 0) {
            throw new ExpressionException(ExpressionException.Type.SQRT_WITH_REAL_NUMBERS_ONLY, new String[]{String.valueOf(deci_val)});
        }
        return DelugeNumber.getValueFromJavaObject(Math.sqrt(deci_val));
    };

    @FunctionHolderAnnotation(
        name = "",
        names = "toHex",
        argumentCount = 1,
        argument1 = DelugeNumber.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeText.class,
        descriptionI18n = "com.zoho.deluge.description.number.toHex",
        exampleI18n = "com.zoho.deluge.example.number.toHex",
        errorsI18n = "com.zoho.deluge.errors.number.toHex"
    )
    public static final FunctionHolder TO_HEX = (ee, arguments) -> {
        double decimal_val = ((DelugeNumber) arguments[0]).getDecimalValue();
        
        String hex_value;
        // Whole numbers take the integer branch and are formatted as a long; anything with a
        // fraction goes to Double.toHexString, so the two output forms differ: 255 gives "ff",
        // while 0.5 gives "0x1.0p-1".
        if (decimal_val % 1 == 0) {
            long longVal = (long) decimal_val;
            // Whole numbers above Long.MAX_VALUE / 2 in magnitude, about 4.61e18, are rejected
            // before formatting.
            if (Math.abs(longVal) > Long.MAX_VALUE / 2) { 
                throw new BuiltInFunctionException(BuiltInFunctionException.Type.VALUE_TOO_LARGE_FOR_FUNCTION, new String[]{"toHex", String.valueOf(decimal_val)});
            }
            // Long.toHexString prints the two's-complement bits without a sign, so -1 gives
            // "ffffffffffffffff" and 16 gives "10".
            hex_value = Long.toHexString(longVal);
        } else {
            hex_value = Double.toHexString(decimal_val);
        }
        
        if (hex_value.length() > 1000) {
            throw new BuiltInFunctionException(BuiltInFunctionException.Type.HEX_STRING_TOO_LONG, new String[]{"toHex"});
        }
        
        return DelugeText.getValueFromJavaObject(hex_value);
    };

    @FunctionHolderAnnotation(
        name = "",
        names = "toWords",
        argumentCount = 2,
        argument1 = DelugeNumber.class,
        argument2 = DelugeText.class,
        isAppliedFunction = true,
        isMutable = false,
        returnClass = DelugeText.class,
        descriptionI18n = "com.zoho.deluge.description.number.toWords",
        exampleI18n = "com.zoho.deluge.example.number.toWords",
        errorsI18n = "com.zoho.deluge.errors.number.toWords"
    )
    public static final FunctionHolder TO_WORDS = (ee, arguments) -> {
        double number = ((DelugeNumber) arguments[0]).getDecimalValue();
        String language = ((DelugeText) arguments[1]).getTextValue();
        
        // Inputs above 999,999,999 in magnitude are rejected before the language tag is checked,
        // so an oversized number reports that error even when the tag is also invalid.
        if (Math.abs(number) > 999_999_999) {
            throw new BuiltInFunctionException(BuiltInFunctionException.Type.VALUE_TOO_LARGE_FOR_FUNCTION, new String[]{"toWords", String.valueOf(number)});
        }
        
        // The tag is checked against LANGUAGE_TAG_PATTERN before any Locale is built, so only
        // forms such as "en" or "en-US" reach ICU.
        if (!isValidLanguageTag(language)) {
            throw new BuiltInFunctionException(BuiltInFunctionException.Type.INVALID_LANGUAGE_TAG, new String[]{"toWords", language});
        }
        
        try {
            // ICU's SPELLOUT rule set writes the number as words for the locale, so 42 with "en"
            // gives "forty-two"; a new formatter is built per call.
            RuleBasedNumberFormat ruleBasedNumberFormat = new RuleBasedNumberFormat(Locale.forLanguageTag(language), RuleBasedNumberFormat.SPELLOUT);
            String result = ruleBasedNumberFormat.format(number);
            
            // Spelled-out text longer than 10,000 characters is rejected with
            // OUTPUT_STRING_TOO_LONG.
            if (result.length() > 10_000) {
                throw new BuiltInFunctionException(BuiltInFunctionException.Type.OUTPUT_STRING_TOO_LONG, new String[]{"toWords"});
            }
            
            return DelugeText.getValueFromJavaObject(result);
        } catch (BuiltInFunctionException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure inside ICU formatting is reported as a language-tag processing
            // error naming the tag, and the original exception is not kept.
            throw new BuiltInFunctionException(BuiltInFunctionException.Type.ERROR_PROCESSING_LANGUAGE_TAG, new String[]{"toWords", language});
        }
    };
}
