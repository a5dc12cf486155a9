/*
 * Implements the built-in type checks and conversions as FunctionHolder lambdas, each taking the
 * evaluation context and an argument array and reading its inputs from that array. The annotation
 * on each constant gives the callable names, argument count, accepted argument classes and return
 * class. The type checks return DelugeBoolean.TRUE or FALSE from the runtime class of the
 * argument. The conversions parse text or re-wrap an existing value, and turn parse failures into
 * a BuiltInFunctionException of type CONVERSION_ERROR. The two shared patterns are compiled once
 * and used only by toNumber, while the two-argument toList consults the per-thread usage limit
 * before splitting.
 */
package com.zoho.deluge.v2.core.engine.expression.function.builtin;

import com.zoho.deluge.v2.core.engine.expression.function.FunctionHolder;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionHolderAnnotation;
import com.zoho.deluge.v2.core.exception.BuiltInFunctionException;
import com.zoho.deluge.v2.core.limit.UsageHolder;
import com.zoho.deluge.v2.core.object.DelugeBoolean;
import com.zoho.deluge.v2.core.object.DelugeDate;
import com.zoho.deluge.v2.core.object.DelugeDateTime;
import com.zoho.deluge.v2.core.object.DelugeNumber;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.DelugeTime;
import com.zoho.deluge.v2.core.object.collection.DelugeArrayList;
import com.zoho.deluge.v2.core.object.collection.DelugeCollection;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.checkerframework.checker.regex.qual.Regex;

/**
 * Only static function constants live here; the private constructor throws, so even a reflective
 * instantiation fails.
 */
public class CommonFunctions {
    private CommonFunctions() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
    /**
     * toNumber applies this with matches, so it must cover the whole text: "0x1F" is read as
     * hexadecimal, while " 0x1F", "-0x1F" or "0x1G" fall through to decimal parsing and fail
     * there.
     */
    private static final @Regex Pattern HEX_PATTERN = Pattern.compile("0[xX][A-Fa-f0-9]+");
    // Matches exponents with five or more digits, which toNumber rejects before parsing
    private static final @Regex Pattern LARGE_EXPONENT_PATTERN = Pattern.compile("[eE][+-]?\\d{5,}");
    /**
     * Registered under both isText and isString; only the runtime class is tested, so empty text
     * still gives TRUE.
     */
    @FunctionHolderAnnotation(isAppliedFunction = true, name = "isText",names = {"isText","isString"}, argumentCount = 1, argument1 = DelugeObject.class, isMutable = false, returnClass = DelugeBoolean.class, descriptionI18n = "com.zoho.deluge.description.common.isText", exampleI18n = "com.zoho.deluge.example.common.isText")
    public static final FunctionHolder IS_TEXT = (ee, arguments) -> arguments[0] instanceof DelugeText ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;

    @FunctionHolderAnnotation(isAppliedFunction = true, name = "", names = "isDate", argumentCount = 1, argument1 = DelugeObject.class, isMutable = false, returnClass = DelugeBoolean.class, descriptionI18n = "com.zoho.deluge.description.common.isDate", exampleI18n = "com.zoho.deluge.example.common.isDate")
    public static final FunctionHolder IS_DATE = (ee, arguments) -> arguments[0] instanceof DelugeDate ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;

    @FunctionHolderAnnotation(isAppliedFunction = true, name = "", names = "isDateTime", argumentCount = 1, argument1 = DelugeObject.class, isMutable = false, returnClass = DelugeBoolean.class, descriptionI18n = "com.zoho.deluge.description.common.isDateTime", exampleI18n = "com.zoho.deluge.example.common.isDateTime")
    public static final FunctionHolder IS_DATETIME = (ee, arguments) -> arguments[0] instanceof DelugeDateTime ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;

    @FunctionHolderAnnotation(isAppliedFunction = true, name = "", names = "isTime", argumentCount = 1, argument1 = DelugeObject.class, isMutable = false, returnClass = DelugeBoolean.class, descriptionI18n = "com.zoho.deluge.description.common.isTime", exampleI18n = "com.zoho.deluge.example.common.isTime")
    public static final FunctionHolder IS_TIME = (ee, arguments) -> arguments[0] instanceof DelugeTime ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;

    /**
     * Callable as isNumber; toDecimal also returns DelugeNumber, so decimal values give TRUE here
     * as well.
     */
    @FunctionHolderAnnotation(isAppliedFunction = true, name = "", names = "isNumber", argumentCount = 1, argument1 = DelugeObject.class, isMutable = false, returnClass = DelugeBoolean.class, descriptionI18n = "com.zoho.deluge.description.common.isNumber", exampleI18n = "com.zoho.deluge.example.common.isNumber")
    public static final FunctionHolder IS_LONG = (ee, arguments) -> arguments[0] instanceof DelugeNumber ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;

    @FunctionHolderAnnotation(isAppliedFunction = true, name = "", names = "isBoolean", argumentCount = 1, argument1 = DelugeObject.class, isMutable = false, returnClass = DelugeBoolean.class, descriptionI18n = "com.zoho.deluge.description.common.isBoolean", exampleI18n = "com.zoho.deluge.example.common.isBoolean")
    public static final FunctionHolder IS_BOOLEAN = (ee, arguments) -> arguments[0] instanceof DelugeBoolean ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;

    /**
     * Non-collections give FALSE without calling isMap; for a collection, its own isMap flag
     * decides.
     */
    @FunctionHolderAnnotation(isAppliedFunction = true, name = "", names = "isMap", argumentCount = 1, argument1 = DelugeObject.class, isMutable = false, returnClass = DelugeBoolean.class, descriptionI18n = "com.zoho.deluge.description.common.isMap", exampleI18n = "com.zoho.deluge.example.common.isMap")
    public static final FunctionHolder IS_MAP = (ee, arguments) -> arguments[0] instanceof DelugeCollection ? DelugeBoolean.getValueFromJavaObject(((DelugeCollection) arguments[0]).isMap()) : DelugeBoolean.FALSE;

    /**
     * Like isMap, but reads the collection's isList flag.
     */
    @FunctionHolderAnnotation(isAppliedFunction = true, name = "", names = "isList", argumentCount = 1, argument1 = DelugeObject.class, isMutable = false, returnClass = DelugeBoolean.class, descriptionI18n = "com.zoho.deluge.description.common.isList", exampleI18n = "com.zoho.deluge.example.common.isList")
    public static final FunctionHolder IS_LIST = (ee, arguments) -> arguments[0] instanceof DelugeCollection ? DelugeBoolean.getValueFromJavaObject(((DelugeCollection) arguments[0]).isList()) : DelugeBoolean.FALSE;

    /**
     * TRUE for any DelugeCollection, whether it holds a map or a list.
     */
    @FunctionHolderAnnotation(isAppliedFunction = true, name = "", names = "isCollection", argumentCount = 1, argument1 = DelugeObject.class, isMutable = false, returnClass = DelugeBoolean.class, descriptionI18n = "com.zoho.deluge.description.common.isCollection", exampleI18n = "com.zoho.deluge.example.common.isCollection")
    public static final FunctionHolder IS_COLLECTION = (ee, arguments) -> arguments[0] instanceof DelugeCollection ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;

    /**
     * Wraps the argument's text form in a new DelugeText, so even a text argument comes back as a
     * new object.
     */
    @FunctionHolderAnnotation(isAppliedFunction = true, name = "toText", names = {"toText", "toString"}, argumentCount = 1, argument1 = DelugeObject.class, isMutable = false, returnClass = DelugeText.class, descriptionI18n = "com.zoho.deluge.description.common.toText", exampleI18n = "com.zoho.deluge.example.common.toText")
    public static final FunctionHolder TO_STRING = (ee, arguments) -> new DelugeText(arguments[0].getTextValue());

    /**
     * NULL is matched by identity, and empty text also counts as null; whitespace-only text such
     * as " " gives FALSE here, unlike isBlank.
     */
    @FunctionHolderAnnotation(isAppliedFunction = true, name = "", names = "isNull", argumentCount = 1, argument1 = DelugeObject.class, isMutable = false, returnClass = DelugeBoolean.class, descriptionI18n = "com.zoho.deluge.description.common.isNull", exampleI18n = "com.zoho.deluge.example.common.isNull")
    public static final FunctionHolder IS_NULL = (ee, arguments) -> (arguments[0] == DelugeObject.NULL || (arguments[0] instanceof DelugeText && arguments[0].getTextValue().isEmpty())) ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;

    @FunctionHolderAnnotation(isAppliedFunction = true, name = "", names = "isBlank", argumentCount = 1, argument1 = DelugeObject.class, isMutable = false, returnClass = DelugeBoolean.class, descriptionI18n = "com.zoho.deluge.description.common.isBlank", exampleI18n = "com.zoho.deluge.example.common.isBlank", errorsI18n = "com.zoho.deluge.errors.common.isBlank")
    public static final FunctionHolder IS_BLANK = (ee, arguments) -> {
        // Checked before getTextValue, so NULL raises its own error instead of being judged blank.
        if(arguments[0] == DelugeObject.NULL) throw new BuiltInFunctionException(BuiltInFunctionException.Type.NULL_IN_ISBLANK);
        // String.isBlank is true for empty or whitespace-only text, so " " gives TRUE; non-text
        // arguments are judged by their text form.
        return arguments[0].getTextValue().isBlank() ? DelugeBoolean.TRUE : DelugeBoolean.FALSE;
    };

    @FunctionHolderAnnotation(isAppliedFunction = true, name = "", names = "toNumber", argumentCount = 1, argument1 = {DelugeText.class, DelugeNumber.class}, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.common.toNumber", exampleI18n = "com.zoho.deluge.example.common.toNumber", errorsI18n = "com.zoho.deluge.errors.common.toNumber")
    public static final FunctionHolder TO_NUMBER = (ee, arguments) -> {
        long value;
        if(arguments[0] instanceof DelugeNumber) {
            // Number arguments skip the length check, the patterns and parsing; their long comes
            // straight from getLongValue.
            value = ((DelugeNumber) arguments[0]).getLongValue();
        } else {
            String argument = arguments[0].getTextValue();
            // Text over 100 characters is rejected before any regex or BigDecimal work; this error
            // carries the raw string, while the catch below passes the argument object.
            if(argument.length() > 100) throw new BuiltInFunctionException(BuiltInFunctionException.Type.CONVERSION_ERROR, new Object[]{argument, "'number'"});
            try {
                if(HEX_PATTERN.matcher(argument).matches()) {
                    // Drops the two-character prefix and parses base 16, so "0x1F" gives 31; a
                    // value above Long.MAX_VALUE throws NumberFormatException and ends in the
                    // catch.
                    value = Long.parseLong(argument.substring(2), 16);
                } else {
                    // find scans the whole text, so "1e99999" is rejected before BigDecimal builds
                    // it, while "1e9999" passes on and later overflows the long range.
                    if(LARGE_EXPONENT_PATTERN.matcher(argument).find()) throw new BuiltInFunctionException(BuiltInFunctionException.Type.CONVERSION_ERROR, new Object[]{argument, "'number'"});
                    // BigDecimal syntax applies as is: "+7" and "1.5E3" (1500) parse, while
                    // surrounding spaces make it throw.
                    BigDecimal bd = new BigDecimal(argument);
                    // Truncates toward zero, so "12.9" gives 12 and "-12.9" gives -12. Values beyond
                    // the long range end as a conversion error.
                    value = bd.toBigInteger().longValueExact();
                }
            } catch (NumberFormatException | ArithmeticException e) {
                // Both malformed text (NumberFormatException) and overflow from longValueExact
                // (ArithmeticException) end here.
                throw new BuiltInFunctionException(BuiltInFunctionException.Type.CONVERSION_ERROR, new Object[]{arguments[0], "'number'"});
            }
        }
        return DelugeNumber.getValueFromJavaObject(value);
    };

    @FunctionHolderAnnotation(isAppliedFunction = true, name = "", names = "toDecimal", argumentCount = 1, argument1 = {DelugeText.class, DelugeNumber.class}, isMutable = false, returnClass = DelugeNumber.class, descriptionI18n = "com.zoho.deluge.description.common.toDecimal", exampleI18n = "com.zoho.deluge.example.common.toDecimal", errorsI18n = "com.zoho.deluge.errors.common.toDecimal")
    public static final FunctionHolder TO_DECIMAL = (ee, arguments) -> {
        BigDecimal result;
        if(arguments[0] instanceof DelugeNumber) {
            // Number arguments skip parsing; their value comes from getBigDecimalValue.
            result = ((DelugeNumber) arguments[0]).getBigDecimalValue();
        } else {
            String argument = ((DelugeText) arguments[0]).getTextValue();
            try {
                // The text keeps the scale BigDecimal reads from it: "3.50" has scale 2, "5" has
                // scale 0 and "1e2" has scale -2.
                result = new BigDecimal(argument);
            } catch (NumberFormatException e) {
                throw new BuiltInFunctionException(BuiltInFunctionException.Type.CONVERSION_ERROR, new Object[]{arguments[0], "Decimal"});
            }
        }
        // Only scale 0 is padded, and exactly: "5" becomes 5.00, "5.1" stays 5.1, and "1e2" with
        // scale -2 is left as is.
        result = result.scale() == 0 ? result.setScale(2) : result;
        return DelugeNumber.getValueFromJavaObject(result);
    };

    @FunctionHolderAnnotation(isAppliedFunction = true, name = "", names = "toList", argumentCount = 1, argument1 = {DelugeText.class, DelugeCollection.class}, isMutable = false, returnClass = DelugeCollection.class, descriptionI18n = "com.zoho.deluge.description.common.toList.1", exampleI18n = "com.zoho.deluge.example.common.toList.1", errorsI18n = "com.zoho.deluge.errors.common.toList.1")
    public static final FunctionHolder TO_LIST = (ee, arguments) -> {
        if(arguments[0] instanceof DelugeCollection) {
            DelugeCollection collectionObj = (DelugeCollection) arguments[0];
            // Map collections cannot become lists and are reported as conversion errors.
            if (collectionObj.isMap()) {
                throw new BuiltInFunctionException(BuiltInFunctionException.Type.CONVERSION_ERROR, new Object[]{arguments[0], "List"});
            }
            // A list argument is returned in a new DelugeCollection wrapper rather than as the
            // same object.
            return new DelugeCollection(collectionObj);
        }
        String argument = ((DelugeText) arguments[0]).getTextValue();
        try {
            // The trimmed text is wrapped in brackets before DelugeArrayList.getInstance parses
            // it, so the text is read as the contents of a list.
            DelugeArrayList<DelugeObject> list = DelugeArrayList.getInstance("[" + argument.trim() + "]");
            // If the text was itself one list, "[1,2]" becomes "[[1,2]]" with a single list
            // element, and that inner list is returned instead of a nested one.
            if(list.size() == 1 && list.get(0) instanceof DelugeCollection && ((DelugeCollection) list.get(0)).isList()) {
                return list.get(0);
            } else {
                return new DelugeCollection(list);
            }
        } catch (Exception ex) {
            // Any exception from parsing is reported as the same conversion error, carrying the
            // original argument.
            throw new BuiltInFunctionException(BuiltInFunctionException.Type.CONVERSION_ERROR, new Object[]{arguments[0], "List"});
        }
    };

    @FunctionHolderAnnotation(isAppliedFunction = true, name = "", names = "toList", argumentCount = 2, argument1 = DelugeText.class, argument2 = DelugeText.class, isMutable = false, returnClass = DelugeCollection.class, descriptionI18n = "com.zoho.deluge.description.common.toList.2", exampleI18n = "com.zoho.deluge.example.common.toList.2")
    public static final FunctionHolder TO_LIST_WITH_SPLIT = (ee, arguments) -> {
        String argument1 = ((DelugeText) arguments[0]).getTextValue();
        String argument2 = ((DelugeText) arguments[1]).getTextValue();
        // The limit is checked against the length of the source text before any splitting or
        // object creation.
        UsageHolder.USAGE.get().getLimitationHandler().checkStringToCollectionLimit(argument1.length());
        // Pattern.quote makes the separator literal, so "a.b.c" split on "." gives three items;
        // String.split drops trailing empty strings, so "a,b," split on "," gives two, and an
        // empty separator splits between every character.
        DelugeArrayList<DelugeObject> list = DelugeArrayList.getInstance(Arrays.stream(argument1.split(java.util.regex.Pattern.quote(argument2))).map(DelugeText::new).collect(Collectors.toList()));
        return new DelugeCollection(list);
    };

    @FunctionHolderAnnotation(isAppliedFunction = true, name = "", names = "toMap", argumentCount = 1, argument1 = {DelugeText.class, DelugeCollection.class}, isMutable = false, returnClass = DelugeCollection.class, descriptionI18n = "com.zoho.deluge.description.common.toMap", exampleI18n = "com.zoho.deluge.example.common.toMap", errorsI18n = "com.zoho.deluge.errors.common.toMap")
    public static final FunctionHolder TO_MAP = (ee, arguments) -> {
        if(arguments[0] instanceof DelugeCollection) {
            // The check works on the collection's underlying object, not on the wrapper.
            Object collectionObj = ((DelugeCollection) arguments[0]).getObj();
            // Only an underlying DelugeArrayList is rejected; any other underlying object is
            // wrapped again as the result.
            if (collectionObj instanceof DelugeArrayList) {
                throw new BuiltInFunctionException(BuiltInFunctionException.Type.CONVERSION_ERROR, new Object[]{arguments[0], "Map"});
            }
            return new DelugeCollection(collectionObj);
        }
        String argument = ((DelugeText) arguments[0]).getTextValue();
        try {
            // Text is handed to the DelugeCollection constructor to parse; any exception from it
            // becomes a conversion error naming Map.
            return new DelugeCollection(argument);
        } catch (Exception ex) {
            throw new BuiltInFunctionException(BuiltInFunctionException.Type.CONVERSION_ERROR, new Object[]{arguments[0], "Map"});
        }
    };

}
