/*
 * Callbacks for subscription start, failure and end, received quotes and trades, with format
 * rendering the result as text.
 */
package ratesapi.fx.test;

import ratesapi.fx.Quotes;
import ratesapi.fx.TradeResult;

public interface TestStats {
    void subscriptionStarted();

    void subscriptionFailed();

    void quotesReceived(final Quotes quotes);

    void subscriptionEnded();

    void traded(final TradeResult tradeResult);

    String format();
}
