/* Stand-in for the host's organization-scoped cache: in-memory maps of this process (the host server is not available). */
package com.me.devicemanagement.framework.server.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheAccess {
    private static final MapImpl MAP_IMPL = new MapImpl();
    private static final BooleanImpl BOOLEAN_IMPL = new BooleanImpl();

    public static MapImpl getMapImpl() {
        return MAP_IMPL;
    }

    public static BooleanImpl getBooleanImpl() {
        return BOOLEAN_IMPL;
    }

    /** Caches whose values are maps. */
    public static class MapImpl {
        public final Scope OrgCache = new Scope();
    }

    /** Caches whose values are Booleans. */
    public static class BooleanImpl {
        public final BooleanScope OrgCache = new BooleanScope();
    }

    public static class Scope {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        public MapCacheInterface key(String key) {
            return new Entry(values, key);
        }
    }

    public static class BooleanScope {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        public BooleanEntry key(String key) {
            return new BooleanEntry(values, key);
        }
    }

    /** One key of a cache; a null value removes it. */
    public static class Entry implements MapCacheInterface {
        private final Map<String, Object> values;
        private final String key;

        Entry(Map<String, Object> values, String key) {
            this.values = values;
            this.key = key;
        }

        @Override
        public Object get() {
            return values.get(key);
        }

        @Override
        public void set(Object value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }
    }

    public static class BooleanEntry {
        private final Map<String, Object> values;
        private final String key;

        BooleanEntry(Map<String, Object> values, String key) {
            this.values = values;
            this.key = key;
        }

        public Boolean get() {
            return (Boolean) values.get(key);
        }

        public void set(Boolean value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }
    }
}
