/*
 * Declares an empty type with no fields or methods of its own.
 */
package com.zoho.deluge.v1.core.object;

public class DelugeDatetime {
}
