// Stand-in for the platform's outbound proxy settings: host, port and credentials read from Configuration; no proxy when none is set.
package com.zoho.workengine.services.integration;

import com.zoho.conf.Configuration;

import java.net.URI;
import java.util.Locale;

public class Proxy {

	public static final String HOST_KEY = "com.zoho.workengine.proxy.host";
	public static final String PORT_KEY = "com.zoho.workengine.proxy.port";
	public static final String USER_KEY = "com.zoho.workengine.proxy.user";
	public static final String PASSWORD_KEY = "com.zoho.workengine.proxy.password";
	/** Comma separated host names (or suffixes starting with a dot) that are reached directly. */
	public static final String NO_PROXY_KEY = "com.zoho.workengine.proxy.exclude";

	private final String host;
	private final int port;
	private final String userName;
	private final String password;

	public Proxy(String host, int port, String userName, String password) {
		this.host = host;
		this.port = port;
		this.userName = userName;
		this.password = password;
	}

	/** The configured proxy, or null when no proxy host is set. */
	public static Proxy getConfigured() {
		String host = Configuration.getString(HOST_KEY);
		if (host == null || host.trim().isEmpty()) {
			return null;
		}
		return new Proxy(host.trim(), (int) Configuration.getLong(PORT_KEY, 3128), Configuration.getString(USER_KEY), Configuration.getString(PASSWORD_KEY));
	}

	/** True when a proxy is configured and the URL's host is not on the exclude list. */
	public static boolean isProxyRequired(String url) {
		if (getConfigured() == null) {
			return false;
		}
		String urlHost;
		try {
			urlHost = URI.create(url.trim()).getHost();
		} catch (IllegalArgumentException e) {
			return true;
		}
		if (urlHost == null) {
			return true;
		}
		urlHost = urlHost.toLowerCase(Locale.ROOT);
		String excluded = Configuration.getString(NO_PROXY_KEY);
		if (excluded != null) {
			for (String entry : excluded.split(",")) {
				String name = entry.trim().toLowerCase(Locale.ROOT);
				if (!name.isEmpty() && (urlHost.equals(name) || (name.startsWith(".") && urlHost.endsWith(name)))) {
					return false;
				}
			}
		}
		return true;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
