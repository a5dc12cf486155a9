/*
 * Carries the parsed parts of an HTTP call in final fields; the InvokeUrlStatement constructor
 * copies each one.
 */
package com.zoho.deluge.v2.core.statement;

import com.zoho.deluge.v2.core.expression.DelugeExpression;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * Every field defaults to nullable, so a part the call leaves out is passed as null.
 */
@DefaultQualifier(Nullable.class)
public class InvokeUrlConfig {
    public final DelugeExpression url;
    public final String urlString;
    public final String type;
    public final DelugeExpression parameters;
    public final DelugeExpression headers;
    public final DelugeExpression body;
    public final String connectionName;
    /**
     * When non-null, InvokeUrlStatement validation checks the named connection and records it with
     * this index.
     */
    public final Integer connectionTokenIndex;

    public InvokeUrlConfig(DelugeExpression url, String urlString, String type, 
                          DelugeExpression parameters, DelugeExpression headers, 
                          DelugeExpression body, String connectionName, Integer connectionTokenIndex) {
        this.url = url;
        this.urlString = urlString;
        this.type = type;
        this.parameters = parameters;
        this.headers = headers;
        this.body = body;
        this.connectionName = connectionName;
        this.connectionTokenIndex = connectionTokenIndex;
    }
}
