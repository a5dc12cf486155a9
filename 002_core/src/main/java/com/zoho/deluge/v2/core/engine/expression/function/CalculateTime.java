/*
 * Marker annotation kept at runtime so reflection can find it on fields and methods; it has no
 * members.
 */
package com.zoho.deluge.v2.core.engine.expression.function;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD})
public @interface CalculateTime {
}
