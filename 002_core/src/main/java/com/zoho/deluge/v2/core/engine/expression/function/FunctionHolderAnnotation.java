/*
 * Runtime-retained metadata describing a function implementation, readable by reflection. It gives
 * the return classes, a primary name, extra names, argument count, whether the function is mutable
 * and optional i18n keys. For each of up to six argument positions it gives accepted classes and
 * texts.
 */
package com.zoho.deluge.v2.core.engine.expression.function;

import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@Retention(RetentionPolicy.RUNTIME)
@DefaultQualifier(NonNull.class)
public @interface FunctionHolderAnnotation {
    /**
     * Several classes may be listed when the function can return more than one type.
     */
    Class<? extends DelugeObject>[] returnClass();

    boolean isAppliedFunction();

    String name();

    String[] names();

    int argumentCount();

    boolean isMutable();
    
    String descriptionI18n() default "";
    String exampleI18n() default "";
    String errorsI18n() default "";

    /**
     * The numbered pairs line up by position: argumentN lists the accepted classes and
     * argumenttextN the texts for the same argument. The empty defaults mean nothing is declared
     * for that position.
     */
    Class<? extends DelugeObject>[] argument1() default {};
    Class<? extends DelugeObject>[] argument2() default {};
    Class<? extends DelugeObject>[] argument3() default {};
    Class<? extends DelugeObject>[] argument4() default {};
    Class<? extends DelugeObject>[] argument5() default {};
    Class<? extends DelugeObject>[] argument6() default {};
    String[] argumenttext1() default {};
    String[] argumenttext2() default {};
    String[] argumenttext3() default {};
    String[] argumenttext4() default {};
    String[] argumenttext5() default {};
    String[] argumenttext6() default {};
}
