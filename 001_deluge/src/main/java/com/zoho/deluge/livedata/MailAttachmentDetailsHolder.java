package com.zoho.deluge.livedata;

/**
 * One attachment of a sendmail task, handed to the MailClient. The type tag names the kind of
 * attachment: VIEW, REPORT, TEMPLATE or FILE.
 */
public abstract class MailAttachmentDetailsHolder {

	private final String attachmentType;

	protected MailAttachmentDetailsHolder(String attachmentType) {
		this.attachmentType = attachmentType;
	}

	public String getAttachmentType() {
		return attachmentType;
	}
}
