// Stand-in for the connection service's token cache: only the cache kinds are named here.
package com.zoho.dre.sdk.authorization.cache;

public class DREAuthorizationCache {
    public enum CacheType {
        NO_CACHE
    }
}
