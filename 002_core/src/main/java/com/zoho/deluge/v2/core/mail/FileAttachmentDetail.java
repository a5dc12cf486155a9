/*
 * Carries a file attachment's value, tagged with the FILE type string passed to the base class so
 * readers can branch on getType().
 */
package com.zoho.deluge.v2.core.mail;

public class FileAttachmentDetail extends MailAttachmentDetail {
    public static final String ATTACHMENT_TYPE = "FILE";
    private final Object value; // Java representation

    public FileAttachmentDetail(Object value) {
        super(ATTACHMENT_TYPE);
        this.value = value;
    }

    public Object getValue() {
        return this.value;
    }
}
