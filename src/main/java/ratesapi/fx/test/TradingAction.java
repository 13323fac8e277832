/*
 * Base for actions that place trades: it hands out client references from one shared counter and
 * records each traded quote, as a spot or a near/far pair, in a per-instance list that
 * getTradedQuotes copies out.
 */
package ratesapi.fx.test;

import java.util.ArrayList;
import java.util.List;

import ratesapi.fx.Quote;
import ratesapi.fx.TradeResult;

public abstract class TradingAction implements Action {
    
    /**
     * Seeded from the clock so references differ between runs; incremented under the class lock.
     */
    private static long nextClientReferenceId = System.currentTimeMillis();
    
    /**
     * A plain ArrayList, not synchronized, owned by this instance.
     */
    private final List traded = new ArrayList();
    
    /**
     * The counter is static, so all instances share it; a seed of 1000 yields "ClRef1000", then
     * "ClRef1001".
     */
    protected String nextClientRef() {
        synchronized (TradingAction.class) {
            return "ClRef" + nextClientReferenceId++;
        }
    }
    
    void addTraded(
            Quote quote,
            String currency,
            double amount,
            String clientRef,
            TradeResult result) {
        traded.add(new TradedQuote(quote, currency, amount, clientRef, result));
    }

    /**
     * Swap form, recording separate near and far amounts.
     */
    void addTraded(
            Quote quote,
            String currency,
            double nearAmount,
            double farAmount,
            String clientRef,
            TradeResult result) {
        traded.add(new TradedQuote(quote, currency, nearAmount, farAmount, clientRef, result));
    }
    
    TradedQuote[] getTradedQuotes() {
        // Returns a new array, so later addTraded calls do not change it.
        return (TradedQuote[]) traded.toArray(new TradedQuote[traded.size()]);
    }

    public boolean isThreadable() {
        return true;
    }

}
