/*
 * Stand-in for the price engine's ARM cache: the last ARM shade of each pair.
 */
package com.db.reflex.cache;

import com.db.reflex.messages.config.ArmShade;

public interface ArmCache
{
    ArmShade getArmShade(String ccyPair);

    int getOddPip(String ccyPair);

    void addCacheListener(CacheListener listener);
}
