/*
 * Stand-in for the pricing services' batch of forward locked liquidity, by subscription id.
 */
package com.db.abfx.cash.common.service.liquidity;

public interface BatchFwdLockedLiquidity
{
    void lockLiquidity(String id, FwdLockedLiquidity liquidity);
}
