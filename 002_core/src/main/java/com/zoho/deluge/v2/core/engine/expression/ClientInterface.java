package com.zoho.deluge.v2.core.engine.expression;

import com.zoho.deluge.v2.core.config.ProxyConfig;

import java.time.format.DateTimeFormatter;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;

/**
 * This exposes client information as APIs which is subjected to be access within the Deluge scripts.
 *
 * <p>
 * The values of these instances are reflected in the standard tasks.
 * </p>
 */
@DefaultQualifier(NonNull.class)
public interface ClientInterface {

    String getSharedBy();

    String getServiceName();

    String getLoginUser();

    String getAdminUser();

    String getAdminUserId();

    String getLoginUserId();

    /**
     * The Zuid is boxed, but under the NonNull default it must still not be null.
     */
    Long getZuid();

    String getDreDomain();

    /**
     * These are ready-built formatters, whereas AppInterface supplies date and time formats as
     * strings.
     */
    DateTimeFormatter getDateFormat();

    DateTimeFormatter getTimeFormat();

    DateTimeFormatter getDateTimeFormat();

    String getTimeZone();

    String getLoginMailID();

    String getAdminMailID();

    ProxyConfig getFtpProxy();

    ProxyConfig getExternalHttpProxy();

    ProxyConfig getExternalSockProxy();
}
