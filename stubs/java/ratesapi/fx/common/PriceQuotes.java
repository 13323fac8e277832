/*
 * Stand-in for the FX API's quotes snapshot: the prices of one subscription at one tick. Which
 * quotes it serves depends on the subscription: spot (SPOT only), forward (any date), swap (swaps
 * only), custom and custom swap (their own tenors, side, currency and amounts).
 */
package ratesapi.fx.common;


import com.db.abfx.cash.common.domain.trade.FboInstruction;
import com.db.tradingplus.server.services.profiler.Profiler;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.TradeResult;
import ratesapi.fx.mock.MockServer;
import ratesapi.fx.mock.PairState;
import ratesapi.fx.mock.Session;
import ratesapi.fx.mock.Subscription;

public class PriceQuotes implements Quotes
{
    private static final String QUOTE_UNAVAILABLE = "fxapi.quoteUnavailable";
    private static final String SWAP_QUOTE_UNAVAILABLE = "fxapi.swapQuoteUnavailable";

    private final Session session;
    private final Subscription subscription;
    private final PairState state;
    private final String idPrefix;
    /** The spread ladder of the subscription's client (the session's own when it names none). */
    private final String ladder;
    /** When the snapshot was made for the client, just before it is delivered. */
    private final long receivedTimestamp = System.currentTimeMillis();
    private int quoteCount;

    public PriceQuotes(Session session, Subscription subscription, PairState state)
    {
        this.session = session;
        this.subscription = subscription;
        this.state = state;
        idPrefix = subscription.getId() + "-" + state.getTick() + "-";
        String clientId = subscription.getClientId();
        ladder = MockServer.getInstance().getMarket().getClientLadder(clientId.length() > 0 ? clientId
                                                                          : session.getOwnClientId());
    }

    public Session getSession()
    {
        return session;
    }

    public Subscription getSubscription()
    {
        return subscription;
    }

    public PairState getState()
    {
        return state;
    }

    public long getReceivedTimestamp()
    {
        return receivedTimestamp;
    }

    public String getSubscriptionId()
    {
        return subscription.getId();
    }

    public String getCurrencyPair()
    {
        return state.getCode();
    }

    /**
     * The ids of the price engine's inputs the spot quotes were priced from, per component pair in
     * code order: "BaseSpotRateIds:PAIR:id;...CcyConfigIds:PAIR:changeId;...ArmShadeIds:PAIR:PAIR:msgId:timestamp;...".
     */
    public String getSpotReflexId()
    {
        StringBuffer baseRates = new StringBuffer("BaseSpotRateIds:");
        StringBuffer configs = new StringBuffer("CcyConfigIds:");
        StringBuffer shades = new StringBuffer("ArmShadeIds:");
        String[] components = state.getComponents();
        for (int i = 0; i < components.length; i++)
        {
            String pair = components[i];
            if (state.getBaseRateId(pair) != null)
            {
                baseRates.append(pair).append(':').append(state.getBaseRateId(pair)).append(';');
            }
            configs.append(pair).append(':').append(state.getConfigChangeId(pair)).append(';');
            if (state.getArmShadeId(pair) != null)
            {
                shades.append(pair).append(':').append(pair).append(':').append(state.getArmShadeId(pair)).append(';');
            }
        }
        return baseRates.append(configs).append(shades).toString();
    }

    public Quote getQuote(String buySell, String tenor, String currency, double amount) throws FxApiException
    {
        long started = System.nanoTime();
        String date = checkOutright(buySell, tenor, currency);
        boolean tradable = amount > 0 && amount <= getMaxTradable(buySell, tenor, currency);
        if (subscription.isCustom())
        {
            tradable = tradable && sameAmount(amount, subscription.getNearAmount())
                && amount <= state.maxTradable(currency, !date.equals(state.getDates().getSpotDate()));
        }
        Quote quote = price(buySell, currency, tenor, date, amount, null, null, 0, tradable);
        Profiler.getInstance().record("Quotes.getQuote", started);
        return quote;
    }

    public Quote getSwapQuote(String buySell, String nearTenor, String farTenor, String currency,
                              double nearAmount, double farAmount) throws FxApiException
    {
        long started = System.nanoTime();
        int kind = subscription.getKind();
        String nearDate = state.getDates().resolve(nearTenor);
        String farDate = state.getDates().resolve(farTenor);
        if ((kind != Subscription.SWAP && kind != Subscription.CUSTOM_SWAP) || !isSide(buySell)
            || !state.isInPair(currency) || nearDate == null || farDate == null || nearDate.compareTo(farDate) >= 0)
        {
            throw new FxApiException(SWAP_QUOTE_UNAVAILABLE, "No " + buySell + " " + nearTenor + "/" + farTenor
                                     + " swap quote in " + currency + " for subscription " + getSubscriptionId());
        }
        boolean tradable = nearAmount > 0 && farAmount > 0
            && nearAmount <= getMaxTradable(BuySell.valueOf(buySell).invert().getName(), nearTenor, currency)
            && farAmount <= getMaxTradable(buySell, farTenor, currency);
        if (kind == Subscription.CUSTOM_SWAP)
        {
            if (!subscription.allowsSide(buySell) || !nearDate.equals(resolve(subscription.getNearTenor()))
                || !farDate.equals(resolve(subscription.getFarTenor())))
            {
                throw new FxApiException(SWAP_QUOTE_UNAVAILABLE, "Subscription " + getSubscriptionId() + " serves "
                                         + subscription.getNearTenor() + "/" + subscription.getFarTenor() + " only");
            }
            tradable = currency.equals(subscription.getCurrency()) && sameAmount(nearAmount, subscription.getNearAmount())
                && sameAmount(farAmount, subscription.getFarAmount())
                && nearAmount <= state.maxTradable(currency, true) && farAmount <= state.maxTradable(currency, true);
        }
        Quote quote = price(buySell, currency, nearTenor, nearDate, nearAmount, farTenor, farDate, farAmount,
                            tradable);
        Profiler.getInstance().record("Quotes.getSwapQuote", started);
        return quote;
    }

    public Quote getClientQuote(String buySell, String tenor, String currency, double amount, double clientRate)
        throws FxApiException
    {
        PriceQuote quote = (PriceQuote) getQuote(buySell, tenor, currency, amount);
        if (!inDealersFavour(quote, clientRate))
        {
            throw new FxApiException("fxapi.clientRateRejected", "Client rate " + clientRate
                                     + " is better for the client than " + quote.getNearRate());
        }
        return new PriceQuote(this, nextId(), quote.isSpot() ? PriceQuote.SPOT : PriceQuote.OUTRIGHT, buySell,
                              currency, tenor, quote.getNearDate(), quote.getNearAmount(), clientRate,
                              quote.getNearForwardPoints(), null, null, 0, 0, 0,
                              state.outrightRate(clientRate, -quote.getNearForwardPoints()), quote.isTradable());
    }

    public Quote[] getPriceRungs(String buySell, String tenor, String currency) throws FxApiException
    {
        String date = checkOutright(buySell, tenor, currency);
        if (!state.isMajor())
        {
            throw new FxApiException("fxapi.priceRungsUnavailable", "No price rungs for " + getCurrencyPair()
                                     + ", which is not a major pair");
        }
        double[] rungs = state.getRungAmounts();
        Quote[] quotes = new Quote[rungs.length];
        for (int i = 0; i < rungs.length; i++)
        {
            double amount = state.isBase(currency) ? rungs[i]
                : state.counterAmount(rungs[i], state.getBaseCcy(), state.getMid());
            quotes[i] = price(buySell, currency, tenor, date, amount, null, null, 0, true);
        }
        return quotes;
    }

    /**
     * Spot liquidity on SPOT, forward liquidity on other dates (none for a spot subscription);
     * a custom subscription gives its own amounts on its own dates, side and currency.
     */
    public double getMaxTradable(String buySell, String tenor, String currency)
    {
        String date = resolve(tenor);
        if (date == null || !state.isInPair(currency) || !isSide(buySell))
        {
            return 0;
        }
        boolean spot = date.equals(state.getDates().getSpotDate());
        int kind = subscription.getKind();
        if (subscription.isCustom())
        {
            if (!subscription.allowsSide(buySell) || !currency.equals(subscription.getCurrency()))
            {
                return 0;
            }
            if (date.equals(resolve(subscription.getNearTenor())))
            {
                return subscription.getNearAmount();
            }
            return kind == Subscription.CUSTOM_SWAP && date.equals(resolve(subscription.getFarTenor()))
                ? subscription.getFarAmount() : 0;
        }
        if (spot)
        {
            return state.maxTradable(currency, false);
        }
        return kind == Subscription.SPOT ? 0 : state.maxTradable(currency, true);
    }

    public int getForwardPointsTickSize()
    {
        return state.getTickSize();
    }

    public int getSpotPriceDecimals()
    {
        return state.getSpotDecimals();
    }

    public int getOutrightPriceDecimals()
    {
        return state.getTickSize() + state.getForwardPointsDecimals();
    }

    public int getForwardPointsDecimals()
    {
        return state.getForwardPointsDecimals();
    }

    public int getCurrencyDecimals(String currency)
    {
        return state.getCurrencyDecimals(currency);
    }

    public double getSpotPriceRounding()
    {
        return state.getRounding();
    }

    public TradeResult deal(PriceQuote quote, String clientRef, String onBehalfOf, double clientRate, double amount)
    {
        quote.getPrice().setClientTradeRequestedTimestamp(System.currentTimeMillis());
        return session.deal(quote, clientRef, onBehalfOf, clientRate, amount);
    }

    /** Deals the quote for the clients of the instructions, whose near amounts must add up to it. */
    public TradeResult dealFbo(PriceQuote quote, String clientRef, FboInstruction[] instructions)
    {
        quote.getPrice().setClientTradeRequestedTimestamp(System.currentTimeMillis());
        double allocated = 0;
        for (int i = 0; i < instructions.length; i++)
        {
            allocated += state.isBase(quote.getTradingCurrency()) ? instructions[i].getNearLeftAmount()
                : instructions[i].getNearRightAmount();
        }
        if (instructions.length == 0 || !sameAmount(allocated, quote.getNearAmount()))
        {
            return session.reject(quote, clientRef, "fxapi.invalidAllocation", "Allocations of " + allocated
                                  + " do not add up to " + quote.getNearAmount());
        }
        return session.deal(quote, clientRef, null, Double.NaN, Double.NaN);
    }

    /** True when the client's rate is no better for the client than the dealer's rate. */
    public boolean inDealersFavour(Quote quote, double clientRate)
    {
        double dealerRate = quote.isSwap() ? quote.getFarRate() : quote.getNearRate();
        return clientBuysBase(quote.getBuySell(), quote.getTradingCurrency()) ? clientRate >= dealerRate - 1e-12
            : clientRate <= dealerRate + 1e-12;
    }

    public String toString()
    {
        return "Quotes[" + getSubscriptionId() + " " + getCurrencyPair() + " mid=" + state.getMid() + " spot="
            + state.getDates().getSpotDate() + "]";
    }

    /** The value date of a single-leg quote this subscription serves, or FxApiException. */
    private String checkOutright(String buySell, String tenor, String currency) throws FxApiException
    {
        String date = resolve(tenor);
        String spotDate = state.getDates().getSpotDate();
        int kind = subscription.getKind();
        boolean served = date != null && isSide(buySell) && state.isInPair(currency);
        if (kind == Subscription.SPOT)
        {
            served = served && date.equals(spotDate);
        }
        else if (kind == Subscription.CUSTOM || kind == Subscription.SSP)
        {
            served = served && subscription.allowsSide(buySell)
                && (date.equals(resolve(subscription.getNearTenor())) || date.equals(spotDate));
        }
        else if (kind != Subscription.FORWARD)
        {
            served = false;
        }
        if (!served)
        {
            throw new FxApiException(QUOTE_UNAVAILABLE, "No " + buySell + " " + tenor + " quote in " + currency
                                     + " for subscription " + getSubscriptionId());
        }
        return date;
    }

    /** Prices a quote; for a swap both legs use the spot rate of the far leg's side. */
    protected PriceQuote price(String buySell, String currency, String nearTenor, String nearDate, double nearAmount,
                             String farTenor, String farDate, double farAmount, boolean tradable)
    {
        boolean clientBuysBase = clientBuysBase(buySell, currency);
        double baseAmount = state.toBase(Math.max(nearAmount, farAmount), currency);
        double spotRate = state.spotRate(ladder, clientBuysBase, baseAmount);
        double nearPoints = state.forwardPoints(nearDate);
        double nearRate = state.outrightRate(spotRate, nearPoints);
        if (farDate == null)
        {
            int product = nearDate.equals(state.getDates().getSpotDate()) ? PriceQuote.SPOT : PriceQuote.OUTRIGHT;
            return new PriceQuote(this, nextId(), product, buySell, currency, nearTenor, nearDate,
                                  tradable ? nearAmount : 0, nearRate, nearPoints, null, null, 0, 0, 0, spotRate,
                                  tradable);
        }
        double farPoints = state.forwardPoints(farDate);
        return new PriceQuote(this, nextId(), PriceQuote.SWAP, buySell, currency, nearTenor, nearDate,
                              tradable ? nearAmount : 0, nearRate, nearPoints, farTenor, farDate,
                              tradable ? farAmount : 0, state.outrightRate(spotRate, farPoints), farPoints, spotRate,
                              tradable);
    }

    private boolean clientBuysBase(String buySell, String currency)
    {
        return buySell.equals("B") == state.isBase(currency);
    }

    protected String resolve(String tenor)
    {
        return state.getDates().resolve(tenor);
    }

    private static boolean isSide(String buySell)
    {
        return "B".equals(buySell) || "S".equals(buySell);
    }

    private static boolean sameAmount(double amount, double subscribed)
    {
        return Math.abs(amount - subscribed) < 0.005;
    }

    private synchronized String nextId()
    {
        return idPrefix + (++quoteCount);
    }
}
