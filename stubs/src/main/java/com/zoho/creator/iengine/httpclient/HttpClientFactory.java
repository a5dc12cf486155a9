// Stand-in for the host's HTTP helper: adds query parameters to a URL.
package com.zoho.creator.iengine.httpclient;

import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;

public class HttpClientFactory {

	/** The URL with the parameters added to its query; the URL as it is when there are none. */
	public static String appendParamsToUrl(String url, Map<String, String> params) {
		if (params == null || params.isEmpty()) {
			return url;
		}
		try {
			URIBuilder builder = new URIBuilder(url);
			for (Map.Entry<String, String> param : params.entrySet()) {
				builder.addParameter(param.getKey(), param.getValue());
			}
			return builder.build().toString();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Invalid URL: " + url, e);
		}
	}
}
