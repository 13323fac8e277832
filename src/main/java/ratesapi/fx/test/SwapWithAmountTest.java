/*
 * Checks custom swap subscriptions on GBPUSD that carry explicit near and far amounts. The first
 * four tests connect and expect subscribeCustomSwap to throw FxApiException for a missing tenor or
 * legs in the wrong order. The remaining tests subscribe with a currency and tenors through
 * doSwapTest, then check captured quotes or trade through SwapTradingAction with fixed amounts.
 * Trades whose amounts or currency differ from the subscription are expected to fail. The two
 * validate hooks require swap results.
 */
package ratesapi.fx.test;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.Quotes;
import ratesapi.fx.TradeResult;

public class SwapWithAmountTest extends RfsTestCase {
    public void testMustSpecifyTenor() {
        // Only a return value of 1 fails the test; any other connect result lets it go on.
        if (api.connect(new FxApiTestListener()) == 1) {
            fail("Connect failed");
        }

        try {
            // Both tenors are empty here, so the subscription has no legs at all.
            api.subscribeCustomSwap("GBPUSD", "BS", "", "", "GBP", 1E9, 2E8, "");
            fail("Should have to specify a tenor");
        } catch (FxApiException e) {
            // Fine
        }
    }

    public void testMustSpecifyFarWhenNearTenor() {
        if (api.connect(new FxApiTestListener()) == 1) {
            fail("Connect failed");
        }

        try {
            // A near tenor of SN with an empty far tenor must be rejected.
            api.subscribeCustomSwap("GBPUSD", "BS", "SN", "", "GBP", 1E9, 2E8, "");
            fail("Should have to specify a tenor");
        } catch (FxApiException e) {
            // Fine
        }
    }

    public void testMustSpecifyNearWhenFarTenor() {
        if (api.connect(new FxApiTestListener()) == 1) {
            fail("Connect failed");
        }

        try {
            // The reverse case: a far tenor of SPOT with no near tenor.
            api.subscribeCustomSwap("GBPUSD", "BS", "", "SPOT", "GBP", 1E9, 2E8, "");
            fail("Should have to specify a tenor");
        } catch (FxApiException e) {
            // Fine
        }
    }

    public void testNearAfterFar() {
        if (api.connect(new FxApiTestListener()) == 1) {
            fail("Connect failed");
        }

        try {
            // A 2M near leg with a 1M far leg puts the far date before the near date.
            api.subscribeCustomSwap("GBPUSD", "BS", "2M", "1M", "GBP", 1E9, 2E8, "");
            fail("Far should be after near");
        } catch (FxApiException e) {
            // Fine
        }
    }

    public void testSubscribeToTerminate() throws InterruptedException, FxApiException {
        CaptureQuotesAction action = new CaptureQuotesAction();

        // Need this subscription in order to get a quote for SPOT:1M
        doSwapTest(action, "GBP", "SPOT", "1M");

        Quotes[] quotes = action.getCaptured();
        for (int i = 0; i < quotes.length; i++) {
            // The subscription's own amounts are requested on both sides, so a quote must be
            // available for a sell and a buy at SPOT:1M.
            Quote sellSwap = quotes[i].getSwapQuote("S", "SPOT", "1M", "GBP", REQUEST_AMOUNT, FAR_REQUEST_AMOUNT);
            Quote buySwap = quotes[i].getSwapQuote("B", "SPOT", "1M", "GBP", REQUEST_AMOUNT, FAR_REQUEST_AMOUNT);
            validateSwapQuote(sellSwap, "S", "GBP", "SPOT", "1M");
            validateSwapQuote(buySwap, "B", "GBP", "SPOT", "1M");

            // Nor should we be able to obtain a quote for some far instance from the subscription request
            try {
                // Same near tenor but a different far tenor than the one subscribed, so no quote
                // should exist.
                quotes[i].getSwapQuote("B", "SPOT", "1W", "GBP", REQUEST_AMOUNT, FAR_REQUEST_AMOUNT);
                fail("Shouldn't be able to obtain quote for SPOT:1W");
            } catch (FxApiException e) {
                // Expected
            }

            // And obviously nor should we be able to obtain a quote for TODAY:1M
            try {
                // Same far tenor but an overnight near leg instead of SPOT, which was never
                // subscribed.
                quotes[i].getSwapQuote("B", "O", "1M", "GBP", REQUEST_AMOUNT, FAR_REQUEST_AMOUNT);
                fail("Shouldn't be able to obtain quote for TODAY:1M");
            } catch (FxApiException e) {
                // Expected
            }
        }
    }

    public void testLeftOvernight() throws InterruptedException, FxApiException {
        doTestSuccess("GBP", "O", "T");
    }

    public void testRightTomNext() throws InterruptedException, FxApiException {
        doTestSuccess("USD", "T", "SPOT");
    }

    public void testLeftSpotNext() throws InterruptedException, FxApiException {
        doTestSuccess("GBP", "SPOT", "SN");
    }

    public void testRight1M() throws InterruptedException, FxApiException {
        doTestSuccess("USD", "SPOT", "1M");
    }

    public void testLeftBuyWrongNearAmount() throws InterruptedException, FxApiException {
        SwapTradingAction action = new SwapTradingAction("B", "O", "T", "GBP");
        // Trading a near amount that differs from what the subscription asked for must not
        // succeed.
        action.setAmounts(WRONG_AMOUNT, FAR_REQUEST_AMOUNT);

        doSwapTest(action, "GBP", "O", "T");
        validateUnsuccessfulTrading(action);
    }

    public void testLeftBuyWrongFarAmount() throws InterruptedException, FxApiException {
        SwapTradingAction action = new SwapTradingAction("B", "O", "T", "GBP");
        action.setAmounts(REQUEST_AMOUNT, WRONG_AMOUNT);

        doSwapTest(action, "GBP", "O", "T");

        validateUnsuccessfulTrading(action);
    }

    public void testLeftBuyWrongCurrency() throws InterruptedException, FxApiException {
        SwapTradingAction action = new SwapTradingAction("B", "O", "T", "GBP");
        action.setAmounts(REQUEST_AMOUNT, FAR_REQUEST_AMOUNT);

        // The subscription is in USD while the action trades GBP, so the currencies mismatch.
        doSwapTest(action, "USD", "O", "T");

        validateUnsuccessfulTrading(action);
    }

    private void doTestSuccess(String currency, String nearTenor, String farTenor)
            throws InterruptedException, FxApiException {
        // Always trades the buy side, using the same amounts the subscription requested.
        SwapTradingAction action = new SwapTradingAction("B", nearTenor, farTenor, currency);
        action.setAmounts(REQUEST_AMOUNT, FAR_REQUEST_AMOUNT);

        doSwapTest(action, currency, nearTenor, farTenor);
        validateSuccessfulTrading(action);
    }

    protected void validateTradeType(final TradeResult tradeResult, final String tradeType) {
        assertTrue(!tradeResult.isSpot());
        assertTrue(!tradeResult.isOutright());
        assertTrue(tradeResult.isSwap());
    }

    protected void validateQuoteType(final Quote quote, final String quoteType) {
        assertTrue(!quote.isSpot());
        assertTrue(!quote.isOutright());
        assertTrue(quote.isSwap());
    }
}
