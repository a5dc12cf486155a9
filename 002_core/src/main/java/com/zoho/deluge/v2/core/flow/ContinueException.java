/*
 * An empty unchecked exception type that carries no fields, message or value of its own.
 */
package com.zoho.deluge.v2.core.flow;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class ContinueException extends RuntimeException {

}
