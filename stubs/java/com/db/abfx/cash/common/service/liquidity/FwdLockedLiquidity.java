/*
 * Stand-in for the pricing services' forward locked liquidity. Only FxApiTestHelper.lockLiquidity
 * fills one, and no job calls that, so the amounts added are not kept.
 */
package com.db.abfx.cash.common.service.liquidity;

public class FwdLockedLiquidity
{
    public void add(String clientId, double amount, String ccy, String ccyPair, String buySell, String tenor)
    {
    }

    public void addSwap(String ccyPair, String nearTenor, String farTenor, String ccy, double nearAmount,
                        double farAmount, String buySell, String clientId)
    {
    }
}
