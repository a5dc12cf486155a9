/*
 * Runtime-visible annotation that OperationUtil reads by reflection to learn an operation's
 * accepted inputs and possible result types.
 */
package com.zoho.deluge.v2.core.object.operation;

import com.zoho.deluge.v2.core.object.util.DelugeObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface OperationReturnType {
	Class<?>[] inputClasses();
	Class<? extends DelugeObject>[] returnClasses() default {};
}
