/*
 * Keeps at most 64 search items keyed by resource string in an LRU cache, which evicts the least
 * recently used entry when full; getRecentlyAccessed returns a copy of its values, and destroy
 * drops the cache.
 */
package com.alvedex.light.Models;

import androidx.collection.LruCache;

import java.util.ArrayList;
import java.util.List;

class CacheManager {
    static final int CACHE_SIZE = 64;
    private LruCache<String, SearchItem> cache;

    CacheManager() {
        cache = new LruCache<>(CACHE_SIZE);
    }

    void add(String resource, SearchItem item) {
        cache.put(resource, item);
    }

    void remove(String itemResource) {
        cache.remove(itemResource);
    }

    List<SearchItem> getRecentlyAccessed() {
        return new ArrayList<>(cache.snapshot().values());
    }

    void destroy() {
        cache = null;
    }
}
