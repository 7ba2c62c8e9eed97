// Stand-in for the platform's adapter to its cache service and its lookup of deployed applications.
package kd.bos.svc.acl;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.DistributeSessionlessCache;

/**
 * Each cache region is an in-process map made on first request; the deployed-app set is never
 * filled, so hasDeployedAppId always returns false.
 */
public class AclAdapter {
    private static final CacheService CACHE_SERVICE = new CacheService();
    private static final AclServiceLookup LOOKUP = new AclServiceLookup();

    public static CacheService getCacheService() {
        return CACHE_SERVICE;
    }

    public static AclServiceLookup getAclServiceLookup() {
        return LOOKUP;
    }

    public static class CacheService {
        private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

        public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
            return regions.computeIfAbsent(region, r -> {
                Map<String, Object> values = new ConcurrentHashMap<>();
                return new DistributeSessionlessCache() {
                    public void put(String key, Object value) { values.put(key, value); }
                    public Object get(String key) { return values.get(key); }
                };
            });
        }
    }

    /** This host deploys no service application of its own. */
    public static class AclServiceLookup {
        private final Set<String> deployedAppIds = new HashSet<>();

        public boolean hasDeployedAppId(String appId) {
            return deployedAppIds.contains(appId);
        }
    }
}
