/*
 * Key names shared by the remote service's response JSON and the auth map that
 * FlowConnectionsExecution builds for callers.
 */
package com.zoho.deluge.connections.flow;

public class FlowConstantsExecution {

    public static final String HEADERMAP = "headerMap";
    public static final String PARAMMAP = "paramMap";
    public static final String HEADERS = "headers";
    public static final String PARAMETERS = "parameters";
    public static final String SUBDOMAIN = "subDomain";
    public static final String SERVICENAME = "service_name";
    public static final String REQUESTURI = "request_uri";

}
