/*
 * Stand-in for the pricing domain's spot trader spread of a client: the name of the spread ladder
 * the client is priced with, the same for every pair.
 */
package com.db.abfx.cash.common.domain.spread;

import com.db.tradingplus.common.domain.CcyPair;

public class SpotTraderSpread
{
    private final String ladderName;

    public SpotTraderSpread(String ladderName)
    {
        this.ladderName = ladderName;
    }

    public String getLadderName(CcyPair ccyPair)
    {
        return ladderName;
    }
}
