/*
 * Describes a template attachment as a template value, a record id and an attachment format
 * string, all fixed at construction and tagged with the TEMPLATE type through the base class.
 */
package com.zoho.deluge.v2.core.mail;

public class TemplateAttachmentDetail extends MailAttachmentDetail {

    public static final String ATTACHMENT_TYPE = "TEMPLATE";
    private final Object templateValue;
    /**
     * Held as Object, so the id's concrete type is left to whoever reads it.
     */
    private final Object recordId;
    private final String attachmentFormat;

    public TemplateAttachmentDetail(Object templateValue, Object recordId, String attachmentFormat) {
        super(ATTACHMENT_TYPE);
        this.templateValue = templateValue;
        this.recordId = recordId;
        this.attachmentFormat = attachmentFormat;
    }

    public Object getTemplateValue() {
        return this.templateValue;
    }

    public Object getRecordId() {
        return this.recordId;
    }

    public String getAttachmentFormat() {
        return this.attachmentFormat;
    }
}
