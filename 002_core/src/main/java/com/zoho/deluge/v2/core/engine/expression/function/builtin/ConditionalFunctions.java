/*
 * Provides the if and ifNull built-ins, which return one of their own argument objects as they
 * are, without building a new value. if picks its second or third argument by the truthiness of
 * the first, and ifNull falls back to its second argument when the first is null.
 */
package com.zoho.deluge.v2.core.engine.expression.function.builtin;

import com.zoho.deluge.v2.core.engine.expression.function.FunctionHolder;
import com.zoho.deluge.v2.core.engine.expression.function.FunctionHolderAnnotation;
import com.zoho.deluge.v2.core.object.DelugeBoolean;
import com.zoho.deluge.v2.core.object.DelugeText;
import com.zoho.deluge.v2.core.object.util.DelugeObject;

public class ConditionalFunctions {
    @FunctionHolderAnnotation(name = "", names = "if", argumentCount = 3, argument1 = DelugeObject.class, argument2 = DelugeObject.class, argument3 = DelugeObject.class, isAppliedFunction = false, isMutable = false, returnClass = DelugeObject.class, descriptionI18n = "com.zoho.deluge.description.conditional.if", exampleI18n = "com.zoho.deluge.example.conditional.if")
    public static final FunctionHolder IF = (ee, arguments) -> {
        // Starts false, so a Java null first argument, which no branch below accepts, selects the
        // third argument.
        boolean condition = false;
        if(arguments[0] instanceof DelugeBoolean) {
            condition = ((DelugeBoolean) arguments[0]).value;
        } else if(arguments[0] instanceof DelugeText) {
            // Any non-empty text is true, even the text "false".
            if(((DelugeText) arguments[0]).length() != 0) {
                condition = true;
            }
        } else if(arguments[0] != null && !arguments[0].getTextValue().isEmpty()) {
            condition = true;
        }
        if(condition == true) {
            return arguments[1];
        }
        return arguments[2];
    };

    @FunctionHolderAnnotation(name = "", names = "ifNull", argumentCount = 2, argument1 = DelugeObject.class, argument2 = DelugeObject.class, isAppliedFunction = false, isMutable = false, returnClass = DelugeObject.class, descriptionI18n = "com.zoho.deluge.description.conditional.ifNull", exampleI18n = "com.zoho.deluge.example.conditional.ifNull")
    public static final FunctionHolder IF_NULL = (ee, arguments) -> {
        // A null first argument (Java null or DelugeObject.NULL) falls through; empty text is
        // returned as the first argument.
        if(arguments[0] != null && arguments[0] != DelugeObject.NULL) {
            return arguments[0];
        } else {
            return arguments[1];
        }
    };

}
