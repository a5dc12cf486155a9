// Stand-in for the host's authorisation result of a connection: query parameters, headers and request parameters to add.
package com.zoho.creator.iengine.dto.connection;

import com.zoho.creator.iengine.dto.IntegRequestInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Three maps start empty, are never replaced and are filled through their getters.
 */
public class AuthInfo {

	private IntegRequestInfo integRequestInfo;
	private final Map<String, String> queryParamMap = new HashMap<>();
	private final Map<String, String> headerMap = new HashMap<>();
	private final Map<Object, Object> requestParams = new HashMap<>();

	public IntegRequestInfo getIntegRequestInfo() {
		return integRequestInfo;
	}

	public void setIntegRequestInfo(IntegRequestInfo integRequestInfo) {
		this.integRequestInfo = integRequestInfo;
	}

	public Map<String, String> getQueryParamMap() {
		return queryParamMap;
	}

	public Map<String, String> getHeaderMap() {
		return headerMap;
	}

	public Map<Object, Object> getRequestParams() {
		return requestParams;
	}
}
