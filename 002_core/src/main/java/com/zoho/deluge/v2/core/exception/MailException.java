/*
 * Describes sendmail task failures: missing or mistyped from, to, subject and message parameters,
 * invalid recipients, attachments, template records and language, and the mail count limit. Each
 * instance keeps its Type in the public final field t. The message is the Type text, passed
 * through String.format when values are supplied. An optional Range is stored after construction,
 * and the superclass then appends its start and end positions to getMessage. Equality compares
 * only the Type.
 */
package com.zoho.deluge.v2.core.exception;

import com.zoho.deluge.v2.core.details.Range;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(NonNull.class)
public class MailException extends SuperDelugeException {

    private static final long serialVersionUID = -307312599206838115L;
    @Override
    public String getDisplayExceptionType() {
        return "MailException";
    }
    public static enum Type	{
        /**
         * Only SENDMAIL_ERROR has a %s placeholder, so it needs the Object[] constructors; the
         * remaining texts are complete as written.
         */
        SENDMAIL_ERROR("Error while executing sendmail task : %s"),
		SENDMAIL_INVALID_FROM_ADDRESS("SendMail Error: The 'from' address can only be zoho.adminuserid, zoho.loginuserid, or a verified email address."),
		SENDMAIL_INVALID_FROM_ADDRESS_ADMIN_RESTRICTED("SendMail Error: The 'from' address can only be either zoho.loginuserid or a verified email address."),
        SENDMAIL_MISSING_FROM("SendMail Error: 'from' parameter is required"),
        SENDMAIL_MISSING_TO("SendMail Error: 'to' parameter is required"),
        SENDMAIL_MISSING_SUBJECT("SendMail Error: 'subject' parameter is required"),
        SENDMAIL_MISSING_MESSAGE("SendMail Error: 'message' parameter is required"),
        SENDMAIL_INVALID_FROM("SendMail Error: 'from' value needs to be a String"),
		SENDMAIL_INVALID_FROM_FORMAT("SendMail Error: invalid email address format in 'from'"),
        SENDMAIL_INVALID_TO("SendMail Error: 'to' value needs to be a String, Object, or List"),
        SENDMAIL_INVALID_CC("SendMail Error: 'cc' value needs to be a String, Object, or List"),
        SENDMAIL_INVALID_BCC("SendMail Error: 'bcc' value needs to be a String, Object, or List"),
        SENDMAIL_INVALID_REPLYTO("SendMail Error: 'replyto' value needs to be a String, Object, or List"),
        SENDMAIL_INVALID_ATTACHMENT("SendMail Error: invalid attachment value, expected a String, File, or List"),
        SENDMAIL_INVALID_VIEW_ATTACHMENT("SendMail Error: invalid view attachment expression"),
        SENDMAIL_INVALID_REPORT_ATTACHMENT("SendMail Error: invalid report attachment expression"),
        SENDMAIL_INVALID_TEMPLATE_ATTACHMENT("SendMail Error: invalid template attachment expression"),
        SENDMAIL_INVALID_TEMPLATE_RECORD("SendMail Error: template record ID must be a Number"),
        SENDMAIL_INVALID_LANGUAGE("SendMail Error: invalid language value, supported languages are English, Japanese, Chinese"),
        MAX_MAILS_EXCEEDED("Maximum mails limit (10) exceeded")
        // Add more when required.
        ;

        final String text;
        Type(String text) {
            this.text = text;
        }
    }

    public final Type t;

    public MailException(Type t) {
        super(t.text, null);
        this.t =t;
    }

    /**
     * Setting the range after super returns still takes effect, because getMessage reads the range
     * on each call rather than at construction.
     */
    public MailException(Type t, Range range) {
        super(t.text, null);
        this.t =t;
        super.setRange(range);
    }

    public MailException(Type t, Object[] values) {
        super(String.format(t.text, values), null);
        this.t =t;
    }

    public MailException(Type t, Object[] values, Range range) {
        super(String.format(t.text, values), null);
        this.t =t;
        super.setRange(range);
    }

    @Override
    public int hashCode() {
        return t.text.hashCode();
    }

    /**
     * Mail errors of the same Type are equal whatever their message or range; hashCode uses only
     * the Type text.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof MailException && ((MailException) obj).t.equals(this.t);
    }
}
