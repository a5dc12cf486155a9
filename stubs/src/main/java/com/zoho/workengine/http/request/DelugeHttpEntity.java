// Stand-in for the platform's request body: the httpclient entity the builder made.
package com.zoho.workengine.http.request;

import org.apache.http.HttpEntity;

public class DelugeHttpEntity {

	private final HttpEntity entity;
	private Object executionReferencer;

	public DelugeHttpEntity(HttpEntity entity) {
		this.entity = entity;
	}

	public HttpEntity getEntity() {
		return entity;
	}

	/** The caller's execution context; kept with the body, not read here. */
	public void setExecutionReferencer(Object executionReferencer) {
		this.executionReferencer = executionReferencer;
	}

	public Object getExecutionReferencer() {
		return executionReferencer;
	}
}
