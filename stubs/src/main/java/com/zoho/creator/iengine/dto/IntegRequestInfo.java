// Stand-in for the host's description of an outgoing request that a connection authorises.
package com.zoho.creator.iengine.dto;

import java.util.HashMap;

/**
 * Mutable holder of a request's URL, type, parameters, headers and payload; setters store maps
 * without copying.
 */
public class IntegRequestInfo {

	private String requestURl;
	private String requestType;
	private HashMap<Object, Object> requestParams;
	private HashMap<String, String> headerMap;
	private Object payload;

	public String getRequestURl() {
		return requestURl;
	}

	public void setRequestURl(String requestURl) {
		this.requestURl = requestURl;
	}

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public HashMap<Object, Object> getRequestParams() {
		return requestParams;
	}

	public void setRequestParams(HashMap<Object, Object> requestParams) {
		this.requestParams = requestParams;
	}

	public HashMap<String, String> getHeaderMap() {
		return headerMap;
	}

	public void setHeaderMap(HashMap<String, String> headerMap) {
		this.headerMap = headerMap;
	}

	public Object getPayload() {
		return payload;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}
}
