/*
 * Declares an empty public class with no fields or methods.
 */
package com.zoho.deluge.connections;

public class ESUtil {
}
