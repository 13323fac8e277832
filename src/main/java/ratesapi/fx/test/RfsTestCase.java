/*
 * Provides shared setup, subscription drivers and assertions for tests that stream GBPUSD quotes
 * through the FX API and trade on them. setUp sets the mock's minimum and maximum quote counts for
 * a subscription. doTest and doSwapTest connect, build a subscriber for the fixed pair and
 * amounts, attach the caller's Action while subscribe runs, then detach it. The validate methods
 * check quotes and trade results against the same constants, so the amounts they assert are the
 * amounts the drivers requested.
 */
package ratesapi.fx.test;

import ratesapi.fx.FxApiException;
import ratesapi.fx.Quote;
import ratesapi.fx.TradeResult;

public abstract class RfsTestCase extends FxApiTestCase {
    protected static final String LEFT_CURRENCY  = "GBP";
    protected static final String RIGHT_CURRENCY = "USD";
    /**
     * Concatenation gives "GBPUSD". The left/right split also decides which leg
     * validateSuccessfulTrade expects to match the requested amount exactly.
     */
    protected static final String REQUEST_PAIR   = LEFT_CURRENCY + RIGHT_CURRENCY;
    /**
     * Near-leg amount sent by both drivers and expected back on tradable quotes; 1,000,000,000
     * still fits in an int, whose maximum is about 2.1 billion.
     */
    protected static final int REQUEST_AMOUNT = 1000000000;
    /**
     * Far-leg amount, used only by doSwapTest and validateSwapQuote.
     */
    protected static final int FAR_REQUEST_AMOUNT = 200000000;
    protected static final int WRONG_AMOUNT = 1000000;

    protected void setUp() throws Exception {
        super.setUp();
        // With the minimum and maximum both set to 40, the mock's quote count is bounded by 40,
        // which the assertion in doTest and doSwapTest checks.
        api.setProperty("fxapi.mock.custom.subscribe.minimum.quotes", "40");
        api.setProperty("fxapi.mock.custom.subscribe.maximum.quotes", "40");
    }

    protected void tearDown() throws Exception {
        super.tearDown();
    }

    protected void doTest(Action action, String currency, String nearTenor) throws InterruptedException, FxApiException {
        FxApiTestListener listener = new FxApiTestListener();
        // A return value of 1 is treated as a failed connect; fail throws, so no subscriber is
        // built.
        if (api.connect(listener) == 1) {
            fail("Connect failed");
        }

        Subscriber subscriber = new SubscriberBuilder().
                            setFxApi(api).
                            setName("test " + currency).
                            setCurrencyPair(REQUEST_PAIR).
                            setBuySell("BS").
                            setNearTenor(nearTenor).
                            setCurrency(currency).
                            setNearAmount(REQUEST_AMOUNT).
                            getSubscriber();

        subscriber.addAction(action);

        // The action is attached before subscribe, so it sees the quotes delivered during the
        // subscription.
        subscribe(subscriber, 100);

        // verify for mock
        assertTrue(subscriber.getQuotesCount() <= 40);

        // Only reached when the quote-count assertion above passes.
        subscriber.removeAction(action);
    }

    protected void doSwapTest(Action action, String currency, String nearTenor, String farTenor) throws InterruptedException, FxApiException {
        FxApiTestListener listener = new FxApiTestListener();
        if (api.connect(listener) == 1) {
            fail("Connect failed");
        }

        Subscriber subscriber = new SubscriberBuilder().
                            setFxApi(api).
                            setName("test " + currency).
                            setCurrencyPair(REQUEST_PAIR).
                            setBuySell("BS").
                            setNearTenor(nearTenor).
                            setCurrency(currency).
                            setNearAmount(REQUEST_AMOUNT).
                            setFarTenor(farTenor).
                            setFarAmount(FAR_REQUEST_AMOUNT).
                            getSubscriber();

        subscriber.addAction(action);

        subscribe(subscriber, 100);

        // verify for mock
        assertTrue(subscriber.getQuotesCount() <= 40);

        subscriber.removeAction(action);
    }

    protected void validateQuote(Quote quote, String buySell, String tradingCurrency, String nearTenor) {
        assertTrue(quote.getId().length() > 0);
        // For an outright, the type is checked against the near tenor alone.
        validateQuoteType(quote, nearTenor);
        assertEquals(nearTenor, quote.getNearTenor());
        assertEquals(buySell, quote.getBuySell());
        assertEquals(tradingCurrency, quote.getTradingCurrency());
        // Tradable quotes must carry the requested near amount to within 0.01; non-tradable quotes
        // must carry zero.
        if (quote.isTradable()) {
            assertEquals(REQUEST_AMOUNT, quote.getNearAmount(), 0.01);
        } else {
            assertEquals(0.0, quote.getNearAmount(), 0.01);
        }
    }

    protected void validateSwapQuote(Quote quote, String buySell, String tradingCurrency, String nearTenor, String farTenor) {
        assertTrue(quote.getId().length() > 0);
        // The swap type key joins both tenors with a colon, so "1W" and "1M" give "1W:1M".
        validateQuoteType(quote, nearTenor + ":" + farTenor);
        assertEquals(nearTenor, quote.getNearTenor());
        assertEquals(farTenor, quote.getFarTenor());
        assertEquals(buySell, quote.getBuySell());
        assertEquals(tradingCurrency, quote.getTradingCurrency());
        // Both legs follow the same rule: the requested amounts when tradable, zero otherwise.
        if (quote.isTradable()) {
            assertEquals(REQUEST_AMOUNT, quote.getNearAmount(), 0.01);
            assertEquals(FAR_REQUEST_AMOUNT, quote.getFarAmount(), 0.01);
        } else {
            assertEquals(0.0, quote.getNearAmount(), 0.01);
            assertEquals(0.0, quote.getFarAmount(), 0.01);
        }
    }

    protected void validateSuccessfulTrade(TradedQuote tradedQuote) {
        TradeResult tradeResult = tradedQuote.getTradeResult();
        Quote quote = tradedQuote.getQuote();
        // The traded currency is the fixed leg and must equal the request exactly; the other leg
        // is derived from the near rate within 1.0. At a rate of 1.25, trading GBP expects
        // 1,250,000,000 USD, and trading USD expects 800,000,000 GBP.
        if(tradedQuote.getCurrency().equals(LEFT_CURRENCY)) {
            assertEquals(REQUEST_AMOUNT, tradeResult.getNearLeftAmount(), 0.0);
            assertEquals(REQUEST_AMOUNT * quote.getNearRate(), tradeResult.getNearRightAmount(), 1.0);
        } else {
            assertEquals(REQUEST_AMOUNT, tradeResult.getNearRightAmount(), 0.0);
            assertEquals(REQUEST_AMOUNT / quote.getNearRate(), tradeResult.getNearLeftAmount(), 1.0);
        }
        // Descriptive fields of a successful trade only have to be non-empty.
        assertTrue(tradeResult.getTradeId().length() > 0);
        assertTrue(tradeResult.getTradeDateTime().length() > 0);
        assertTrue(tradeResult.getDealerUserId().length() > 0);
        assertTrue(tradeResult.getCounterpartyName().length() > 0);
        // Forward points must be non-zero exactly when the trade reports itself as outright, so
        // zero points with the outright flag set fails.
        assertEquals(tradeResult.getForwardPoints() != 0.0, tradeResult.isOutright());
    }

    protected void validateSuccessfulTrading(TradingAction action) {
        int successCount = 0;
        TradedQuote[] tradedQuotes = action.getTradedQuotes();
        for (int i = 0; i < tradedQuotes.length; i++) {
            // Every traded quote has its trade type checked, whether or not it succeeded.
            validateTradeType(tradedQuotes[i].getTradeResult(), tradedQuotes[i].getQuote().getNearTenor());
            // Status 1 marks success, and only successful trades get the amount and field checks.
            if(tradedQuotes[i].getTradeResult().getStatus() == 1) {
                successCount++;
                validateSuccessfulTrade(tradedQuotes[i]);
            }
        }
        // The run passes only if at least one trade succeeded.
        assertTrue("succeeded", successCount >= 1);
    }
}
