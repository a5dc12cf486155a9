/*
 * Carries the inputs of one remote API call from FlowConnectionsExecution to
 * FlowAPIExecution.execute. orgId, connectionId and zuId fill the URL, serviceName and
 * remoteUserIp go into headers, and requestBody, url, typeMethod and requestMap go into the
 * request entity. Every field starts null. The form parameters skip a null url, typeMethod or
 * requestMap.
 */
package com.zoho.deluge.connections.flow;

import java.util.Map;

public class FlowPOJOExecution {

    /**
     * execute also calls toString on this to build the scope header, so it must be set before the
     * call.
     */
    private Long orgId;
    private Long connectionId;
    private Long zuId;
    private String requestBody;
    private String serviceName;
    private String url;
    private String typeMethod;
    /**
     * The setter stores the caller's map reference as given, so changes made to that map before
     * execute show up in request_params.
     */
    private Map<Object, Object> requestMap;
    private String remoteUserIp;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTypeMethod() {
        return typeMethod;
    }

    public void setTypeMethod(String typeMethod) {
        this.typeMethod = typeMethod;
    }

    public Map<Object, Object> getRequestMap() {
        return requestMap;
    }

    public void setRequestMap(Map<Object, Object> requestMap) {
        this.requestMap = requestMap;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public String getRemoteUserIp() {
        return remoteUserIp;
    }

    public void setRemoteUserIp(String remoteUserIp) {
        this.remoteUserIp = remoteUserIp;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(Long connectionId) {
        this.connectionId = connectionId;
    }

    public Long getZuId() {
        return zuId;
    }

    public void setZuId(Long zuId) {
        this.zuId = zuId;
    }

}
