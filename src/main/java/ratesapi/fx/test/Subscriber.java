/*
 * Base type for quote subscribers, with a registry from subscription id to subscriber that is
 * shared across all instances. The registry lets code holding only a subscription id find the
 * matching subscriber through forSubscriptionId, while subclasses add and drop entries as they
 * subscribe and unsubscribe.
 */
package ratesapi.fx.test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quotes;

abstract class Subscriber {
    /**
     * Shared by all subscribers, so synchronized; a later put for the same id replaces the earlier
     * subscriber.
     */
    private static Map bySubscriptionId = Collections.synchronizedMap(new HashMap());

    /**
     * Defaults to a NullTestStats so getStats never returns null before setStats is called.
     */
    private TestStats testStats = new NullTestStats();

    /**
     * Returns null when no subscriber is registered under the id.
     */
    static Subscriber forSubscriptionId(String subscriptionId) {
        return (Subscriber)bySubscriptionId.get(subscriptionId);
    }

    protected void setSubscriberForSubscriptionId(String subscriptionId, Subscriber subscriber) {
        bySubscriptionId.put(subscriptionId, subscriber);
    }

    protected void removeSubscriberForSubscriptionId(String subscriptionId) {
        bySubscriptionId.remove(subscriptionId);
    }

    abstract void addAction(Action action);
    abstract void removeAction(Action action);
    abstract void subscribe() throws FxApiException;
    abstract void unsubscribe();
    abstract void setResubscribe(long millis);
    abstract void onQuotes(Quotes quotes);
    abstract void onSubscriptionEnded();
    abstract int getQuotesCount();
    abstract void waitForQuoteCount(int quotesCount, long millis) throws InterruptedException;

    void setStats(TestStats testStats) {
        this.testStats = testStats;
    }

    TestStats getStats() {
        return testStats;
    }
}
