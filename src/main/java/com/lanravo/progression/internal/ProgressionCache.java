/*
 * Holds a process-wide static two-level map (namespace → key → ProgressionValue) with time-based
 * freshness. updateItems stamps each value's dateCached on write, and getValueForKey returns an
 * entry only while it is no older than cacheTimeMinutes. Expired entries stay in the map until
 * they are overwritten, evicted by clearKeys or wiped by clear. The map is not synchronized.
 */
package com.lanravo.progression.internal;

import com.lanravo.progression.ProgressionValue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ProgressionCache {

    /**
     * Default TTL in minutes; each Progression constructor replaces it with the value from
     * preferences.
     */
    static int cacheTimeMinutes = 10;
    private static final HashMap<String, HashMap<String, ProgressionValue>> cache =
            new HashMap<>();

    public static void clear() {
        cache.clear();
    }

    /**
     * A null key list or an unknown namespace is a no-op; absent keys are ignored.
     */
    static void clearKeys(String namespace, List<String> keys) {
        if (keys == null) {
            return;
        }
        HashMap<String, ProgressionValue> values = cache.get(namespace);
        if (values == null) {
            return;
        }

        for (String key : keys) {
            values.remove(key);
        }
    }

    private static ProgressionValue getItem(String namespace, String key) {
        if (namespace != null) {
            HashMap<String, ProgressionValue> values = cache.get(namespace);
            if (values != null) {
                return values.get(key);
            }
        }
        return null;
    }

    static ProgressionValue getValueForKey(String namespace, String key) {
        if (cache.containsKey(namespace)) {
            ProgressionValue item = getItem(namespace, key);
            // Age is truncated to whole minutes, so with a TTL of 10 an entry aged 10 min 59 s
            // still counts (toMinutes gives 10), and at 11 minutes it is stale. Stale entries are
            // not removed here.
            if (item != null && TimeUnit.MILLISECONDS
                    .toMinutes(System.currentTimeMillis() - item.dateCached.getTime()) <= cacheTimeMinutes) {
                return item;
            }
        }
        return null;
    }

    private static void putItem(String namespace, String key,
            ProgressionValue value) {
        if (namespace != null) {
            HashMap<String, ProgressionValue> values = cache.get(namespace);

            if (values == null) {
                values = new HashMap<>();
                cache.put(namespace, values);
            }

            values.put(key, value);
        }
    }

    static void updateItems(String namespace, Map<String, ProgressionValue> values) {
        if (values == null || namespace == null) {
            return;
        }
        for (String key : values.keySet()) {
            ProgressionValue value = values.get(key);
            // Null values are skipped, so a null never replaces a cached entry.
            if (value != null) {
                // The passed value objects themselves are stamped and stored, and they are the
                // same objects handed back to the caller.
                value.dateCached = new Date();
                putItem(namespace, key, value);
            }
        }
    }
}
