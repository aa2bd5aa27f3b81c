/* Stand-in for the host's cache entry interface (the host server is not available). */
package com.me.devicemanagement.framework.server.cache;

public interface MapCacheInterface {
    Object get();

    void set(Object value);
}
