/*
 * Pairs a rate subscription with the Quotes or single Quote last stored for it. A flag fixed at
 * construction tells which kind the receiver is for. reset clears both stored values but keeps the
 * subscription and the flag.
 */
package ratesapi.fx.test;

import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.common.RateSubscription;

/**
 * Holds received quotes together with the rate subscription they belong to.
 */
public class QuoteReceiver {
    private RateSubscription rateSubscription;
    private Quotes quotes;
    private Quote quote;
    /**
     * Fixed at construction and left unchanged by reset.
     */
    private boolean isQuotesReceiver;

    public QuoteReceiver(RateSubscription rateSubscription, boolean quotesReceiver) {
        this.rateSubscription = rateSubscription;
        isQuotesReceiver = quotesReceiver;
    }

    public Quotes getQuotes() {
        return quotes;
    }

    public void setQuotes(Quotes quotes) {
        this.quotes = quotes;
    }

    public Quote getQuote() {
        return quote;
    }

    public void setQuote(Quote quote) {
        this.quote = quote;
    }

    /**
     * Read through the subscription, so a receiver built with a null subscription throws
     * NullPointerException here.
     */
    public String getId() {
        return rateSubscription.getId();
    }

    public boolean isQuotesReceiver() {
        return isQuotesReceiver;
    }

    public RateSubscription getRateSubscription() {
        return rateSubscription;
    }

    /**
     * Clears only the received data. The subscription and receiver kind stay, so the receiver can
     * be reused.
     */
    public void reset() {
        quotes = null;
        quote = null;
    }
}
