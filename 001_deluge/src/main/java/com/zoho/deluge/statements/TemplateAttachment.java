/*
 * Describes a TEMPLATE-category mail attachment that carries a template id and the record
 * expression. The no-argument constructor leaves the file type, id and expression null.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.execute.expression.DelugeExpression;

public class TemplateAttachment extends MailAttachment {
	private Long templateId;
	private DelugeExpression recordExpr;
	
	protected TemplateAttachment() {
		super(Category.TEMPLATE, null);
	}
	
	public TemplateAttachment(FileType fileType, Long templateId, DelugeExpression recordExpr) {
		super(Category.TEMPLATE, fileType);
		this.templateId = templateId;
		this.recordExpr = recordExpr;
	}
	
	public Long getTemplateId() {
		return templateId;
	}
	
	public DelugeExpression getRecordExpr() {
		return recordExpr;
	}
}
