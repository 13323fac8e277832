/*
 * Stand-in for the FX API's priced quote: one quote out of a PriceQuotes snapshot. Trading hands it
 * to the session that served it.
 */
package ratesapi.fx.common;

import com.db.abfx.cash.common.domain.Price;
import com.db.abfx.cash.common.domain.liquidity.SpotLiquidity;
import com.db.abfx.cash.common.domain.trade.FboInstruction;
import com.db.tradingplus.common.domain.Ccy;
import com.db.tradingplus.common.domain.CcyPair;
import com.db.tradingplus.common.domain.MarketSide;

import ratesapi.fx.Quote;
import ratesapi.fx.TradeResult;

public class PriceQuote implements Quote
{
    public static final int SPOT = 0;
    public static final int OUTRIGHT = 1;
    public static final int SWAP = 2;

    private final PriceQuotes quotes;
    private final String id;
    private final int product;
    private final String buySell;
    private final String tradingCurrency;
    private final String nearTenor;
    private final String farTenor;
    private final String nearDate;
    private final String farDate;
    private final double nearAmount;
    private final double farAmount;
    private final double spotRate;
    private final double nearRate;
    private final double farRate;
    private final double nearForwardPoints;
    private final double farForwardPoints;
    private final boolean tradable;
    private Price price;

    public PriceQuote(PriceQuotes quotes, String id, int product, String buySell, String tradingCurrency,
                      String nearTenor, String nearDate, double nearAmount, double nearRate,
                      double nearForwardPoints, String farTenor, String farDate, double farAmount,
                      double farRate, double farForwardPoints, double spotRate, boolean tradable)
    {
        this.quotes = quotes;
        this.id = id;
        this.product = product;
        this.buySell = buySell;
        this.tradingCurrency = tradingCurrency;
        this.nearTenor = nearTenor;
        this.nearDate = nearDate;
        this.nearAmount = nearAmount;
        this.nearRate = nearRate;
        this.nearForwardPoints = nearForwardPoints;
        this.farTenor = farTenor;
        this.farDate = farDate;
        this.farAmount = farAmount;
        this.farRate = farRate;
        this.farForwardPoints = farForwardPoints;
        this.spotRate = spotRate;
        this.tradable = tradable;
    }

    public PriceQuotes getQuotes()
    {
        return quotes;
    }

    /** The price behind the quote: it takes its near amount, in the base currency, on the dealer's side. */
    public synchronized Price getPrice()
    {
        if (price == null)
        {
            double used = quotes.getState().toBase(nearAmount, tradingCurrency);
            MarketSide side = BuySell.valueOf(buySell).getMarketSide(Ccy.createCcy(tradingCurrency),
                                                                     CcyPair.createCcyPair(quotes.getCurrencyPair()));
            price = new Price(new SpotLiquidity(side == MarketSide.BID ? used : 0, side == MarketSide.ASK ? used : 0),
                              quotes.getReceivedTimestamp());
        }
        return price;
    }

    public String getId()
    {
        return id;
    }

    public String getBuySell()
    {
        return buySell;
    }

    public String getTradingCurrency()
    {
        return tradingCurrency;
    }

    public String getNearTenor()
    {
        return nearTenor;
    }

    public String getFarTenor()
    {
        return farTenor;
    }

    public String getNearDate()
    {
        return nearDate;
    }

    public String getFarDate()
    {
        return farDate;
    }

    public String getSpotDate()
    {
        return quotes.getState().getDates().getSpotDate();
    }

    public double getNearAmount()
    {
        return nearAmount;
    }

    public double getFarAmount()
    {
        return farAmount;
    }

    public double getNearRate()
    {
        return nearRate;
    }

    public double getFarRate()
    {
        return farRate;
    }

    public double getSpotRate()
    {
        return spotRate;
    }

    public double getNearForwardPoints()
    {
        return nearForwardPoints;
    }

    public double getFarForwardPoints()
    {
        return farForwardPoints;
    }

    public double getSwapPoints()
    {
        return product == SWAP ? new java.math.BigDecimal(Double.toString(farForwardPoints))
            .subtract(new java.math.BigDecimal(Double.toString(nearForwardPoints))).doubleValue() : 0;
    }

    public boolean isValid()
    {
        return nearRate > 0;
    }

    public boolean isTradable()
    {
        return tradable;
    }

    public boolean isSpot()
    {
        return product == SPOT;
    }

    public boolean isOutright()
    {
        return product == OUTRIGHT;
    }

    public boolean isSwap()
    {
        return product == SWAP;
    }

    public TradeResult trade(String clientRef)
    {
        return quotes.deal(this, clientRef, null, Double.NaN, Double.NaN);
    }

    public TradeResult tradeOnBehalf(String clientRef, String onBehalfOf)
    {
        return quotes.deal(this, clientRef, onBehalfOf, Double.NaN, Double.NaN);
    }

    public TradeResult tradeOnClientRate(double clientRate, String clientRef)
    {
        return quotes.deal(this, clientRef, null, clientRate, Double.NaN);
    }

    public TradeResult tradeOnBehalfOnClientRate(double clientRate, String clientRef, String onBehalfOf)
    {
        return quotes.deal(this, clientRef, onBehalfOf, clientRate, Double.NaN);
    }

    public TradeResult partialFill(double amount, String clientRef)
    {
        return quotes.deal(this, clientRef, null, Double.NaN, amount);
    }

    public TradeResult partialFill(double amount, double rate, String clientRef)
    {
        return quotes.deal(this, clientRef, null, rate, amount);
    }

    public TradeResult partialFillOnBehalf(double amount, String clientRef, String onBehalfOf)
    {
        return quotes.deal(this, clientRef, onBehalfOf, Double.NaN, amount);
    }

    public TradeResult partialFillOnBehalf(double amount, double rate, String clientRef, String onBehalfOf)
    {
        return quotes.deal(this, clientRef, onBehalfOf, rate, amount);
    }

    /** Deals the quote allocated to the clients of the instructions (for-benefit-of). */
    public TradeResult tradeFbo(String clientRef, FboInstruction[] instructions)
    {
        return quotes.dealFbo(this, clientRef, instructions);
    }

    public String toString()
    {
        StringBuffer text = new StringBuffer("Quote[id=").append(id).append(", ").append(buySell).append(' ')
            .append(tradingCurrency).append(' ').append(quotes.getCurrencyPair()).append(", near=").append(nearTenor)
            .append('/').append(nearDate).append(' ').append(nearAmount).append('@').append(nearRate)
            .append(" (").append(nearForwardPoints).append(')');
        if (product == SWAP)
        {
            text.append(", far=").append(farTenor).append('/').append(farDate).append(' ').append(farAmount)
                .append('@').append(farRate).append(" (").append(farForwardPoints).append("), swapPoints=")
                .append(getSwapPoints());
        }
        return text.append(", spot=").append(spotRate).append(", tradable=").append(tradable).append(']').toString();
    }
}
