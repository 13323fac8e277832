/*
 * Forwards each statistics event to two TestStats delegates, the first before the second, so that
 * two collectors record the same run.
 */
package ratesapi.fx.test;

import ratesapi.fx.Quotes;
import ratesapi.fx.TradeResult;

public class DualTestStats implements TestStats {
    private final TestStats delegate1;
    private final TestStats delegate2;

    public DualTestStats(TestStats delegate1, TestStats delegate2) {
        this.delegate1 = delegate1;
        this.delegate2 = delegate2;
    }

    public void quotesReceived(Quotes quotes) {
        // If the first delegate throws, the second is not called for that event.
        delegate1.quotesReceived(quotes);
        delegate2.quotesReceived(quotes);
    }

    public void traded(TradeResult tradeResult) {
        delegate1.traded(tradeResult);
        delegate2.traded(tradeResult);
    }

    public void subscriptionStarted() {
        delegate1.subscriptionStarted();        delegate2.subscriptionStarted();
    }

    public void subscriptionFailed() {
        delegate1.subscriptionFailed();
        delegate2.subscriptionFailed();
    }

    public void subscriptionEnded() {
        delegate1.subscriptionEnded();
        delegate2.subscriptionEnded();
    }

    public String format() {
        // Returns an empty string; neither delegate's format output is used here.
        return "";
    }
}
