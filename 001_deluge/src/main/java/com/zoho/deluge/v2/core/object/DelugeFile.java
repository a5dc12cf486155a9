/*
 * Declares DelugeFile in the core object package, with an empty body.
 */
package com.zoho.deluge.v2.core.object;

public class DelugeFile {
}
