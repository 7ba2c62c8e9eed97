// Stand-in for the platform's distributed cache of one region, not bound to a session.
package kd.bos.cache;

public interface DistributeSessionlessCache {
    void put(String key, Object value);

    Object get(String key);
}
