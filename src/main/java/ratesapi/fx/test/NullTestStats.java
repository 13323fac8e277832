/*
 * Stats sink that ignores every event and formats to an empty string, for use where a TestStats is
 * required but nothing should be recorded.
 */
package ratesapi.fx.test;

import ratesapi.fx.Quotes;
import ratesapi.fx.TradeResult;

public class NullTestStats
        implements TestStats {
    public void quotesReceived(Quotes quotes) {
    }

    public void traded(TradeResult result) {
    }

    public void subscriptionStarted() {
    }

    public void subscriptionFailed() {
    }

    public void subscriptionEnded() {
    }

    public String format() {
        return "";
    }

    public String toString() {
        return "";
    }
}
