/*
 * Describes a mail attachment of the view category, holding which view to attach and the fetch
 * criteria to apply to it.
 */
package com.zoho.deluge.statements;

import com.zoho.deluge.execute.expression.FetchCriteria;

public class ViewAttachment extends MailAttachment
{
	private Long viewId;
	private FetchCriteria<?, ?> criteria;
	/**
	 * Leaves the file type null and the view ID and criteria unset.
	 */
	protected ViewAttachment() {
		super(MailAttachment.Category.VIEW, null);
	}
	
	public ViewAttachment(MailAttachment.FileType fileType, Long viewId, FetchCriteria<?, ?> criteria)
	{
		super(Category.VIEW, fileType);
		this.viewId = viewId;
		this.criteria = criteria;
	}

	public Long getViewId() {
		return viewId;
	}

	public FetchCriteria getCriteria() {
		return criteria;
	} 
}
