package com.zoho.deluge.util;

import java.util.Map;

/**
 * Adds the host's own headers to an outgoing request; the host puts an implementation in the
 * execution details under "customHeaders".
 */
public interface DelugeHeaderInterface {

	void fillHeaders(Map<String, String> headers);
}
