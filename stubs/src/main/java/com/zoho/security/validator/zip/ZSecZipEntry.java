// Stand-in for the platform's checked zip entry: the name and kind of one entry of a zip.
package com.zoho.security.validator.zip;

import java.util.zip.ZipEntry;

public class ZSecZipEntry {

	private final ZipEntry entry;

	public ZSecZipEntry(ZipEntry entry) {
		this.entry = entry;
	}

	public String getName() {
		return entry.getName();
	}

	public boolean isDirectory() {
		return entry.isDirectory();
	}
}
