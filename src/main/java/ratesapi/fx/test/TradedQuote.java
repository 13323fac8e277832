/*
 * Records one traded quote together with its currency, amounts, client reference and trade result.
 * Two constructors serve single-amount and two-leg trades, and a NaN far amount is what separates
 * them in isSwap.
 */
package ratesapi.fx.test;

import ratesapi.fx.Quote;
import ratesapi.fx.TradeResult;

class TradedQuote {
    private final Quote quote;
    private final String currency;
    private final double nearAmount;
    private final double farAmount;
    private final TradeResult tradeResult;
    private final String clientRef;

    /**
     * The single-amount form stores NaN as the far amount, which makes isSwap return false.
     */
    TradedQuote(Quote quote, String currency, double amount, String clientRef, TradeResult tradeResult) {
        this.quote = quote;
        this.currency = currency;
        this.nearAmount = amount;
        this.farAmount = Double.NaN;
        this.clientRef = clientRef;
        this.tradeResult = tradeResult;
    }

    /**
     * Two-leg form for swaps; passing NaN as farAmount would still make isSwap return false.
     */
    TradedQuote(Quote quote, String currency, double nearAmount, double farAmount, String clientRef,
            TradeResult tradeResult) {
        this.quote = quote;
        this.currency = currency;
        this.nearAmount = nearAmount;
        this.farAmount = farAmount;
        this.clientRef = clientRef;
        this.tradeResult = tradeResult;
    }

    Quote getQuote() {
        return quote;
    }

    String getClientRef() {
        return clientRef;
    }

    String getCurrency() {
        return currency;
    }

    double getNearAmount() {
        return nearAmount;
    }

    double getFarAmount() {
        return farAmount;
    }

    /**
     * True exactly when a real far amount was stored; for example, farAmount 2E8 gives true and
     * NaN gives false.
     */
    boolean isSwap() {
        return !Double.isNaN(farAmount);
    }

    TradeResult getTradeResult() {
        return tradeResult;
    }
}
