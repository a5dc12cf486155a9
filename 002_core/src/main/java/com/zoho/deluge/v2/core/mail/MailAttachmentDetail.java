/*
 * Base for attachment details; holds only an immutable type tag that each subclass sets.
 */
package com.zoho.deluge.v2.core.mail;

public class MailAttachmentDetail {
    private final String type;

    public MailAttachmentDetail(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }
}
