// Stand-in for the connection service's account details: holds who the engine acts for.
package com.zoho.dre.sdk.authorization;

/**
 * Only keeps the five values and prints them, nulls included, through toString.
 */
public class DREAuthorizationDetails {
    private final String sharedBy;
    private final String serviceName;
    private final String userId;
    private final String organizationId;
    private final String scope;

    public DREAuthorizationDetails(String sharedBy, String serviceName, String userId, String organizationId, String scope) {
        this.sharedBy = sharedBy;
        this.serviceName = serviceName;
        this.userId = userId;
        this.organizationId = organizationId;
        this.scope = scope;
    }

    @Override
    public String toString() {
        return "sharedBy=" + sharedBy + ", service=" + serviceName + ", user=" + userId
                + ", organization=" + organizationId + ", scope=" + scope;
    }
}
