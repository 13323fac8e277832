/*
 * Stand-in for the pricing domain's price behind one quote: the spot liquidity it takes and the
 * client's timestamps (when the quotes reached the client, when the client asked to trade it);
 * a laddered price (ratesapi.fx.mock.PriceServices) also has the rate components it was priced
 * from, the client, the dealt currency, its legs and the sides it is tradable on.
 */
package com.db.abfx.cash.common.domain;

import java.io.Serializable;

import com.db.abfx.cash.common.domain.liquidity.SpotLiquidity;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.MarketSide;
import com.db.tradingplus.common.domain.pk.ClientPK;

public class Price implements Serializable
{
    private final SpotLiquidity spotLiquidity;
    private final long clientPriceReceivedTimestamp;
    private long clientTradeRequestedTimestamp;
    private transient RateComponents rateComponents;
    private ClientPK clientPK;
    private Ccy dealtCcy;
    private PriceLeg spotLeg;
    private PriceLeg outrightLeg;
    private PriceLeg nearSwapLeg;
    private PriceLeg farSwapLeg;
    private final boolean[] tradable = new boolean[2];

    public Price(SpotLiquidity spotLiquidity, long clientPriceReceivedTimestamp)
    {
        this.spotLiquidity = spotLiquidity;
        this.clientPriceReceivedTimestamp = clientPriceReceivedTimestamp;
    }

    /** A laddered price: a spot leg and an outright leg, or a near and a far swap leg, or neither. */
    public Price(SpotLiquidity spotLiquidity, RateComponents rateComponents, ClientPK clientPK, Ccy dealtCcy,
                 PriceLeg spotLeg, PriceLeg outrightLeg, PriceLeg nearSwapLeg, PriceLeg farSwapLeg)
    {
        this(spotLiquidity, 0);
        this.rateComponents = rateComponents;
        this.clientPK = clientPK;
        this.dealtCcy = dealtCcy;
        this.spotLeg = spotLeg;
        this.outrightLeg = outrightLeg;
        this.nearSwapLeg = nearSwapLeg;
        this.farSwapLeg = farSwapLeg;
    }

    public RateComponents getRateComponents()
    {
        return rateComponents;
    }

    public Ccy getDealtCcy()
    {
        return dealtCcy;
    }

    public PriceLeg getSpotLeg()
    {
        return spotLeg;
    }

    public PriceLeg getOutrightLeg()
    {
        return outrightLeg;
    }

    public PriceLeg getNearSwapLeg()
    {
        return nearSwapLeg;
    }

    public PriceLeg getFarSwapLeg()
    {
        return farSwapLeg;
    }

    public synchronized void setTradable(boolean tradable, MarketSide side)
    {
        this.tradable[side == MarketSide.BID ? 0 : 1] = tradable;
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
