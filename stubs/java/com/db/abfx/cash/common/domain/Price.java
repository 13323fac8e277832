/*
 * Stand-in for the pricing domain's price behind one quote: the spot liquidity it takes and the
 * client's timestamps (when the quotes reached the client, when the client asked to trade it).
 */
package com.db.abfx.cash.common.domain;

import com.db.abfx.cash.common.domain.liquidity.SpotLiquidity;

public class Price
{
    private final SpotLiquidity spotLiquidity;
    private final long clientPriceReceivedTimestamp;
    private long clientTradeRequestedTimestamp;

    public Price(SpotLiquidity spotLiquidity, long clientPriceReceivedTimestamp)
    {
        this.spotLiquidity = spotLiquidity;
        this.clientPriceReceivedTimestamp = clientPriceReceivedTimestamp;
    }

    public SpotLiquidity getSpotLiquidity()
    {
        return spotLiquidity;
    }

    public long getClientPriceReceivedTimestamp()
    {
        return clientPriceReceivedTimestamp;
    }

    public synchronized long getClientTradeRequestedTimestamp()
    {
        return clientTradeRequestedTimestamp;
    }

    public synchronized void setClientTradeRequestedTimestamp(long timestamp)
    {
        clientTradeRequestedTimestamp = timestamp;
    }
}
