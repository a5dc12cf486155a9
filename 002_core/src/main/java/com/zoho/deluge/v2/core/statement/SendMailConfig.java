/*
 * Immutable bundle of the parts of a send-mail statement. The sender, recipient lists, subject and
 * message are kept as unevaluated expressions, alongside the content type, language and
 * attachments. Every field is nullable under the class-wide default. The lists are stored as the
 * same instances passed in, not copied.
 */
package com.zoho.deluge.v2.core.statement;

import com.zoho.deluge.v2.core.expression.DelugeExpression;
import com.zoho.deluge.v2.core.mail.SendMailAttachment;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

@DefaultQualifier(Nullable.class)
public class SendMailConfig {
	public final DelugeExpression from;
	public final List<DelugeExpression> to;
	public final List<DelugeExpression> cc;
	public final List<DelugeExpression> bcc;
	public final List<DelugeExpression> replyTo;
	public final DelugeExpression subject;
	public final DelugeExpression message;
	/**
	 * Content type and language are plain strings fixed at construction rather than expressions
	 * evaluated at run time.
	 */
	public final String contentType;
	public final String language;
	public final List<SendMailAttachment> attachments;

	public SendMailConfig(DelugeExpression from, List<DelugeExpression> to, List<DelugeExpression> cc,
			List<DelugeExpression> bcc, List<DelugeExpression> replyTo, DelugeExpression subject,
			DelugeExpression message, String contentType, String language, List<SendMailAttachment> attachments) {
		this.from = from;
		this.to = to;
		this.cc = cc;
		this.bcc = bcc;
		this.replyTo = replyTo;
		this.subject = subject;
		this.message = message;
		this.contentType = contentType;
		this.language = language;
		this.attachments = attachments;
	}
}
