/*
 * Describes a view attachment as a view value and an attachment format string, both immutable,
 * with the VIEW tag stored in the base class type field.
 */
package com.zoho.deluge.v2.core.mail;

public class ViewAttachmentDetail extends MailAttachmentDetail {

    public static final String ATTACHMENT_TYPE = "VIEW";
    
    private final Object viewValue;
    private final String attachmentFormat;

    public ViewAttachmentDetail(Object viewValue, String attachmentFormat) {
        super(ATTACHMENT_TYPE);
        this.viewValue = viewValue;
        this.attachmentFormat = attachmentFormat;
    }

    public Object getViewValue() {
        return this.viewValue;
    }

    public String getAttachmentFormat() {
      return this.attachmentFormat;
    }
}
