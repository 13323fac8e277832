/*
 * Stand-in for the pricing services' spot locked liquidity: a plain holder of the amounts added.
 */
package com.db.abfx.cash.common.service.liquidity;

import java.util.ArrayList;
import java.util.List;

public class SpotLockedLiquidity
{
    private final List locked = new ArrayList();

    public void add(double amount, String ccy, String ccyPair, String buySell)
    {
        locked.add(buySell + " " + amount + " " + ccy + " " + ccyPair);
    }

    public void addSwap(String ccyPair, String nearTenor, String farTenor, String ccy, double nearAmount,
                        double farAmount, String buySell)
    {
        locked.add(buySell + " " + nearAmount + "/" + farAmount + " " + ccy + " " + ccyPair + " " + nearTenor + "/"
                   + farTenor);
    }

    public String toString()
    {
        return "SpotLockedLiquidity" + locked;
    }
}
