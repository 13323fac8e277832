/*
 * Stand-in for the pricing domain's spot liquidity: the base amount of the ladder a price takes on
 * each side of the market (the side the dealer deals on; nothing on the other).
 */
package com.db.abfx.cash.common.domain.liquidity;

import java.io.Serializable;

import com.db.tradingplus.common.domain.MarketSide;

public class SpotLiquidity implements Serializable
{
    private final double bidUsed;
    private final double askUsed;

    public SpotLiquidity(double bidUsed, double askUsed)
    {
        this.bidUsed = bidUsed;
        this.askUsed = askUsed;
    }

    public double getLiquidityUsed(MarketSide side)
    {
        return side == MarketSide.BID ? bidUsed : askUsed;
    }
}
