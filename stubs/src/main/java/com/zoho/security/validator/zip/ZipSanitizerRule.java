// Stand-in for the platform's zip extraction rule: the most a zip may unpack to, in kilobytes.
package com.zoho.security.validator.zip;

public class ZipSanitizerRule {

	private long maxExtractionSize = -1;

	/** Kilobytes; zero or less means no limit. */
	public void setMax_extraction_size(long maxExtractionSize) {
		this.maxExtractionSize = maxExtractionSize;
	}

	public long getMax_extraction_size() {
		return maxExtractionSize;
	}
}
