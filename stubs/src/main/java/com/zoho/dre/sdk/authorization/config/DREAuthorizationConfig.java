// Stand-in for the connection service's client settings: the service domain and the cache kind.
package com.zoho.dre.sdk.authorization.config;

import com.zoho.dre.sdk.authorization.cache.DREAuthorizationCache;

public class DREAuthorizationConfig {
    private String dreDomain;
    private DREAuthorizationCache.CacheType cacheType;

    public DREAuthorizationConfig() {
    }

    public void setDreDomain(String dreDomain) {
        this.dreDomain = dreDomain;
    }

    public void setCacheType(DREAuthorizationCache.CacheType cacheType) {
        this.cacheType = cacheType;
    }

    @Override
    public String toString() {
        return "domain=" + dreDomain + ", cache=" + cacheType;
    }
}
