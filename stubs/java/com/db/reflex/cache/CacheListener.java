/*
 * Stand-in for the price engine's cache listener: told of every put (key, new value, old value).
 */
package com.db.reflex.cache;

public interface CacheListener
{
    void onCacheUpdate(Object key, Object value, Object oldValue);
}
