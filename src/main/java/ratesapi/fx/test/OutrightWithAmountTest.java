/*
 * Tests one-month outright subscriptions through the base test case. Captured quotes must offer
 * one-month buy and sell quotes and a spot quote, but must refuse a two-month quote. Buying a
 * fixed request amount must succeed whether GBP or USD is traded. Trading must fail for a wrong
 * amount, or when doTest gets a different currency from the one traded. Every trade must be an
 * outright.
 */
package ratesapi.fx.test;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.TradeResult;

public class OutrightWithAmountTest
        extends RfsTestCase {
    private static final String TEST_TENOR = "1M";
    /**
     * Not the subscribed tenor, so requesting a quote for it must throw FxApiException.
     */
    private static final String TEST_BAD_TENOR = "2M";

    public void testSubscribeToTerminate() throws InterruptedException, FxApiException {
        CaptureQuotesAction action = new CaptureQuotesAction();
        doTest(action, "GBP", TEST_TENOR);
        Quotes[] cap = action.getCaptured();
        for (int i = 0; i < cap.length; i++) {
            // Quotes for the subscribed tenor and for spot are requested at the inherited
            // REQUEST_AMOUNT.
            Quote ask = cap[i].getQuote("B", TEST_TENOR, "GBP", REQUEST_AMOUNT);
            Quote bid = cap[i].getQuote("S", TEST_TENOR, "GBP", REQUEST_AMOUNT);
            validateQuote(ask, "B", "GBP", TEST_TENOR);
            validateQuote(bid, "S", "GBP", TEST_TENOR);
            Quote spot = cap[i].getQuote("S", "SPOT", "GBP", REQUEST_AMOUNT);
            validateQuote(spot, "S", "GBP", "SPOT");

            // FxApiException is the expected outcome and is swallowed. Any other exception
            // propagates and errors the test.
            try {
                cap[i].getQuote("B", TEST_BAD_TENOR, "GBP", 0);
                fail("Shouldn't be able to obtain quote for " + TEST_BAD_TENOR);
            } catch (FxApiException e) {
            }
        }
    }

    public void testLeft() throws InterruptedException, FxApiException {
        doTestSuccess("GBP");
    }

    public void testRight() throws InterruptedException, FxApiException {
        doTestSuccess("USD");
    }

    public void testLeftBuyWrongAmount() throws InterruptedException, FxApiException {
        OutrightTradingAction action = new OutrightTradingAction("B", TEST_TENOR, "GBP");
        action.setAmount(WRONG_AMOUNT);
        doTest(action, "GBP", TEST_TENOR);
        validateUnsuccessfulTrading(action);
    }

    /**
     * Buys GBP for the request amount while doTest is given USD, and expects no successful
     * trading.
     */
    public void testRightSellWrongCurrency() throws InterruptedException, FxApiException {
        OutrightTradingAction action = new OutrightTradingAction("B", TEST_TENOR, "GBP");
        action.setAmount(REQUEST_AMOUNT);
        doTest(action, "USD", TEST_TENOR);
        validateUnsuccessfulTrading(action);
    }

    private void doTestSuccess(String tradedCurrency) throws InterruptedException, FxApiException {
        OutrightTradingAction action = new OutrightTradingAction("B", TEST_TENOR, tradedCurrency);
        action.setAmount(REQUEST_AMOUNT);
        doTest(action, tradedCurrency, TEST_TENOR);
        validateSuccessfulTrading(action);
    }

    /**
     * Trades must be outrights whatever the tenor. The tenor argument is ignored.
     */
    protected void validateTradeType(TradeResult tradeResult, String nearTenor) {
        assertTrue(!tradeResult.isSpot());
        assertTrue(tradeResult.isOutright());
        assertTrue(!tradeResult.isSwap());
    }

    /**
     * Unlike trades, a quote for "SPOT", as requested in testSubscribeToTerminate, must be a spot
     * quote. Every quote must still be a non-swap.
     */
    protected void validateQuoteType(Quote quote, String nearTenor) {
        if (nearTenor.equals("SPOT")) {
            assertTrue(quote.isSpot());
            assertTrue(!quote.isOutright());
        }
        else {
            assertTrue(!quote.isSpot());
            assertTrue(quote.isOutright());
        }
        assertTrue(!quote.isSwap());
    }
}
