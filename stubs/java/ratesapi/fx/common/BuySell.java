/*
 * Stand-in for the FX API's buy/sell type: BUY "B", SELL "S" and BUY_AND_SELL "BS".
 */
package ratesapi.fx.common;

import java.io.Serializable;

import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.MarketSide;

public final class BuySell implements Serializable
{
    public static final BuySell BUY = new BuySell("B");
    public static final BuySell SELL = new BuySell("S");
    public static final BuySell BUY_AND_SELL = new BuySell("BS");

    private final String name;

    private BuySell(String name)
    {
        this.name = name;
    }

    /** Accepts B, S, BS, and the words buy and sell, in any case. */
    public static BuySell valueOf(String code)
    {
        String upper = code.trim().toUpperCase();
        if (upper.equals("B") || upper.equals("BUY"))
        {
            return BUY;
        }
        if (upper.equals("S") || upper.equals("SELL"))
        {
            return SELL;
        }
        if (upper.equals("BS") || upper.equals("BUY_AND_SELL"))
        {
            return BUY_AND_SELL;
        }
        throw new IllegalArgumentException("Unknown buy/sell: " + code);
    }

    /** The client's side when trading ccy on the dealer's side of the market. */
    public static BuySell valueOf(MarketSide side, Ccy tradingCcy, CcyPair ccyPair)
    {
        boolean clientBuysBase = side == MarketSide.ASK;
        return clientBuysBase == ccyPair.getBaseCcy().equals(tradingCcy) ? BUY : SELL;
    }

    /** The dealer's side of the market on which the client trades ccy in this direction. */
    public MarketSide getMarketSide(Ccy tradingCcy, CcyPair ccyPair)
    {
        boolean clientBuysBase = (this == BUY) == ccyPair.getBaseCcy().equals(tradingCcy);
        return clientBuysBase ? MarketSide.ASK : MarketSide.BID;
    }

    public BuySell invert()
    {
        return this == BUY ? SELL : this == SELL ? BUY : this;
    }

    public String getName()
    {
        return name;
    }

    public String toString()
    {
        return name;
    }
}
