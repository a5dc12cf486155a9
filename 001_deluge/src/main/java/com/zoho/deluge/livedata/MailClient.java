package com.zoho.deluge.livedata;

import java.util.Hashtable;

/**
 * Plain holder for one outgoing mail. Arrays and attachments are kept by reference, not copied, so
 * later changes to a passed array show through the getters.
 */
public class MailClient {
	String from;
	String subject;
	String message;
	String contentType;
	String language;
	String[] to;
	String[] cc;
	String[] bcc;
	String[] replyTo;
	/**
	 * Each attachment is a raw Hashtable, so entry keys and value types are not checked here.
	 */
	Hashtable[] attachments ;
	
	public void setAttachments(Hashtable[] attachments) {
		this.attachments = attachments;
	}
	
	public void setFromAddr(String from) {
		this.from = from;
	}

	public void setToAddr(String[] to) {
		this.to = to;
	}

	public void setCCAddr(String[] cc) {
		this.cc = cc;
	}

	public void setBCCAddr(String[] bcc) {
		this.bcc = bcc;
	}

	public void setReplyTo(String[] replyTo) {
		this.replyTo = replyTo;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getFromAddr() {
		return from;
	}

	public String[] getToAddr() {
		return to;
	}

	public String[] getCCAddr() {
		return cc;
	}

	public String[] getBCCAddr() {
		return bcc;
	}

	public String[] getReplyTo() {
		return replyTo;
	}

	public String getMessage() {
		return message;
	}

	public String getSubject() {
		return subject;
	}

	public String getContentType() {
		return contentType;
	}

	public String getLanguage() {
		return language;
	}
	
	public Hashtable[] getAttachments() {
		return attachments;
	}

}
