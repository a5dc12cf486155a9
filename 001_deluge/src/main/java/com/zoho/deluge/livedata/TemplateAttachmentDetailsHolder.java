package com.zoho.deluge.livedata;

/**
 * A template filled from one record, as an attachment in the file type named (may be empty).
 */
public class TemplateAttachmentDetailsHolder extends MailAttachmentDetailsHolder {

	private final Long templateId;
	private final Long recordId;
	private final String fileType;

	public TemplateAttachmentDetailsHolder(Long templateId, Long recordId, String fileType) {
		super("TEMPLATE");
		this.templateId = templateId;
		this.recordId = recordId;
		this.fileType = fileType;
	}

	public Long getTemplateId() {
		return templateId;
	}

	public Long getRecordId() {
		return recordId;
	}

	public String getFileType() {
		return fileType;
	}
}
