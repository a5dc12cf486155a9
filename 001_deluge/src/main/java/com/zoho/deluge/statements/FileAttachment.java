/*
 * A MailAttachment of category FILE whose content comes from a Deluge expression; getFileExpr and
 * getFirstChild both return that same expression, which stays null when the protected constructor
 * is used.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.execute.expression.DelugeExpression;

public class FileAttachment extends MailAttachment{

	private DelugeExpression fileExpr;
	protected FileAttachment() {
		super(MailAttachment.Category.FILE, null);
	}

	public FileAttachment(DelugeExpression fileExpr) {
		super(MailAttachment.Category.FILE, null);
		this.fileExpr = fileExpr;
	}

	public DelugeExpression getFileExpr() {
		return fileExpr;
	}

	public DelugeExpression getFirstChild() {
		return fileExpr;
	}
}
