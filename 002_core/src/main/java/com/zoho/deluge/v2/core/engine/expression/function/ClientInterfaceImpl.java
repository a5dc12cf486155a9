/*
 * Supplies a fixed date, time and date-time formatting setup and a time-zone string to whatever
 * consumes a ClientInterface, and nothing else. The four values are set once in the constructor
 * and returned unchanged by their getters. Every user, identity, mail, domain and proxy accessor
 * returns null, so callers using this implementation must treat those as absent.
 */
package com.zoho.deluge.v2.core.engine.expression.function;

import com.zoho.deluge.v2.core.config.ProxyConfig;
import com.zoho.deluge.v2.core.engine.expression.ClientInterface;

import java.time.format.DateTimeFormatter;

public class ClientInterfaceImpl implements ClientInterface {
    private DateTimeFormatter dateTimeFormat;

    private DateTimeFormatter dateFormat;

    private DateTimeFormatter timeFormat;

    private String timeZone;

    /**
     * Stores the arguments as given with no null checks; a null here comes back unchanged from the
     * matching getter.
     */
    public ClientInterfaceImpl(DateTimeFormatter dateTimeFormat,
            DateTimeFormatter dateFormat,
            DateTimeFormatter timeFormat,
            String timeZone) {
                this.dateTimeFormat = dateTimeFormat;
                this.dateFormat = dateFormat;
                this.timeFormat = timeFormat;
                this.timeZone = timeZone;
    }

    /**
     * This and the other identity accessors (user names, ids, zuid, domain, mail ids) carry no
     * data here and always return null.
     */
    @Override
    public String getSharedBy() {
        return null;
    }

    @Override
    public String getServiceName() {
        return null;
    }

    @Override
    public String getLoginUser() {
        return null;
    }

    @Override
    public String getAdminUser() {
        return null;
    }

    @Override
    public String getAdminUserId() {
        return null;
    }

    @Override
    public String getLoginUserId() {
        return null;
    }

    @Override
    public Long getZuid() {
        return null;
    }

    @Override
    public String getDreDomain() {
        return null;
    }

    @Override
    public DateTimeFormatter getDateFormat() {
        return dateFormat;
    }

    @Override
    public DateTimeFormatter getTimeFormat() {
        return timeFormat;
    }

    @Override
    public DateTimeFormatter getDateTimeFormat() {
        return dateTimeFormat;
    }

    @Override
    public String getTimeZone() {
        return timeZone;
    }

    @Override
    public String getLoginMailID() {
        return null;
    }

    @Override
    public String getAdminMailID() {
        return null;
    }

    /**
     * The proxy accessors likewise return null, so anything reading proxy settings through this
     * instance gets no proxy configuration.
     */
    @Override
    public ProxyConfig getFtpProxy() {
        return null;
    }

    @Override
    public ProxyConfig getExternalHttpProxy() {
        return null;
    }

    @Override
    public ProxyConfig getExternalSockProxy() {
        return null;
    }
    
}
