package com.zoho.deluge.v2.core.util;

import com.zoho.waf.lib.urlconnection.error.URLConnectionException;

import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Checks a URL before a script connects to it.
 */
public class DelugeSecurityUtil {

    private DelugeSecurityUtil() {
    }

    /**
     * The host must resolve, and unless internal hosts are allowed, none of its addresses may be
     * loopback, link-local, site-local, unique-local, wildcard or multicast, so a script cannot reach the
     * machines behind the server. Hosts named in the setting deluge.security.trustedHosts (a system
     * property, comma-separated), such as a server on this machine, are let through.
     */
    public static void validate(URL url, boolean allowInternalHosts) throws URLConnectionException {
        String host = url.getHost();
        if (host == null || host.isEmpty()) {
            throw new URLConnectionException("URL has no host: " + url);
        }
        InetAddress[] addresses;
        try {
            addresses = InetAddress.getAllByName(host);
        } catch (UnknownHostException e) {
            throw new URLConnectionException("Unknown host: " + host, e);
        }
        if (allowInternalHosts || Arrays.asList(System.getProperty("deluge.security.trustedHosts", "").split(",")).contains(host)) {
            return;
        }
        for (InetAddress address : addresses) {
            if (address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                    || address.isAnyLocalAddress() || address.isMulticastAddress() || isUniqueLocal(address)) {
                throw new URLConnectionException("Host " + host + " is an internal address");
            }
        }
    }

    private static boolean isUniqueLocal(InetAddress address) {
        byte[] bytes = address.getAddress();
        return bytes.length == 16 && (bytes[0] & 0xfe) == 0xfc;
    }
}
