/*
 * Runs real trades from configured trade entries. For each entry it parses a rate subscription,
 * receives one quote for it, trades that quote under a fresh client reference, and checks the
 * trade result against the subscription. The helper is fetched from the suite in setUp, so every
 * test method uses whatever helper the suite holds.
 */
package ratesapi.fx.test;

import junit.framework.TestCase;

import org.apache.avalon.framework.configuration.Configuration;

import ratesapi.fx.Quote;
import ratesapi.fx.TradeResult;
import ratesapi.fx.common.RateSubscription;

/**
 * This test is not intended to run as part of the automated test suite.
 * It provides a quick and dirty way to test API trades in a real system.
 */
public class FxApiTradesManualTest extends TestCase {
    /**
     * Set in setUp before each test and used to build subscriptions and wait for quotes.
     */
    private FxApiTestHelper fxApiTestHelper;

    protected void setUp() throws Exception {
        fxApiTestHelper = FxApiTestSuite.getTestHelper();
    }

    public void testTradeTestCases() throws Exception {
        Configuration[] tradeEntries = FxApiTestSuite.getTradeEntries();
        for (int i = 0; i < tradeEntries.length; i++) {
            Configuration tradeEntry = tradeEntries[i];
            testTrades(tradeEntry);
        }
    }

    private void testTrades(Configuration config) throws Exception {
        RateSubscription rateSubscription = fxApiTestHelper.parseRateSubscription(config);
        Quote quote = fxApiTestHelper.receiveQuote(rateSubscription);

        // The reference is the current time in milliseconds. It must be set before trading,
        // because the result must echo it back. Two trades started in the same millisecond would
        // share a reference.
        rateSubscription.setClientRef(String.valueOf(System.currentTimeMillis()));
        TradeResult result = quote.trade(rateSubscription.getClientRef());

        // Status 1 counts as success. The result is acknowledged only then, and before the
        // assertion, so this method never acknowledges a failed trade.
        if (result.getStatus() == 1) {
            result.acknowledge();
        }
        assertTrue("Trade failed", result.getStatus() == 1);
        assertEquals("CcyPair in subscription doesn't match trade result", result.getCurrencyPair(),
                                                                          rateSubscription.getCcyPair().getCode());
        assertEquals("ClientId in subscription doesn't match trade result", result.getClientId(),
                                                                           rateSubscription.getClientPK().getClientId());
        assertEquals("ClientRef in subscription doesn't match trade result", result.getClientReference(),
                                                                             rateSubscription.getClientRef());
    }

}
