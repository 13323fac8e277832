package ratesapi.fx.test;

import java.util.HashMap;
import java.util.Map;

import ratesapi.fx.Quotes;

/**
 * Holds the latest incoming quotes per currency pair.
 */
public class QuotesQueue {
    private Map quotesHolders = new HashMap();

    public void enqueue(Quotes quotes) {
        getQuotesHolder(quotes.getCurrencyPair()).put(quotes);
    }

    /**
     * Blocks until quotes for the pair are available.
     */
    public Quotes dequeue(String ccyPair) throws InterruptedException {
        return getQuotesHolder(ccyPair).get();
    }

    /**
     * Synchronized so that concurrent callers for the same pair get one shared holder, and an
     * enqueue is not lost into a duplicate.
     */
    private synchronized QuotesHolder getQuotesHolder(String ccyPair) {
        QuotesHolder quotesHolder = (QuotesHolder) quotesHolders.get(ccyPair);
        if (quotesHolder == null) {
            quotesHolder = new QuotesHolder();
            quotesHolders.put(ccyPair, quotesHolder);
        }
        return quotesHolder;
    }

    /**
     * Stores and blocks to allow the return of a single quotes for a ccypair.
     * A simpler alternative to using a queue; it stores only one object.
     */
    private static class QuotesHolder {
        Quotes quotes;

        /**
         * Overwrites any unread quotes, so only the latest is kept; notify wakes one waiting
         * reader.
         */
        public synchronized void put(Quotes quotes) {
            this.quotes = quotes;
            notify();
        }

        /**
         * The loop re-checks after each wake-up. Clearing the field means each Quotes is returned
         * only once.
         */
        public synchronized Quotes get() throws InterruptedException {
            while (quotes == null) {
                wait();
            }
            Quotes quotes = this.quotes;
            this.quotes = null;
            return quotes;
        }
    }
}
