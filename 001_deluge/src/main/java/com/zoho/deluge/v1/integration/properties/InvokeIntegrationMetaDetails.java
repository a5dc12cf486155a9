/*
 * Pairs an integration's lowercased name with its URL as loaded by InvokeIntegrationMeta, and
 * reads entries back from WebhookEngine.INTEGRATION_PROPERTIES.
 */
package com.zoho.deluge.v1.integration.properties;

import com.zoho.deluge.v1.core.engine.webhook.WebhookEngine;

public class InvokeIntegrationMetaDetails {
	private String integrationName;
	private String integrationurl;
	
	InvokeIntegrationMetaDetails(String integrationName,String integrationurl) {
		this.integrationName = integrationName;
		this.integrationurl = integrationurl;
	}

	public String getIntegrationName() {
		return integrationName;
	}

	public void setIntegrationName(String integrationName) {
		this.integrationName = integrationName;
	}

	public String getIntegrationurl() {
		return integrationurl;
	}

	public void setIntegrationurl(String integrationurl) {
		this.integrationurl = integrationurl;
	}
	
	/**
	 * Keys are the lowercased integration names, so callers should lowercase before the lookup.
	 */
	public static InvokeIntegrationMetaDetails getIntegration(String key) {
		return WebhookEngine.INTEGRATION_PROPERTIES.get(key);
	}
}
