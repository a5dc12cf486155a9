package com.zoho.deluge.livedata;

/**
 * A script value (a file, or what evaluates to one) as an attachment, kept as given.
 */
public class FileAttachmentDetailsHolder extends MailAttachmentDetailsHolder {

	private final Object value;

	public FileAttachmentDetailsHolder(Object value) {
		super("FILE");
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
