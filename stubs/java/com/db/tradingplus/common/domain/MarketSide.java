/*
 * Stand-in for the platform's market side: BID (the dealer buys the base currency) or ASK.
 */
package com.db.tradingplus.common.domain;

import java.io.Serializable;

public final class MarketSide implements Serializable
{
    public static final MarketSide BID = new MarketSide("BID");
    public static final MarketSide ASK = new MarketSide("ASK");

    private final String name;

    private MarketSide(String name)
    {
        this.name = name;
    }

    public MarketSide invert()
    {
        return this == BID ? ASK : BID;
    }

    public String toString()
    {
        return name;
    }
}
