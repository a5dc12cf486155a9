/*
 * Contract for a connection: its service id, link name and two flags.
 */
package com.zoho.deluge.connections;

public interface IConnections {


    public Long getConnectedServiceId();

    public Boolean isDREConnection();

    public Boolean getIsUserDefined();

    public String getConnectionLinkName();

}
