package com.zoho.deluge.livedata;

/**
 * A report, by its id, as an attachment.
 */
public class ReportAttachmentDetailsHolder extends MailAttachmentDetailsHolder {

	private final Long reportId;

	public ReportAttachmentDetailsHolder(Long reportId) {
		super("REPORT");
		this.reportId = reportId;
	}

	public Long getReportId() {
		return reportId;
	}
}
