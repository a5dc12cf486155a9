/*
 * A mail attachment of report category that carries the identifier of the report to attach,
 * together with its file type.
 */
package com.zoho.deluge.statements;

public class ReportAttachment extends MailAttachment
{
	private Long reportId;

	protected ReportAttachment()
	{
		super(Category.REPORT, null);
	}

	public ReportAttachment(FileType fileType, Long reportId){
		super(Category.REPORT, fileType);
		this.reportId = reportId;
	}

	public Long getReportId() {
		return reportId;
	}
}
