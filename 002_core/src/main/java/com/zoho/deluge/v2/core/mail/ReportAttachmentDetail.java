/*
 * Describes a report attachment as a report value plus an attachment format string, both fixed at
 * construction, tagged with the REPORT type through the base class.
 */
package com.zoho.deluge.v2.core.mail;

public class ReportAttachmentDetail extends MailAttachmentDetail {

    public static final String ATTACHMENT_TYPE = "REPORT";

    private final Object reportValue;
    private final String attachmentFormat;

    public ReportAttachmentDetail(Object reportValue, String attachmentFormat) {
        super(ATTACHMENT_TYPE);
        this.reportValue = reportValue;
        this.attachmentFormat = attachmentFormat;
    }

    public Object getReportValue() {
        return this.reportValue;
    }

    public String getAttachmentFormat() {
        return this.attachmentFormat;
    }
}
