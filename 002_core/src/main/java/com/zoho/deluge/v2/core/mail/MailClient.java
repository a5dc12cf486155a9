/*
 * Stores each part of one mail in its own field behind a getter and setter pair. No method checks,
 * converts or combines the values, so every field is null until it is set and reads back exactly
 * what was last stored.
 */
package com.zoho.deluge.v2.core.mail;

import com.zoho.deluge.v2.core.engine.expression.ClientInterface;

import java.util.List;

/**
 * Plain holder for one outgoing mail, filled by the sendmail statement and handed to the
 * MailEngine. Lists are kept by reference, not copied.
 */
public class MailClient {
    private String from;
    /**
     * The four address lists are independent. Nothing here merges them, removes duplicates across
     * them or checks the addresses, and a list that was never set stays null rather than empty.
     */
    private List<String> to;
    private List<String> cc;
    private List<String> bcc;
    private List<String> replyTo;
    private String subject;
    private String message;
    private String contentType;
    private String language;
    private List<MailAttachmentDetail> attachments;
    /**
     * The client interface is only stored and handed back; no method of this class calls into it.
     */
    private ClientInterface clientInterface;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public List<String> getTo() {
        return to;
    }

    /**
     * A later setTo replaces the earlier list outright instead of adding to it.
     */
    public void setTo(List<String> to) {
        this.to = to;
    }

    public List<String> getCc() {
        return cc;
    }

    public void setCc(List<String> cc) {
        this.cc = cc;
    }

    public List<String> getBcc() {
        return bcc;
    }

    public void setBcc(List<String> bcc) {
        this.bcc = bcc;
    }

    public List<String> getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(List<String> replyTo) {
        this.replyTo = replyTo;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public List<MailAttachmentDetail> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<MailAttachmentDetail> attachments) {
        // Attachments arrive as a ready list of MailAttachmentDetail, with no limit on count or
        // size applied here.
        this.attachments = attachments;
    }

    public ClientInterface getClientInterface() {
        return clientInterface;
    }

    public void setClientInterface(ClientInterface clientInterface) {
        this.clientInterface = clientInterface;
    }
}
