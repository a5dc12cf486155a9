/*
 * Holds four values for a named integration service: a name, a default-connection flag, a default
 * connection link name and a help link. The constructor sets them all at once, and plain getters
 * and setters then read or replace them one at a time, with no checks.
 */
package com.zoho.deluge.v2.integration.services;

public class IntegrationServices {
    
    private String name;
    private boolean isDefaultConn;
    private String defaultConnectionLinkName;
    private String helpLink;

    /**
     * Arguments follow field order and are stored as given, so null strings stay null. Any holder
     * can still change each field later.
     */
    public IntegrationServices(String name, boolean isDefaultConn, String defaultConnectionLinkName, String helpLink) {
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

    /**
     * This getter and setDefaultConn drop the field's "is" prefix, following the usual boolean
     * bean naming.
     */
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
