/*
 * Keeps one signed JWT per cache key and asks JWTManager for a new one when none is stored or the
 * stored one is within a minute of expiring. The get methods reduce to getOrCreateEntry and return
 * only the compact token. Validity is given in minutes and stored as an epoch-second deadline, and
 * entries stay until replaced or removed.
 */
package com.lorrevel.utils.security;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class JWTCache
{
    public class JWTCacheEntry {
        public long expires;
        public Map<String,Object> claims;
        public String cookie;
    }

    private final Map<String,JWTCacheEntry> cache = new HashMap<String, JWTCacheEntry>();
    private final JWTManager manager;

    public JWTCache(JWTManager manager) {
        this.manager = manager;
    }

    public String get(String principal_name) {
        return get(principal_name, Collections::emptyMap, JWTManager.DEFAULT_EXPIRY_MINUTES);
    }

    /**
     * The supplier runs on every call, even when a cached token is returned and its result goes
     * unused.
     */
    public String get(String principal_name, Supplier<Map<String,Object>> claimSupplier, long validFor) {
        return getOrCreateEntry(principal_name, claimSupplier.get(), validFor).cookie;
    }

    public JWTCacheEntry getOrCreateEntry(String principal_name, Map<String,Object> claims, long validFor) {
        return getOrCreateEntry(principal_name, principal_name, claims, validFor);
    }

    /**
     * A live entry is returned unchanged whatever claims are passed, so new claims take effect
     * only after expiry or remove.
     */
    public JWTCacheEntry getOrCreateEntry(String principal_name, String cache_key, Map<String,Object> claims, long validFor) {
        JWTCacheEntry jwtEntry = cache.get(cache_key);
        long now = Instant.now().getEpochSecond();

        // Get a new one if it's about to expire in the next minute or it doesn't exist.
        if(jwtEntry == null || (now+60) > jwtEntry.expires) {
            jwtEntry = new JWTCacheEntry();
            // Example: validFor 15 at now=1000 gives expires 1900, and the entry is reused until
            // now passes 1840.
            jwtEntry.expires = now + validFor*60;
            jwtEntry.claims = claims;
            // createJWTFromClaims adds sub and iss to the map it gets, so the copy keeps the
            // cached claims unchanged and lets an immutable map such as the empty default be used.
            jwtEntry.cookie = manager.createJWTFromClaims(new HashMap<>(jwtEntry.claims), principal_name, validFor);
            cache.put(cache_key, jwtEntry);
        }
        return jwtEntry;
    }

    public void remove(String key) {
       cache.remove(key);
    }
}
