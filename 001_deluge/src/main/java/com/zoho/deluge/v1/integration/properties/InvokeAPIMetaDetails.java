/*
 * Holds the endpoint, operator and service id that InvokeAPIMeta parses for one integration
 * element, and looks entries up again in WebhookEngine.INVOKEAPI_PROPERTIES by name.
 */
package com.zoho.deluge.v1.integration.properties;

import com.zoho.deluge.v1.core.engine.webhook.WebhookEngine;

public class InvokeAPIMetaDetails {
	private String invokeAPIEndpoint;
	private Long invokeAPIOperator;
	private int invokeAPIServiceId;
	
	/**
	 * Package-private, so only classes in this package, such as InvokeAPIMeta, construct it.
	 */
	InvokeAPIMetaDetails(String invokeAPIEndpoint ,Long invokeAPIOperator,int invokeAPIServiceId) {
		this.invokeAPIEndpoint = invokeAPIEndpoint;
		this.invokeAPIOperator = invokeAPIOperator;
		this.invokeAPIServiceId = invokeAPIServiceId;
	}

	public String getInvokeAPIEndpoint() {
		return invokeAPIEndpoint;
	}

	public void setInvokeAPIEndpoint(String invokeAPIEndpoint) {
		this.invokeAPIEndpoint = invokeAPIEndpoint;
	}

	public Long getInvokeAPIOperator() {
		return invokeAPIOperator;
	}

	public void setInvokeAPIOperator(Long invokeAPIOperator) {
		this.invokeAPIOperator = invokeAPIOperator;
	}

	public int getInvokeAPIServiceId() {
		return invokeAPIServiceId;
	}

	public void setInvokeAPIServiceId(int invokeAPIServiceId) {
		this.invokeAPIServiceId = invokeAPIServiceId;
	}

	/**
	 * InvokeAPIMeta stores keys lowercased, so pass the lowercased integration name.
	 */
	public static InvokeAPIMetaDetails getIntegration(String key) {
		return WebhookEngine.INVOKEAPI_PROPERTIES.get(key);
	}
}
