/*
 * Stand-in for the price engine's spot admin config cache: the config of each pair.
 */
package com.db.reflex.cache;

import com.db.reflex.messages.config.CcyConfig;

public interface SpotAdminConfigCache
{
    CcyConfig getCcyConfig(String ccyPair);

    void addCacheListener(CacheListener listener);
}
