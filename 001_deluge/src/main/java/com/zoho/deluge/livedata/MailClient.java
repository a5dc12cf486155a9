/*
 * Carries the headers, body and attachments of one outgoing mail to
 * ExternalInterface.executeMailTask. Each field is set separately with no checks or defaults, so
 * any field that was never set reads back as null.
 */
package com.zoho.deluge.livedata;

import java.util.Hashtable;
import java.util.List;

/**
 * Plain holder for one outgoing mail. Address lists and attachments are kept by reference, not
 * copied, so later changes to a passed list show through the getters.
 */
public class MailClient {
	/**
	 * from holds a single address, while to, cc, bcc and replyTo hold lists. The accessors use
	 * Addr names such as setFromAddr and getToAddr rather than the field names.
	 */
	String from;
	String subject;
	String message;
	String contentType;
	String language;
	List<String> to;
	List<String> cc;
	List<String> bcc;
	List<String> replyTo;
	/**
	 * The raw attachment tables are kept in an array separate from attachMentHolder. Neither
	 * setter fills in the other field, so a caller has to set whichever form it needs.
	 */
	Hashtable[] attachments ;
	List<MailAttachmentDetailsHolder> attachMentHolder;
	
	public void setAttachMentHolder(List<MailAttachmentDetailsHolder> attachMentHolder) {
		this.attachMentHolder = attachMentHolder;
	}
	
	public List<MailAttachmentDetailsHolder> getAttachMentHolder() {
		return attachMentHolder;
	}
	
	public void setAttachments(Hashtable[] attachments) {
		this.attachments = attachments;
	}
	
	public void setFromAddr(String from) {
		this.from = from;
	}

	public void setToAddr(List<String> to) {
		this.to = to;
	}

	public void setCCAddr(List<String> cc) {
		this.cc = cc;
	}

	public void setBCCAddr(List<String> bcc) {
		this.bcc = bcc;
	}

	public void setReplyTo(List<String> replyTo) {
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

	public List<String> getToAddr() {
		return to;
	}

	public List<String> getCCAddr() {
		return cc;
	}

	public List<String> getBCCAddr() {
		return bcc;
	}

	public List<String> getReplyTo() {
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
