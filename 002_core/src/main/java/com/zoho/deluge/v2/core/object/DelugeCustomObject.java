/*
 * Abstract base for custom Deluge objects; each subclass exposes its underlying value as another
 * DelugeObject through getValue.
 */
package com.zoho.deluge.v2.core.object;

import com.zoho.deluge.v2.core.object.util.DelugeObject;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public abstract class DelugeCustomObject extends DelugeObject {

	public abstract DelugeObject getValue();

}
