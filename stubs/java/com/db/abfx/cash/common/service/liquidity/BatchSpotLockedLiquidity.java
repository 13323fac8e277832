/*
 * Stand-in for the pricing services' batch of spot locked liquidity, by subscription id.
 */
package com.db.abfx.cash.common.service.liquidity;

public interface BatchSpotLockedLiquidity
{
    void lockLiquidity(String id, SpotLockedLiquidity liquidity);
}
