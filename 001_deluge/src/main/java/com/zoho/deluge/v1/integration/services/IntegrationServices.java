/*
 * Plain value holder for an integration service: its name, whether it uses a default connection,
 * that connection's link name and a help link, each with a getter and setter. Nothing here
 * validates or derives values; the constructor stores all four arguments exactly as given.
 */
package com.zoho.deluge.v1.integration.services;

public class IntegrationServices {

	private String name;
	private boolean isDefaultConn;
	private String defaultConnectionLinkName;
	private String helpLink;

	public IntegrationServices(String name, boolean isDefaultConn, String defaultConnectionLinkName,
			String helpLink) {
		this.name = name;
		this.isDefaultConn = isDefaultConn;
		this.defaultConnectionLinkName = defaultConnectionLinkName;
		this.helpLink = helpLink;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDefaultConn() {
		return isDefaultConn;
	}

	public void setDefaultConn(boolean isDefaultConn) {
		this.isDefaultConn = isDefaultConn;
	}

	public String getDefaultConnectionLinkName() {
		return defaultConnectionLinkName;
	}

	public void setDefaultConnectionLinkName(String defaultConnectionLinkName) {
		this.defaultConnectionLinkName = defaultConnectionLinkName;
	}

	public String getHelpLink() {
		return helpLink;
	}

	public void setHelpLink(String helpLink) {
		this.helpLink = helpLink;
	}
}
