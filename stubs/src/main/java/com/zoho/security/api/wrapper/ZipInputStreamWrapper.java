// Stand-in for the platform's guarded zip reader: refuses entries that leave the archive's folder and stops past the rule's size.
package com.zoho.security.api.wrapper;

import com.zoho.security.validator.zip.ZSecZipEntry;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipInputStreamWrapper implements AutoCloseable {

	private final ZipInputStream zip;
	private final long limitBytes;
	private long extracted;

	public ZipInputStreamWrapper(InputStream in, ZipSanitizerRule rule) {
		this.zip = new ZipInputStream(in);
		this.limitBytes = rule != null && rule.getMax_extraction_size() > 0 ? rule.getMax_extraction_size() * 1024L : -1;
	}

	/** The next entry, or null at the end; fails for an absolute name or one with a ".." step. */
	public ZSecZipEntry getNextEntry() throws IOException {
		ZipEntry entry = zip.getNextEntry();
		if (entry == null) {
			return null;
		}
		String name = entry.getName().replace('\\', '/');
		if (name.startsWith("/") || name.matches("^[A-Za-z]:.*") || ("/" + name + "/").contains("/../")) {
			throw new IOException("Zip entry outside the archive: " + entry.getName());
		}
		return new ZSecZipEntry(entry);
	}

	/** Reads the current entry; fails once the whole archive unpacks to more than the rule allows. */
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int read = zip.read(buffer, offset, length);
		if (read > 0) {
			extracted += read;
			if (limitBytes > 0 && extracted > limitBytes) {
				throw new IOException("Zip unpacks to more than " + limitBytes + " bytes");
			}
		}
		return read;
	}

	@Override
	public void close() throws IOException {
		zip.close();
	}
}
