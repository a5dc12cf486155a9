// Stand-in for the platform's key/value pair: one named part of a request (a form field, a file or a text part).
package com.zoho.workengine.services.integration;

public class KeyValue {

	private final String key;
	private final Object value;

	public KeyValue(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
