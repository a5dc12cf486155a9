/*
 * Declares what an authentication method supplies: header, query and form-data key/value maps,
 * plus a way to refresh its own authentication.
 */
package com.zoho.deluge.v2.core.engine.expression.http.authentication;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * All Authentication Method should Implement {@link Authentication} interface
 */
@DefaultQualifier(NonNull.class)
public interface Authentication {
    Map<String, String> getHeaderParams();
    Map<String, String> getQueryParams();
    Map<String, String> getFormData();
    void refreshAuthentication();
}
