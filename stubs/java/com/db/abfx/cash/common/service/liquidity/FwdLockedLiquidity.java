/*
 * Stand-in for the pricing services' forward locked liquidity: a plain holder of the amounts
 * added.
 */
package com.db.abfx.cash.common.service.liquidity;

import java.util.ArrayList;
import java.util.List;

public class FwdLockedLiquidity
{
    private final List locked = new ArrayList();

    public void add(String clientId, double amount, String ccy, String ccyPair, String buySell, String tenor)
    {
        locked.add(clientId + ": " + buySell + " " + amount + " " + ccy + " " + ccyPair + " " + tenor);
    }

    public void addSwap(String ccyPair, String nearTenor, String farTenor, String ccy, double nearAmount,
                        double farAmount, String buySell, String clientId)
    {
        locked.add(clientId + ": " + buySell + " " + nearAmount + "/" + farAmount + " " + ccy + " " + ccyPair + " "
                   + nearTenor + "/" + farTenor);
    }

    public String toString()
    {
        return "FwdLockedLiquidity" + locked;
    }
}
