/*
 * Key names for scope JSON, matching those Scope.toJSON writes: displayName, value, scopeId.
 */
package com.zoho.deluge.connections;

public class ScopeConstants {

    public static final String SCOPE_DISPLAY_NAME = "displayName";
    public static final String SCOPE_VALUE = "value";
    public static final String SCOPE_ID = "scopeId";
    public static final String SCOPES = "scopes";

}
