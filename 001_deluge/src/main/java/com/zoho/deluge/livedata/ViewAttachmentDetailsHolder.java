package com.zoho.deluge.livedata;

import com.adventnet.ds.query.Criteria;

/**
 * A view's records as an attachment, filtered by the criteria when one is given (else null), in
 * the file type named (may be empty) and with dates in the given time zone.
 */
public class ViewAttachmentDetailsHolder extends MailAttachmentDetailsHolder {

	private final Long viewId;
	private final Criteria criteria;
	private final String fileType;
	private final String timeZone;

	public ViewAttachmentDetailsHolder(Long viewId, Criteria criteria, String fileType, String timeZone) {
		super("VIEW");
		this.viewId = viewId;
		this.criteria = criteria;
		this.fileType = fileType;
		this.timeZone = timeZone;
	}

	public Long getViewId() {
		return viewId;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public String getFileType() {
		return fileType;
	}

	public String getTimeZone() {
		return timeZone;
	}
}
