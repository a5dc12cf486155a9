/*
 * Declares no fields or methods, only the default non-null qualifier for its types.
 */
package com.zoho.deluge.v2.core.object.parser;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class XMLBuilder {
}
